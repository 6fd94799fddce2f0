/*
 * Tests what a user does with a Halo from its room and home screens, against CloudStandIn and a
 * Broker that each test's Device talks to. Each test starts a Device under its own id and signs in
 * through nurseryScreen or directly to the home screen. It then drives the screen and checks what
 * the Device received on its controlChannel. The fields halo and roomScreen are set by the tests
 * so that settle can pause the room screen and stop the Device afterwards. nurseryScreen is static
 * and NightLightTest calls it too.
 */
package com.sysaLor.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.RoomRelated.RoomDetail;
import com.sysaLor.halo.mqtt_new.MQTTManager;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.cloud.CloudStandIn;
import standin.device.Broker;
import standin.device.Device;

/** What a user does with a Halo from its room and home screens: self-test, hush, recent activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DeviceActionTest {

    static final String EMAIL = AccountTest.EMAIL;
    static final String PASSWORD = AccountTest.PASSWORD;
    static final String ACCOUNT = "YOUR_XIVELY_ACCOUNT_ID";

    /**
     * prefs reads the value the hush screen stores under temp_appid; halo and roomScreen stay null
     * in a test that never sets them, since JUnit builds a fresh instance for each test.
     */
    private PreferenceStore prefs;
    private Device halo;
    private ActivityController<RoomDetail> roomScreen;

    @Before
    public void cloud() {
        CloudStandIn.start();
        Broker.start();
        // Every test adds the same account and home again, so the cloud is reset after it is
        // started and before any test data goes in.
        CloudStandIn.reset();
        prefs = new PreferenceStore(Screens.app());
    }

    /** Requests still under way end, and the room screen stops pinging, before the next test. */
    @After
    public void settle() {
        Screens.awaitRequestsEnded();
        // hushAWeatherAlertFromTheHomeScreen never opens a room screen, so roomScreen is still
        // null there.
        if (roomScreen != null) {
            roomScreen.pause();
        }
        if (halo != null) {
            halo.stop();
        }
    }

    @Test
    public void selfTestCountsDownThenShowsTheHalosResult() {
        halo = Device.start(ACCOUNT, "halo-action-1");
        halo.setSelfTest(3, 8000);
        Activity detail = openNursery("halo-action-1");
        // The online icon shows once the Device has reported in, which takes real time, hence
        // awaitReal rather than await.
        assertTrue(Screens.awaitReal(Duration.ofSeconds(30), () -> online(detail)));

        Screens.tap(detail, R.id.test_device);
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(countdown.isShowing());
        // Moving the main looper's clock on by one second makes the countdown dialog's counter
        // read "15".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("15", ((TextView) countdown.findViewById(R.id.counter)).getText().toString());
        // Screens.next waits up to 20 seconds for the next started screen; when the countdown ends
        // it opens CustomProgressBarActivity and the dialog closes.
        Activity progress = Screens.next(Duration.ofSeconds(20));
        assertTrue(progress instanceof CustomProgressBarActivity);
        assertFalse(countdown.isShowing());
        // contains compares whole payload strings, so the spacing inside this command has to match
        // what the app sends exactly.
        assertTrue(halo.received("controlChannel").contains("{\"testDevice\" : {\"testEnabled\" : 1}}"));

        // The result dialog only appears after the Device answers the self-test, so the test polls
        // shownMessage in real time until a message shows.
        assertTrue(Screens.awaitReal(Duration.ofSeconds(30), () -> shownMessage() != null));
        assertEquals(progress.getString(R.string.test_success), shownMessage());
        // Answering the result dialog's positive button is what lets the progress screen finish.
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.await(progress::isFinishing));
    }

    @Test
    public void cancellingTheCountdownStopsTheSelfTest() {
        halo = Device.start(ACCOUNT, "halo-action-6");
        Activity detail = openNursery("halo-action-6");
        assertTrue(Screens.awaitReal(Duration.ofSeconds(30), () -> online(detail)));

        Screens.tap(detail, R.id.test_device);
        Dialog countdown = ShadowDialog.getLatestDialog();
        countdown.findViewById(R.id.cancel_button).performClick();
        assertFalse(countdown.isShowing());
        // After a cancel no screen starts within 20 seconds, so Screens.next returns null; the
        // Device is sent testEnabled 2 instead of 1.
        assertNull(Screens.next(Duration.ofSeconds(20)));
        assertTrue(Screens.awaitReal(Duration.ofSeconds(10),
                () -> halo.received("controlChannel").contains("{\"testDevice\" : {\"testEnabled\" : 2}}")));
    }

    @Test
    public void hushASmokeAlarmFromTheRoomScreen() throws Exception {
        halo = Device.start(ACCOUNT, "halo-action-2");
        Activity detail = openNursery("halo-action-2");
        // The alert is sent only after the app's client has connected and had time to subscribe,
        // so the app is listening when it arrives.
        awaitSubscribed();
        halo.sendAlert(4);
        assertTrue(Screens.awaitReal(Duration.ofSeconds(20), () -> detail.findViewById(R.id.hush_device).isShown()));
        // The alert itself starts other screens; clearing them first makes the next
        // getNextStartedActivity return the hush screen's intent.
        drainStartedActivities();

        Screens.tap(detail, R.id.hush_device);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(HushDeviceActivity.class.getName(), intent.getComponent().getClassName());
        Activity hush = Screens.start(intent);
        // The hush screen stores the app id it puts into every hush command under temp_appid; the
        // test reads it back and checks it lies in 1 to 999999.
        int appId = prefs.getInt("temp_appid");
        assertTrue(appId >= 1 && appId <= 999999);
        Screens.tap(hush, R.id.hush_red);
        assertTrue(hush.isFinishing());
        // hushCommands keeps the order the Device received commands in, so this checks that
        // hushStart comes before the colour command.
        List<String> expected = Arrays.asList("{\"hushDevice\":{\"hushStart\":1,\"appID\":" + appId + "}}",
                "{\"hushDevice\":{\"hushColor\":16711680,\"appID\":" + appId + "}}");
        assertTrue(Screens.awaitReal(Duration.ofSeconds(10), () -> hushCommands().size() == 2));
        assertEquals(expected, hushCommands());
    }

    @Test
    public void leavingTheHushScreenWithoutAColourStopsTheHush() {
        halo = Device.start(ACCOUNT, "halo-action-3");
        Activity detail = openNursery("halo-action-3");
        awaitSubscribed();
        halo.sendAlert(7);
        assertTrue(Screens.awaitReal(Duration.ofSeconds(20), () -> detail.findViewById(R.id.hush_device).isShown()));
        drainStartedActivities();

        Screens.tap(detail, R.id.hush_device);
        Activity hush = Screens.start(shadowOf(detail).getNextStartedActivity());
        int appId = prefs.getInt("temp_appid");
        Screens.tap(hush, R.id.hush_cancel);
        assertTrue(hush.isFinishing());
        assertTrue(Screens.awaitReal(Duration.ofSeconds(10), () -> hushCommands().size() == 2));
        // Leaving without a colour sends hushStart 0 as the second command, with the same app id
        // as the first.
        assertEquals(Arrays.asList("{\"hushDevice\":{\"hushStart\":1,\"appID\":" + appId + "}}",
                "{\"hushDevice\":{\"hushStart\":0,\"appID\":" + appId + "}}"), hushCommands());
    }

    @Test
    public void hushAWeatherAlertFromTheHomeScreen() {
        halo = Device.start(ACCOUNT, "halo-action-4");
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        String homeId = CloudStandIn.addHome(EMAIL, "Lake house");
        String nursery = CloudStandIn.addRoom(homeId, "Nursery");
        // This device is added with a deviceVersion of 1, unlike the one nurseryScreen adds.
        CloudStandIn.addDevice(nursery, "halo-action-4", "deviceVersion", "1");
        Activity home = AccountTest.signIn(EMAIL, PASSWORD);
        assertTrue(home instanceof HomeActivity);
        assertTrue(Screens.await(() -> Screens.texts(home).contains("Nursery")));
        awaitSubscribed();

        halo.sendAlert(5, 2);
        assertTrue(Screens.awaitReal(Duration.ofSeconds(20), () -> home.findViewById(R.id.tap_to_hush).isShown()));
        // The home screen shows the alert's title converted by HaloUtils.toSmallCaps, so the
        // expected text goes through the same call.
        assertTrue(Screens.texts(home).contains(HaloUtils.toSmallCaps("Blizzard Warning").toString()));
        Screens.tap(home, R.id.tap_to_hush);
        assertTrue(Screens.awaitReal(Duration.ofSeconds(10), () -> hushCommands().size() == 1));
        // A weather hush is a single command with no app id, and its line breaks and spacing are
        // compared exactly.
        assertEquals("{\n\"hushDevice\" : {\n\"hushWeather\" : 1\n}\n}", hushCommands().get(0));
    }

    @Test
    public void recentActivityListsTheHalosAlertsNewestFirst() {
        halo = Device.start(ACCOUNT, "halo-action-5");
        Activity detail = openNursery("halo-action-5");
        Screens.tap(detail, R.id.recent_activity_layout);
        Activity quiet = Screens.start(shadowOf(detail).getNextStartedActivity());
        assertTrue(quiet instanceof RecentActivity);
        // Before any alert the recent activity screen shows the no_recent_activity text.
        assertTrue(Screens.texts(quiet).contains(quiet.getString(R.string.no_recent_activity)));

        awaitSubscribed();
        halo.sendAlert(4);
        assertTrue(Screens.awaitReal(Duration.ofSeconds(20), () -> detail.findViewById(R.id.hush_device).isShown()));
        // A moment later, as a device does: the app drops an alert that comes while a screen
        // writes its stored device list anew.
        Screens.awaitReal(Duration.ofSeconds(2), () -> false);
        halo.sendAlert(9);
        // The hush button disappears once the second alert has been handled.
        assertTrue(Screens.awaitReal(Duration.ofSeconds(20), () -> !detail.findViewById(R.id.hush_device).isShown()));
        drainStartedActivities();

        Screens.tap(detail, R.id.recent_activity_layout);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // The recent activity screen is told which Halo to list through the deviceId extra.
        assertEquals("halo-action-5", intent.getStringExtra("deviceId"));
        Activity recent = Screens.start(intent);
        // Rows are read from the list's adapter rather than its child views, so items scrolled out
        // of view still count.
        ListView list = recent.findViewById(R.id.recent_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        // Newest first: the later alert's silenced row comes before the earlier alert's smoke row.
        assertEquals(Arrays.asList(recent.getString(R.string.status_silenced), recent.getString(R.string.status_smoke)), rows);
        assertFalse(Screens.texts(recent).contains(recent.getString(R.string.no_recent_activity)));
    }

    private Activity openNursery(String deviceId) {
        // The controller is kept so that settle can pause the room screen after the test.
        roomScreen = nurseryScreen(deviceId);
        return roomScreen.get();
    }

    /** Signs in to a home whose Nursery holds the Halo, and opens the Nursery from the home screen. */
    static ActivityController<RoomDetail> nurseryScreen(String deviceId) {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        String homeId = CloudStandIn.addHome(EMAIL, "Lake house");
        String nursery = CloudStandIn.addRoom(homeId, "Nursery");
        CloudStandIn.addDevice(nursery, deviceId);
        Activity home = AccountTest.signIn(EMAIL, PASSWORD);
        assertTrue(home instanceof HomeActivity);
        assertTrue(Screens.await(() -> Screens.texts(home).contains("Nursery")));
        // The room is opened as a user would, by clicking its row in the home screen's room list.
        shadowOf((ListView) home.findViewById(R.id.rooms_listview)).clickFirstItemContainingText("Nursery");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RoomDetail.class.getName(), intent.getComponent().getClassName());
        // setup runs the room screen through create, start and resume, so the returned controller
        // holds a live, shown screen.
        return Robolectric.buildActivity(RoomDetail.class, intent).setup();
    }

    /** The app's MQTT client is connected and has had time to subscribe to the Halo's channels. */
    private static void awaitSubscribed() {
        // The client may still be connecting just after sign-in, so this polls in real time for up
        // to 20 seconds.
        assertTrue(Screens.awaitReal(Duration.ofSeconds(20), () -> MQTTManager.getInstance().isConnected()));
        // The condition turns true only once the clock passes end, so the call waits a fixed
        // second in real time whether or not it times out; its result is ignored for that reason.
        long end = System.nanoTime() + Duration.ofSeconds(1).toNanos();
        Screens.awaitReal(Duration.ofSeconds(1), () -> System.nanoTime() >= end);
    }

    /** The screens an alarm opened meanwhile (NotificationActivity) are not the ones this test looks at. */
    private static void drainStartedActivities() {
        // Each call takes one queued intent off the application's list, so the loop empties it and
        // ends at null.
        while (shadowOf(Screens.app()).getNextStartedActivity() != null) {
            // Dropped.
        }
    }

    /** The hush commands the Halo received, oldest first. */
    private List<String> hushCommands() {
        // Only payloads mentioning hushDevice are kept, in the order received returns them.
        return halo.received("controlChannel").stream().filter(payload -> payload.contains("hushDevice"))
                .collect(Collectors.toList());
    }

    private static boolean online(Activity detail) {
        // The icon is checked by the resource its drawable was created from, which Robolectric's
        // shadow records.
        return shadowOf(((android.widget.ImageView) detail.findViewById(R.id.online_imageView)).getDrawable())
                .getCreatedFromResId() == R.drawable.wifi_online_icon;
    }

    /** The message of the dialog showing last, or null. */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, it is closed, or it has no standard message view,
        // as with the countdown dialog.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(android.R.id.message) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
