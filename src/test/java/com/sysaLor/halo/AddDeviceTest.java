/*
 * Walks a signed-in owner through adding a Halo: choosing the home network, typing its password,
 * picking a room, joining the Halo's access point and sending it the configuration. phoneAndCloud
 * seeds one account with one home, joins the phone to HomeNet, and places HomeNet and an open Halo
 * network in the scan results, with location allowed and GPS on. Each test then starts a
 * SetupServer for a device id, which records every request and the config posted to it. The
 * helpers chain screens in a fixed order (homeScreen, roomsScreen, then confirmScreen or
 * pickHalo), and each asserts the type of the screen it expects before tapping on. awaitFor and
 * awaitScreen poll the main looper against wall time because the flow's network calls and timers
 * run for real; settle waits for the app's outstanding requests before stopping the server.
 */
package com.sysaLor.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.AddHalo.AddHaloResultActivity;
import com.sysaLor.halo.AddHalo.AddRoomtoHalo;
import com.sysaLor.halo.AddHalo.AddWiFi;
import com.sysaLor.halo.AddHalo.ConfirmSelections;
import com.sysaLor.halo.AddHalo.CustomRoomActivity;
import com.sysaLor.halo.AddHalo.DevicesFound;
import com.sysaLor.halo.AddHalo.DisconnectingHalo;
import com.sysaLor.halo.AddHalo.EnterPassword;
import com.sysaLor.halo.AddHalo.FailedToAddHalo;
import com.sysaLor.halo.AddHalo.GetStarted;
import com.sysaLor.halo.AddHalo.InstallationInstructionActivity;
import com.sysaLor.halo.AddHalo.SettingUpWifiActivity;
import com.sysaLor.halo.AddHalo.StartSetup;
import com.sysaLor.halo.AddHalo.SuccessfullyConnected;
import com.sysaLor.halo.AddHalo.TroubleshootingActivity;
import com.sysaLor.halo.util.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudStandIn;
import standin.device.Broker;
import standin.device.SetupServer;

/**
 * Adding a Halo to a home: the phone on its home Wi-Fi "HomeNet", a new Halo whose setup Wi-Fi
 * "Halo - 1234" is in the scan results, and the device stand-in's setup web server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AddDeviceTest {

    /**
     * The test reuses AccountTest's credentials so that homeScreen can sign in through
     * AccountTest.signIn.
     */
    static final String EMAIL = AccountTest.EMAIL;
    static final String PASSWORD = AccountTest.PASSWORD;
    /**
     * Passed to every SetupServer a test starts.
     */
    static final String ACCOUNT_ID = "YOUR_XIVELY_ACCOUNT_ID";
    static final String HOME_SSID = "HomeNet";
    static final String HALO_SSID = "Halo - 1234";
    static final String HALO_BSSID = "02:00:00:00:12:34";

    /**
     * Set by each test; settle stops it only when a test started one.
     */
    private SetupServer setup;
    /**
     * The id returned by addHome; the retry flow must carry it along as the homeParentId extra.
     */
    private String homeId;

    @Before
    public void phoneAndCloud() {
        CloudStandIn.start();
        Broker.start();
        CloudStandIn.reset();
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        homeId = CloudStandIn.addHome(EMAIL, "Lake house");

        WifiManager wifi = (WifiManager) Screens.app().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration expects the SSID in double quotes.
        home.SSID = "\"" + HOME_SSID + "\"";
        home.BSSID = "02:00:00:00:00:01";
        // This is the first network added; the out-of-reach test later calls enableNetwork with id
        // 0 to return to it.
        wifi.enableNetwork(wifi.addNetwork(home), true);
        wifi.reconnect();
        // HomeNet is a WPA2 network on 2437 MHz at -50 dBm, and the Halo is an open network
        // ("[ESS]" only) on 2412 MHz with a stronger signal at -40 dBm.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(HOME_SSID, home.BSSID, "[WPA2-PSK-CCMP][ESS]", -50, 2437),
                ShadowScanResult.newInstance(HALO_SSID, HALO_BSSID, "[ESS]", -40, 2412)));
        // Location permission and an enabled GPS are what the network list needs;
        // networksAreListedOnceLocationIsAllowedAndTurnedOn starts without both.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void settle() {
        // The server is stopped only after the app's requests end, so no late request from this
        // test reaches a stopped server.
        Screens.awaitRequestsEnded();
        if (setup != null) {
            setup.stop();
        }
    }

    @Test
    public void addAHaloFromTheHomeScreen() {
        // Each test uses its own device id, so the test can look for that id in the stored device
        // list.
        setup = SetupServer.start(ACCOUNT_ID, "halo-add-1");
        Activity home = homeScreen();
        Screens.tap(home, R.id.add_device_fab);
        // The add button starts GetStarted, which is where roomsScreen expects to begin.
        Activity rooms = roomsScreen("secret-wifi");
        pick(rooms, "Kitchen");
        Screens.tap(rooms, R.id.right_title);
        Activity confirm = confirmScreen();
        // The room picked on AddRoomtoHalo appears as the room type on the confirmation screen.
        assertEquals("Kitchen", text(confirm, R.id.tv_room_type));
        // While the phone is on the Halo's network, the app keeps the device's setup mode alive
        assertTrue(awaitFor(Duration.ofSeconds(10), () -> setup.requests().contains("GET /skk?mode=2")));

        // Confirming posts the configuration to the Halo and moves on to DisconnectingHalo.
        Screens.tap(confirm, R.id.right_title);
        Activity leaving = Screens.next(Duration.ofSeconds(20));
        assertTrue(leaving instanceof DisconnectingHalo);
        // The posted config carries the home network name, the password typed on EnterPassword and
        // the room picked, under the keys the SetupServer records.
        Map<String, String> config = setup.config();
        assertEquals(HOME_SSID, config.get("__SL_P_USA"));
        assertEquals("2", config.get("__SL_P_USB"));
        assertEquals("secret-wifi", config.get("__SL_P_USC"));
        assertEquals("Kitchen", config.get("__SL_P_USE"));
        assertTrue(setup.requests().contains("GET /skk?version=1"));

        // SettingUpWifiActivity follows automatically, then the result screen arrives after real
        // waiting, hence the 60-second bound.
        assertTrue(Screens.next(Duration.ofSeconds(10)) instanceof SettingUpWifiActivity);
        Activity result = awaitScreen(Duration.ofSeconds(60));
        assertTrue(result instanceof AddHaloResultActivity);
        // In this flow, try_again on the result screen leads to the installation instructions.
        Screens.tap(result, R.id.try_again);
        Activity install = Screens.next(Duration.ofSeconds(2));
        assertTrue(install instanceof InstallationInstructionActivity);
        Screens.tap(install, R.id.done_button);
        Dialog added = ShadowDialog.getLatestDialog();
        assertEquals(install.getString(R.string.add_halo_wifi_popup_text1),
                ((TextView) added.findViewById(R.id.titleTextView)).getText().toString());
        // Choosing to do it later returns to HomeActivity, whose list must come to show the new
        // room.
        added.findViewById(R.id.textView_do_it_later).performClick();
        Activity back = Screens.next(Duration.ofSeconds(2));
        assertTrue(back instanceof HomeActivity);
        assertTrue(Screens.await(() -> Screens.texts(back).contains("Kitchen")));

        // A second Halo, on an access point of its own, gets the keep-alive too
        setup.stop();
        // A fresh server with a new device id, and a scan that shows a different Halo network, so
        // the keep-alive must come from this second setup.
        setup = SetupServer.start(ACCOUNT_ID, "halo-add-5");
        WifiManager wifi = (WifiManager) Screens.app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(HOME_SSID, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
                ShadowScanResult.newInstance("Halo - 5678", "02:00:00:00:56:78", "[ESS]", -40, 2412)));
        Screens.tap(back, R.id.add_device_fab);
        Activity moreRooms = roomsScreen("secret-wifi");
        pick(moreRooms, "Garage");
        Screens.tap(moreRooms, R.id.right_title);
        // pickHalo is given the second Halo's name, so the picked row is the new access point.
        pickHalo("Halo - 5678");
        assertTrue(awaitFor(Duration.ofSeconds(20), () -> setup.requests().contains("GET /skk?mode=2")));
    }

    @Test
    public void aBedroomWithItsOwnersNameAndACustomRoom() {
        setup = SetupServer.start(ACCOUNT_ID, "halo-add-2");
        Activity home = homeScreen();
        // start_setting is the button the home screen shows while the home has no device; it also
        // opens GetStarted.
        Screens.tap(home, R.id.start_setting);
        // An empty password is typed; the config then holds a single space for it, as asserted
        // below.
        Activity rooms = roomsScreen("");
        pick(rooms, rooms.getString(R.string.bedroom));
        // Going on with Bedroom opens a dialog for the owner's name; a name N gives the room name
        // "N's Bedroom", while "Bedroom" stays the room type.
        Screens.tap(rooms, R.id.right_title);
        Dialog owner = ShadowDialog.getLatestDialog();
        ((TextView) owner.findViewById(R.id.editText_whose_bedroom_name)).setText("Ann");
        owner.findViewById(R.id.ok_edit_reason).performClick();
        Activity confirm = confirmScreen();
        assertEquals("Ann's Bedroom", text(confirm, R.id.tv_custom_room));
        Screens.tap(confirm, R.id.right_title);
        // nextIntent checks the started screen without launching it, so the rooms activity is
        // still in front for the second pick below.
        assertEquals(DisconnectingHalo.class.getName(), nextIntent().getComponent().getClassName());
        Map<String, String> config = setup.config();
        assertEquals("1", config.get("__SL_P_USD"));
        assertEquals("Ann's Bedroom", config.get("__SL_P_USE"));
        assertEquals("Bedroom", config.get("__SL_P_USH"));
        assertEquals(" ", config.get("__SL_P_USC"));

        // The custom-room row opens CustomRoomActivity, where a name is typed and a room type is
        // picked from its list.
        pick(rooms, rooms.getString(R.string.customroom));
        Activity custom = Screens.next(Duration.ofSeconds(2));
        assertTrue(custom instanceof CustomRoomActivity);
        Screens.type(custom, R.id.enter_name_et, "Music room");
        pick(custom, "Office");
        Screens.tap(custom, R.id.right_title);
        confirm = confirmScreen();
        // The custom name becomes the room name and the picked type becomes the room type, in both
        // the screen and the config.
        assertEquals("Music room", text(confirm, R.id.tv_custom_room));
        assertEquals("Office", text(confirm, R.id.tv_room_type));
        Screens.tap(confirm, R.id.right_title);
        assertEquals(DisconnectingHalo.class.getName(), nextIntent().getComponent().getClassName());
        config = setup.config();
        assertEquals("1", config.get("__SL_P_USD"));
        assertEquals("Music room", config.get("__SL_P_USE"));
        assertEquals("Office", config.get("__SL_P_USH"));
    }

    @Test
    public void outOfReachWhenTheKeyCodeIsRefusedOrTheAccessPointCannotBeJoined() {
        setup = SetupServer.start(ACCOUNT_ID, "halo-add-3");
        // The server refuses the key-code request, so the flow cannot read the Halo's key code.
        setup.refuseKeyCode();
        Activity home = homeScreen();
        Screens.tap(home, R.id.add_device_fab);
        Activity rooms = roomsScreen("secret-wifi");
        pick(rooms, "Garage");
        Screens.tap(rooms, R.id.right_title);
        // The device list is kept because the second attempt starts from its Next button.
        Activity found = pickHalo(HALO_SSID);
        String outOfReach = found.getString(R.string.halo_out_of_reach);
        assertTrue(awaitFor(Duration.ofSeconds(20), () -> outOfReach.equals(shownMessage())));
        assertTrue(setup.requests().contains("GET /key_code.html"));
        // A reference to this dialog lets the later wait tell a new out-of-reach dialog apart from
        // this one.
        Dialog refused = ShadowDialog.getLatestDialog();
        Screens.answerDialog(DialogInterface.BUTTON_NEGATIVE);

        // Back on the home Wi-Fi, and the Halo's access point cannot be joined
        WifiManager wifi = (WifiManager) Screens.app().getSystemService(Context.WIFI_SERVICE);
        // Enabling network id 0 returns to HomeNet, and setAddNetworkFailure makes adding the
        // Halo's network fail, so the flow stops before it reaches the device.
        wifi.enableNetwork(0, true);
        wifi.reconnect();
        shadowOf(wifi).setAddNetworkFailure();
        Screens.tap(found, R.id.next_button);
        assertTrue(awaitFor(Duration.ofSeconds(60),
                () -> ShadowDialog.getLatestDialog() != refused && outOfReach.equals(shownMessage())));
        // The key code was requested only during the first attempt, and no screen was started by
        // either.
        assertEquals(1, setup.requests().stream().filter(request -> request.equals("GET /key_code.html")).count());
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
    }

    @Test
    public void noPingReplyRemovesTheRoomAndTheTroubleshootingStartsAgainWithTheSavedChoices() {
        setup = SetupServer.start(ACCOUNT_ID, "halo-add-4");
        // The device takes the configuration but never answers afterwards, so the app's pings get
        // no reply.
        setup.stayOffline();
        Activity home = homeScreen();
        Screens.tap(home, R.id.add_device_fab);
        Activity rooms = roomsScreen("secret-wifi");
        pick(rooms, "Nursery");
        Screens.tap(rooms, R.id.right_title);
        Screens.tap(confirmScreen(), R.id.right_title);
        assertTrue(Screens.next(Duration.ofSeconds(20)) instanceof DisconnectingHalo);
        assertTrue(Screens.next(Duration.ofSeconds(10)) instanceof SettingUpWifiActivity);
        PreferenceStore prefs = new PreferenceStore(Screens.app());
        // The room is made and the device associated; then the pings go unanswered
        assertTrue(awaitFor(Duration.ofSeconds(30), () -> prefs.getString("room_list_pref").contains("Nursery")
                && prefs.getString("device_list_pref").contains("halo-add-4")));
        // Advancing the main looper by 110 seconds of simulated time lets the app's scheduled ping
        // checks run out without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(110));
        Activity failed = awaitScreen(Duration.ofSeconds(20));
        assertTrue(failed instanceof FailedToAddHalo);
        assertEquals(failed.getString(R.string.msg_wifi_comm_failed_with_halo), text(failed, R.id.adding_halo_text));
        // The failure removes the room from the stored list again.
        assertFalse(prefs.getString("room_list_pref").contains("Nursery"));
        // After the failure the app also sends the device a status request.
        assertTrue(awaitFor(Duration.ofSeconds(10), () -> setup.requests().contains("GET /skk?status=3")));

        Screens.tap(failed, R.id.try_again);
        Activity troubleshooting = Screens.next(Duration.ofSeconds(2));
        assertTrue(troubleshooting instanceof TroubleshootingActivity);
        // The first troubleshooting case leads back to StartSetup and then to DevicesFound,
        // skipping the network and room steps.
        Screens.tap(troubleshooting, R.id.tv_case1);
        Activity hold = Screens.next(Duration.ofSeconds(2));
        assertTrue(hold instanceof StartSetup);
        Screens.tap(hold, R.id.right_title);
        Activity found = Screens.next(Duration.ofSeconds(10));
        assertTrue(found instanceof DevicesFound);
        Intent again = found.getIntent();
        // The choices from the first run, namely room, network, password and home, are carried in
        // the DevicesFound intent.
        assertEquals("Nursery", again.getStringExtra("room_type"));
        assertEquals(HOME_SSID, again.getStringExtra("wifi_ssid"));
        assertEquals("secret-wifi", again.getStringExtra("wifi_password"));
        assertEquals(homeId, again.getStringExtra("homeParentId"));
        assertTrue(Screens.await(() -> Screens.texts(found).contains(HALO_SSID)));
        // Once the Halo appears in the scan list, the Next button is shown.
        assertTrue(found.findViewById(R.id.next_button).isShown());

        Screens.tap(failed, R.id.right_icon);
        Activity back = Screens.next(Duration.ofSeconds(2));
        // Back on the home screen, start_setting shows again because no device was added, and the
        // removed room is not listed.
        assertTrue(back instanceof HomeActivity);
        assertTrue(Screens.await(() -> back.findViewById(R.id.start_setting).isShown()));
        assertFalse(Screens.texts(back).contains("Nursery"));
    }

    @Test
    public void networksAreListedOnceLocationIsAllowedAndTurnedOn() {
        // The test starts with location denied and GPS off, so AddWiFi has to ask for both.
        shadowOf(Screens.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Screens.tap(homeScreen(), R.id.add_device_fab);
        // The test goes from GetStarted through StartSetup to AddWiFi without the helpers, which
        // would expect the network list at once.
        Screens.tap(Screens.next(Duration.ofSeconds(2)), R.id.right_title);
        Screens.tap(Screens.next(Duration.ofSeconds(10)), R.id.right_title);
        Activity networks = Screens.next(Duration.ofSeconds(2));
        assertTrue(networks instanceof AddWiFi);
        // AddWiFi asks for the location permission as it opens.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextIntent().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(networks).getLastRequestedPermission();
        shadowOf(Screens.app()).grantPermissions(asked.requestedPermissions);
        // An int array of zeros means PERMISSION_GRANTED (0) for every permission requested, as if
        // the user had accepted.
        networks.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        // With the permission granted but GPS off, the screen asks for location to be turned on;
        // the positive answer opens the location settings.
        assertEquals(networks.getString(R.string.error_gps_disabled), Screens.dialogMessage());
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Intent settings = nextIntent();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is turned on before the return from settings, and the network list then appears even
        // though the result code is RESULT_CANCELED.
        shadowOf(networks).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(Screens.await(() -> Screens.texts(networks).contains(HOME_SSID)));
    }

    @Test
    public void successfullyConnectedLeadsToTheRoomList() {
        // SuccessfullyConnected is started directly, with only the homeParentId extra it passes
        // on.
        Activity connected = Screens.start(new Intent(Screens.app(), SuccessfullyConnected.class)
                .putExtra("homeParentId", homeId));
        Screens.tap(connected, R.id.continue_button_layout);
        Activity rooms = Screens.next(Duration.ofSeconds(2));
        assertTrue(rooms instanceof AddRoomtoHalo);
        assertEquals(homeId, rooms.getIntent().getStringExtra("homeParentId"));
        // Continuing finishes this screen so that it is not left in the back stack.
        assertTrue(connected.isFinishing());
    }

    // Helpers

    /** The home screen of the signed-in owner of "Lake house". */
    private static Activity homeScreen() {
        // The seeded account has one home, so sign-in must land on HomeActivity; the helper then
        // waits until start_setting is shown.
        Activity home = AccountTest.signIn(EMAIL, PASSWORD);
        assertTrue(home instanceof HomeActivity);
        assertTrue(Screens.await(() -> home.findViewById(R.id.start_setting).isShown()));
        return home;
    }

    /**
     * From the start of the setup (GetStarted started) to the room list: the home Wi-Fi picked from
     * the scan and its password typed.
     */
    private static Activity roomsScreen(String password) {
        Activity getStarted = Screens.next(Duration.ofSeconds(2));
        assertTrue(getStarted instanceof GetStarted);
        Screens.tap(getStarted, R.id.right_title);
        Activity hold = Screens.next(Duration.ofSeconds(10));
        assertTrue(hold instanceof StartSetup);
        Screens.tap(hold, R.id.right_title);
        Activity networks = Screens.next(Duration.ofSeconds(2));
        assertTrue(networks instanceof AddWiFi);
        assertTrue(Screens.await(() -> Screens.texts(networks).contains(HOME_SSID)));
        // The network list must not offer the Halo's own access point, only the home network.
        assertFalse(Screens.texts(networks).contains(HALO_SSID));
        pick(networks, HOME_SSID);
        Activity password1 = Screens.next(Duration.ofSeconds(2));
        assertTrue(password1 instanceof EnterPassword);
        Screens.type(password1, R.id.password, password);
        Screens.tap(password1, R.id.right_title);
        Activity rooms = Screens.next(Duration.ofSeconds(2));
        assertTrue(rooms instanceof AddRoomtoHalo);
        return rooms;
    }

    /**
     * From the hold-3-seconds step (just started) over the device list to ConfirmSelections: the
     * Halo's access point picked from the scan, joined, and its key code read.
     */
    private static Activity confirmScreen() {
        pickHalo(HALO_SSID);
        // Reaching the confirmation screen involves joining the access point and reading the key
        // code in real time, so the wait is in wall time.
        Activity confirm = awaitScreen(Duration.ofSeconds(20));
        assertTrue(confirm instanceof ConfirmSelections);
        return confirm;
    }

    /**
     * From the hold-3-seconds step (just started) to the device list, where the Halo's access
     * point is picked from the scan and Next tapped; returns the device list.
     */
    private static Activity pickHalo(String haloSsid) {
        Activity hold = Screens.next(Duration.ofSeconds(2));
        assertTrue(hold instanceof StartSetup);
        Screens.tap(hold, R.id.right_title);
        Activity found = Screens.next(Duration.ofSeconds(10));
        assertTrue(found instanceof DevicesFound);
        assertTrue(Screens.await(() -> Screens.texts(found).contains(haloSsid)));
        // The device list is the reverse of AddWiFi: it shows the Halo network and hides the home
        // network.
        assertFalse(Screens.texts(found).contains(HOME_SSID));
        pick(found, haloSsid);
        Screens.tap(found, R.id.next_button);
        return found;
    }

    /** Taps the row of a screen's list that shows the text, wherever the list has scrolled. */
    private static void pick(Activity activity, String text) {
        // Rows are built from the adapter rather than taken from the visible children, so a row
        // scrolled off screen can still match. The first row whose texts contain the text is
        // clicked, and the looper is idled so the click's handlers run. If no row matches, the
        // test fails with AssertionError.
        ListView list = findList(activity.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Screens.texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * The search is depth first and returns the first ListView that is shown, so a hidden list on
     * the same screen is skipped; it returns null when no shown list exists.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The intent of the screen started next, once one is, without starting it. */
    private static Intent nextIntent() {
        Intent[] started = new Intent[1];
        // The one-element array is a holder the lambda can write to. Once an intent is found, the
        // || stops further calls, since each getNextStartedActivity call removes the intent it
        // returns.
        Screens.await(() -> started[0] != null || (started[0] = shadowOf(Screens.app()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The message of the dialog shown last, while it shows. */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, it was dismissed, or its layout has no standard
        // message view; callers therefore call equals on the expected string.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(android.R.id.message) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The next screen, waiting for up to the given wall time (the flow's own timers are real). */
    private static Activity awaitScreen(Duration real) {
        Intent[] started = new Intent[1];
        awaitFor(real, () -> {
            // All pending started intents are drained and only the last is kept, so screens the
            // flow passed through on its own are skipped.
            for (Intent intent; (intent = shadowOf(Screens.app()).getNextStartedActivity()) != null; ) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        // Returns null when nothing started in time, and the caller's instanceof assertion then
        // fails.
        return started[0] == null ? null : Screens.start(started[0]);
    }

    private static boolean awaitFor(Duration real, BooleanSupplier condition) {
        // Each round moves the main looper 100 ms forward and sleeps 50 ms of real time so
        // background threads make progress. A 10-second bound gives at most about 200 rounds, so
        // the looper's clock can run well ahead of the wall clock. The condition is checked once
        // more after the deadline.
        long end = System.nanoTime() + real.toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    private static String text(Activity activity, int id) {
        // Throws if the id is missing from the activity or its view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
