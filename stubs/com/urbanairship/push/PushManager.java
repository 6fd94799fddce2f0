/*
 * Stand-in: a small stand-in for the Urban Airship push SDK, which cannot be had here (see the
 * README). It is written from the app's callers and has only the members they use.
 */
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.UUID;

/**
 * Keeps the push channel id and the push toggles in the app's private preference file
 * "com.urbanairship.push", so they survive restarts. The channel id is a random UUID made the
 * first time and is never null (MQTT uses it as its client id). No registration token exists
 * here, so getGcmToken returns null.
 */
public class PushManager {

    private static final String PREFERENCES_NAME = "com.urbanairship.push";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_USER_NOTIFICATIONS_ENABLED = "user_notifications_enabled";
    private static final String KEY_SOUND_ENABLED = "sound_enabled";

    private final SharedPreferences preferences;
    private NotificationFactory notificationFactory;

    public PushManager(Context context) {
        this.preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        getChannelId();
    }

    /**
     * Returns the channel id, making and storing it on the first call.
     */
    public synchronized String getChannelId() {
        String channelId = preferences.getString(KEY_CHANNEL_ID, null);
        if (channelId == null) {
            // Unlike the SDK, whose channel id is null until registration with its service ends,
            // this stub makes an id at once, so it is never null.
            channelId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_CHANNEL_ID, channelId).commit();
        }
        return channelId;
    }

    /**
     * There is no push registration service here, so there is no token.
     */
    public String getGcmToken() {
        return null;
    }

    public void setPushEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply();
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_USER_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public boolean getUserNotificationsEnabled() {
        return preferences.getBoolean(KEY_USER_NOTIFICATIONS_ENABLED, false);
    }

    public void setSoundEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply();
    }

    public void setNotificationFactory(NotificationFactory factory) {
        this.notificationFactory = factory;
    }
}
