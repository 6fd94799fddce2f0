/*
 * Robolectric tests of a room's settings, run on a fixed w411dp-h891dp screen. They cover sending
 * a new Halo language to a device and the cloud, renaming a room and changing its type through
 * UpdateRoom, and refusing a name the home already has. They also cover listing the home's devices
 * and removing a Halo or an empty room. Each test builds its account, home, rooms and devices in
 * CloudStandIn, signs in through AccountTest.signIn and walks the screens with helpers such as
 * roomScreen and editScreen. Results are checked on the screens, on a Device connected to the
 * broker and in the cloud through an OtherPhone made on first use.
 */
package com.sysaLor.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.RoomRelated.EditRoomDetail;
import com.sysaLor.halo.RoomRelated.RoomDetail;
import com.sysaLor.halo.RoomRelated.UpdateRoom;
import com.sysaLor.halo.mqtt_new.MQTTManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.cloud.CloudStandIn;
import standin.device.Broker;
import standin.device.Device;

/** A room's settings: the Halo's language, the room's name and type, the device list, removing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RoomSettingsTest {

    /**
     * Same credentials as AccountTest, so its signIn helper can sign this account in.
     */
    static final String EMAIL = AccountTest.EMAIL;
    static final String PASSWORD = AccountTest.PASSWORD;
    /**
     * Passed to Device.start together with the device id.
     */
    static final String ACCOUNT = "YOUR_XIVELY_ACCOUNT_ID";
    /**
     * Base of the cloud URLs the tests read objects back from through cloud.
     */
    static final String BLUEPRINT = "https://blueprint.xively.com/api/v1/";

    /**
     * Made by cloud on first use, so tests that never read the cloud sign in only once.
     */
    private OtherPhone otherPhone;

    /**
     * The cloud and broker are started and reset, and LocalBroadcastManager is dropped, so only
     * this test's screens take its broadcasts.
     */
    @Before
    public void cloud() throws ReflectiveOperationException {
        CloudStandIn.start();
        Broker.start();
        CloudStandIn.reset();
        forgetEarlierScreens();
    }

    /** Requests still under way (their progress dialogs show) end before the next test starts. */
    @After
    public void settle() throws ReflectiveOperationException {
        Screens.awaitRequestsEnded();
        // Dropped again after the requests end, so nothing of this test's screens carries into the
        // next.
        forgetEarlierScreens();
    }

    /**
     * The support library's LocalBroadcastManager is a singleton that outlives a test, and the
     * screens of earlier tests are never destroyed: their "action_call_api" receivers would answer
     * this test's refreshes with requests of their own. A new instance reaches only this test's.
     */
    private static void forgetEarlierScreens() throws ReflectiveOperationException {
        // mInstance is the private static field that holds the singleton; with it null, the next
        // getInstance call makes a new manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so set takes null as the target object.
        instance.set(null, null);
    }

    @Test
    public void changeTheHalosSpokenLanguage() throws Exception {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        String nursery = CloudStandIn.addRoom(CloudStandIn.addHome(EMAIL, "Lake house"), "Nursery");
        CloudStandIn.addDevice(nursery, "halo-language-1");
        Device halo = Device.start(ACCOUNT, "halo-language-1");
        // languageScreen waits for MQTT before opening ChangeHaloLanguage for this room id.
        Activity language = languageScreen(AccountTest.signIn(EMAIL, PASSWORD), nursery);

        shadowOf((ListView) language.findViewById(R.id.language_listview)).clickFirstItemContainingText("Español");
        Screens.tap(language, R.id.right_title);
        assertTrue(Screens.await(language::isFinishing));
        // Choosing Español shows up as genInfo.haloLanguage 1 in the device's state and as
        // haloLanguage 1 in the cloud's device record.
        assertTrue(Screens.await(() -> halo.state().optJSONObject("genInfo").optInt("haloLanguage") == 1));
        assertEquals(1, cloud("GET", BLUEPRINT + "devices/halo-language-1").getJSONObject("device").getInt("haloLanguage"));
        // Stops the device so its connection does not outlive the test.
        halo.stop();
    }

    @Test
    public void anUnchangedLanguageGoesOnlyToTheHalo() throws Exception {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        String nursery = CloudStandIn.addRoom(CloudStandIn.addHome(EMAIL, "Lake house"), "Nursery");
        // The device starts with haloLanguage "1" already, so saving without a new choice changes
        // nothing.
        CloudStandIn.addDevice(nursery, "halo-language-2", "haloLanguage", "1");
        Device halo = Device.start(ACCOUNT, "halo-language-2");
        Activity language = languageScreen(AccountTest.signIn(EMAIL, PASSWORD), nursery);

        Screens.tap(language, R.id.right_title);
        // No wait here: with nothing changed the screen finishes at once on save.
        assertTrue(language.isFinishing());
        // The device still gets one control message with the language, while the cloud's version
        // stays "1", so nothing was written there.
        assertTrue(Screens.await(() -> !halo.received("controlChannel").isEmpty()));
        assertEquals(1, new JSONObject(halo.received("controlChannel").get(0)).getJSONObject("genInfo").getInt("haloLanguage"));
        assertEquals("1", cloud("GET", BLUEPRINT + "devices/halo-language-2").getJSONObject("device").getString("version"));
        halo.stop();
    }

    @Test
    public void renameARoomAndChangeItsType() throws Exception {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        String nursery = CloudStandIn.addRoom(CloudStandIn.addHome(EMAIL, "Lake house"), "Nursery", "roomType", "Nursery");
        CloudStandIn.addDevice(nursery, "halo-rename-1");
        Activity home = AccountTest.signIn(EMAIL, PASSWORD);
        Activity room = roomScreen(home, "Nursery");
        Activity edit = editScreen(room, "Nursery");

        // right_title is tapped twice, as on Profile: here to enter edit mode, and again below to
        // save.
        Screens.tap(edit, R.id.right_title);
        Screens.tap(edit, R.id.current_room_name_layout);
        AppCompatActivity change = (AppCompatActivity) Screens.next(Duration.ofSeconds(2));
        assertTrue(change instanceof UpdateRoom);
        // Choosing Custom brings up a fragment with a name field and a type list of its own; the
        // wait lasts until that list has rows.
        shadowOf((ListView) change.findViewById(R.id.rooms_list_view)).clickFirstItemContainingText("Custom");
        assertTrue(Screens.await(() -> shownFragment(change).getView() != null
                && ((ListView) shownFragment(change).getView().findViewById(R.id.rooms_list_view)).getChildCount() > 0));
        View custom = shownFragment(change).getView();
        ((TextView) custom.findViewById(R.id.enter_name_et)).setText("Reading Nook");
        shadowOf((ListView) custom.findViewById(R.id.rooms_list_view)).clickFirstItemContainingText("Office");
        Screens.tap(change, R.id.right_title);
        // UpdateRoom's result has to be passed back to the edit screen by hand, which then shows
        // the new name and type.
        returnResult(edit, change);
        assertEquals("Reading Nook", text(edit, R.id.current_room_name));
        assertEquals("Office", text(edit, R.id.current_room_type));

        // Saving writes the name and type to the cloud and finishes the screen; the room screen
        // and the home list then show the new name.
        Screens.tap(edit, R.id.right_title);
        assertTrue(Screens.await(edit::isFinishing));
        JSONObject stored = cloud("GET", BLUEPRINT + "organizations/" + nursery).getJSONObject("organization");
        assertEquals("Reading Nook", stored.getString("organizationName"));
        assertEquals("Office", stored.getString("roomType"));
        assertTrue(Screens.await(() -> text(room, R.id.room_name).equals("Reading Nook")));
        assertTrue(Screens.await(() -> Screens.texts(home).contains("Reading Nook")));
    }

    @Test
    public void aNameTheHomeAlreadyHasIsRefused() throws Exception {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        String homeId = CloudStandIn.addHome(EMAIL, "Lake house");
        CloudStandIn.addRoom(homeId, "Kitchen", "roomType", "Kitchen");
        String nursery = CloudStandIn.addRoom(homeId, "Nursery", "roomType", "Nursery");
        CloudStandIn.addDevice(nursery, "halo-rename-2");
        Activity edit = editScreen(roomScreen(AccountTest.signIn(EMAIL, PASSWORD), "Nursery"), "Nursery");

        Screens.tap(edit, R.id.right_title);
        Screens.tap(edit, R.id.current_room_name_layout);
        Activity change = Screens.next(Duration.ofSeconds(2));
        // Kitchen is the name of another room in the same home.
        shadowOf((ListView) change.findViewById(R.id.rooms_list_view)).clickFirstItemContainingText("Kitchen");
        Screens.tap(change, R.id.right_title);
        // The name is refused with room_exist, the screen stays open and the cloud keeps
        // "Nursery".
        assertEquals(change.getString(R.string.room_exist), Screens.dialogMessage());
        assertFalse(change.isFinishing());
        assertEquals("Nursery", cloud("GET", BLUEPRINT + "organizations/" + nursery).getJSONObject("organization")
                .getString("organizationName"));
    }

    @Test
    public void aLowerCaseRoomNameStillGetsTheRoomTypeList() throws Exception {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        String kitchen = CloudStandIn.addRoom(CloudStandIn.addHome(EMAIL, "Lake house"), "kitchen", "roomType", "Kitchen");
        CloudStandIn.addDevice(kitchen, "halo-rename-3");
        Activity edit = editScreen(roomScreen(AccountTest.signIn(EMAIL, PASSWORD), "kitchen"), "kitchen");

        Screens.tap(edit, R.id.right_title);
        Screens.tap(edit, R.id.current_room_name_layout);
        Activity change = Screens.next(Duration.ofSeconds(2));
        assertTrue(change instanceof UpdateRoom);
        View rooms = change.findViewById(R.id.rooms_list_view);
        // The type list still loads for the lower-case name "kitchen": it shows Living Room but
        // not Kitchen.
        assertTrue(Screens.await(() -> Screens.texts(rooms).contains("Living Room")));
        assertFalse(Screens.texts(rooms).contains("Kitchen"));
    }

    @Test
    public void theDeviceListOfAHome() {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        String homeId = CloudStandIn.addHome(EMAIL, "Lake house");
        CloudStandIn.addDevice(CloudStandIn.addRoom(homeId, "Kitchen"), "halo-list-1");
        CloudStandIn.addDevice(CloudStandIn.addRoom(homeId, "Nursery"), "halo-list-2");
        CloudStandIn.addRoom(homeId, "Attic");
        Activity home = AccountTest.signIn(EMAIL, PASSWORD);
        // Waits until Attic shows, so every room has been read before the device list opens.
        assertTrue(Screens.await(() -> Screens.texts(home).contains("Attic")));

        Screens.tap(home, R.id.right_icon);
        Screens.tap(home, R.id.settings_tv);
        Activity devices = Screens.next(Duration.ofSeconds(2));
        assertTrue(devices instanceof AllDeviceSettings);
        // Only rooms with a device are listed: Nursery and Kitchen appear, and Attic, with none,
        // does not.
        assertTrue(Screens.await(() -> Screens.texts(devices).contains("Nursery")));
        assertTrue(Screens.texts(devices).contains(devices.getString(R.string.device_settings)));
        assertTrue(Screens.texts(devices).contains("Kitchen"));
        assertFalse(Screens.texts(devices).contains("Attic"));

        // Selecting Nursery labels the edit row with the edit string plus the room name, and
        // tapping it opens EditRoomDetail for that room.
        shadowOf((ListView) devices.findViewById(R.id.halo_room_listview)).clickFirstItemContainingText("Nursery");
        assertEquals(devices.getString(R.string.edit) + " Nursery", text(devices, R.id.edit_living_room_tv));
        Screens.tap(devices, R.id.edit_living_room_tv);
        Activity edit = Screens.next(Duration.ofSeconds(2));
        assertTrue(edit instanceof EditRoomDetail);
        assertEquals("Nursery", text(edit, R.id.current_room_name));
    }

    @Test
    public void removeAHaloFromTheRoomDrawer() throws Exception {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        String homeId = CloudStandIn.addHome(EMAIL, "Lake house");
        CloudStandIn.addRoom(homeId, "Kitchen");
        String nursery = CloudStandIn.addRoom(homeId, "Nursery");
        CloudStandIn.addDevice(nursery, "halo-remove-1");
        Activity home = AccountTest.signIn(EMAIL, PASSWORD);
        Activity room = roomScreen(home, "Nursery");

        Screens.tap(room, R.id.right_icon);
        Screens.tap(room, R.id.remove_halo);
        // Confirming the warning removes the room and its device from the cloud (both read back as
        // 404, so null), finishes the room screen and drops Nursery from the home list while
        // Kitchen stays.
        assertEquals(room.getString(R.string.remove_halo_warning), Screens.dialogMessage());
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.await(room::isFinishing));
        assertNull(cloud("GET", BLUEPRINT + "organizations/" + nursery));
        assertNull(cloud("GET", BLUEPRINT + "devices/halo-remove-1"));
        assertTrue(Screens.await(() -> !Screens.texts(home).contains("Nursery")));
        assertTrue(Screens.texts(home).contains("Kitchen"));
    }

    @Test
    public void anEmptyRoomIsOfferedForDeletion() throws Exception {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        String homeId = CloudStandIn.addHome(EMAIL, "Lake house");
        CloudStandIn.addRoom(homeId, "Kitchen");
        String attic = CloudStandIn.addRoom(homeId, "Attic");
        Activity home = AccountTest.signIn(EMAIL, PASSWORD);
        assertTrue(Screens.await(() -> Screens.texts(home).contains("Attic")));
        shadowOf((ListView) home.findViewById(R.id.rooms_listview)).clickFirstItemContainingText("Attic");
        // A room with no device asks at once whether to delete it.
        Activity room = Screens.next(Duration.ofSeconds(2));

        assertEquals(room.getString(R.string.delete_empty_room), Screens.dialogMessage());
        // Confirming deletes the room in the cloud, finishes the screen and drops Attic from the
        // home list.
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.await(room::isFinishing));
        assertNull(cloud("GET", BLUEPRINT + "organizations/" + attic));
        assertTrue(Screens.await(() -> !Screens.texts(home).contains("Attic")));
        assertTrue(Screens.texts(home).contains("Kitchen"));
    }

    /** The Halo language screen of a room, once the app's MQTT client is connected. */
    private static Activity languageScreen(Activity home, String roomId) {
        // The language is sent to the Halo over MQTT, so the client has to be connected before the
        // screen opens.
        assertTrue(Screens.await(() -> MQTTManager.getInstance().isConnected()));
        Activity language = Screens.start(new Intent(home, ChangeHaloLanguage.class).putExtra("roomId", roomId));
        // The action bar title shows the screen opened as the language picker.
        assertEquals(language.getString(R.string.select_language), ((AppCompatActivity) language).getSupportActionBar()
                .getTitle());
        return language;
    }

    /** Opens a room of the home screen, once the room has been read from the cloud. */
    private static Activity roomScreen(Activity home, String name) {
        // The home list has to show the room before it can be clicked.
        assertTrue(Screens.await(() -> Screens.texts(home).contains(name)));
        shadowOf((ListView) home.findViewById(R.id.rooms_listview)).clickFirstItemContainingText(name);
        Activity room = Screens.next(Duration.ofSeconds(2));
        assertTrue(room instanceof RoomDetail);
        // Waits until the room's requests end, so the room has been read before its name is
        // checked.
        assertTrue(Screens.awaitRequestsEnded());
        assertEquals(name, text(room, R.id.room_name));
        return room;
    }

    /** Opens the room's edit screen from the room drawer. */
    private static Activity editScreen(Activity room, String name) {
        Screens.tap(room, R.id.right_icon);
        // The drawer's edit row reads the edit string, a space and the room's name.
        assertEquals(room.getString(R.string.edit) + " " + name, text(room, R.id.edit_living_room_tv));
        Screens.tap(room, R.id.edit_living_room_tv);
        Activity edit = Screens.next(Duration.ofSeconds(2));
        assertTrue(edit instanceof EditRoomDetail);
        assertEquals(name, text(edit, R.id.current_room_name));
        return edit;
    }

    /** The fragment on top of UpdateRoom's frame. */
    private static Fragment shownFragment(AppCompatActivity activity) {
        // Null until UpdateRoom has put a fragment into fragmentLayout.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    /** Hands a finished screen's result to the screen that started it for one. */
    private static void returnResult(Activity caller, Activity finished) {
        // The screen has to finish first so its result code and intent are set.
        assertTrue(Screens.await(finished::isFinishing));
        // receiveResult hands the result to the caller as if it came back on its own, and idling
        // runs what the caller posts in answer.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the cloud holds, read as the signed-in user; null when it holds nothing there (404). */
    private JSONObject cloud(String method, String url) throws Exception {
        // Signing in happens only on the first read of a test; later reads reuse the same token.
        if (otherPhone == null) {
            otherPhone = new OtherPhone(EMAIL, PASSWORD);
        }
        return otherPhone.request(method, url, null);
    }
}
