package com.sysaLor.halo.util;

import android.app.Application;

/**
 * App analytics. Every event is written through AppLog under the tag "Analytics", with the user's
 * e-mail once it is known.
 */
public class Analytics {

    private static final String TAG = "Analytics";
    private static String userEmail;

    /**
     * Called once from the Application's onCreate.
     */
    public static void init(Application app) {
        AppLog.info(TAG, "init " + app.getPackageName());
    }

    /**
     * Ties later events to this user.
     */
    public static void setUserEmail(String email) {
        userEmail = email;
        AppLog.info(TAG, "user " + email);
    }

    public static void trackSignUp(String email) {
        setUserEmail(email);
        record("Sign up", email);
    }

    public static void logEvent(String event) {
        record(event, null);
    }

    public static void logEvent(String event, String value) {
        record(event, value);
    }

    public static void logMessage(String message) {
        record(message, null);
    }

    public static void trackEvent(String event) {
        record(event, null);
    }

    public static void logColorChange(String color, String source) {
        record("Night light color", color + " (" + source + ")");
    }

    public static void logBrightness(String brightness) {
        record("Night light brightness", brightness);
    }

    public static void logPowerState(String state) {
        record("Night light power", state);
    }

    /**
     * @param timeTaken seconds from the start of the add to the failure
     * @param reason    the stored failure reason, or "Unknown"
     */
    public static void trackAddHaloFailure(String timeTaken, String reason) {
        record("Add Halo failed", "time " + timeTaken + ", reason " + reason);
    }

    private static void record(String event, String value) {
        StringBuilder line = new StringBuilder(event);
        if (value != null) {
            line.append(": ").append(value);
        }
        if (userEmail != null) {
            line.append(" [").append(userEmail).append("]");
        }
        AppLog.info(TAG, line.toString());
    }
}
