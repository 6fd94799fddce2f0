/*
 * Drives the app's Halo+ weather-radio screens end to end under Robolectric, against a local cloud
 * and a device broker. Each test seeds an account, a home, a Kitchen room and one radio device,
 * then signs in and waits until the app has stored its device list. It then taps through the
 * alert, station, tutorial or help screens. Finally it checks what reached the simulated radio
 * (its reported state and the control-channel payloads it received) and what the app saved
 * locally. The radio and homeId fields are set by signInWithRadio, read by the helpers, and the
 * radio is stopped by settle after each test.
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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.AddHalo.InstallationInstructionActivity;
import com.sysaLor.halo.WeatherRadio.Help;
import com.sysaLor.halo.WeatherRadio.NonWeatherAlerts;
import com.sysaLor.halo.WeatherRadio.WeatherRadioNotifications;
import com.sysaLor.halo.WeatherRadio.WeatherRadioStations;
import com.sysaLor.halo.halotutorials.WeatherRadioNotiTutorial;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.model.ItemGroup;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import standin.cloud.CloudStandIn;
import standin.device.Broker;
import standin.device.Device;

/** A Halo+ (weather radio): its alerts, its station, the tutorial, and the weather on the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WeatherRadioTest {

    /**
     * Shares AccountTest's credentials so that AccountTest.signIn matches the account this class
     * adds to the cloud.
     */
    static final String EMAIL = AccountTest.EMAIL;
    static final String PASSWORD = AccountTest.PASSWORD;
    /**
     * Account id passed to Device.start for every radio this class starts.
     */
    static final String ACCOUNT = "YOUR_XIVELY_ACCOUNT_ID";

    /**
     * The simulated Halo+ of the current test; it stays null when a test never calls
     * signInWithRadio, as the help test does.
     */
    private Device radio;
    /**
     * Id returned by CloudStandIn.addHome; installed passes it as homeParentId, and the configure
     * test expects HomeActivity to come back with it.
     */
    private String homeId;

    @Before
    public void cloud() {
        // The cloud and the broker are started, then the cloud is reset, so every test seeds its
        // own account, home and device.
        CloudStandIn.start();
        Broker.start();
        CloudStandIn.reset();
    }

    /** Requests still under way end before the next test. */
    @After
    public void settle() {
        // Pending requests are awaited before the radio stops, so none of them is still in flight
        // to it when it goes away.
        Screens.awaitRequestsEnded();
        // Null when the test never signed in with a radio.
        if (radio != null) {
            radio.stop();
        }
    }

    @Test
    public void chooseWeatherAlertsAndSaveThemToTheHalo() throws Exception {
        Activity home = signInWithRadio("radio-1");
        Activity alerts = openFromDrawer(home, R.id.weather_radio_notification_tv);
        assertTrue(alerts instanceof WeatherRadioNotifications);
        ExpandableListView list = alerts.findViewById(R.id.wether_radio_settings);
        // The list starts collapsed to 8 groups, with Tornado first.
        assertEquals(8, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Tornado", group(list, 0).title);

        // Select all asks for confirmation first; only after the positive answer does the label
        // flip to deselect_all.
        Screens.tap(alerts, R.id.select_all);
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        TextView selectAll = alerts.findViewById(R.id.select_all);
        assertTrue(Screens.await(() -> selectAll.getText().toString().equals(alerts.getString(R.string.deselect_all))));
        // Show more grows the list to 21 groups.
        Screens.tap(alerts, R.id.show_more);
        assertEquals(21, list.getExpandableListAdapter().getGroupCount());
        // Select all turned on group 15's second item but left group 0's first item off, so
        // clicking that item turns it on.
        assertTrue(group(list, 15).items.get(1).selected);
        assertFalse(group(list, 0).items.get(0).selected);
        clickChild(list, 0, 0);
        assertTrue(group(list, 0).items.get(0).selected);

        // right_title acts as Done and sends the choices to the radio.
        Screens.tap(alerts, R.id.right_title);
        // Expected mask is bit 0 plus bits 6 to 9, 16 to 20, 22, 23 and 25 to 28: 961 + 2031616 +
        // 12582912 + 503316480 = 517931969.
        long event1 = 1;
        for (int bit : new int[] {25, 26, 6, 7, 8, 9, 16, 17, 18, 22, 23, 27, 28, 19, 20}) {
            event1 |= 1L << bit;
        }
        long expected = event1;
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> radioState().optLong("weatherRadioEvent01") == expected));
        // The seeded 12 (bits 2 and 3) with bits 0 and 1 added gives 15.
        assertEquals(12 | 3, radioState().optLong("weatherRadioEvent02"));
        // The app's own stored copy must also mirror the save, as status and alarm reading
        // 517931969/15.
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> (expected + "/15").equals(stored(radio -> radio.getStatus() + "/" + radio.getAlarm()))));
        assertTrue(Screens.await(alerts::isFinishing));
    }

    @Test
    public void nonWeatherAlertsReturnToTheWeatherAlerts() throws Exception {
        Activity home = signInWithRadio("radio-2");
        Activity alerts = openFromDrawer(home, R.id.weather_radio_notification_tv);
        ExpandableListView list = alerts.findViewById(R.id.wether_radio_settings);
        Screens.tap(alerts, R.id.show_more);
        // Group 20, the last of the 21, opens NonWeatherAlerts instead of expanding.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(20)), 20);
        // Robolectric records the intent rather than starting it, so Screens.start launches it
        // here.
        Intent intent = shadowOf(alerts).getNextStartedActivity();
        assertEquals(NonWeatherAlerts.class.getName(), intent.getComponent().getClassName());
        Activity other = Screens.start(intent);
        ExpandableListView otherList = other.findViewById(R.id.weather_radio_other_notifications);
        ItemGroup first = (ItemGroup) otherList.getExpandableListAdapter().getGroup(0);
        assertTrue(first.items.get(0).selected);
        // Item 2 starts off, so the click below turns it on.
        assertFalse(first.items.get(2).selected);
        clickChild(otherList, 0, 2);
        Screens.tap(other, R.id.right_title);
        assertTrue(Screens.await(other::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
        // Robolectric does not deliver activity results by itself, so the result is handed back to
        // the alerts screen by hand.
        shadowOf(alerts).receiveResult(intent, Activity.RESULT_OK, shadowOf(other).getResultIntent());

        // Receiving the OK result already sends one alert command to the radio.
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> eventCommands().size() == 1));

        // Done then sends a second command.
        Screens.tap(alerts, R.id.right_title);
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> eventCommands().size() == 2));
        // The subtitle of the chosen item is a bit index, and the second command's event02 must be
        // the seeded 12 ORed with that bit.
        long bit = 1L << Integer.parseInt(first.items.get(2).getSubtitle());
        assertEquals(12 | bit, new JSONObject(eventCommands().get(1)).getJSONObject("weatherRadio").getLong("weatherRadioEvent02"));
    }

    @Test
    public void chooseTheStationBySignal() {
        Activity home = signInWithRadio("radio-3");
        // Signal per station 1 to 7; sorted strongest first this gives 90, 70, 50, 40, 30, 20, 10,
        // that is stations 4, 6, 2, 7, 3, 5, 1, as asserted below.
        radio.setStations(10, 50, 30, 90, 20, 70, 40);
        Activity devices = openFromDrawer(home, R.id.weather_radio_station_tv);
        assertTrue(devices instanceof AllDeviceSettings);
        ListView deviceRows = devices.findViewById(R.id.halo_room_listview);
        // The device list must hold exactly the one seeded radio before its row is clicked.
        assertTrue(Screens.await(() -> deviceRows.getAdapter() != null && deviceRows.getAdapter().getCount() == 1));
        shadowOf(deviceRows).performItemClick(0);
        Activity stations = Screens.start(shadowOf(devices).getNextStartedActivity());
        assertTrue(stations instanceof WeatherRadioStations);
        ListView rows = stations.findViewById(R.id.station_list);
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 7));
        assertEquals(Arrays.asList("Station 4", "Station 6", "Station 2", "Station 7", "Station 3", "Station 5", "Station 1"),
                stationNames(rows));

        // After a rescan, station 1 (80) leads and station 7 (60) follows; the five ties at 10 are
        // not checked for order.
        radio.setStations(80, 10, 10, 10, 10, 10, 60);
        Screens.tap(stations, R.id.rescan);
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> stationNames(rows).get(0).equals("Station 1")));
        assertEquals("Station 7", stationNames(rows).get(1));

        // Clicks the row built for position 1, which is station 7 after the rescan.
        rows.getAdapter().getView(1, null, rows).performClick();
        Screens.tap(stations, R.id.right_title);
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> radioState().optInt("radioStation") == 7));
        // The app keeps the chosen station in the stored device's mode field.
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> "7".equals(stored(HomeInfo2::getMode))));
        assertTrue(Screens.await(stations::isFinishing));
    }

    @Test
    public void doneWithoutAStationWarnsAndStays() {
        // Seeds station 0, so no default station exists yet.
        Activity home = signInWithRadio("radio-7", "0");
        radio.setStations(10, 20, 30, 40, 50, 60, 70);
        Activity devices = openFromDrawer(home, R.id.weather_radio_station_tv);
        ListView deviceRows = devices.findViewById(R.id.halo_room_listview);
        assertTrue(Screens.await(() -> deviceRows.getAdapter() != null && deviceRows.getAdapter().getCount() == 1));
        shadowOf(deviceRows).performItemClick(0);
        Activity stations = Screens.start(shadowOf(devices).getNextStartedActivity());
        ListView rows = stations.findViewById(R.id.station_list);
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> rows.getAdapter() != null));

        Screens.tap(stations, R.id.right_title);
        // Done must not close the screen; three seconds pass without it finishing.
        assertFalse(Screens.awaitReal(Duration.ofSeconds(3), stations::isFinishing));
        assertEquals(stations.getString(R.string.please_select_default_radio), Screens.dialogMessage());
        // The stored record is left as it was: mode 0 and model 1.
        assertEquals("0/1", stored(radio -> radio.getMode() + "/" + radio.getModel()));
    }

    @Test
    public void laterSendsTheDefaultAlerts() {
        signInWithRadio("radio-4");
        // Tapping Next on the instructions opens a popup offering to configure now or later.
        Activity instructions = installed("radio-4");
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.textView_do_it_later).performClick();
        // Later still sends a default alert set to the radio before the notice appears.
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> radioState().optLong("weatherRadioEvent01") == 4127519350L));
        assertEquals(3932163L, radioState().optLong("weatherRadioEvent02"));
        assertEquals(instructions.getString(R.string.you_will_be_able_to), Screens.dialogMessage());
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the notice returns to HomeActivity.
        assertTrue(Screens.next(Duration.ofSeconds(2)) instanceof HomeActivity);
    }

    @Test
    public void configureLeadsThroughAlertsTutorialAndStation() {
        signInWithRadio("radio-5");
        radio.setStations(10, 20, 30, 40, 50, 60, 70);
        installed("radio-5");
        // Configure opens the alerts screen and, on the first visit, the tutorial over it.
        ShadowDialog.getLatestDialog().findViewById(R.id.textView_configure_weather_radio).performClick();
        Activity alerts = Screens.next(Duration.ofSeconds(2));
        assertTrue(alerts instanceof WeatherRadioNotifications);
        Activity tutorial = Screens.next(Duration.ofSeconds(1));
        assertTrue(tutorial instanceof WeatherRadioNotiTutorial);
        // The tutorial records that it has been shown.
        assertTrue(new PreferenceStore(tutorial).getBoolean("first_weather_notification"));
        Screens.tap(tutorial, R.id.weather_tutorial_done);
        assertTrue(tutorial.isFinishing());
        Activity again = Screens.start(alerts.getIntent());
        // A second start of the alerts screen opens no tutorial.
        assertNull(Screens.next(Duration.ofSeconds(1)));

        Screens.tap(again, R.id.right_title);
        // Done sends the seeded event02 of 12 unchanged.
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> radioState().optLong("weatherRadioEvent02") == 12));
        // Backing out of the screen that Done opened leaves the alerts screen to be saved again,
        // which sends an identical second command.
        Screens.next(Duration.ofSeconds(10)).onBackPressed();
        Screens.tap(again, R.id.right_title);
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> eventCommands().size() == 2));
        assertEquals(eventCommands().get(0), eventCommands().get(1));
        Activity stations = Screens.next(Duration.ofSeconds(10));
        assertTrue(stations instanceof WeatherRadioStations);
        ListView rows = stations.findViewById(R.id.station_list);
        // With signals 10 to 70, station 7 is strongest and listed first.
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> rows.getAdapter() != null && "Station 7".equals(stationNames(rows).get(0))));
        // The seeded station here is 1, and Done goes ahead without a row being tapped, unlike the
        // station-0 case.
        Screens.tap(stations, R.id.right_title);
        String notice = stations.getString(R.string.you_will_be_able_to);
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> notice.equals(shownMessage())));
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Activity back = Screens.next(Duration.ofSeconds(2));
        assertTrue(back instanceof HomeActivity);
        assertEquals(homeId, back.getIntent().getStringExtra("id"));
    }

    @Test
    public void theHomeScreenShowsTheWeatherAtTheHome() {
        // Same coordinates as the home added in signInWithRadio, so the home screen shows this
        // weather.
        CloudStandIn.setWeather(40.6782, -73.9442, "Partly Cloudy", 72, 30);
        Activity home = signInWithRadio("radio-6");
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> Screens.texts(home).contains("Partly Cloudy")));
        assertEquals("72", ((TextView) home.findViewById(R.id.degree)).getText().toString());
        ImageView icon = home.findViewById(R.id.weather_image);
        // The drawable must come from partly_cloudy_day, matching the condition text.
        assertEquals(R.drawable.partly_cloudy_day, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void helpOpensTheFaqInABrowser() {
        // Help needs no sign-in, so this test leaves radio null.
        Activity help = Screens.start(new Intent(Screens.app(), Help.class));
        Screens.tap(help, R.id.check_faq);
        Intent browser = shadowOf(help).getNextStartedActivity();
        // Check FAQ hands the support page to a browser through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://support-portal.example/support/", browser.getDataString());
    }

    /** Signs in to a home whose Kitchen holds a Halo+ with two weather alerts chosen, its radio running. */
    private Activity signInWithRadio(String deviceId) {
        // Defaults to station 1, so a station is already chosen.
        return signInWithRadio(deviceId, "1");
    }

    private Activity signInWithRadio(String deviceId, String station) {
        radio = Device.start(ACCOUNT, deviceId);
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        homeId = CloudStandIn.addHome(EMAIL, "Lake house", "latitude", "40.6782", "Longitude", "-73.9442");
        String kitchen = CloudStandIn.addRoom(homeId, "Kitchen");
        // Seeds deviceVersion 1, event01 0, event02 12 and the given station.
        CloudStandIn.addDevice(kitchen, deviceId, "deviceVersion", "1", "weatherRadioEvent01", "0",
                "weatherRadioEvent02", "12", "radioStation", station);
        Activity home = AccountTest.signIn(EMAIL, PASSWORD);
        assertTrue(home instanceof HomeActivity);
        assertTrue(Screens.await(() -> Screens.texts(home).contains("Kitchen")));
        // Waits until the app has written its device list, so stored() finds the record.
        assertTrue(Screens.await(() -> storedRadio() != null));
        return home;
    }

    /** Opens an item of the home settings drawer. */
    private static Activity openFromDrawer(Activity home, int item) {
        // right_icon opens the settings drawer; the tapped item's screen must start within two
        // seconds.
        Screens.tap(home, R.id.right_icon);
        Screens.tap(home, item);
        return Screens.next(Duration.ofSeconds(2));
    }

    /** The installation instructions of the new Halo+, as the add flow leaves them, with Next tapped. */
    private Activity installed(String deviceId) {
        // These preferences are what the add-device flow would have left for the instructions
        // screen to read.
        PreferenceStore prefs = new PreferenceStore(Screens.app());
        prefs.putString("temp_device_version", "1");
        prefs.putString("recent_added_device_id", deviceId);
        prefs.putString("halo_device_id", deviceId);
        Activity instructions = Screens.start(new Intent(Screens.app(), InstallationInstructionActivity.class)
                .putExtra("homeParentId", homeId));
        Screens.tap(instructions, R.id.done_button);
        return instructions;
    }

    private static ItemGroup group(ExpandableListView list, int position) {
        return (ItemGroup) list.getExpandableListAdapter().getGroup(position);
    }

    private static void clickChild(ExpandableListView list, int group, int child) {
        // A collapsed group's children have no flat list position, so the group is expanded before
        // the lookup.
        list.expandGroup(group);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, position, child);
        // Runs the main-looper work the click posted, so the selection is updated before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> stationNames(ListView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, so the
            // names follow adapter order, not the rows on screen.
            names.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.station_name)).getText().toString());
        }
        return names;
    }

    /** The message of the dialog showing last, if any. */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog exists or the latest one was dismissed; android.R.id.message is the
        // text view an AlertDialog uses for its message.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The alert choices the Halo+ was sent, oldest first. */
    private List<String> eventCommands() {
        // Only payloads naming weatherRadioEvent02 count, which leaves the station and other
        // commands out.
        return radio.received("controlChannel").stream().filter(payload -> payload.contains("weatherRadioEvent02"))
                .collect(Collectors.toList());
    }

    private JSONObject radioState() {
        // Null when the radio reports no weatherRadio object.
        return radio.state().optJSONObject("weatherRadio");
    }

    /** The Halo+ as the app keeps it (null while the app writes its list anew). */
    private static HomeInfo2 storedRadio() {
        List<HomeInfo2> devices = new HaloUtils(Screens.app()).parseDeviceList("device_list_pref", Screens.app());
        // Each test seeds a single device, so the first entry is the radio.
        return devices.isEmpty() ? null : devices.get(0);
    }

    private static String stored(Function<HomeInfo2, String> field) {
        HomeInfo2 device = storedRadio();
        // A missing record yields null, so await conditions stay false instead of throwing.
        return device == null ? null : field.apply(device);
    }
}
