/*
 * Shows the sex and blood group form; on validation it stores both and tells the listener. In edit
 * mode the fields are preset from Database; otherwise they start empty. The listener is told
 * whether this save was the first one: info_set is read before setUserInformation changes it, so
 * the host can tell a first setup from an edit.
 */
package fr.tallatra.blooddonation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fr.tallatra.blooddonation.Database;
import fr.tallatra.blooddonation.R;

import java.util.Arrays;

/**
 * Form with the sex and blood group of the user, empty the first time, filled in edit mode.
 */
public class InformationFragment extends Fragment {

    public interface InformationListener {
        void onValidate(boolean firstTime);
    }

    /**
     * Set only by newInstance, together with listener.
     */
    private boolean editMode;
    private InformationListener listener;

    public static InformationFragment newInstance(boolean editMode, InformationListener listener) {
        InformationFragment f = new InformationFragment();
        f.editMode = editMode;
        f.listener = listener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View v = inflater.inflate(R.layout.fragment_information, container, false);
        final RadioGroup sex = v.findViewById(R.id.info_sex);
        final Spinner group = v.findViewById(R.id.info_group);
        final Database db = Database.getInstance(getActivity());

        if (editMode) {
            // fill the form with the stored values
            String storedSex = db.getSex();
            if ("M".equals(storedSex)) sex.check(R.id.info_male);
            if ("F".equals(storedSex)) sex.check(R.id.info_female);
            // indexOf gives -1 when no group is stored or the stored text is not one of the
            // labels.
            group.setSelection(Arrays.asList(getResources().getStringArray(R.array.scr_blood_groups)).indexOf(db.getBloodGroup()));
        }

        v.findViewById(R.id.info_validate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 means no radio button is checked.
                int checked = sex.getCheckedRadioButtonId();
                // the first choice of the spinner is the empty one
                if (checked == -1 || group.getSelectedItemPosition() <= 0) {
                    Toast.makeText(getActivity(), R.string.scr_fill_all, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Must be read before saving, because setUserInformation sets info_set and this
                // would then always be false.
                boolean firstTime = db.isFirstTime();
                // Stores the spinner's label text itself, which edit mode later finds again with
                // indexOf.
                db.setUserInformation(checked == R.id.info_male ? "M" : "F", (String) group.getSelectedItem());
                listener.onValidate(firstTime);
            }
        });
        return v;
    }
}
