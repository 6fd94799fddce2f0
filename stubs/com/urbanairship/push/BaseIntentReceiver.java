/*
 * Stand-in: a small stand-in for the Urban Airship push SDK, which cannot be had here (see the
 * README). It is written from the app's callers and has only the members they use.
 *
 * Broadcast actions it handles (the manifest entry of the app's receiver filters on them; a run
 * or a test sends a push by broadcasting one of them to the app's package):
 *   com.urbanairship.push.CHANNEL_UPDATED  extras: com.urbanairship.push.EXTRA_CHANNEL_ID (String),
 *                                          com.urbanairship.push.EXTRA_ERROR (boolean, true = failed).
 *                                          UAirship.takeOff sends it with the channel id.
 *   com.urbanairship.push.RECEIVED         a push arrived. extras: com.urbanairship.push.ALERT (String),
 *                                          com.urbanairship.push.NOTIFICATION_ID (int, default 0).
 *                                          With an alert it goes to onPushReceived, without one to
 *                                          onBackgroundPushReceived. No notification is posted.
 *   com.urbanairship.push.OPENED           the user opened the notification. extras: ALERT, NOTIFICATION_ID,
 *                                          and for a button com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID
 *                                          (String) and com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_FOREGROUND
 *                                          (boolean, default true). When the callback returns false, the
 *                                          library opens the app's launcher screen (foreground buttons only).
 *   com.urbanairship.push.DISMISSED        the user dismissed the notification. extras: ALERT, NOTIFICATION_ID.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Turns the push library's broadcasts into calls of the callbacks below.
 */
public abstract class BaseIntentReceiver extends BroadcastReceiver {

    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";

    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
    public static final String EXTRA_ERROR = "com.urbanairship.push.EXTRA_ERROR";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_BUTTON_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID";
    public static final String EXTRA_NOTIFICATION_BUTTON_FOREGROUND = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_FOREGROUND";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return;
        }
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        PushMessage message = new PushMessage(extras);
        int notificationId = extras.getInt(EXTRA_NOTIFICATION_ID, 0);

        switch (action) {
            case ACTION_CHANNEL_UPDATED:
                String channelId = extras.getString(EXTRA_CHANNEL_ID);
                if (extras.getBoolean(EXTRA_ERROR, false) || channelId == null) {
                    onChannelRegistrationFailed(context);
                } else {
                    onChannelRegistrationSucceeded(context, channelId);
                }
                break;
            case ACTION_PUSH_RECEIVED:
                if (message.getAlert() != null) {
                    onPushReceived(context, message, notificationId);
                } else {
                    onBackgroundPushReceived(context, message);
                }
                break;
            case ACTION_NOTIFICATION_OPENED:
                String buttonId = extras.getString(EXTRA_NOTIFICATION_BUTTON_ID);
                if (buttonId != null) {
                    boolean isForeground = extras.getBoolean(EXTRA_NOTIFICATION_BUTTON_FOREGROUND, true);
                    if (!onNotificationActionOpened(context, message, notificationId, buttonId, isForeground)
                            && isForeground) {
                        launchApplication(context);
                    }
                } else if (!onNotificationOpened(context, message, notificationId)) {
                    launchApplication(context);
                }
                break;
            case ACTION_NOTIFICATION_DISMISSED:
                onNotificationDismissed(context, message, notificationId);
                break;
            default:
                break;
        }
    }

    /**
     * The library's default handling of an open: start the app's launcher screen.
     */
    private void launchApplication(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            return;
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(launchIntent);
    }

    protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

    protected abstract void onChannelRegistrationFailed(Context context);

    protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

    protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

    protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);

    protected abstract boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId, String buttonId, boolean isForeground);

    protected abstract void onNotificationDismissed(Context context, PushMessage message, int notificationId);
}
