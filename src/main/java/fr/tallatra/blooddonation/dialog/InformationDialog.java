/*
 * Shows one stored site, looked up by row id, in a dialog. The title is the site name or, when
 * that is null, the city. The message stacks the non-null fields one per line. formatDate is also
 * used by the other screens for every date they show.
 */
package fr.tallatra.blooddonation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import fr.tallatra.blooddonation.Database;
import fr.tallatra.blooddonation.R;
import fr.tallatra.blooddonation.objects.BloodSite;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows the details of the site whose database id is the "siteId" argument.
 */
public class InformationDialog extends DialogFragment {

    /**
     * Long date in Paris time, or null for a permanent site
     */
    public static String formatDate(Calendar date) {
        if (date == null) return null;
        // Uses the device locale's long style but Paris time, so a date stored as Paris midnight
        // shows as that day even on a device in a zone west of Paris.
        DateFormat format = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        return format.format(date.getTime());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BloodSite site = Database.getInstance(getActivity()).getBloodSite(getArguments().getLong("siteId"));

        // one line per field, null fields are skipped
        StringBuilder text = new StringBuilder();
        for (String s : new String[]{site.getCityName(), formatDate(site.getDate()), site.getDetails(),
            site.getAddress(), site.getPhone(), site.getMail()}) {
            // Each kept field ends with a newline; the trim below removes the last one.
            if (s != null) text.append(s).append('\n');
        }

        return new AlertDialog.Builder(getActivity())
            .setTitle(site.getSiteName() != null ? site.getSiteName() : site.getCityName())
            .setMessage(text.toString().trim())
            .setNegativeButton(R.string.close, null)
            .create();
    }
}
