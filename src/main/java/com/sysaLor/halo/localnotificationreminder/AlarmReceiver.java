/*
 * Posts the self-test reminder notification when its broadcast arrives, but only if the device
 * clock says it is Friday. Tapping the notification opens SplashScreen through a back stack built
 * from that activity's declared parents. On API 16 and above the platform builder is wrapped in a
 * big-text style so the full reminder shows when expanded. Older devices get the support-library
 * builder with the same title, text, ticker, app sound, icon and tap action.
 */
package com.sysaLor.halo.localnotificationreminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.sysaLor.halo.R;
import com.sysaLor.halo.SplashScreen;
import com.sysaLor.halo.util.AppLog;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startActivityIntent = new Intent(context, SplashScreen.class);
        AppLog.debug("alarm receiver", "alarm receiver");
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_WEEK);
        // The day is read in the device's default time zone. A broadcast arriving on any other day
        // returns without posting anything.
        if (day == Calendar.FRIDAY) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(SplashScreen.class);
            stackBuilder.addNextIntent(startActivityIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across reminders,
            // updating it in place rather than creating another.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = null;
            if (Build.VERSION.SDK_INT >= 16) {
                Notification.Builder builder = new Notification.Builder(
                        context);
                builder.setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(context.getResources().getString(R.string.self_test_reminder))
                        .setTicker(context.getString(R.string.app_name))
                        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131165184"))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(pendingIntent).setAutoCancel(true);
                builder.build();
                // BigTextStyle builds from the configured builder, so title, sound, icon and tap
                // action carry over and only the expanded text is added.
                notification = new Notification.BigTextStyle(builder)
                        .bigText(context.getResources().getString(R.string.self_test_reminder))
                        .build();
            } else {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context).setContentTitle(context.getResources().getString(R.string.app_name))
                                .setContentText(context.getResources().getString(R.string.self_test_reminder))
                                .setTicker(context.getString(R.string.app_name))
                                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131165184"))
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                notification = mBuilder.build();
            }
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed ID 0 makes each new reminder replace one already shown instead of
            // stacking.
            notificationManager.notify(0, notification);
        }
    }
}
