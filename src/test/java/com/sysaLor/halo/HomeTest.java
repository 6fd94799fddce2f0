/*
 * Tests the screens a user reaches after sign-in on a phone tall enough to show a few list rows at
 * once. A home with no rooms shows a set-up button that opens GetStarted with the home's id. Rooms
 * added in CloudStandIn after sign-in appear once the screen refreshes, each with its status. An
 * account with several homes lands on HomeListScreen, which shows room counts and weather for each
 * home; the drawer then switches homes or goes back to the full list. The row helpers search only
 * the list's shown child views, which is why the screen size matters.
 */
package com.sysaLor.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.AddHalo.GetStarted;
import com.sysaLor.halo.RoomRelated.RoomDetail;
import com.sysaLor.halo.util.HaloUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import standin.cloud.CloudStandIn;

/** On a phone tall enough to show a few rooms, and the home drawer's rows with "View all". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HomeTest {

    static final String EMAIL = AccountTest.EMAIL;
    static final String PASSWORD = AccountTest.PASSWORD;

    @Before
    public void cloud() {
        CloudStandIn.start();
        // Every test adds the same account, so the cloud is reset after it is started.
        CloudStandIn.reset();
    }

    @Test
    public void homeDashboardShowsTheRoomsAfterPullToRefresh() {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        String homeId = CloudStandIn.addHome(EMAIL, "Lake house");
        Activity home = AccountTest.signIn(EMAIL, PASSWORD);
        assertTrue(home instanceof HomeActivity);
        // For a home with no rooms yet the start_setting button is shown, and the home's name
        // fills home_name.
        assertTrue(Screens.await(() -> shown(home, R.id.start_setting)));
        assertEquals("Lake house", text(home, R.id.home_name));

        Screens.tap(home, R.id.start_setting);
        Intent setup = shadowOf(home).getNextStartedActivity();
        assertEquals(GetStarted.class.getName(), setup.getComponent().getClassName());
        // GetStarted is told which home to set up through the homeParentId extra.
        assertEquals(homeId, setup.getStringExtra("homeParentId"));

        CloudStandIn.addRoom(homeId, "Kitchen");
        String nursery = CloudStandIn.addRoom(homeId, "Nursery");
        CloudStandIn.addDevice(nursery, "halo-1");
        ((HomeActivity) home).onRefresh();
        ListView rooms = home.findViewById(R.id.rooms_listview);
        assertTrue(Screens.await(() -> Screens.texts(home).contains("Nursery")));
        // Room rows show status_good converted by HaloUtils.toSmallCaps, so the expected text goes
        // through the same call.
        String good = HaloUtils.toSmallCaps(home.getString(R.string.status_good)).toString();
        assertEquals(good, roomStatus(rooms, "Kitchen"));
        assertEquals(good, roomStatus(rooms, "Nursery"));

        shadowOf(rooms).clickFirstItemContainingText("Nursery");
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(RoomDetail.class.getName(), detail.getComponent().getClassName());
        // The room screen is told which room to show through the roomId extra.
        assertEquals(nursery, detail.getStringExtra("roomId"));
    }

    @Test
    public void switchHomesFromTheListAndTheDrawer() {
        CloudStandIn.addAccount(EMAIL, PASSWORD, "Ann Smith");
        // The latitude and Longitude pairs placed here match the setWeather calls below, which is
        // how each home gets its weather.
        CloudStandIn.addHome(EMAIL, "Lake house", "latitude", "40.6782", "Longitude", "-73.9442");
        String town = CloudStandIn.addHome(EMAIL, "Town flat", "latitude", "40.7128", "Longitude", "-74.006");
        CloudStandIn.addHome(EMAIL, "Beach hut");
        CloudStandIn.addRoom(town, "Kitchen");
        CloudStandIn.setWeather(40.6782, -73.9442, "Partly Cloudy", 72, 30);
        CloudStandIn.setWeather(40.7128, -74.006, "Light Rain", 55, 11);
        Activity list = AccountTest.signIn(EMAIL, PASSWORD);
        // With three homes, signing in lands on the home list rather than a single home.
        assertTrue(list instanceof HomeListScreen);
        assertTrue(Screens.await(() -> Screens.texts(list).contains("Beach hut")));
        List<String> rows = Screens.texts(list);
        assertTrue(rows.contains("Lake house"));
        // Town flat has one room, so its row reads "1 " followed by the room string; homes with no
        // rooms show no_rooms.
        assertTrue(rows.contains("1 " + list.getString(R.string.room)));
        assertTrue(rows.contains(list.getString(R.string.no_rooms)));
        ListView homes = list.findViewById(R.id.home_listview);
        // Weather reaches the rows after they are first drawn, so this polls in real time for up
        // to 15 seconds; Town flat's "Light Rain" and 55 give the row text "Light Rain 55".
        assertTrue(Screens.awaitReal(Duration.ofSeconds(15), () -> "Light Rain 55".equals(homeWeather(homes, "Town flat"))
                && "Partly Cloudy 72".equals(homeWeather(homes, "Lake house"))));
        // Beach hut has no coordinates and shows not_available followed by " 00".
        assertEquals(list.getString(R.string.not_available) + " 00", homeWeather(homes, "Beach hut"));

        shadowOf((ListView) list.findViewById(R.id.home_listview)).clickFirstItemContainingText("Town flat");
        Activity townHome = Screens.next(Duration.ofSeconds(2));
        assertTrue(townHome instanceof HomeActivity);
        assertEquals("Town flat", text(townHome, R.id.home_name));
        assertTrue(Screens.await(() -> Screens.texts(townHome).contains("Kitchen")));

        // left_icon opens the drawer, whose rows list the homes and "View all".
        Screens.tap(townHome, R.id.left_icon);
        tapDrawerRow(townHome, "Lake house");
        Activity lakeHome = Screens.next(Duration.ofSeconds(2));
        assertTrue(lakeHome instanceof HomeActivity);
        assertEquals("Lake house", text(lakeHome, R.id.home_name));
        assertTrue(Screens.await(() -> shown(lakeHome, R.id.start_setting)));

        Screens.tap(lakeHome, R.id.left_icon);
        tapDrawerRow(lakeHome, lakeHome.getString(R.string.view_all));
        // "View all" finishes the first home list and starts a new HomeListScreen.
        assertTrue(list.isFinishing());
        assertTrue(Screens.next(Duration.ofSeconds(2)) instanceof HomeListScreen);
    }

    /** Taps the row of the open home drawer that shows the title. */
    private static void tapDrawerRow(Activity activity, String title) {
        ListView menu = activity.findViewById(R.id.listview);
        // The drawer fills its rows after it opens, so the row is awaited before it is clicked.
        assertTrue(Screens.await(() -> row(menu, R.id.title_menu, title) != null));
        // The click goes to the row's top_layout child rather than the row itself, and the idle
        // afterwards runs the work that click posted.
        row(menu, R.id.title_menu, title).findViewById(R.id.top_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown row of a list whose view nameId shows the name, or null. */
    private static View row(ListView list, int nameId, String name) {
        // Only attached child views are searched, so a row scrolled out of view is not found and
        // the result is null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(nameId)).getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    /** The weather phrase and temperature a home's row of the home list shows. */
    private static String homeWeather(ListView homes, String name) {
        View row = row(homes, R.id.home_name, name);
        // Returns null when the home's row is not shown; otherwise joins the weather phrase and
        // the temperature with one space.
        return row == null ? null : ((TextView) row.findViewById(R.id.weather_type)).getText() + " "
                + ((TextView) row.findViewById(R.id.degree)).getText();
    }

    /** The status a room row of the home screen shows. */
    static String roomStatus(ListView rooms, String name) {
        View row = row(rooms, R.id.room_name, name);
        return row == null ? null : ((TextView) row.findViewById(R.id.status)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
