/*
 * Builds a yes/no dialog about one stored site, read back from Database by its row id. Yes stores
 * a donation with the site's date and a type that depends on the site type, marks the site
 * answered, then tells the listener. No only marks the site answered. Either answer stops
 * getPastUnregisteredDonation from returning this site again.
 */
package fr.tallatra.blooddonation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import fr.tallatra.blooddonation.Database;
import fr.tallatra.blooddonation.R;
import fr.tallatra.blooddonation.RegisterListener;
import fr.tallatra.blooddonation.enums.DonationType;
import fr.tallatra.blooddonation.enums.SiteType;
import fr.tallatra.blooddonation.objects.BloodSite;

/**
 * Asks whether the user gave blood at the past site given as "siteId"; "Oui" records a donation.
 */
public class ConfirmDialog extends DialogFragment {
    /**
     * Optional: when it is null, yes still records the donation but nobody is told.
     */
    private RegisterListener registerListener;

    public void setRegisterListener(RegisterListener registerListener) {
        this.registerListener = registerListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The "siteId" argument is the database row id, dbId, not the site_id column.
        final long id = getArguments().getLong("siteId");
        final Database db = Database.getInstance(getActivity());
        final BloodSite site = db.getBloodSite(id);

        return new AlertDialog.Builder(getActivity())
            .setMessage(getString(R.string.dlg_confirm, site.getCityName(), InformationDialog.formatDate(site.getDate())))
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // the donation type follows the site type
                    DonationType type = DonationType.UNKNOWN;
                    // E.g. a mobile_plasma site gives PLASMA; any other site type is recorded as
                    // UNKNOWN.
                    if (site.getType() == SiteType.mobile_blood) type = DonationType.TOTAL_BLOOD;
                    else if (site.getType() == SiteType.mobile_plasma) type = DonationType.PLASMA;
                    // Passes the site's own Calendar, so the donation gets the same millis as the
                    // site.
                    db.addDonation(site.getDate(), type);
                    // Comes after addDonation, so the site is only taken off the pending list once
                    // the donation has been written.
                    db.setAnswered(id);
                    if (registerListener != null) registerListener.processNewRegistration();
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    db.setAnswered(id);
                }
            })
            .create();
    }
}
