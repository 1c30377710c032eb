/*
 * Builds a single text view from the stored user and donations. The first line gives the sex and
 * blood group. Then each of the three known donation types gets its count and, when there is one,
 * the date of its latest donation. The donations are scanned once and indexed by the ordinal of
 * their type.
 */
package fr.tallatra.blooddonation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.tallatra.blooddonation.Database;
import fr.tallatra.blooddonation.R;
import fr.tallatra.blooddonation.dialog.InformationDialog;
import fr.tallatra.blooddonation.objects.Donation;

import java.util.Calendar;

/**
 * The user's information and the count of their donations per type, with the last date.
 */
public class DonationInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        TextView v = (TextView) inflater.inflate(R.layout.fragment_donation_info, container, false);
        Database db = Database.getInstance(getActivity());
        String storedSex = db.getSex();
        // InformationFragment stores "M" or "F"; anything else, including null before the form is
        // filled, shows as empty.
        String sex = "M".equals(storedSex) ? getString(R.string.scr_male)
            : "F".equals(storedSex) ? getString(R.string.scr_female) : "";
        String group = db.getBloodGroup();
        StringBuilder text = new StringBuilder(getString(R.string.scr_info, sex, group == null ? "" : group));

        // donations are newest first, so the first one of a type is the last given
        int[] counts = new int[4];
        // Both arrays are indexed by ordinal and sized for four types, UNKNOWN at index 0
        // included.
        Calendar[] last = new Calendar[4];
        for (Donation d : db.getDonations()) {
            int t = d.getType().ordinal();
            // The post-increment tests the old count, so only the first donation seen of a type
            // sets its date; with the newest-first order that is the latest one.
            if (counts[t]++ == 0) last[t] = d.getDate();
        }

        String[] types = getResources().getStringArray(R.array.scr_donation_types);
        // TOTAL_BLOOD, PLASMA and PLATELET
        for (int t = 1; t < 4; t++) {
            // UNKNOWN donations are counted but never shown.
            text.append(getString(R.string.scr_count, types[t], counts[t]));
            // A type with no donations shows a count of 0 and no date.
            if (last[t] != null) text.append(getString(R.string.scr_last, InformationDialog.formatDate(last[t])));
        }
        v.setText(text);
        return v;
    }
}
