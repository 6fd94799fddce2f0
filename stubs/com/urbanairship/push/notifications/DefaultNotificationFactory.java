/*
 * Stand-in: a small stand-in for the Urban Airship push SDK, which cannot be had here (see the
 * README). It is written from the app's callers and has only the members they use.
 */
package com.urbanairship.push.notifications;

import android.content.Context;
import android.net.Uri;

/**
 * The default notification builder: keeps the small icon, sound and accent color it is given.
 */
public class DefaultNotificationFactory extends NotificationFactory {

    private int smallIconId;
    private Uri sound;
    private int color;

    public DefaultNotificationFactory(Context context) {
        super(context);
    }

    public void setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
    }

    public void setSound(Uri sound) {
        this.sound = sound;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
