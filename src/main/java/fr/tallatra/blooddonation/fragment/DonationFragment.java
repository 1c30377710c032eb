/*
 * Shows the stored donations in a list, lets the user add one through a date and type dialog, and
 * delete one after a long press. The donations field holds the list from the last refresh, so a
 * row position maps straight to a Donation; every change to the table is followed by refresh to
 * keep the two aligned. Deletion mode is the list view's single-choice state: a long press enters
 * it, askRemoveDonation deletes the checked row, and cancelDeletionMode leaves it. Each change of
 * mode is reported to the listener so the host can switch its actions.
 */
package fr.tallatra.blooddonation.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fr.tallatra.blooddonation.Database;
import fr.tallatra.blooddonation.R;
import fr.tallatra.blooddonation.dialog.InformationDialog;
import fr.tallatra.blooddonation.enums.DonationType;
import fr.tallatra.blooddonation.objects.Donation;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Lists the user's donations, newest first. A long press on a row enters deletion mode with this
 * row selected.
 */
public class DonationFragment extends Fragment {

    public interface OnDeletionModeListener {
        void onDeleteModeChange(boolean deleteMode);
    }

    /**
     * Set only by newInstance.
     */
    private OnDeletionModeListener listener;
    private ListView listView;
    private List<Donation> donations; // in the order of the rows
    /**
     * True from a long press until cancelDeletionMode; isInDeletionMode reports it to the host.
     */
    private boolean deletionMode;

    public static DonationFragment newInstance(OnDeletionModeListener listener) {
        DonationFragment f = new DonationFragment();
        f.listener = listener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        listView = (ListView) inflater.inflate(R.layout.fragment_donation, container, false);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // in deletion mode a simple click changes the selected row
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Checks the pressed row so that getCheckedItemPosition returns it later.
                listView.setItemChecked(i, true);
                deletionMode = true;
                listener.onDeleteModeChange(true);
                // Returning true consumes the press, so no ordinary click follows it.
                return true;
            }
        });
        // Fills the list before the view is returned.
        refresh();
        return listView;
    }

    public boolean isInDeletionMode() {
        return deletionMode;
    }

    public void cancelDeletionMode() {
        // Clears the checked row before the choice mode is dropped, then sets a fresh adapter.
        listView.clearChoices();
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        refresh();
        deletionMode = false;
        listener.onDeleteModeChange(false);
    }

    /**
     * Ask the user the date and type of a new donation, refused when in the future
     */
    public void addDonation() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.add_donation_dialog, null);
        final DatePicker picker = v.findViewById(R.id.add_date);
        final Spinner type = v.findViewById(R.id.add_type);
        // the types without UNKNOWN
        String[] types = getResources().getStringArray(R.array.scr_donation_types);
        // The spinner shows labels 1 to 3, so spinner position p stands for
        // DonationType.values()[p + 1].
        type.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, Arrays.copyOfRange(types, 1, 4)));

        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.scr_add_title)
            .setView(v)
            .setNegativeButton(R.string.scr_cancel, null)
            .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Built in Paris time and cleared, so the chosen day becomes Paris midnight,
                    // the same form as site dates.
                    Calendar date = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
                    date.clear();
                    // getMonth is zero-based like Calendar.MONTH, so it passes through unchanged.
                    date.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                    // Compared with the current time: today's midnight is before now and is
                    // accepted, while tomorrow shows the toast and nothing is stored.
                    if (date.after(Calendar.getInstance())) {
                        Toast.makeText(getActivity(), R.string.scr_future, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // E.g. spinner position 0 stores values()[1].
                    Database.getInstance(getActivity()).addDonation(date, DonationType.values()[type.getSelectedItemPosition() + 1]);
                    // Reloads so the rows and donations include the new entry.
                    refresh();
                }
            })
            .show();
    }

    /**
     * Ask confirmation before deleting the selected donation
     */
    public void askRemoveDonation() {
        new AlertDialog.Builder(getActivity())
            .setMessage(R.string.scr_delete_confirm)
            .setNegativeButton(R.string.no, null)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The checked position indexes donations directly, because refresh built the
                    // rows from the same list in the same order.
                    Database.getInstance(getActivity()).removeDonation(donations.get(listView.getCheckedItemPosition()).getId());
                    // Also refreshes, so the deleted row disappears.
                    cancelDeletionMode();
                }
            })
            .show();
    }

    private void refresh() {
        // Labels are indexed by DonationType ordinal, so the array needs one label per enum value,
        // in enum order.
        String[] types = getResources().getStringArray(R.array.scr_donation_types);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1);
        // Newest first, and rows are added in this same order.
        donations = Database.getInstance(getActivity()).getDonations();
        for (Donation d : donations)
            adapter.add(InformationDialog.formatDate(d.getDate()) + " - " + types[d.getType().ordinal()]);
        listView.setAdapter(adapter);
    }
}
