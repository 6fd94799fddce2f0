/*
 * Receives push SDK callbacks and mostly logs them: channel registration results, incoming and
 * background pushes, and notification opens, button taps and dismissals. On each notifying push,
 * the running task list is checked to see whether one of the app's own screens other than
 * SplashScreen is on top. Opening a notification also closes the MQTTManager connection if one is
 * live. Both open handlers return false, so neither reports the open as handled by itself.
 */
package com.sysaLor.halo.pushnotifications;

import android.app.ActivityManager;
import android.content.Context;

import com.sysaLor.halo.SplashScreen;
import com.sysaLor.halo.mqtt_new.MQTTManager;
import com.sysaLor.halo.util.AppLog;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

import java.util.List;

public class IntentReceiver extends BaseIntentReceiver {
    @Override
    protected void onChannelRegistrationSucceeded(Context context, String channelId) {

        AppLog.info("IntentReceiver", "Channel registration updated. Channel Id:" + channelId + ".");
    }

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        AppLog.info("IntentReceiver", "Channel registration failed.");
    }

    @Override
    protected void onPushReceived(Context context, PushMessage message, int notificationId) {

        AppLog.info("IntentReceiver", "Received push notification. Alert: "
                + message.getAlert() + ". Notification ID: " + notificationId);

        AppLog.info("context name ", context.getClass().getName() + " ");
        boolean shouldRun = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list is ordered most recent first, so element 0 is the task in front of the user.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        // shouldRun becomes true only when the top activity's package equals this app's package
        // (case-insensitive) and its class is not SplashScreen.
        if (!taskInfo.isEmpty() && taskInfo.get(0).topActivity.getPackageName().toString().equalsIgnoreCase(context.getPackageName().toString())) {
            if (!taskInfo.get(0).topActivity.getClassName().equalsIgnoreCase(SplashScreen.class.getName())) {
                shouldRun = true;
            }
        }

        if (shouldRun) {

        }

    }

    @Override
    protected void onBackgroundPushReceived(Context context, PushMessage message) {
        AppLog.info("IntentReceiver", "Received background push message: " + message);
    }

    @Override
    protected boolean onNotificationOpened(Context context, PushMessage message, int notificationId) {
        AppLog.info("IntentReceiver", "User clicked notification. Alert: " + message.getAlert());
        // Checking isConnected first limits disconnect to a live connection.
        if (MQTTManager.getInstance().isConnected()) {
            MQTTManager.getInstance().disconnect(false);
        }
        return false;
    }

    @Override
    protected boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId, String buttonId, boolean isForegroundAction) {
        AppLog.info("IntentReceiver", "User clicked notification button. Button ID: " + buttonId + " Alert: " + message.getAlert());
        return false;
    }

    @Override
    protected void onNotificationDismissed(Context context, PushMessage message, int notificationId) {
        AppLog.info("IntentReceiver", "Notification dismissed. Alert: " + message.getAlert() + ". Notification ID: " + notificationId);
    }
}
