/*
 * Loads the preference screen from resources and connects the "edit_info" entry to the listener
 * given at creation; the preference library saves the other entries itself.
 */
package fr.tallatra.blooddonation.fragment;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import fr.tallatra.blooddonation.R;

/**
 * Location preferences, stored in the default shared preferences that MapsFragment reads, and
 * access to the personal information form.
 */
public class PrefFragment extends PreferenceFragmentCompat {

    public interface OnEditPersonnalInfoListener {
        void onEditPesonnalInfoClick();
    }

    /**
     * Set only by newInstance; it is a plain field and not a fragment argument.
     */
    private OnEditPersonnalInfoListener listener;

    public static PrefFragment newInstance(OnEditPersonnalInfoListener listener) {
        PrefFragment f = new PrefFragment();
        f.listener = listener;
        return f;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // findPreference returns null when the resource has no "edit_info" key, so that key must
        // stay in the XML.
        findPreference("edit_info").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                listener.onEditPesonnalInfoClick();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
