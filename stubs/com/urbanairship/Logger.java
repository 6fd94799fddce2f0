/*
 * Stand-in: a small stand-in for the Urban Airship push SDK, which cannot be had here (see the
 * README). It is written from the app's callers and has only the members they use.
 */
package com.urbanairship;

import android.util.Log;

/**
 * The push library's log, written to the Android log under the tag "UALib".
 */
public class Logger {

    private static final String TAG = "UALib";

    private Logger() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
