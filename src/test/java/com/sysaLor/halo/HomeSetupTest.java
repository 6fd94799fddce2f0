/*
 * Robolectric tests of making, editing and deleting homes: the first-home wizard, a home added
 * from the drawer with the phone's location and a picked contact, edits through the home info
 * screen, edits of a home changed meanwhile, and deletion. Each test seeds CloudStandIn with an
 * account, homes, geocoding, SAME codes and fire stations, drives the screens through Screens
 * helpers, and then reads what the cloud stored through cloud(). cloud() signs in a separate
 * OtherPhone on its first call and reuses it for the rest of the test. prefs reads values the app
 * keeps, such as the base organization, the default home and the home count. PhoneContacts answers
 * the contact lookups of the emergency contact step.
 */
package com.sysaLor.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.Gallery.HomeGalleryActivity;
import com.sysaLor.halo.setupHome.AboutYourHome;
import com.sysaLor.halo.setupHome.EditHomeScreen;
import com.sysaLor.halo.setupHome.EmergencyContactActivity;
import com.sysaLor.halo.setupHome.EmergencyContactFragment;
import com.sysaLor.halo.setupHome.FireDepartmentActivity;
import com.sysaLor.halo.setupHome.HomeInfo;
import com.sysaLor.halo.util.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeSetupTest {

    static final String EMAIL = AccountTest.EMAIL;
    static final String PASSWORD = AccountTest.PASSWORD;
    /**
     * Base of the URLs that cloud() sends to.
     */
    static final String BLUEPRINT = "https://blueprint.xively.com/api/v1/";

    /**
     * Made in cloud() after the reset, over the same application the screens use.
     */
    private PreferenceStore prefs;
    /**
     * Created on the first cloud() call; JUnit makes a new test instance per test, so every test
     * starts with none.
     */
    private OtherPhone otherPhone;

    @Before
    public void cloud() {
        CloudStandIn.start();
        CloudStandIn.reset();
        prefs = new PreferenceStore(Screens.app());
    }

    /** Requests still under way (their progress dialogs show) end before the next test starts. */
    @After
    public void settle() {
        // Waits for requests that are under way, shown by their progress dialogs.
        Screens.awaitRequestsEnded();
    }

    @Test
    public void createTheFirstHomeWithTheWizard() throws Exception {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        // Geocode for these coordinates, used by the location step to fill and check the address.
        CloudStandIn.setGeocode(40.6782, -73.9442, "Main Street", "Brooklyn", "Kings County", "New York", "11201",
                "United States", "US");
        // The stored home's sameNumber is checked against this code at the end.
        CloudStandIn.setSameCode("New York", "Kings", "036047");
        CloudStandIn.addFireStation("Engine 7", "7185550100", 40.69, -73.95, "New York");
        Activity noHome = AccountTest.signIn(EMAIL, PASSWORD);
        // On the screen shown to an account with no home, this image starts the wizard.
        Screens.tap(noHome, R.id.integration_image);
        Activity wizard = Screens.next(Duration.ofSeconds(2));
        assertTrue(wizard instanceof AboutYourHome);

        // Next without a picture is refused with the please_select_image message.
        Screens.tap(wizard, R.id.next_button_layout);
        assertEquals(wizard.getString(R.string.please_select_image), Screens.dialogMessage());
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        pickGalleryPicture(wizard, 3);
        Screens.type(wizard, R.id.home_nickname, "Lake House");
        Screens.tap(wizard, R.id.select_location);
        // The negative answer leaves the address to be typed; the wait is for the country field to
        // read "United States".
        Screens.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Screens.await(() -> text(wizard, R.id.country).equals("United States")));
        Screens.tap(wizard, R.id.state);
        // The row is found by its "New York,NY" entry in us_state_codes, so the test follows that
        // array's order.
        pickListItem(Arrays.asList(wizard.getResources().getStringArray(R.array.us_state_codes)).indexOf("New York,NY"));
        Screens.type(wizard, R.id.street_address, "Main Street");
        Screens.type(wizard, R.id.city_name, "Brooklyn");
        Screens.type(wizard, R.id.zip_code, "11201");
        Screens.tap(wizard, R.id.next_button_layout);

        ListView stations = fireStations(wizard);
        // One station is seeded, so row 0 is it.
        assertEquals("Engine 7", ((TextView) stations.getAdapter().getView(0, null, stations)
                .findViewById(R.id.fire_department_name)).getText().toString());
        stations.performItemClick(null, 0, 0);
        Screens.tap(wizard, R.id.next_button_layout);
        // current() looks only in the step shown now, so the wait is for the emergency step's
        // view; the texts are then set directly.
        assertTrue(Screens.await(() -> current(wizard, R.id.emergency_full_name) != null));
        ((TextView) current(wizard, R.id.emergency_full_name)).setText("Bob Stone");
        ((TextView) current(wizard, R.id.phone_no)).setText("5550102000");
        Screens.tap(wizard, R.id.next_button_layout);
        assertTrue(Screens.next(Duration.ofSeconds(20)) instanceof HomeActivity);

        // The base organization's child list holds only the new home, so its first result is it.
        JSONObject home = cloud("GET", BLUEPRINT + "organizations?parentId=" + prefs.getString("base_organization"), null)
                .getJSONObject("organizations").getJSONArray("results").getJSONObject(0);
        assertEquals("Lake House", home.getString("organizationName"));
        assertEquals("Main Street", home.getString("address"));
        assertEquals("New York", home.getString("state"));
        assertEquals("US", home.getString("countryCode"));
        // Gallery position 3 is stored as the home's image id.
        assertEquals(3, home.getInt("homeImageID"));
        assertEquals("036047", home.getString("sameNumber"));
        assertEquals("Engine 7", home.getString("fireContactName"));
        assertEquals("Bob Stone", home.getString("emergencyContactName"));
        // The new home is the default both on the phone and on the base organization.
        assertEquals(home.getString("id"), prefs.getString("default_home"));
        assertEquals(home.getString("id"), cloud("GET", BLUEPRINT + "organizations/" + prefs.getString("base_organization"),
                null).getJSONObject("organization").getString("defaultHome"));
    }

    @Test
    public void addAHomeFromTheDrawerWithTheLocationAndTheContacts() throws Exception {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        CloudStandIn.setGeocode(40.6782, -73.9442, "Main Street", "Brooklyn", "Kings County", "NY", "11201",
                "United States", "US");
        CloudStandIn.setSameCode("NY", "Kings", "036047");
        CloudStandIn.addFireStation("Engine 7", "7185550100", 40.69, -73.95, "NY");
        // Granted up front, so the location and contact steps run without permission prompts.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.6782);
        here.setLongitude(-73.9442);
        // The last known GPS fix matches the seeded geocode, so "use my location" finds the
        // Brooklyn address.
        shadowOf((LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Contact lookups under the contacts authority go to PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);

        Activity noHome = AccountTest.signIn(EMAIL, PASSWORD);
        // The drawer's add_home entry starts the same wizard.
        Screens.tap(noHome, R.id.left_icon);
        Screens.tap(noHome, R.id.add_home);
        Activity wizard = Screens.next(Duration.ofSeconds(2));
        assertTrue(wizard instanceof AboutYourHome);
        pickGalleryPicture(wizard, 5);
        Screens.type(wizard, R.id.home_nickname, "Lake House");
        Screens.tap(wizard, R.id.select_location);
        // The positive answer uses the phone's location; the fields fill from the geocode, with
        // the state as "NY".
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.await(() -> text(wizard, R.id.city_name).equals("Brooklyn")));
        assertEquals("Main Street", text(wizard, R.id.street_address));
        assertEquals("NY", text(wizard, R.id.state));
        assertEquals("11201", text(wizard, R.id.zip_code));
        Screens.tap(wizard, R.id.next_button_layout);

        // The last row adds the user's own fire department.
        ListView stations = fireStations(wizard);
        // One station plus the own-department row makes two rows, so row 1 is the last one.
        stations.performItemClick(null, 1, 1);
        assertTrue(Screens.await(() -> current(wizard, R.id.emergency_full_name) != null));
        ((TextView) current(wizard, R.id.emergency_full_name)).setText("Brooklyn Fire");
        ((TextView) current(wizard, R.id.phone_no)).setText("7185550199");
        Screens.tap(wizard, R.id.next_button_layout);

        // The own-department step uses the same view ids, so the wait is for the emergency contact
        // fragment itself.
        assertTrue(Screens.await(() -> currentFragment(wizard) instanceof EmergencyContactFragment));
        // Tapping the name offers the contacts; the positive answer starts an ACTION_PICK
        // activity.
        current(wizard, R.id.emergency_full_name).performClick();
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Intent[] pick = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in pick[0] once
        // found and later polls do not look for it again.
        assertTrue(Screens.await(() -> pick[0] != null || (pick[0] = shadowOf(Screens.app()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_PICK, pick[0].getAction());
        // The pick returns contact 7, the only contact PhoneContacts knows; idling runs the
        // lookups that fill the fields.
        shadowOf(wizard).receiveResult(pick[0], Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob Stone", ((TextView) current(wizard, R.id.emergency_full_name)).getText().toString());
        // Only the digits are compared, so the way the field formats the number does not matter.
        assertEquals("5550102000", ((TextView) current(wizard, R.id.phone_no)).getText().toString().replaceAll("\\D", ""));
        Screens.tap(wizard, R.id.next_button_layout);
        assertTrue(Screens.next(Duration.ofSeconds(20)) instanceof HomeActivity);

        JSONObject home = cloud("GET", BLUEPRINT + "organizations?parentId=" + prefs.getString("base_organization"), null)
                .getJSONObject("organizations").getJSONArray("results").getJSONObject(0);
        assertEquals("Brooklyn", home.getString("city"));
        assertEquals("036047", home.getString("sameNumber"));
        // The latitude is stored as a string and compared within 0.001.
        assertEquals(40.6782, Double.parseDouble(home.getString("latitude")), 0.001);
        assertEquals("Brooklyn Fire", home.getString("fireContactName"));
        assertTrue(home.getBoolean("isOwnFireDept"));
        assertEquals("Bob Stone", home.getString("emergencyContactName"));
        assertEquals("5550102000", home.getString("emergencyContactNumber").replaceAll("\\D", ""));
    }

    @Test
    public void homeInfoEditsTheContactsAndTheHome() throws Exception {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        String homeId = addLakeHouse();
        // The only seeded station; the home's Engine 7 is just its stored contact, so row 0 on the
        // fire screen is Ladder 3.
        CloudStandIn.addFireStation("Ladder 3", "7185550111", 40.69, -73.95, "New York");
        Activity home = AccountTest.signIn(EMAIL, PASSWORD);
        Activity info = openHomeInfo(home);
        assertEquals("Lake House", text(info, R.id.home_info_name));
        // The address joins street, city, state, postal code and the country name from the "US"
        // code.
        assertEquals("Main Street, Brooklyn, New York, 11201, United States", text(info, R.id.home_info_address));
        assertEquals("Engine 7", text(info, R.id.home_info_fire_name));
        assertEquals("Bob Stone", text(info, R.id.home_info_emergency_name));

        Screens.tap(info, R.id.edit_emergency_contact_tv);
        Activity emergency = Screens.next(Duration.ofSeconds(2));
        assertTrue(emergency instanceof EmergencyContactActivity);
        assertEquals("Bob Stone", text(emergency, R.id.emergency_full_name));
        Screens.type(emergency, R.id.emergency_full_name, "Carol White");
        Screens.type(emergency, R.id.phone_no, "5550103000");
        // Saving finishes the screen; returnResult hands its result to home info, which then shows
        // the new name.
        Screens.tap(emergency, R.id.right_title);
        returnResult(info, emergency);
        assertEquals("Carol White", text(info, R.id.home_info_emergency_name));

        Screens.tap(info, R.id.edit_fire_dept_tv);
        Activity fire = Screens.next(Duration.ofSeconds(2));
        assertTrue(fire instanceof FireDepartmentActivity);
        fireStations(fire).performItemClick(null, 0, 0);
        Screens.tap(fire, R.id.right_title);
        returnResult(info, fire);
        assertEquals("Ladder 3", text(info, R.id.home_info_fire_name));
        assertEquals("7185550111", text(info, R.id.home_info_fire_number));

        Screens.tap(info, R.id.right_title);
        Activity edit = Screens.next(Duration.ofSeconds(2));
        assertTrue(edit instanceof EditHomeScreen);
        assertEquals("Lake House", text(edit, R.id.home_nickname));
        assertEquals("United States", text(edit, R.id.country));
        Screens.type(edit, R.id.home_nickname, "Beach House");
        Screens.type(edit, R.id.city_name, "Queens");
        // The picture is changed from the edit screen; after choosing, an edit screen shows again
        // with the typed nickname still in it.
        Screens.tap(edit, R.id.home_image_layout);
        Activity gallery = Screens.next(Duration.ofSeconds(2));
        assertTrue(gallery instanceof HomeGalleryActivity);
        choosePicture(gallery, 6);
        Activity edited = Screens.next(Duration.ofSeconds(2));
        assertTrue(edited instanceof EditHomeScreen);
        assertEquals("Beach House", text(edited, R.id.home_nickname));
        Screens.tap(edited, R.id.right_title);
        // The edit screen finishes once its save is done.
        assertTrue(Screens.await(edited::isFinishing));

        // Opened again so the screen shows the saved values.
        info = openHomeInfo(home);
        assertEquals("Beach House", text(info, R.id.home_info_name));
        assertEquals("Main Street, Queens, New York, 11201, United States", text(info, R.id.home_info_address));
        JSONObject stored = cloud("GET", BLUEPRINT + "organizations/" + homeId, null).getJSONObject("organization");
        assertEquals("Beach House", stored.getString("organizationName"));
        assertEquals(6, stored.getInt("homeImageID"));
        assertEquals("Carol White", stored.getString("emergencyContactName"));
        assertEquals("Ladder 3", stored.getString("fireContactName"));
    }

    @Test
    public void leavingTheFireDepartmentsBeforeTheyArriveIsQuiet() throws Exception {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        addLakeHouse();
        Activity info = openHomeInfo(AccountTest.signIn(EMAIL, PASSWORD));
        Screens.tap(info, R.id.edit_fire_dept_tv);
        // The started intent is taken and built by hand, so the screen can be backed out of and
        // destroyed while its station request is still under way.
        Intent started = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(FireDepartmentActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<FireDepartmentActivity> fire = Robolectric.buildActivity(FireDepartmentActivity.class, started).setup();
        fire.get().onBackPressed();
        fire.pause().stop().destroy();
        // The test asks only that awaitRequestsEnded report true after the screen is gone.
        assertTrue(Screens.awaitRequestsEnded());
    }

    @Test
    public void editsOfAHomeChangedMeanwhileAreRetriedWithItsNewVersion() throws Exception {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        String homeId = addLakeHouse();
        Activity info = openHomeInfo(AccountTest.signIn(EMAIL, PASSWORD));

        // Another phone of the same account changes the home, so the version the app holds is stale.
        cloud("PUT", BLUEPRINT + "organizations/" + homeId, "{\"postalCode\":\"11215\"}");
        Screens.tap(info, R.id.edit_emergency_contact_tv);
        Activity emergency = Screens.next(Duration.ofSeconds(2));
        Screens.type(emergency, R.id.emergency_full_name, "Carol White");
        Screens.tap(emergency, R.id.right_title);
        returnResult(info, emergency);
        assertEquals("Carol White", text(info, R.id.home_info_emergency_name));
        // The other phone's postal code survives, so the app sent its change against the new
        // version rather than overwriting the home with its stale copy.
        assertEquals("11215", cloud("GET", BLUEPRINT + "organizations/" + homeId, null).getJSONObject("organization")
                .getString("postalCode"));

        // A second change from the other phone comes before the home edit; all three changes must
        // be kept.
        cloud("PUT", BLUEPRINT + "organizations/" + homeId, "{\"fireContactName\":\"Ladder 3\"}");
        Screens.tap(info, R.id.right_title);
        Activity edit = Screens.next(Duration.ofSeconds(2));
        Screens.type(edit, R.id.home_nickname, "Beach House");
        Screens.tap(edit, R.id.right_title);
        assertTrue(Screens.await(edit::isFinishing));

        JSONObject stored = cloud("GET", BLUEPRINT + "organizations/" + homeId, null).getJSONObject("organization");
        assertEquals("Beach House", stored.getString("organizationName"));
        assertEquals("Carol White", stored.getString("emergencyContactName"));
        assertEquals("Ladder 3", stored.getString("fireContactName"));
    }

    @Test
    public void deleteAHomeFromTheSettingsDrawer() throws Exception {
        // The user id is needed to find the account's base organization.
        String userId = CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        CloudStandIn.addHome(EMAIL, "Lake House");
        String townFlat = CloudStandIn.addHome(EMAIL, "Town Flat");
        // The account's default home, as another phone chose it.
        String base = cloud("GET", BLUEPRINT + "end-users?userId=" + userId, null).getJSONObject("endUsers")
                .getJSONArray("results").getJSONObject(0).getString("organizationId");
        // Made the default so that sign-in opens Town Flat.
        cloud("PUT", BLUEPRINT + "organizations/" + base, "{\"defaultHome\":\"" + townFlat + "\"}");
        Activity home = AccountTest.signIn(EMAIL, PASSWORD);
        assertEquals("Town Flat", text(home, R.id.home_name));

        Screens.tap(home, R.id.right_icon);
        Screens.tap(home, R.id.delete_home_tv);
        assertEquals(home.getString(R.string.remove_home_warning), Screens.dialogMessage());
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // After the delete the home screen opens again, the home is gone from the cloud and the
        // stored count is 1.
        Activity left = Screens.next(Duration.ofSeconds(10));
        assertTrue(left instanceof HomeActivity);
        assertNull(cloud("GET", BLUEPRINT + "organizations/" + townFlat, null));
        assertEquals(1, prefs.getInt("count"));

        // The only home is not deleted: the dialog leads to editing it.
        assertTrue(Screens.await(() -> text(left, R.id.home_name).equals("Lake House")));
        Screens.tap(left, R.id.right_icon);
        Screens.tap(left, R.id.delete_home_tv);
        assertEquals(left.getString(R.string.single_home_delete), Screens.dialogMessage());
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The dialog first opens the home info screen, which then opens the edit screen.
        assertTrue(Screens.next(Duration.ofSeconds(2)) instanceof HomeInfo);
        Activity edit = Screens.next(Duration.ofSeconds(2));
        assertTrue(edit instanceof EditHomeScreen);
        assertEquals("Lake House", text(edit, R.id.home_nickname));
    }

    /** A US home with its address, fire department and emergency contact. */
    private static String addLakeHouse() {
        // Name/value pairs stored with the home; returns the new home's id.
        return CloudStandIn.addHome(EMAIL, "Lake House", "address", "Main Street", "city", "Brooklyn", "state", "New York",
                "postalCode", "11201", "countryCode", "US", "homeImageID", "2", "latitude", "40.6782", "Longitude",
                "-73.9442", "fireContactName", "Engine 7", "fireContactNumber", "7185550100", "isOwnFireDept", "false",
                "emergencyContactName", "Bob Stone", "emergencyContactNumber", "5550102000");
    }

    /** Opens the home's info from the home settings drawer. */
    private static Activity openHomeInfo(Activity home) {
        Screens.tap(home, R.id.right_icon);
        Screens.tap(home, R.id.home_info_tv);
        Activity info = Screens.next(Duration.ofSeconds(2));
        assertTrue(info instanceof HomeInfo);
        return info;
    }

    /** Chooses a picture of the Halo gallery for the wizard's home. */
    private static void pickGalleryPicture(Activity wizard, int position) {
        Screens.tap(wizard, R.id.home_image_layout);
        // In the picture source dialog, row 0 opens the Halo gallery.
        ListView sources = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        sources.performItemClick(null, 0, 0);
        Activity gallery = Screens.next(Duration.ofSeconds(2));
        assertTrue(gallery instanceof HomeGalleryActivity);
        choosePicture(gallery, position);
        returnResult(wizard, gallery);
    }

    /** Taps a picture of the gallery, then Select. */
    private static void choosePicture(Activity gallery, int position) {
        AdapterView<?> grid = (AdapterView<?>) gallery.findViewById(R.id.gridView);
        // Position is both the row and its id; idling lets the selection register before Select is
        // tapped.
        grid.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        Screens.tap(gallery, R.id.right_title);
    }

    /** Hands a finished screen's result to the screen that started it for one. */
    private static void returnResult(Activity caller, Activity finished) {
        assertTrue(Screens.await(finished::isFinishing));
        // The finished screen's own intent names the request, so the caller gets the result under
        // the request code it used; Robolectric does not deliver it on its own.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // Runs the caller's result handling before the test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the list dialog shown last. */
    private static void pickListItem(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        // Runs what the tap queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fire station list, once the nearby stations (and the own-department row) are in. */
    private static ListView fireStations(Activity activity) {
        // More than one row means at least one station plus the own-department row have arrived.
        assertTrue(Screens.await(() -> activity.findViewById(R.id.fire_department_list) != null
                && ((ListView) activity.findViewById(R.id.fire_department_list)).getAdapter().getCount() > 1));
        return (ListView) activity.findViewById(R.id.fire_department_list);
    }

    /** The fragment the wizard shows now. */
    private static Fragment currentFragment(Activity wizard) {
        // The wizard puts each step's fragment in middle_layout; the one found there is the one
        // shown.
        return ((AppCompatActivity) wizard).getSupportFragmentManager().findFragmentById(R.id.middle_layout);
    }

    /** A view of the wizard's current step (earlier steps stay below it). */
    private static View current(Activity wizard, int id) {
        Fragment fragment = currentFragment(wizard);
        // Null until the step has a fragment with a view, so await conditions can poll it safely.
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A request of another phone of the same account, straight to the cloud; null for 404. */
    private JSONObject cloud(String method, String url, String body) throws Exception {
        // Signs in only once per test and reuses that session.
        if (otherPhone == null) {
            otherPhone = new OtherPhone(EMAIL, PASSWORD);
        }
        return otherPhone.request(method, url, body);
    }

    /** The phone's contacts: Bob Stone (id 7) with one number, formatted as the phone shows it. */
    public static class PhoneContacts extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Phone lookups get a number column, with a row only when the selection arguments
            // include "7".
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
                if (Arrays.asList(selectionArgs).contains("7")) {
                    phones.addRow(new Object[] {"+1 (555) 010-2000"});
                }
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME});
            // Contact lookups answer only for contact 7, read from the last path segment; any
            // other id gets an empty cursor.
            if (uri.getLastPathSegment().equals("7")) {
                contacts.addRow(new Object[] {7, "Bob Stone"});
            }
            return contacts;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
