/*
 * Stand-in: a small stand-in for the Urban Airship push SDK, which cannot be had here (see the
 * README). It is written from the app's callers and has only the members they use.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Intent;

import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushManager;

/**
 * The push library's singleton. takeOff creates it for the given application, makes sure the
 * channel exists, calls the ready callback at once and then tells the app's receiver of the
 * channel registration (a CHANNEL_UPDATED broadcast, see BaseIntentReceiver).
 */
public class UAirship {

    private static UAirship sharedAirship;

    private final Application application;
    private final PushManager pushManager;

    private UAirship(Application application) {
        this.application = application;
        this.pushManager = new PushManager(application);
    }

    /**
     * Creates the singleton for this application and calls the callback on the calling thread.
     * A later takeOff (a new Application, as in tests) replaces the singleton.
     */
    public static void takeOff(Application application, OnReadyCallback readyCallback) {
        if (application == null) {
            throw new IllegalArgumentException("Application argument must not be null");
        }
        // A second takeOff replaces the singleton in this stub, unlike the SDK, which keeps the
        // first and ignores later calls.
        UAirship airship = new UAirship(application);
        synchronized (UAirship.class) {
            sharedAirship = airship;
        }
        if (readyCallback != null) {
            readyCallback.onAirshipReady(airship);
        }
        airship.announceChannel();
    }

    /**
     * Returns the singleton made by takeOff.
     *
     * @throws IllegalStateException when takeOff was not called first
     */
    public static UAirship shared() {
        synchronized (UAirship.class) {
            if (sharedAirship == null) {
                throw new IllegalStateException("Take off must be called before shared()");
            }
            return sharedAirship;
        }
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    /**
     * Broadcasts the channel registration inside the app's own package. The manifest entry of the
     * receiver that extends BaseIntentReceiver filters on ACTION_CHANNEL_UPDATED.
     */
    private void announceChannel() {
        Intent intent = new Intent(BaseIntentReceiver.ACTION_CHANNEL_UPDATED);
        intent.setPackage(application.getPackageName());
        intent.putExtra(BaseIntentReceiver.EXTRA_CHANNEL_ID, pushManager.getChannelId());
        application.sendBroadcast(intent);
    }

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }
}
