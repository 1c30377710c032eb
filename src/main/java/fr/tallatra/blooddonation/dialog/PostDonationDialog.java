/*
 * Picks a phone number from resources using the "depId" argument. The message names the
 * département when one is given. The call button opens the dialer filled in with that number;
 * ACTION_DIAL only shows the number and places no call.
 */
package fr.tallatra.blooddonation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import fr.tallatra.blooddonation.R;

/**
 * Gives the number to call after a donation for the "depId" département (-1 while unknown).
 */
public class PostDonationDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Gives -1 when the argument is missing, which selects the general message below.
        int depId = getArguments().getInt("depId", -1);

        // "département=number" entries; the national number is used for the others
        String number = getString(R.string.dlg_national_number);
        for (String entry : getResources().getStringArray(R.array.post_donation_numbers)) {
            // Every entry must contain "=", or parts[1] below does not exist.
            String[] parts = entry.split("=");
            // The loop does not stop at a match, so with a duplicated key the last entry wins;
            // depId 5 is compared as the text "5".
            if (parts[0].equals(String.valueOf(depId))) number = parts[1];
        }
        // Spaces are removed only for the tel: URI; the message shows the number as written.
        final String tel = number.replace(" ", "");

        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dlg_post_title)
            .setMessage(depId == -1 ? getString(R.string.dlg_post_general, number)
                : getString(R.string.dlg_post_dep, depId, number))
            .setPositiveButton(R.string.dlg_call, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
                }
            })
            .setNegativeButton(R.string.close, null)
            .create();
    }
}
