/*
 * Checks which sites end up notified and what gets posted, in Robolectric. Each test first calls
 * user(), which sets the shared db field with a location and one donation type. It then fills the
 * sites by launching the map, by adding them directly, or by running BootReceiver and
 * AlarmReceiver. notified() reads back the names of the ids the database marks as notified, and
 * notification() reads the single Android notification posted.
 */
package fr.tallatra.blooddonation;

import static fr.tallatra.blooddonation.enums.SiteType.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.car2go.maps.model.LatLng;

import fr.tallatra.blooddonation.activity.MainActivity;
import fr.tallatra.blooddonation.enums.Country;
import fr.tallatra.blooddonation.enums.DonationType;
import fr.tallatra.blooddonation.enums.SiteType;
import fr.tallatra.blooddonation.objects.BloodSite;
import fr.tallatra.blooddonation.service.AlarmReceiver;
import fr.tallatra.blooddonation.service.BootReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Notifications, notification list and background checking. */
public class NotificationsTest extends AppTest {
    private Database db;

    /**
     * Stores only one supported type. With TOTAL_BLOOD, a mobile_blood_plasma site is notified but
     * a mobile_plasma one is not, as the last test shows.
     */
    private void user(double lat, double lon, DonationType type) {
        db = Database.getInstance(context);
        db.updateUserLoc(lat, lon);
        db.setSupport(Arrays.asList(type));
    }

    /**
     * The date counts from this moment, so days 1 is this time tomorrow, not midnight. City and
     * site name are the same, so either one reads back as name.
     */
    private static BloodSite site(String name, SiteType type, int days, double lat, double lon) {
        BloodSite s = new BloodSite(Country.FRANCE);
        s.setSiteName(name);
        s.setCityName(name);
        s.setType(type);
        s.setLoc(new LatLng(lat, lon));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        s.setDate(c);
        return s;
    }

    private List<String> notified() {
        List<String> names = new ArrayList<>();
        for (BloodSite s : db.getNotifications())
            names.add(s.getSiteName());
        return names;
    }

    /**
     * Fails unless exactly one notification was posted, even when two sites are notified, as in
     * the first test.
     */
    private Notification notification() {
        List<Notification> l = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, l.size());
        return l.get(0);
    }

    @Test
    public void mapLoadNotifiesComingSitesNearTheUser() throws Exception {
        // Mairie du 4e and Gare de Lyon in view
        user(48.8514, 2.3621, DonationType.TOTAL_BLOOD);
        launch(false);
        // The map loads its sites in the background, so this polls until notifications are stored
        // instead of asserting at once.
        waitFor(() -> !db.getNotifications().isEmpty());
        assertEquals(Arrays.asList("Gare de Lyon", "Mairie du 4e"), notified());
        assertEquals("Paris, Paris", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), target(notification().contentIntent));
    }

    private PopupMenu bell() {
        activity.findViewById(R.id.action_notif).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Runs the menu listener directly instead of tapping, then idles so the work the click posts
     * is done before the caller reads it.
     */
    private static void click(PopupMenu p, int index) {
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(index));
        idle();
    }

    private static String target(PendingIntent p) {
        return shadowOf(p).getSavedIntent().getComponent().getClassName();
    }

    /**
     * String.valueOf turns a missing title into the text "null" instead of throwing.
     */
    private static String dialog() {
        idle();
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void bellAndListOpenEachSiteThenClear() {
        // no location, no other site notified
        user(0, 0, DonationType.TOTAL_BLOOD);
        for (int d = 1; d <= 5; d++)
            db.addSitesToDb(Arrays.asList(site("S" + d, mobile_blood, d, 45, 5)));
        // Assumes the loop above gave the sites ids 1 to 5, in that order.
        db.setNotified(Arrays.asList(1L, 2L, 3L, 4L, 5L));
        launch(false);

        PopupMenu p = bell();
        // Five notified sites give four items, with show_all last at index 3. Item 0 opens S1 and
        // removes it from the notified list.
        assertEquals(4, p.getMenu().size());
        assertEquals(activity.getString(R.string.show_all), p.getMenu().getItem(3).getTitle().toString());
        click(p, 0);
        assertEquals("S1", dialog());
        assertEquals(Arrays.asList("S2", "S3", "S4", "S5"), notified());

        click(bell(), 3);
        ListView lv = shown().getView().findViewById(R.id.notifications_list);
        // rows 0-3 by date hold ids 2-5: a click must not drop the id equal to its row
        lv.performItemClick(null, 2, 2);
        assertEquals("S4", dialog());
        lv.performItemClick(null, 0, 0);
        assertEquals("S2", dialog());
        // Position 4 lies past the four site rows. Clicking it clears every notification and
        // leaves only the no_notif row.
        lv.performItemClick(null, 4, 4);
        assertEquals(1, lv.getCount());
        assertEquals(activity.getString(R.string.no_notif), lv.getItemAtPosition(0));
        assertEquals(0, db.getNotifications().size());
    }

    /**
     * Requires exactly one alarm, for AlarmReceiver, so the reschedule must replace the boot alarm
     * rather than add a second one.
     */
    private static long alarm(ShadowAlarmManager am) {
        List<ShadowAlarmManager.ScheduledAlarm> l = am.getScheduledAlarms();
        assertEquals(1, l.size());
        assertEquals(AlarmReceiver.class.getName(), target(l.get(0).operation));
        return l.get(0).triggerAtTime;
    }

    @Test
    public void bootSchedulesACheckThatLoadsAroundTheLastLocation() throws Exception {
        ShadowAlarmManager am = shadowOf(context.getSystemService(AlarmManager.class));
        // Both trigger times are asserted from this value, so the test relies on the clock not
        // moving in between.
        long now = SystemClock.elapsedRealtime();
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(now, alarm(am));

        user(45.76, 4.835, DonationType.PLASMA);
        new AlarmReceiver().onReceive(context, new Intent());
        // The rescheduled alarm is the signal the test waits on; notified() is only read after it.
        waitFor(() -> am.peekNextScheduledAlarm().triggerAtTime > now);
        assertEquals(now + BootReceiver.PERIOD_MS, alarm(am));
        assertEquals("Croix-Rousse", notified().get(0));
    }

    @Test
    public void onlyNewNearComingSitesOfGivenTypesAreNotified() {
        user(48.85, 2.35, DonationType.TOTAL_BLOOD);
        // Only new is announced. old (id 1) is already notified. far is about 22 km away: 0.15° of
        // latitude is about 16.7 km, and 0.2° of longitude at this latitude is about 14.6 km. late
        // is 9 days ahead, and plasma is a type the user did not choose.
        db.addSitesToDb(Arrays.asList(site("old", mobile_blood, 1, 48.85, 2.35),
                site("new", mobile_blood_plasma, 2, 48.86, 2.36),
                // 22 km off, in the box
                site("far", mobile_blood, 1, 49.0, 2.55),
                site("late", mobile_blood, 9, 48.85, 2.35),
                site("plasma", mobile_plasma, 3, 48.85, 2.35)));
        db.setNotified(Arrays.asList(1L));
        // Runs synchronously, so no wait is needed. old stays notified but only new appears in the
        // text.
        AlarmReceiver.prepareNotifications(context);
        assertEquals("new", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("old", "new"), notified());
    }
}
