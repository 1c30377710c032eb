package fr.tallatra.blooddonation.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import fr.tallatra.blooddonation.R;

/**
 * Location preferences, read by MapsFragment, and access to the personal information form.
 */
public class PrefFragment extends Fragment {

    public interface OnEditPersonnalInfoListener {
        void onEditPesonnalInfoClick();
    }

    private OnEditPersonnalInfoListener listener;

    public static PrefFragment newInstance(OnEditPersonnalInfoListener listener) {
        PrefFragment f = new PrefFragment();
        f.listener = listener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View v = inflater.inflate(R.layout.fragment_pref, container, false);
        bind((CheckBox) v.findViewById(R.id.pref_deactivate_localisation), "deactivate_localisation");
        bind((CheckBox) v.findViewById(R.id.pref_wifi_only), "wifi_only");
        v.findViewById(R.id.pref_edit_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onEditPesonnalInfoClick();
            }
        });
        return v;
    }

    /**
     * Show the preference in the box and store each change of it
     */
    private void bind(CheckBox box, final String key) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        box.setChecked(pref.getBoolean(key, false));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                pref.edit().putBoolean(key, checked).apply();
            }
        });
    }
}
