/*
 * Inflates the about screen and passes a click on its licences view to the listener given at
 * creation, so the host decides what opening the licences does.
 */
package fr.tallatra.blooddonation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fr.tallatra.blooddonation.R;

/**
 * Short presentation of the application with a link to the licences.
 */
public class AboutFragment extends Fragment {

    public interface OnLicenceClickListener {
        void onLicenceClick();
    }

    /**
     * Set only by newInstance; it is a plain field and not a fragment argument.
     */
    private OnLicenceClickListener listener;

    public static AboutFragment newInstance(OnLicenceClickListener listener) {
        AboutFragment f = new AboutFragment();
        f.listener = listener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        v.findViewById(R.id.about_licences).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLicenceClick();
            }
        });
        return v;
    }
}
