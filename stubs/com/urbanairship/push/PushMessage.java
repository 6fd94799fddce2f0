/*
 * Stand-in: a small stand-in for the Urban Airship push SDK, which cannot be had here (see the
 * README). It is written from the app's callers and has only the members they use.
 */
package com.urbanairship.push;

import android.os.Bundle;

/**
 * A push message: the extras Bundle it arrived with. The alert text is under EXTRA_ALERT.
 */
public class PushMessage {

    /** Extra holding the alert text of a push. */
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle != null ? pushBundle : new Bundle();
    }

    /**
     * Returns the alert text, or null when the push has none.
     */
    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    @Override
    public String toString() {
        return "PushMessage{alert=" + getAlert() + "}";
    }
}
