/*
 * Runs the periodic site check fired by the alarm that BootReceiver schedules. onReceive reads the
 * last stored user location, fetches French sites in a box around it through NetworkManager,
 * stores them, then calls prepareNotifications and schedules the next check. prepareNotifications
 * can also run on its own: it filters stored sites that are not yet notified by the user's
 * supported donation types, by date and by true distance, marks them notified and posts one
 * notification listing their cities. Both the early return and the network callback reschedule
 * through BootReceiver.startNextChecking, so the check keeps coming back every PERIOD_MS.
 */
package fr.tallatra.blooddonation.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.car2go.maps.model.LatLng;

import fr.tallatra.blooddonation.Database;
import fr.tallatra.blooddonation.NetworkListener;
import fr.tallatra.blooddonation.NetworkManager;
import fr.tallatra.blooddonation.R;
import fr.tallatra.blooddonation.activity.MainActivity;
import fr.tallatra.blooddonation.enums.Country;
import fr.tallatra.blooddonation.enums.DonationType;
import fr.tallatra.blooddonation.enums.SiteType;
import fr.tallatra.blooddonation.objects.BloodSite;

import java.util.ArrayList;
import java.util.List;

/**
 * Scheduled check: loads the sites around the user's last location and notifies the coming ones.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Only sites dated up to seven days ahead are announced; 7 × 86,400,000 ms gives a window of
     * 604,800,000 ms.
     */
    public static final int NOTIFICATION_DAYS = 7;
    /**
     * Used twice: as the half-size of the query box in corner, and as the 20,000 m cut on the true
     * distance in prepareNotifications.
     */
    public static final int RADIUS_KM = 20;
    public static final String CHANNEL_ID = "sites";
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(final Context context, Intent intent) {
        LatLng loc = Database.getInstance(context).getUserLastLocation();
        // Without a location or a connection NetworkManager would never call back.
        if (isUnknown(loc) || !NetworkManager.isConnectedToInternet(context)) {
            // Passing false sets the next check PERIOD_MS away instead of retrying at once, and
            // returning before goAsync lets the broadcast end normally.
            BootReceiver.startNextChecking(context, false);
            return;
        }
        // goAsync keeps the broadcast alive after onReceive returns, so the process is not treated
        // as idle while the load runs; finish is then called from the callback once the work is
        // done.
        final PendingResult result = goAsync();
        // loadFromNet gets the box from corner(loc, 1) to corner(loc, -1), north east then south
        // west, which is the same box prepareNotifications later queries from the database.
        NetworkManager.getInstance(new NetworkListener() {
            @Override
            public void bloodSiteListChanged(List<BloodSite> list) {
                // Sites are saved before prepareNotifications runs, because it reads only from the
                // database and never sees list.
                Database.getInstance(context).addSitesToDb(list);
                prepareNotifications(context);
                BootReceiver.startNextChecking(context, false);
                // Null when onReceive is called directly, as in tests.
                if (result != null)
                    result.finish();
            }
        }, context).loadFromNet(Country.FRANCE, corner(loc, 1), corner(loc, -1));
    }

    /**
     * Marks as notified and announces the unnotified sites of a given type within RADIUS_KM of
     * the last location and NOTIFICATION_DAYS from now.
     */
    public static void prepareNotifications(Context context) {
        Database db = Database.getInstance(context);
        LatLng loc = db.getUserLastLocation();
        // A stored location of exactly 0,0 counts as unknown, and then nothing is announced.
        if (isUnknown(loc))
            return;
        // The supported types decide which mobile sites count; with an empty list no site passes,
        // so nothing is posted.
        List<DonationType> support = db.getSupport();
        boolean blood = support.contains(DonationType.TOTAL_BLOOD);
        boolean plasma = support.contains(DonationType.PLASMA);
        long limit = System.currentTimeMillis() + NOTIFICATION_DAYS * 86400000L;
        List<Long> ids = new ArrayList<>();
        List<String> cities = new ArrayList<>();
        float[] dist = new float[1];
        for (BloodSite site : db.getSitesToNotify(corner(loc, 1), corner(loc, -1))) {
            SiteType t = site.getType();
            // A mixed site passes when either blood or plasma is supported; any other SiteType,
            // such as efs, never passes.
            boolean typeOk = (t == SiteType.mobile_blood && blood) || (t == SiteType.mobile_plasma && plasma)
                    || (t == SiteType.mobile_blood_plasma && (blood || plasma));
            // Permanent sites carry no date and are skipped, as are sites dated after limit.
            if (!typeOk || site.getDate() == null || site.getDate().getTimeInMillis() > limit)
                continue;
            // The box from corner is a square whose corners lie about 28 km away (20 × √2); the
            // great-circle distance, written in metres to dist[0], trims the result to a 20 km
            // circle.
            Location.distanceBetween(loc.latitude, loc.longitude, site.getLoc().latitude, site.getLoc().longitude, dist);
            if (dist[0] > RADIUS_KM * 1000)
                continue;
            ids.add(site.getDbId());
            cities.add(site.getCityName());
        }
        // With nothing to announce, neither the database nor the notification changes.
        if (ids.isEmpty())
            return;
        // Marking the sites before posting keeps the next check from announcing the same sites
        // again.
        db.setNotified(ids);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8; creating a channel that already exists keeps the
        // existing one, so calling this on every run is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notify_channel), NotificationManager.IMPORTANCE_DEFAULT));
        // Tapping the notification opens MainActivity; recent Android versions require a
        // mutability flag, and nothing fills this intent in later.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // A fixed NOTIFICATION_ID makes each run replace the previous notification. The title is
        // the plural string chosen and filled with the count (3 sites gives the "3" form), and the
        // text joins the cities with commas, keeping repeats.
        nm.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.blood)
                .setContentTitle(context.getResources().getQuantityString(R.plurals.notify_title, ids.size(), ids.size()))
                .setContentText(TextUtils.join(", ", cities))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Compares exact zeros, so only the 0,0 value counts as unknown; loc must not be null.
     */
    private static boolean isUnknown(LatLng loc) {
        return loc.latitude == 0 && loc.longitude == 0;
    }

    /**
     * Corner of the box around c (sign 1: north east, -1: south west).
     */
    private static LatLng corner(LatLng c, int sign) {
        // One degree of latitude is about 111 km, so 20 km is 20 / 111 ≈ 0.180 degrees.
        double dLat = RADIUS_KM / 111.0;
        // A degree of longitude shrinks with cos(latitude): at 48.85° the cosine is about 0.658,
        // so dLon ≈ 0.274 degrees. Near the poles the cosine nears zero and dLon grows very large.
        double dLon = dLat / Math.cos(Math.toRadians(c.latitude));
        // For Paris (48.85, 2.35), sign 1 gives about (49.03, 2.62) and sign -1 gives about
        // (48.67, 2.08).
        return new LatLng(c.latitude + sign * dLat, c.longitude + sign * dLon);
    }
}
