/*
 * Shows the three donation types as checkboxes with none ticked, then stores the ticked ones
 * through setSupport, which also marks the question as shown. Labels and enum values are matched
 * by position: list position p maps to label p + 1 and to DonationType.values()[p + 1].
 */
package fr.tallatra.blooddonation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import fr.tallatra.blooddonation.Database;
import fr.tallatra.blooddonation.R;
import fr.tallatra.blooddonation.enums.DonationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks which donation types the user gives and stores them.
 */
public class SupportDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dlg_support_title)
            .setMultiChoiceItems(Arrays.copyOfRange(getResources().getStringArray(R.array.scr_donation_types), 1, 4), null, null)
            .setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // the list view keeps the ticked items
                    SparseBooleanArray checked = ((AlertDialog) dialogInterface).getListView().getCheckedItemPositions();
                    List<DonationType> types = new ArrayList<>();
                    // TOTAL_BLOOD, PLASMA and PLATELET follow UNKNOWN
                    for (int j = 1; j < 4; j++) {
                        // E.g. ticking only the second box sets position 1, so j = 2 adds
                        // values()[2].
                        if (checked.get(j - 1)) types.add(DonationType.values()[j]);
                    }
                    // An empty selection is stored too, as ''.
                    Database.getInstance(getActivity()).setSupport(types);
                }
            })
            .create();
    }
}
