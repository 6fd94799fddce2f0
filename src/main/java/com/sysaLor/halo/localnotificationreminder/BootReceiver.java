/*
 * Re-creates the weekly Friday 18:00 reminder alarm after the device boots, when local reminders
 * are turned on in preferences, and records whether an alarm is scheduled.
 */
package com.sysaLor.halo.localnotificationreminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceStore prefs = new PreferenceStore(context);
        // The set flag is cleared for every broadcast and set true only after scheduling, so
        // CustomApplication sees false and schedules the reminder itself on its next start.
        prefs.putBoolean("is_local_noti_set", false);

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            boolean status = prefs.getBoolean("is_local_noti_on");
            if (status) {
                AppLog.debug("boot completed", "boot completed");
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
                alarmIntent.addCategory("android.intent.category.DEFAULT");

                PendingIntent broadcast = PendingIntent.getBroadcast(context, 2564, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                final Calendar calendar = Calendar.getInstance();
                // These fields resolve to Friday of the current week, which may already be past.
                // For example, a boot on a Saturday yields the previous day's 18:00, and a past
                // trigger time fires right away.
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                calendar.set(Calendar.HOUR_OF_DAY, 18);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, broadcast);
                prefs.putBoolean("is_local_noti_set", true);

            }
        }
    }
}
