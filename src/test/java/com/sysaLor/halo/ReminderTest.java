/*
 * Robolectric tests of the weekly self-test reminder. Sign-in schedules a repeating alarm for
 * Friday at 18:00, and firing it on a Friday posts a notification with the app's tone that opens
 * SplashScreen. Firing it on another day posts nothing, and a boot broadcast schedules it again
 * only while the reminder is on. today moves the JVM's default time zone so that now falls on a
 * chosen weekday, and clock puts the saved zone back after each test; fridayAlarm finds the alarm
 * by the action of its intent.
 */
package com.sysaLor.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import standin.cloud.CloudStandIn;
import standin.device.Broker;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * Captured when the test instance is built, before today changes the JVM-wide default, so
     * clock can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final PreferenceStore prefs = new PreferenceStore(Screens.app());

    @After
    public void clock() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void signInSetsTheFridayReminderThatOpensTheApp() throws Exception {
        CloudStandIn.start();
        Broker.start();
        CloudStandIn.reset();
        // Alarms from earlier setup are cancelled so the one found afterwards is the one sign-in
        // scheduled.
        clearAlarms();
        CloudStandIn.addAccount(AccountTest.EMAIL, AccountTest.PASSWORD, "Ann Smith");
        AccountTest.signIn(AccountTest.EMAIL, AccountTest.PASSWORD);
        ScheduledAlarm alarm = fridayAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.FRIDAY, at.get(Calendar.DAY_OF_WEEK));
        // Compares minutes of the day: 18 × 60 = 1080, so the alarm is exactly 18:00, not just
        // within hour 18.
        assertEquals(18 * 60, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());

        // Now is made a Friday so the broadcast posts the reminder when the alarm fires.
        today(Calendar.FRIDAY);
        fire(alarm.operation);
        Notification reminder = shadowOf(notifications()).getNotification(0);
        assertEquals(Screens.app().getString(R.string.self_test_reminder),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The sound is the raw resource alert_tone, addressed through the package name.
        assertEquals(Uri.parse("android.resource://com.sysaLor.halo/" + R.raw.alert_tone), reminder.sound);
        // Sending the notification's content intent stands for the user tapping it; SplashScreen
        // has to start.
        reminder.contentIntent.send();
        assertEquals(SplashScreen.class.getName(),
                shadowOf(Screens.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onAnotherDayTheAlarmPostsNothing() throws Exception {
        // On a Thursday the same alarm fires but no notification is posted.
        today(Calendar.THURSDAY);
        fire(fridayAlarm().operation);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void afterABootTheReminderIsSetAgainOnlyWhenOn() {
        // reboot clears alarms first, so the alarm found afterwards was set by the boot broadcast.
        reboot();
        assertTrue(prefs.getBoolean("is_local_noti_set"));
        assertEquals(Calendar.FRIDAY, dayOf(fridayAlarm()));
        // Turning the reminder off before the next boot leaves no alarm and is_local_noti_set
        // false.
        HaloUtils.cancelLocalNotification(Screens.app(), prefs);
        reboot();
        assertNull(fridayAlarm());
        assertFalse(prefs.getBoolean("is_local_noti_set"));
    }

    /** A reboot clears the phone's alarms, then the system tells the app it has booted. */
    private void reboot() {
        // Clearing comes before the broadcast, as on a real boot, so only what the app sets in
        // answer to the boot remains.
        clearAlarms();
        Screens.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarm goes off; the app's screens draw a frame before the broadcast reaches it. */
    private static void fire(PendingIntent operation) throws Exception {
        operation.send();
        // The looper is run one second ahead so the broadcast and the work it posts happen before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Sets the phone's clock zone so that it is now noon of the given day where the phone is. */
    private static void today(int day) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // days is how many days ahead the given weekday lies in UTC, 0 to 6, and sinceMidnight is
        // the milliseconds since UTC midnight. The zone offset days × 24 h + 12 h − sinceMidnight
        // puts local time at noon of that day. For example, at Wednesday 09:00 UTC asking for
        // Friday, days = (6 − 4 + 7) % 7 = 2 and the offset is 48 + 12 − 9 = 51 h, so local time
        // is Friday 12:00.
        int days = (day - utc.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        long sinceMidnight = utc.getTimeInMillis() % AlarmManager.INTERVAL_DAY;
        TimeZone.setDefault(new SimpleTimeZone(
                (int) (days * AlarmManager.INTERVAL_DAY + AlarmManager.INTERVAL_HALF_DAY - sinceMidnight), "Phone"));
    }

    private static int dayOf(ScheduledAlarm alarm) {
        // The weekday is read in the current default zone, so it depends on any earlier call to
        // today.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        return at.get(Calendar.DAY_OF_WEEK);
    }

    private static NotificationManager notifications() {
        return Screens.app().getSystemService(NotificationManager.class);
    }

    private static AlarmManager alarms() {
        return Screens.app().getSystemService(AlarmManager.class);
    }

    private static void clearAlarms() {
        // Cancels each scheduled alarm by its PendingIntent.
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            alarms().cancel(alarm.operation);
        }
    }

    /** The weekly reminder alarm (the broadcast AlarmReceiver takes), or null. */
    private static ScheduledAlarm fridayAlarm() {
        // Finds the alarm whose PendingIntent holds the reminder's action; null when none is
        // scheduled.
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            if ("android.media.action.DISPLAY_NOTIFICATION".equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
