package com.sysaLor.halo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app as Android would: the launcher from the manifest, then each screen it starts. */
public final class Screens {

    private Screens() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity. */
    public static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /**
     * Starts the activity that an intent names, as the system would. Frames are drawn as the app's
     * clock moves, as on a device; a screen that lays itself out again on every layout would
     * otherwise keep the looper from ever going idle.
     */
    public static Activity start(Intent intent) {
        // Paused before the screen is built, so its first frames already follow the app's clock.
        ShadowChoreographer.setPaused(true);
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() creates, starts, resumes and shows the screen before it is returned.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the main looper run for up to the given (app) time, while replies arrive on real threads,
     * then starts the screen started last, or returns null.
     */
    public static Activity next(Duration wait) {
        Intent started = null;
        // There is one step per 100 ms of wait, so Duration.ofSeconds(2) gives 20 steps. A wait
        // under 100 ms gives no steps and returns null without running the looper.
        for (long step = 0; started == null && step < wait.toMillis() / 100; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real pause gives other threads time to post their replies before the next idle.
            sleep(25);
            // Takes every intent started during this step and keeps only the last one, so earlier
            // starts in the same step are dropped.
            for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
                started = intent;
            }
        }
        return started == null ? null : start(started);
    }

    /** Lets the main looper run, while replies arrive on real threads, until the condition holds. */
    public static boolean await(BooleanSupplier condition) {
        // 300 steps allow up to 30 s of app time and at least 7.5 s of real time. The outcome is
        // returned rather than failed on, so callers assert it.
        for (int step = 0; step < 300 && !condition.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(25);
        }
        return condition.getAsBoolean();
    }

    /**
     * Lets the main looper run in step with real time, for up to the given real time, until the
     * condition holds: for what the devices and the broker do on their own threads.
     */
    public static boolean awaitReal(Duration limit, BooleanSupplier condition) {
        long end = System.nanoTime() + limit.toNanos();
        // Each pass moves the app clock 100 ms and sleeps 50 ms. A condition that never holds
        // makes this wait the whole limit.
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Lets requests still under way end (their progress dialogs close), as before the next test. */
    public static boolean awaitRequestsEnded() {
        return await(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
    }

    /** Types into a field of a screen. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps a view of a screen and lets the app answer. */
    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // idle() runs only what is due now; delayed work waits for next() or await().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog shown last, once it is showing. */
    public static String dialogMessage() {
        // The result is not checked. If no dialog with a message shows, the lines below throw
        // instead.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    public static void answerDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set, so every later sleep returns at once and the waits run
            // without real pauses.
            Thread.currentThread().interrupt();
        }
    }

    /** The texts a user sees on a screen. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts a user sees in a view, such as a row of a list. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. Texts come depth first, a parent before its children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
