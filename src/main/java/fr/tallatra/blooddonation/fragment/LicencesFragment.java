/*
 * Inflates a fixed layout and returns it; it keeps no state, reads nothing from Database and takes
 * no arguments, so the default constructor is enough to create it.
 */
package fr.tallatra.blooddonation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fr.tallatra.blooddonation.R;

/**
 * Licences of the libraries used by the application.
 */
public class LicencesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(R.layout.fragment_licences, container, false);
    }
}
