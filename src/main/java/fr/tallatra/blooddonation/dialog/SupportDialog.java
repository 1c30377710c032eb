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
import java.util.List;

/**
 * Asks which donation types the user gives and stores them.
 */
public class SupportDialog extends DialogFragment {
    // same order as R.array.support_types
    private static final DonationType[] TYPES = {DonationType.TOTAL_BLOOD, DonationType.PLASMA, DonationType.PLATELET};

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dlg_support_title)
            .setMultiChoiceItems(R.array.support_types, null, null)
            .setPositiveButton(R.string.dlg_validate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // the list view keeps the ticked items
                    SparseBooleanArray checked = ((AlertDialog) dialogInterface).getListView().getCheckedItemPositions();
                    List<DonationType> types = new ArrayList<>();
                    for (int j = 0; j < TYPES.length; j++) {
                        if (checked.get(j)) types.add(TYPES[j]);
                    }
                    Database.getInstance(getActivity()).setSupport(types);
                }
            })
            .create();
    }
}
