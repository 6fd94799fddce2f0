/*
 * Robolectric tests that drive the home-sharing screens from sign-in onward against CloudStandIn.
 * Each test seeds homes, rooms, devices and invitations there, signs in through
 * AccountTest.signIn, moves through drawers and list screens with the Screens helpers, and checks
 * rows, dialog messages and stored preferences. The setup method gives every test the same two
 * accounts and a PreferenceStore on the application the screens run in. A screen counts as loaded
 * once the dialog shown last is a ProgressDialog that has closed, so loaded is awaited after each
 * screen start before its lists are read.
 */
package com.sysaLor.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.integration.IntegrationsActivity;
import com.sysaLor.halo.invite.InviteActivity;
import com.sysaLor.halo.invite.InviteHomeActivity;
import com.sysaLor.halo.invite.SharingActivity;
import com.sysaLor.halo.util.PreferenceStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    static final String OWNER = AccountTest.EMAIL;
    static final String FRIEND = "bob@example.com";
    static final String PASSWORD = AccountTest.PASSWORD;

    private PreferenceStore prefs;

    /**
     * Runs before each test: CloudStandIn is started and reset, then both accounts are added, so a
     * test works only with the homes and invitations it adds itself.
     */
    @Before
    public void cloud() {
        CloudStandIn.start();
        CloudStandIn.reset();
        CloudStandIn.addAccount(OWNER, PASSWORD, "Ann Smith");
        CloudStandIn.addAccount(FRIEND, PASSWORD, "Bob Brown");
        prefs = new PreferenceStore(Screens.app());
    }

    @Test
    public void manageTheMembersOfAHomeAndInviteSomeone() throws Exception {
        String home = CloudStandIn.addHome(OWNER, "Lake house");
        // Bob accepted an earlier invitation on his own phone.
        OtherPhone bob = new OtherPhone(FRIEND, PASSWORD);
        // The friend accepts from OtherPhone before the owner signs in, so the member list already
        // holds him when it first loads.
        bob.request("POST", "https://api.backend.example/api/acceptInvite",
                "{\"token\":\"" + CloudStandIn.addInvite(OWNER, home, FRIEND, "Bob") + "\"}");

        Activity dashboard = AccountTest.signIn(OWNER, PASSWORD);
        assertTrue(dashboard instanceof HomeActivity);
        Screens.tap(dashboard, R.id.right_icon);
        Screens.tap(dashboard, R.id.manage_user_tv);
        // Screens.next with 2 seconds runs 2000 / 100 = 20 steps of 100 ms app time, each followed
        // by 25 ms of real sleep, and starts the screen the tap launched.
        Activity members = Screens.next(Duration.ofSeconds(2));
        assertTrue(members instanceof InviteHomeActivity);
        assertTrue(Screens.await(SharingTest::loaded));
        // rows builds every adapter row and collects its visible texts, so one member with one
        // text gives a one-item list, in upper case.
        assertEquals(Collections.singletonList("BOB BROWN"), rows(members, R.id.listview_shared_users));

        tapText(members, "Invite");
        Activity invite = Screens.next(Duration.ofSeconds(2));
        assertTrue(invite instanceof InviteActivity);
        Screens.type(invite, R.id.invite_name, "Cat");
        Screens.type(invite, R.id.invite_email, "cat@example.com");
        Screens.tap(invite, R.id.send_invite);
        assertTrue(Screens.await(invite::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(invite).getResultCode());
        // The invite screen was built on its own by Screens.start, so its result does not reach
        // the member screen; it is delivered here by hand, after which the pending list is
        // awaited.
        shadowOf(members).receiveResult(new Intent(members, InviteActivity.class), Activity.RESULT_OK, null);
        // A pending row yields two texts, the invitee's name and then the pending label.
        assertTrue(Screens.await(() -> rows(members, R.id.listview_pending_invitees)
                .equals(Arrays.asList("Cat", members.getString(R.string.pending)))));

        // Long presses remove the pending invitation, then Bob.
        longPress(members, R.id.listview_pending_invitees, 0);
        // dialogMessage waits until the latest dialog shows a message view before reading it.
        assertEquals(members.getString(R.string.warning_sure_to_delete_enduser), Screens.dialogMessage());
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // After the confirmation a new member screen is started, so the test moves on to it; the
        // wait allows up to 10 seconds of app time for the removal to finish.
        Activity reloaded = Screens.next(Duration.ofSeconds(10));
        assertTrue(reloaded instanceof InviteHomeActivity);
        assertTrue(Screens.await(SharingTest::loaded));
        // With no pending invitation left the whole pending section is hidden, not just emptied.
        assertEquals(View.GONE, reloaded.findViewById(R.id.layout_pending_invite).getVisibility());

        longPress(reloaded, R.id.listview_shared_users, 0);
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Activity again = Screens.next(Duration.ofSeconds(10));
        assertTrue(Screens.await(SharingTest::loaded));
        assertTrue(rows(again, R.id.listview_shared_users).isEmpty());
        // Checked from the removed member's side: the organization count in the reply's meta must
        // be 0, so he no longer belongs to any home.
        JSONObject homes = bob.request("GET", "https://blueprint.xively.com/api/v1/organizations"
                + "?organizationTemplateId=YOUR_XIVELY_ORGANIZATION_TEMPLATE_ID", null);
        assertEquals(0, homes.getJSONObject("organizations").getJSONObject("meta").getInt("count"));
    }

    @Test
    public void acceptOrRejectInvitationsSentToMe() {
        String lake = CloudStandIn.addHome(OWNER, "Lake house");
        String town = CloudStandIn.addHome(OWNER, "Town flat");
        CloudStandIn.addInvite(OWNER, lake, FRIEND, "Bob");
        CloudStandIn.addInvite(OWNER, town, FRIEND, "Bob");
        // The friend has invitations but no home, so sign-in lands on NoHomeActivity.
        Activity noHome = AccountTest.signIn(FRIEND, PASSWORD);
        assertTrue(noHome instanceof NoHomeActivity);

        Screens.tap(noHome, R.id.left_icon);
        Screens.tap(noHome, R.id.textView_integrations);
        Activity integrations = Screens.next(Duration.ofSeconds(2));
        assertTrue(integrations instanceof IntegrationsActivity);
        assertEquals(integrations.getString(R.string.integrations_title),
                ((AppCompatActivity) integrations).getSupportActionBar().getTitle());

        Screens.tap(noHome, R.id.sharing_tv);
        Activity sharing = Screens.next(Duration.ofSeconds(2));
        assertTrue(sharing instanceof SharingActivity);
        assertTrue(Screens.await(SharingTest::loaded));
        // Each invitation row gives the home name and then the upper-cased invited-by label with
        // the owner's name, so two invitations give four entries in home order.
        String invitedBy = sharing.getString(R.string.invited_by).toUpperCase() + " ANN SMITH";
        assertEquals(Arrays.asList("LAKE HOUSE", invitedBy, "TOWN FLAT", invitedBy),
                rows(sharing, R.id.listview_pending_invites));

        // Row index 1 is the second row the list has laid out, the town flat.
        tapInRow(sharing, R.id.listview_pending_invites, 1, R.id.imageView_reject);
        assertEquals(sharing.getString(R.string.warning_reject_invite), Screens.dialogMessage());
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Activity afterReject = Screens.next(Duration.ofSeconds(10));
        assertTrue(afterReject instanceof SharingActivity);
        assertTrue(Screens.await(SharingTest::loaded));
        assertEquals(Arrays.asList("LAKE HOUSE", invitedBy), rows(afterReject, R.id.listview_pending_invites));

        tapInRow(afterReject, R.id.listview_pending_invites, 0, R.id.imageView_accept);
        // Accepting waits longer, up to 20 seconds of app time, before the next screen is started.
        Activity afterAccept = Screens.next(Duration.ofSeconds(20));
        assertTrue(afterAccept instanceof SharingActivity);
        assertTrue(Screens.await(SharingTest::loaded));
        assertEquals(View.GONE, afterAccept.findViewById(R.id.layout_pending_invites).getVisibility());
        // The accepted home moves from the pending list to the shared list, with the shared-by
        // label in place of invited-by.
        assertEquals(Arrays.asList("LAKE HOUSE", afterAccept.getString(R.string.shared_by).toUpperCase() + " ANN SMITH"),
                rows(afterAccept, R.id.listview_shared_homes));
        // Accepting stores a home count of 1 and makes the accepted home the default.
        assertEquals(1, prefs.getInt("count"));
        assertEquals(lake, prefs.getString("default_home"));
    }

    @Test
    public void anInvitationWithdrawnMeanwhileLeavesTheListOnAnswer() throws Exception {
        String lake = CloudStandIn.addHome(OWNER, "Lake house");
        String token = CloudStandIn.addInvite(OWNER, lake, FRIEND, "Bob");
        Activity noHome = AccountTest.signIn(FRIEND, PASSWORD);
        Screens.tap(noHome, R.id.left_icon);
        Screens.tap(noHome, R.id.sharing_tv);
        Activity sharing = Screens.next(Duration.ofSeconds(2));
        assertTrue(Screens.await(SharingTest::loaded));
        assertEquals(View.VISIBLE, sharing.findViewById(R.id.layout_pending_invites).getVisibility());

        // The owner withdraws the invitation from another phone while the friend's list still
        // shows it, so the accept tap answers an invitation that no longer exists.
        new OtherPhone(OWNER, PASSWORD).request("POST", "https://api.backend.example/api/cancelInvite", "{\"token\":\"" + token + "\"}");
        tapInRow(sharing, R.id.listview_pending_invites, 0, R.id.imageView_accept);
        // The screen still hides the pending section, and the home count stays 0 because nothing
        // was joined.
        assertTrue(Screens.await(() -> sharing.findViewById(R.id.layout_pending_invites).getVisibility() == View.GONE));
        assertEquals(0, prefs.getInt("count"));
    }

    @Test
    public void aMemberOpensTheSettingsDrawersButMayNotManageUsers() throws Exception {
        String home = CloudStandIn.addHome(OWNER, "Lake house");
        CloudStandIn.addDevice(CloudStandIn.addRoom(home, "Nursery"), "halo-shared-1");
        new OtherPhone(FRIEND, PASSWORD).request("POST", "https://api.backend.example/api/acceptInvite",
                "{\"token\":\"" + CloudStandIn.addInvite(OWNER, home, FRIEND, "Bob") + "\"}");
        Activity dashboard = AccountTest.signIn(FRIEND, PASSWORD);
        assertTrue(dashboard instanceof HomeActivity);
        // The member's dashboard must show the shared room before the drawers are tried.
        assertTrue(Screens.await(() -> Screens.texts(dashboard).contains("Nursery")));
        // The condition is never true, so this only runs the main looper in step with real time
        // for the full 2 seconds; the result is ignored.
        Screens.awaitReal(Duration.ofSeconds(2), () -> false);

        Screens.tap(dashboard, R.id.right_icon);
        assertTrue(drawerOpen(dashboard, R.id.right_drawer));
        Screens.tap(dashboard, R.id.manage_user_tv);
        // A member who is not the owner gets an error dialog instead of the member screen.
        assertEquals(dashboard.getString(R.string.error_not_owner), Screens.dialogMessage());
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);

        Screens.tap(dashboard, R.id.settings_tv);
        Activity devices = Screens.next(Duration.ofSeconds(2));
        assertTrue(Screens.await(() -> Screens.texts(devices).contains("Nursery")));
        // Tapping the room row on the device settings screen is expected to open that screen's
        // left drawer.
        shadowOf((ListView) devices.findViewById(R.id.halo_room_listview)).clickFirstItemContainingText("Nursery");
        assertTrue(drawerOpen(devices, R.id.left_drawer));
    }

    @Test
    public void anInvitationNeedsAValidEmail() {
        String lake = CloudStandIn.addHome(OWNER, "Lake house");
        // The invite screen is started directly with the home's id as its organizationId extra,
        // skipping the screens before it.
        Activity invite = Screens.start(new Intent(Screens.app(), InviteActivity.class).putExtra("organizationId", lake));
        Screens.tap(invite, R.id.send_invite);
        // An empty email is refused first; an address without '@' is refused next, and the screen
        // stays open either way.
        assertEquals(invite.getString(R.string.email_blank), Screens.dialogMessage());
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Screens.type(invite, R.id.invite_email, "cat.example.com");
        Screens.tap(invite, R.id.send_invite);
        assertEquals(invite.getString(R.string.error_enter_valid_email), Screens.dialogMessage());
        assertFalse(invite.isFinishing());
    }

    /** Whether the screen's loading dialog, shown last, has closed. */
    private static boolean loaded() {
        // Any other latest dialog, an alert shown after loading or none at all, makes this false.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && !dialog.isShowing();
    }

    /** Whether a drawer of the screen is open once it has had time to slide in and the screen is drawn. */
    private static boolean drawerOpen(Activity activity, int drawerId) {
        // One second of app time lets the drawer's slide run before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = activity.getWindow().getDecorView();
        // The window is drawn once onto a bitmap of its own size so that work done while drawing
        // takes place; createBitmap needs a non-zero size, so the window must already be laid out.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(activity.findViewById(drawerId));
    }

    /** The texts of a list's rows, in order. */
    private static List<String> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // Rows come from the adapter, not from the views on screen, so rows scrolled out of sight
        // count too; a list with no adapter gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh with no view to reuse, and Screens.texts skips views
            // that are not visible.
            texts.addAll(Screens.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** Taps a view in a row that the list shows. */
    private static void tapInRow(Activity activity, int listId, int row, int viewId) {
        ListView list = activity.findViewById(listId);
        // Unlike rows, this needs the row laid out as a child; child indexes count from the first
        // row on screen.
        assertTrue(Screens.await(() -> list.getChildCount() > row));
        list.getChildAt(row).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row that the list shows. */
    private static void longPress(Activity activity, int listId, int row) {
        ListView list = activity.findViewById(listId);
        assertTrue(Screens.await(() -> list.getChildCount() > row));
        // The list's long-click listener is called directly with the row's view, position and item
        // id, as a long touch on the row would.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getItemIdAtPosition(row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view that shows this text. */
    private static void tapText(Activity activity, String text) {
        // performClick returns true only when a click listener ran, so the assertion fails for a
        // text that is not clickable.
        assertTrue(find(activity.getWindow().getDecorView(), text).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search, in child order, for the first TextView whose text equals the given text
     * exactly; it returns null when none matches and, unlike Screens.texts, also looks inside
     * invisible views.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
