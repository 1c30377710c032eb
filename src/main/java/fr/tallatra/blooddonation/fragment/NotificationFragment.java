/*
 * Lists the sites the database returns as notifications, oldest date first, as date-and-city rows
 * followed by one extra row. Tapping a site row opens its information dialog and marks it read;
 * the extra row marks every listed site read, sends them to Database.skipNotifications and
 * rebuilds the list. Ids read by tapping are also sent to skipNotifications when the fragment is
 * destroyed.
 */
package fr.tallatra.blooddonation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import fr.tallatra.blooddonation.Database;
import fr.tallatra.blooddonation.R;
import fr.tallatra.blooddonation.dialog.InformationDialog;
import fr.tallatra.blooddonation.objects.BloodSite;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NotificationFragment extends Fragment {

    /**
     * Site ids in row order: index i is list row i, and row notificationsIds.size() is the extra
     * row.
     */
    private List<Long> notificationsIds;
    /**
     * Ids marked read, handed to the database on clear and on destroy.
     */
    private List<Long> readedNotifications;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstance)
    {
        final View v = inflater.inflate(R.layout.notifications, container, false);
        notificationsIds = new ArrayList<>();
        readedNotifications = new ArrayList<>();
        buildListView(v);
        ListView lv = v.findViewById(R.id.notifications_list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // With three sites, rows 0 to 2 open dialogs and row 3 clears; with none, the only
                // row takes the clear path with an empty list.
                if (i != notificationsIds.size()) {
                    long id = notificationsIds.get(i);
                    Bundle bundle = new Bundle();
                    bundle.putLong("siteId", id);
                    InformationDialog informationDialog = new InformationDialog();
                    informationDialog.setArguments(bundle);
                    informationDialog.show(getFragmentManager(), "information dialog");
                    readedNotifications.add(id);
                }
                else {
                    readedNotifications.addAll(notificationsIds);
                    Database.getInstance(getActivity()).skipNotifications(readedNotifications);
                    buildListView(v);
                }
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        Database.getInstance(getActivity()).skipNotifications(readedNotifications);
        super.onDestroy();
    }

    private void buildListView(View view) {
        if (view == null)
            return;
        // Cleared on each rebuild so ids stay aligned with the new adapter rows.
        notificationsIds.clear();
        ListView listView = view.findViewById(R.id.notifications_list);
        ArrayAdapter<String> notifList = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item);
        Comparator<BloodSite> comp = new Comparator<BloodSite>() {
            @Override
            public int compare(BloodSite bloodSite, BloodSite t1) {
                return bloodSite.getDate().compareTo(t1.getDate());
            }
        };

        List<BloodSite> sites = Database.getInstance(getActivity()).getNotifications();
        // Sorted ascending by date, so the earliest site is the first row.
        Collections.sort(sites, comp);
        for (BloodSite site : sites) {
            DateFormat format = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
            notifList.add(format.format(site.getDate().getTime()) + " - " + site.getCityName());
            notificationsIds.add(site.getDbId());
        }
        // The extra row reads clear when sites exist and no_notif otherwise; the click handler
        // treats it as the clear row in both cases.
        if (sites.size() > 0)
            notifList.add(getString(R.string.clear));
        else
            notifList.add(getString(R.string.no_notif));

        listView.setAdapter(notifList);
    }

}
