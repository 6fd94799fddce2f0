/*
 * Robolectric tests for the Profile screen cover editing the name, phone and password, the
 * push-alert and weekly-reminder switches, the app language screen and the input rules, and how
 * Profile's writes meet the cloud's end-user version. Each test adds an account to CloudStandIn,
 * signs in through AccountTest.signIn and opens Profile through openProfile. It then checks the
 * screen, values in PreferenceStore, the push library's state, Robolectric's scheduled alarms, or
 * the end user as another signed-in phone (OtherPhone) reads it from the cloud.
 */
package com.sysaLor.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.util.PreferenceStore;
import com.urbanairship.UAirship;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import standin.cloud.CloudStandIn;
import standin.device.Broker;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Same credentials as AccountTest, so its signIn helper works for the accounts added here.
     */
    static final String EMAIL = AccountTest.EMAIL;
    static final String PASSWORD = AccountTest.PASSWORD;

    /**
     * The app's stored preferences, made fresh in the setup before each test.
     */
    private PreferenceStore prefs;

    /**
     * The cloud and broker are started, then reset so each test starts without earlier tests'
     * accounts and adds its own.
     */
    @Before
    public void cloud() {
        CloudStandIn.start();
        Broker.start();
        CloudStandIn.reset();
        prefs = new PreferenceStore(Screens.app());
    }

    @Test
    public void editNamePhoneAndPassword() {
        // The account has no home, which is why a fresh sign-in at the end lands on
        // NoHomeActivity.
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        Activity home = AccountTest.signIn(EMAIL, PASSWORD);
        Activity profile = openProfile(home, "Ann Smith");
        assertEquals(EMAIL, text(profile, R.id.email_address));

        // right_title is tapped twice: first to put Profile into edit mode, then, after typing, to
        // save.
        Screens.tap(profile, R.id.right_title);
        Screens.type(profile, R.id.full_name, "Ann Jones");
        Screens.type(profile, R.id.mobile_no, "5551234567");
        Screens.type(profile, R.id.password, "Newer#4567");
        Screens.tap(profile, R.id.right_title);
        // The success dialog only shows once the save has been answered, so the test waits for its
        // continue button before reading its text.
        assertTrue(Screens.await(() -> latest(R.id.continue_button) != null));
        assertEquals(profile.getString(R.string.edited_success),
                ((TextView) latest(R.id.double_check_string1)).getText().toString());
        latest(R.id.continue_button).performClick();

        // Going back and opening Profile again reads the values anew; openProfile waits until the
        // new name "Ann Jones" shows.
        profile.onBackPressed();
        profile = openProfile(home, "Ann Jones");
        assertEquals("5551234567", text(profile, R.id.mobile_no));
        assertEquals(EMAIL, text(profile, R.id.email_address));

        Screens.tap(home, R.id.signout_tv);
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Signing out is confirmed in a dialog; up to 10 seconds are allowed to reach
        // LoginActivity.
        Activity login = Screens.next(Duration.ofSeconds(10));
        assertTrue(login instanceof LoginActivity);
        Screens.type(login, R.id.email_address, EMAIL);
        Screens.type(login, R.id.password, "Newer#4567");
        Screens.tap(login, R.id.login);
        // Signing in with the new password succeeds only if the change reached the cloud; 20
        // seconds cover the login requests.
        assertTrue(Screens.next(Duration.ofSeconds(20)) instanceof NoHomeActivity);
    }

    @Test
    public void pushAlertsAndFridayReminderSwitches() {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        Activity home = AccountTest.signIn(EMAIL, PASSWORD);
        Activity profile = openProfile(home, "Ann Smith");
        // After sign-in both switches are on and the weekly reminder alarm is already scheduled.
        assertTrue(checked(profile, R.id.halo_alert_toggle_button));
        assertTrue(checked(profile, R.id.friday_notification_toggle_button));
        assertNotNull(fridayAlarm());

        // Turning alerts off shows up in the push library first; after reopening, the switch reads
        // off and appNotification is stored as 0.
        Screens.tap(profile, R.id.halo_alert_toggle_button);
        assertTrue(Screens.await(() -> !UAirship.shared().getPushManager().getUserNotificationsEnabled()));
        profile.onBackPressed();
        profile = openProfile(home, "Ann Smith");
        assertFalse(checked(profile, R.id.halo_alert_toggle_button));
        assertEquals(0, prefs.getInt("appNotification"));
        // Turning it back on restores both: push notifications on and appNotification 1.
        Screens.tap(profile, R.id.halo_alert_toggle_button);
        assertTrue(Screens.await(() -> UAirship.shared().getPushManager().getUserNotificationsEnabled()));
        assertEquals(1, prefs.getInt("appNotification"));

        // Turning the reminder off cancels the alarm and stores is_local_noti_on false; turning it
        // on again schedules a new alarm.
        Screens.tap(profile, R.id.friday_notification_toggle_button);
        assertNull(fridayAlarm());
        assertFalse(prefs.getBoolean("is_local_noti_on"));
        Screens.tap(profile, R.id.friday_notification_toggle_button);
        ScheduledAlarm alarm = fridayAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The new alarm falls on a Friday at 18 o'clock in the default time zone.
        assertEquals(Calendar.FRIDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // It repeats weekly: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
        assertEquals(7L * 24 * 60 * 60 * 1000, alarm.getIntervalMs());
    }

    @Test
    public void openingProfileSendsNoUpdate() throws Exception {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        Activity home = AccountTest.signIn(EMAIL, PASSWORD);
        OtherPhone otherPhone = new OtherPhone(EMAIL, PASSWORD);
        // The end user's URL is built from entity_id, which sign-in left in the preferences.
        String endUser = "https://blueprint.xively.com/api/v1/end-users/" + prefs.getString("entity_id");
        // The version is read before Profile opens; an unchanged version afterwards shows that
        // opening the screen wrote nothing.
        String version = otherPhone.request("GET", endUser, null).getJSONObject("endUser").getString("version");

        // openProfile waits 1.5 s after the name shows, giving any write Profile might send on
        // opening time to land before the version is read again.
        assertTrue(checked(openProfile(home, "Ann Smith"), R.id.halo_alert_toggle_button));
        assertEquals(version, otherPhone.request("GET", endUser, null).getJSONObject("endUser").getString("version"));
    }

    @Test
    public void changeTheAppLanguage() {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        Activity home = AccountTest.signIn(EMAIL, PASSWORD);
        // Started for a result (request code 7) so the shadow records the result code and intent
        // that ChangeLanguage finishes with.
        home.startActivityForResult(new Intent(home, ChangeLanguage.class), 7);
        Activity language = Screens.next(Duration.ofSeconds(2));
        assertTrue(language instanceof ChangeLanguage);

        // Picking Español and saving finishes the screen with RESULT_OK, returns "Español" and
        // stores language code "es" with index 1.
        shadowOf((ListView) language.findViewById(R.id.language_listview)).clickFirstItemContainingText("Español");
        Screens.tap(language, R.id.right_title);
        assertTrue(Screens.await(language::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(language).getResultCode());
        assertEquals("Español", shadowOf(language).getResultIntent().getStringExtra("selected_language"));
        assertEquals("es", prefs.getString("change_language"));
        assertEquals(1, prefs.getInt("app_language"));
    }

    @Test
    public void passwordAndNameRules() {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        Activity profile = openProfile(AccountTest.signIn(EMAIL, PASSWORD), "Ann Smith");
        Screens.tap(profile, R.id.right_title);
        // Each row holds a name, a password and the message expected, and breaks one rule while
        // the other field is valid. "Ann" is too short a name and "Sh#1rt" has only six
        // characters. The other passwords in turn lack an upper-case letter, a lower-case letter,
        // a digit and a special character.
        Object[][] rules = {
                {"Ann", PASSWORD, R.string.name_length},
                {"Ann Smith", "Sh#1rt", R.string.error_password_min_char},
                {"Ann Smith", "lower#1234", R.string.error_password_upppercase},
                {"Ann Smith", "UPPER#1234", R.string.error_password_lowercase},
                {"Ann Smith", "NoDigits#x", R.string.error_password_number},
                {"Ann Smith", "NoSpecial12", R.string.error_password_special_char}};
        // Each refusal shows a dialog that is dismissed before the next row is typed, so
        // dialogMessage always reads the current one.
        for (Object[] rule : rules) {
            Screens.type(profile, R.id.full_name, (String) rule[0]);
            Screens.type(profile, R.id.password, (String) rule[1]);
            Screens.tap(profile, R.id.right_title);
            assertEquals(profile.getString((Integer) rule[2]), Screens.dialogMessage());
            Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        }
        // After all refusals the button still reads Save, so the screen stays in edit mode, and
        // the stored password is the original.
        assertEquals(profile.getString(R.string.save), text(profile, R.id.right_title));
        assertEquals(PASSWORD, prefs.getString("password"));
    }

    @Test
    public void pushSwitchRetriesAfterAnotherPhoneChangedTheUser() throws Exception {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        Activity profile = openProfile(AccountTest.signIn(EMAIL, PASSWORD), "Ann Smith");

        // The same account on another phone changes the end user, so the version Profile holds is stale.
        OtherPhone otherPhone = new OtherPhone(EMAIL, PASSWORD);
        String endUser = "https://blueprint.xively.com/api/v1/end-users/" + prefs.getString("entity_id");
        // The other phone's write changes the end user after Profile read it.
        otherPhone.request("PUT", endUser, "{\"appLanguage\":1}");

        // Profile's write of the switch then meets that change. The stored end user ends with
        // appNotification 0 and still has the other phone's appLanguage 1, so the write went
        // through without undoing the other change.
        Screens.tap(profile, R.id.halo_alert_toggle_button);
        assertTrue(Screens.await(() -> !UAirship.shared().getPushManager().getUserNotificationsEnabled()));
        assertFalse(checked(profile, R.id.halo_alert_toggle_button));
        JSONObject stored = otherPhone.request("GET", endUser, null).getJSONObject("endUser");
        assertEquals(0, stored.getInt("appNotification"));
        assertEquals(1, stored.getInt("appLanguage"));
    }

    /** Opens Profile from the drawer and waits until it shows the profile and the end user is read. */
    private static Activity openProfile(Activity home, String name) {
        Screens.tap(home, R.id.left_icon);
        Screens.tap(home, R.id.profile_tv);
        Activity profile = Screens.next(Duration.ofSeconds(2));
        assertTrue(profile instanceof Profile);
        // The name field fills in once the end user has been read; await polls until it matches.
        assertTrue(Screens.await(() -> text(profile, R.id.full_name).equals(name)));
        // A further 1.5 s is let pass so requests Profile starts on opening end before the test
        // goes on; the condition only becomes true with time, and await's result is not checked.
        long until = System.currentTimeMillis() + 1500;
        Screens.await(() -> System.currentTimeMillis() > until);
        return profile;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int id) {
        return ((SwitchCompat) activity.findViewById(id)).isChecked();
    }

    /** A view of the dialog shown last, while it shows. */
    private static android.view.View latest(int id) {
        // Null when no dialog has been shown or the last one is dismissed, so "latest(id) != null"
        // works as a wait condition.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
    }

    /** The weekly reminder alarm (the broadcast AlarmReceiver takes), or null. */
    private static ScheduledAlarm fridayAlarm() {
        AlarmManager alarms = (AlarmManager) Screens.app().getSystemService(Context.ALARM_SERVICE);
        // Alarms are told apart by the action of the intent their PendingIntent holds; the first
        // with that action is returned.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("android.media.action.DISPLAY_NOTIFICATION".equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
