/*
 * Keeps a single pending alarm that fires AlarmReceiver. After boot it schedules an immediate
 * check, and AlarmReceiver calls startNextChecking after each run to set the next one PERIOD_MS
 * later.
 */
package fr.tallatra.blooddonation.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Restarts the periodic check after a boot, which clears the alarms.
 */
public class BootReceiver extends BroadcastReceiver {
    /**
     * Twelve hours: 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    public static final long PERIOD_MS = 12 * 60 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast delivered here is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            startNextChecking(context, true);
    }

    /**
     * Replaces the pending check by one at once (now) or one PERIOD_MS later.
     */
    public static void startNextChecking(Context context, boolean now) {
        // Request code 0 and the same explicit intent give the same PendingIntent each time, so
        // FLAG_UPDATE_CURRENT reuses it and the alarm set below replaces any earlier one instead
        // of adding a second.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime does not jump when the wall clock changes, and the wakeup variant wakes
        // the device; set is inexact since Android 4.4, so the check may fire somewhat later.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (now ? 0 : PERIOD_MS), pi);
    }
}
