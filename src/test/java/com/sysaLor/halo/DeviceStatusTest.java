/*
 * Robolectric tests that sign in against CloudStandIn and a local Broker, then make a simulated
 * Device send alert codes, sensor readings or an offline state, and check the room, home, alarm
 * and information screens. Every test starts with signInWithHalo, which seeds an account, a home,
 * a room "Nursery" and its device, starts the device and waits for the app's MQTT connection. The
 * device and homeId fields carry what that sign-in made, for the test body and for teardown. The
 * MQTTManager singleton and any RoomDetail ping threads outlive a test, so settle stops the
 * device, interrupts those threads and disconnects, in that order.
 */
package com.sysaLor.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.RoomRelated.RoomDetail;
import com.sysaLor.halo.mqtt_new.MQTTManager;
import com.sysaLor.halo.util.HaloUtils;
import com.urbanairship.UAirship;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import standin.cloud.CloudStandIn;
import standin.device.Broker;
import standin.device.Device;

/** A Halo over MQTT: its online state, its alerts and its readings, as the room and home screens show them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DeviceStatusTest {

    static final String EMAIL = AccountTest.EMAIL;
    static final String PASSWORD = AccountTest.PASSWORD;
    static final String ACCOUNT = "YOUR_XIVELY_ACCOUNT_ID";

    /**
     * Set by signInWithHalo; it stays null when a test fails before signing in, which is why
     * settle checks it.
     */
    private Device device;
    /**
     * The home made by signInWithHalo; the smoke test expects the home screen it returns to to
     * carry this id as its "id" extra.
     */
    private String homeId;

    @Before
    public void cloud() {
        // Both services start before the reset, so the reset acts on a running cloud; each test
        // then adds the same account again.
        CloudStandIn.start();
        Broker.start();
        CloudStandIn.reset();
    }

    /**
     * Requests still under way end, and the device, the room screen's ping loop and the app's
     * connection go away, before the next test starts.
     */
    @After
    public void settle() {
        // Requests end first, so none of them is still using the device or the connection that the
        // next steps take away.
        Screens.awaitRequestsEnded();
        if (device != null) {
            device.stop();
        }
        // The loops stop before the disconnect; a ping that ran after it could connect MQTT again.
        stopPingLoops();
        MQTTManager.getInstance().disconnect(false);
    }

    @Test
    public void roomDetailShowsWhetherTheHaloAnswers() {
        Activity home = signInWithHalo("halo-status-1");
        RoomDetail room = openRoom(home);
        // Real time, up to 30 seconds, because the Halo's state reaches the screen over the
        // broker.
        assertTrue(Screens.awaitReal(Duration.ofSeconds(30), () -> online(room)));

        // Code 1 is low battery: the banner changes, the battery tile is selected and reads
        // "alert", and the smoke tile stays OK.
        device.sendAlert(1);
        assertTrue(Screens.await(() -> text(room, R.id.status).equals(caps(room, R.string.status_low_battery))));
        assertTrue(room.findViewById(R.id.battery_layout).isSelected());
        assertEquals(caps(room, R.string.alert), text(room, R.id.battery_status));
        assertEquals(room.getString(R.string.OK), text(room, R.id.smoke_status));
        // The cloud's record of the answering Halo says it is connected, so the alert leaves it online
        assertTrue(online(room));

        // Once offline, the smoke tile shows its offline mark; tapping it explains, and the
        // positive answer offers a sheet with the support email option.
        device.setOnline(false);
        assertTrue(Screens.awaitReal(Duration.ofSeconds(40), () -> room.findViewById(R.id.smoke_offline).isShown()));
        Screens.tap(room, R.id.smoke_layout);
        assertEquals(room.getString(R.string.halo_offline_msg), Screens.dialogMessage());
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The offline dialog stays the latest dialog until the sheet opens, so the wait is for a
        // dialog that has the support_email view.
        assertTrue(Screens.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.support_email) != null));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals(room.getString(R.string.support_email_option),
                ((TextView) sheet.findViewById(R.id.support_email)).getText().toString());
    }

    @Test
    public void smokeAlarmOpensTheAlarmScreenAndClears() {
        Activity home = signInWithHalo("halo-status-2");
        String good = caps(home, R.string.status_good);
        assertEquals(good, text(home, R.id.status));

        // Code 4 is smoke: the alarm screen opens with the room's name, and the home banner and
        // the Nursery row both turn to smoke.
        device.sendAlert(4);
        Activity alarm = Screens.next(Duration.ofSeconds(10));
        assertTrue(alarm instanceof NotificationActivity);
        String smoke = caps(home, R.string.status_smoke);
        assertEquals(smoke, text(alarm, R.id.status));
        assertEquals("Nursery", text(alarm, R.id.room_name));
        assertTrue(Screens.await(() -> text(home, R.id.status).equals(smoke) && smoke.equals(HomeTest.roomStatus(home.findViewById(R.id.rooms_listview), "Nursery"))));

        // View room finishes the alarm screen and opens the room with the smoke tile selected and
        // the hush button shown.
        Screens.tap(alarm, R.id.view_room);
        assertTrue(alarm.isFinishing());
        Activity room = Screens.next(Duration.ofSeconds(2));
        assertTrue(room instanceof RoomDetail);
        assertTrue(Screens.await(() -> text(room, R.id.status).equals(smoke)));
        assertTrue(room.findViewById(R.id.smoke_layout).isSelected());
        assertTrue(room.findViewById(R.id.hush_device).isShown());

        // Code 0 clears both screens back to good and hides the status layout.
        device.sendAlert(0);
        assertTrue(Screens.await(() -> text(room, R.id.status).equals(good)));
        assertTrue(Screens.await(() -> text(home, R.id.status).equals(good) && good.equals(HomeTest.roomStatus(home.findViewById(R.id.rooms_listview), "Nursery"))));
        assertFalse(room.findViewById(R.id.status_layout).isShown());
        assertFalse(room.findViewById(R.id.smoke_layout).isSelected());

        // Back leads to the home screen of the same home, checked by its "id" extra.
        room.onBackPressed();
        Activity back = Screens.next(Duration.ofSeconds(1));
        assertTrue(back instanceof HomeActivity);
        assertEquals(homeId, back.getIntent().getStringExtra("id"));
    }

    @Test
    public void alertCodesPickTheBannerTheTileAndTheAlarmScreen() {
        RoomDetail room = openRoom(signInWithHalo("halo-status-5"));

        // Smoke in another room: the smoke tile, no hush, no alarm screen.
        device.sendAlert(19);
        assertTrue(Screens.await(() -> text(room, R.id.status).equals(caps(room, R.string.status_smoke_interconnect))));
        assertTrue(room.findViewById(R.id.smoke_layout).isSelected());
        assertFalse(room.findViewById(R.id.hush_device).isShown());
        // No activity was started by code 19, so no alarm screen opened.
        assertEquals(null, shadowOf(Screens.app()).getNextStartedActivity());

        // A silenced alarm keeps the tile of the alarm it silenced.
        alertLater(4);
        assertTrue(Screens.next(Duration.ofSeconds(10)) instanceof NotificationActivity);
        assertTrue(Screens.await(() -> room.findViewById(R.id.hush_device).isShown()));
        alertLater(9);
        assertTrue(Screens.await(() -> text(room, R.id.status).equals(caps(room, R.string.status_silenced))));
        assertTrue(room.findViewById(R.id.smoke_layout).isSelected());
        assertFalse(room.findViewById(R.id.hush_device).isShown());

        // A sensor issue names its sensor; its "good" code clears it.
        alertLater(20, 4);
        assertTrue(Screens.await(() -> text(room, R.id.status).equals(HaloUtils.toSmallCaps("CO sensor issue").toString())));
        assertEquals(room.getString(R.string.empty_alert), text(room, R.id.co_status));
        assertEquals(room.getString(R.string.OK), text(room, R.id.smoke_status));
        alertLater(20, 1);
        assertTrue(Screens.await(() -> text(room, R.id.status).equals(caps(room, R.string.status_good))));
        assertFalse(room.findViewById(R.id.status_layout).isShown());
        assertEquals(room.getString(R.string.OK), text(room, R.id.co_status));
    }

    @Test
    public void liveReadingsTechnicalInformationAndTheHiddenSensorList() {
        // Extra name/value pairs stored with the device record, which the technical information
        // screen shows.
        Activity home = signInWithHalo("halo-status-3", "firmwareVersion", "2.4.1", "wirelessSSID", "LakeNet",
                "installDate", "2024-03-05T10:15:30.000Z", "Manufacturer", "Halo Labs");
        RoomDetail room = openRoom(home);
        assertTrue(Screens.awaitReal(Duration.ofSeconds(30), () -> online(room)));

        // Before the first reading the CO tile shows "waiting".
        Screens.tap(room, R.id.co_layout);
        assertEquals(caps(room, R.string.waiting), text(room, R.id.co_value));
        device.sendSensors("coValue", "3", "battPercent", "87.6", "mainsValue", "1");
        assertTrue(Screens.await(() -> text(room, R.id.co_value).equals(
                HaloUtils.toSmallCaps("3 " + room.getString(R.string.ppm)).toString())));
        Screens.tap(room, R.id.battery_layout);
        // A battery reading of 87.6 shows as "87 %": the fraction is dropped, not rounded to 88.
        assertEquals(HaloUtils.toSmallCaps("87 %").toString(), text(room, R.id.battery_value));
        // This reading has no mainsValue; the CO value still updates to 0.
        device.sendSensors("coValue", "0", "battPercent", "86");
        assertTrue(Screens.await(() -> text(room, R.id.battery_value).equals(HaloUtils.toSmallCaps("86 %").toString())));
        assertEquals(HaloUtils.toSmallCaps("0 " + room.getString(R.string.ppm)).toString(), text(room, R.id.co_value));

        Screens.tap(room, R.id.right_icon);
        Screens.tap(room, R.id.tech_info);
        Activity info = Screens.next(Duration.ofSeconds(1));
        assertTrue(info instanceof TechnicalInformation);
        assertEquals("halo-status-3", text(info, R.id.serial_number_tv));
        assertEquals("2.4.1", text(info, R.id.firmware_tv));
        assertEquals("LakeNet", text(info, R.id.ssid_tv));
        assertEquals("Halo Labs", text(info, R.id.manufacturer_tv));
        // The install timestamp is shown as month-day-year, without the time.
        assertEquals("03-05-2024", text(info, R.id.installation_date_tv));

        // Three taps on the hidden triple_tap view open the sensor list.
        Screens.tap(info, R.id.triple_tap);
        Screens.tap(info, R.id.triple_tap);
        Screens.tap(info, R.id.triple_tap);
        Activity sensors = Screens.next(Duration.ofSeconds(1));
        assertTrue(sensors instanceof SensorDataActivity);
        ListView list = sensors.findViewById(R.id.sensor_list);
        assertTrue(Screens.await(() -> Screens.texts(sensors).containsAll(Arrays.asList("coValue", "0", "battPercent", "86"))));
        device.sendSensors("coValue", "12", "battPercent", "85", "mainsValue", "0");
        assertTrue(Screens.await(() -> Screens.texts(sensors).containsAll(Arrays.asList("coValue", "12", "mainsValue"))));
        // The last reading had three keys, so the list has three rows.
        assertEquals(3, list.getAdapter().getCount());
        // A reading without its list of values empties the list on the screen as well.
        device.publish("sensorChannel", "{}");
        assertTrue(Screens.await(() -> list.getAdapter().getCount() == 0 && list.getChildCount() == 0));
    }

    @Test
    public void aDroppedConnectionComesBackWithTheNetwork() throws Exception {
        // Loops left by earlier tests are stopped first: a ping would connect again and upset the
        // checks that the connection stays down.
        stopPingLoops();
        Activity home = signInWithHalo("halo-status-4");
        MQTTManager mqtt = MQTTManager.getInstance();

        ConnectivityManager connectivity = Screens.app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the app's own attempt to reconnect has nothing to use.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The broker drops the app's connection when another client logs in with its client id.
        MqttClient other = new MqttClient("ssl://broker.xively.com:" + Broker.PORT,
                UAirship.shared().getPushManager().getChannelId(), new MemoryPersistence());
        other.connect();
        assertTrue(Screens.awaitReal(Duration.ofSeconds(5), () -> !mqtt.isConnected()));
        other.disconnect();
        other.close();
        // Its own attempt to connect again finds no network.
        assertFalse(Screens.awaitReal(Duration.ofSeconds(1), mqtt::isConnected));

        // The network is back, yet the app stays disconnected until the connectivity broadcast
        // arrives.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertFalse(Screens.awaitReal(Duration.ofSeconds(2), mqtt::isConnected));
        Screens.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Screens.awaitReal(Duration.ofSeconds(10), mqtt::isConnected));
        // An alert after reconnecting reaches the home screen, so the subscriptions are working
        // again.
        device.sendAlert(1);
        assertTrue(Screens.await(() -> text(home, R.id.status).equals(caps(home, R.string.status_low_battery))));
    }

    /**
     * An account with one home, a room "Nursery" and its Halo, online; signs in to the home screen
     * and waits until the app is connected to the broker, as the Halo's messages need.
     */
    private Activity signInWithHalo(String deviceId, String... fields) {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        homeId = CloudStandIn.addHome(EMAIL, "Lake house");
        // fields are name/value pairs for the device record; the room id comes from addRoom.
        CloudStandIn.addDevice(CloudStandIn.addRoom(homeId, "Nursery"), deviceId, fields);
        device = Device.start(ACCOUNT, deviceId);
        Activity login = AccountTest.loginScreen();
        // The login screen ends the connection of an earlier sign-in; a user takes longer to type.
        assertTrue(Screens.awaitReal(Duration.ofSeconds(5), () -> !MQTTManager.getInstance().isConnected()));
        Screens.type(login, R.id.email_address, EMAIL);
        Screens.type(login, R.id.password, PASSWORD);
        Screens.tap(login, R.id.login);
        Activity home = Screens.next(Duration.ofSeconds(20));
        assertTrue(home instanceof HomeActivity);
        // The home screen is ready once the Nursery row shows.
        assertTrue(Screens.await(() -> Screens.texts(home).contains("Nursery")));
        assertTrue(Screens.awaitReal(Duration.ofSeconds(30), MQTTManager.getInstance()::isConnected));
        return home;
    }

    /** Taps the room's row on the home screen. */
    private static RoomDetail openRoom(Activity home) {
        // Picks the first row whose text contains "Nursery".
        shadowOf((ListView) home.findViewById(R.id.rooms_listview)).clickFirstItemContainingText("Nursery");
        Activity room = Screens.next(Duration.ofSeconds(2));
        assertTrue(room instanceof RoomDetail);
        return (RoomDetail) room;
    }

    /** The room screen shows its Halo online: the online icon, no "Offline" on the tiles. */
    private static boolean online(Activity room) {
        ImageView icon = room.findViewById(R.id.online_imageView);
        // A null drawable counts as offline; otherwise the drawable must come from
        // wifi_online_icon and the smoke tile's offline mark must be hidden.
        return icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.wifi_online_icon
                && !room.findViewById(R.id.smoke_offline).isShown();
    }

    /**
     * Ends the ping loops of room screens that earlier tests left running in this JVM: each ping
     * would connect MQTT again by itself.
     */
    private static void stopPingLoops() {
        // Any thread whose stack holds a frame of a nested or anonymous RoomDetail class (its name
        // has "$") is interrupted; break stops at the first such frame, so each thread is
        // interrupted once.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(RoomDetail.class.getName() + "$")) {
                    thread.getKey().interrupt();
                    break;
                }
            }
        }
    }

    private static String caps(Activity activity, int id) {
        // Status texts appear in small caps on the screens, so expected strings are converted the
        // same way.
        return HaloUtils.toSmallCaps(activity.getString(id)).toString();
    }

    private static String text(Activity activity, int id) {
        // Throws if the view is missing or is not a TextView, which fails the test at that point.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The device sends its next alert a moment after the one before, as a device does: the app
     * drops an alert that arrives while a screen is writing its stored device list anew.
     */
    private void alertLater(int code, int... extension) {
        // The condition is always false, so this just waits 2 seconds of real time; the result is
        // ignored.
        Screens.awaitReal(Duration.ofSeconds(2), () -> false);
        device.sendAlert(code, extension);
    }
}
