/*
 * Builds and drives the home navigation drawer. It binds drawer views found in the hosting
 * Activity, fills a short menu of homes from stored preferences, and routes taps to the profile,
 * sharing, integrations, support, add-home and sign-out screens. openDrawer opens the drawer and
 * then calls populateMenu, which rebuilds the parallel title and icon lists that the inner
 * MenuAdapter reads by position. Sign-out goes through a confirmation dialog and then logout,
 * which on an expired session logs in again with the stored credentials, saves the new token and
 * calls logout again. The context must be an Activity, because every view lookup casts it to one.
 */
package com.sysaLor.halo.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysaLor.halo.HomeActivity;
import com.sysaLor.halo.HomeListScreen;
import com.sysaLor.halo.Profile;
import com.sysaLor.halo.R;
import com.sysaLor.halo.Support;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.network.SessionAwareTask;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.network.ParamsPostTask;
import com.sysaLor.halo.integration.IntegrationsActivity;
import com.sysaLor.halo.invite.SharingActivity;
import com.sysaLor.halo.setupHome.AboutYourHome;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for the six drawer text buttons; onClick tells them apart by
 * comparing the clicked view with the stored fields.
 */
public class HomeDrawer implements View.OnClickListener{
    private LinearLayout drawerView;
    private DrawerLayout drawerLayout;
    /**
     * Static, so the last tapped menu row is shared by every drawer instance in the process; each
     * row tap writes it.
     */
    private static int selectedPosition = -1;
    private ArrayList<DeviceDetails> homes=null;
    /**
     * menuTitles and menuIcons are parallel: index i of one pairs with index i of the other, and
     * rows 0 and 1 also map to homes by the same position.
     */
    private ArrayList<String> menuTitles=null;
    private ArrayList<Integer> menuIcons=null;
    /**
     * Holds either "Homes" (stored count of zero) or "Home", and populateMenu uses it to choose
     * between the add-home button and the list.
     */
    private String homeLabel = "";
    private MenuAdapter menuAdapter;
    private Context context;
    private TextView profileView, supportView, signOutView,  addHomeButton,sharingView, integrationsView;
    private View dividerView;
    private HaloUtils session;
    private PreferenceStore prefs;
    private DrawerCloseListener closeListener;
    /**
     * True only when the latest populateMenu pass found a home whose room name matches the stored
     * default and moved it; it selects the star icon for the first row.
     */
    boolean hasDefaultHome = false;

    /**
     * The drawer views are looked up immediately, so this must be built after the Activity's
     * content view is set; the homeLabel argument is overwritten from the stored count below.
     */
    public HomeDrawer(Context context, String homeLabel, DrawerCloseListener closeListener) {
        this.context = context;
        this.homeLabel = homeLabel;
        this.closeListener= closeListener;
        session=new HaloUtils(context);
        drawerLayout = (DrawerLayout) ((Activity) context).findViewById(R.id.drawer_layout);
        drawerView = (LinearLayout) ((Activity) context).findViewById(R.id.left_drawer);
        // From Lollipop on, the menu container gets top padding equal to the status bar height so
        // its content starts below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View imageView = ((Activity) context).findViewById(R.id.menu_ll);
            imageView.setPadding(0,session.getStatusBarHeight(context),0,0);
        }
        prefs=new PreferenceStore(context);
        // A stored count of zero gives "Homes"; any other value gives "Home".
        if (prefs.getInt("count")==0){
            this.homeLabel="Homes";
        } else {
            this.homeLabel="Home";
        }
    }

    /**
     * The drawer opens first and the menu is rebuilt afterwards, so every opening reflects the
     * current home list in preferences.
     */
    public void openDrawer(){
        drawerLayout.openDrawer(drawerView);
        populateMenu();
    }

    /**
     * The close listener is notified on every call, even when the drawer was already closed; with
     * no listener only a log line is written.
     */
    public void closeDrawer(){
        if (drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawers();
        }
        if (closeListener!=null){
            closeListener.onCloseButtonClick();
        } else {
            AppLog.infoFor(this, "callback null");
        }

    }
    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(drawerView);
    }
    /**
     * Recomputes the label and both lists from preferences on each call and rebinds every drawer
     * button; setOnClickListener replaces the earlier listener, so repeated calls do not stack
     * handlers.
     */
    public void populateMenu(){
        if (prefs.getInt("count")==0){
            this.homeLabel="Homes";
        } else {
            this.homeLabel="Home";
        }
        hasDefaultHome = false;
        // Wraps the parsed homes in a new ArrayList before reordering, so the reordering acts on
        // this list rather than on the collection the parser returned.
        homes=new ArrayList<>(session.parseHomeList("home_list_pref", context));
        menuIcons=new ArrayList<>();
        menuTitles=new ArrayList<>();
        dividerView = ((Activity)context).findViewById(R.id.devider_view);
        if (homes.size() > 0) {
            // the default home is moved to the top of the list
            for (int i = 0; i < homes.size(); i++) {
                // The room name is compared case-insensitively with the stored default, and the
                // loop stops at the first match, so only one home is handed to moveToFront.
                if (homes.get(i).getRoomName().equalsIgnoreCase(prefs.getString("default_home"))) {
                    hasDefaultHome = true;
                    homes = session.moveToFront(homes, i);
                    break;
                }
            }
        }
        if (homes!=null){
            dividerView.setVisibility(View.VISIBLE);
            // Only the first three positions produce rows: indices 0 and 1 become home rows, index
            // 2 becomes a View all row, and homes beyond index 2 add nothing.
            for (int i = 0; i < homes.size(); i++){

                if (i == 0){
                    menuTitles.add(homes.get(i).getDisplayName());
                    // The first row shows a star when a default home was found; otherwise the icon
                    // compares the home's firmware URL field with the stored user id, and a
                    // mismatch shows the shared-home icon.
                    if (hasDefaultHome) {
                        menuIcons.add(R.drawable.star);
                    }
                    else {
                        if (!homes.get(i).getFirmwareUrl().equalsIgnoreCase(prefs.getString("userid"))) {
                            menuIcons.add(R.drawable.home_shared_icon);
                        } else {
                            menuIcons.add(R.drawable.home);
                        }
                    }
                }
                if (i == 1){
                    menuTitles.add(homes.get(i).getDisplayName());
                    // The second row uses the same owner test as the first but has no star branch.
                    if (!homes.get(i).getFirmwareUrl().equalsIgnoreCase(prefs.getString("userid"))) {
                        menuIcons.add(R.drawable.home_shared_icon);
                    } else {
                        menuIcons.add(R.drawable.home);
                    }
                }
                if (i == 2){
                    menuTitles.add(context.getResources().getString(R.string.view_all));
                    menuIcons.add(R.drawable.view_all);
                }
            }
            // With one or two homes, View all is appended after them; with three or more it was
            // already added at index 2, so it appears once. Worked counts: 0 homes give 0 rows, 1
            // gives 2, 2 give 3, and 5 give 3.
            if (homes.size()==1 || homes.size()==2) {
                menuTitles.add(context.getResources().getString(R.string.view_all));
                menuIcons.add(R.drawable.view_all);
            }
        }
        View imageClose=((Activity) context).findViewById(R.id.close_icon);
        // The close icon goes through closeDrawer, so the close listener fires for it as well.
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrawer();
            }
        });
        profileView =(TextView)((Activity) context).findViewById(R.id.profile_tv);
        profileView.setOnClickListener(this);
        sharingView =(TextView)((Activity) context).findViewById(R.id.sharing_tv);
        sharingView.setOnClickListener(this);
        integrationsView =(TextView)((Activity) context).findViewById(R.id.textView_integrations);
        integrationsView.setOnClickListener(this);
        supportView =(TextView)((Activity) context).findViewById(R.id.support_tv);
        supportView.setOnClickListener(this);
        signOutView =(TextView)((Activity) context).findViewById(R.id.signout_tv);
        signOutView.setOnClickListener(this);
        addHomeButton=(TextView) ((Activity) context).findViewById(R.id.add_home);
        addHomeButton.setOnClickListener(this);
        ListView listView=(ListView)((Activity) context).findViewById(R.id.listview);
        // With the "Home" label the list is shown and the add-home button hidden; with "Homes",
        // meaning a count of zero, only the add-home button is shown.
        if (homeLabel.equalsIgnoreCase("Home")) {
            addHomeButton.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            addHomeButton.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        if (homes!=null) {
            // A new adapter is created on each rebuild because its layout array is sized from
            // menuIcons in its constructor; an older adapter would index past that array once the
            // lists grew.
            menuAdapter = new MenuAdapter(context);
            listView.setAdapter(menuAdapter);
        }
    }
    @Override
    public void onClick(View view) {

        if (view == profileView){
            Intent intent=new Intent(context, Profile.class);
            context.startActivity(intent);
        }
        if (view == sharingView){
            // A Sharing screen still held in its static field is finished before a new one starts,
            // so the older instance closes first; any failure while finishing is printed and
            // ignored.
            if (SharingActivity.currentActivity != null){
                try {
                    SharingActivity.currentActivity.finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            Intent intent=new Intent(context, SharingActivity.class);
            context.startActivity(intent);
        }
        if (view == integrationsView){
            Intent intent=new Intent(context, IntegrationsActivity.class);
            context.startActivity(intent);
        }
        if (view == supportView){
            // Same pattern as sharing: an earlier Support screen held in its static field is
            // finished before a new one opens.
            if (Support.currentActivity != null){
                try {
                    Support.currentActivity.finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            Intent intent=new Intent(context, Support.class);
            context.startActivity(intent);
        }
        if (view == signOutView){
            showSignOutDialog();
        }
        // Opens the home setup flow; the button is only visible when the stored count is zero.
        if (view == addHomeButton){
                Intent intent=new Intent(context, AboutYourHome.class);
                context.startActivity(intent);
            }
    }
    /**
     * Non-cancelable, so back presses and outside taps cannot dismiss it and the user must answer.
     * Yes calls logout only when a network is available and otherwise shows the no-internet
     * dialog; exceptions from either path are printed and swallowed.
     */
    private void showSignOutDialog(){
        ContextThemeWrapper th = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(th);
        alert.setCancelable(false);
        alert.setInverseBackgroundForced(true);
        alert.setMessage(context.getResources().getString(R.string.alert_sign_out))
                .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try{
                            if (session.isNetworkAvailable()){
                                logout();
                            } else {
                                session.showNoInternetDialog(context);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try{
                            dialog.cancel();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
        alert.create().show();
    }

    /**
     * Sends an empty body with the stored token as the bearer header. The response is handled by
     * status: 200 with success "true" signs out; a 401 Unauthorized body renews the session and
     * retries; a body with a message shows that text; anything else shows a generic error for the
     * code.
     */
    public void logout(){
        HashMap<String, Object> params=new HashMap<String, Object>();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + prefs.getString("jwt"));
        SessionAwareTask addDeviceTask=new SessionAwareTask(context, new ResponseListener() {
            @Override
            public void onResult(String response, String string, int code) {
                if (response != null){
                    try {
                        JSONObject object = new JSONObject(response);
                        // A 200 whose success value is not "true" does nothing further, so the
                        // user stays signed in.
                        if (code == 200) {
                                AppLog.warn("json response", ""+object.toString());
                                if (object.optString("success").equalsIgnoreCase("true")){
                                    // The push channel id can be null when no channel was
                                    // registered; then the disassociation request is skipped, but
                                    // local logout still runs.
                                    String channelId = UAirship.shared().getPushManager().getChannelId();
                                    AppLog.info("channel id logout", " "+channelId);
                                    if (channelId != null) {
                                        disassociateDevice(channelId, prefs.getString("email"));
                                    }
                                    // Local logout runs right after disassociateDevice returns,
                                    // without reading the disassociation result, because that task
                                    // is given no listener.
                                    session.logout(context);
                                }
                        } else if (object.optString("statusCode").equals("401") && object.optString("error").equals("Unauthorized")){
                                    // session expired: log in again, then retry the logout
                                    AppLog.warn("menu logout status code", object.optString("statusCode"));
                                    // The renewal logs in with the stored email and password. On
                                    // 200 it saves the new token and calls logout again, which
                                    // rebuilds its bearer header from that token; any other code
                                    // shows an error dialog and sign-out stops there.
                                    if (session.isNetworkAvailable()){
                                        HashMap<String, Object> params = new HashMap<>();
                                        params.put("emailAddress", prefs.getString("email"));
                                        params.put("password", prefs.getString("password"));
                                        params.put("accountId", "YOUR_ACCOUNT_ID");
                                        HashMap<String, String> headers = new HashMap<>();
                                        headers.put("Content-Type", "application/json");
                                        SessionAwareTask sessionAwareTask = new SessionAwareTask (context, new ResponseListener() {
                                            @Override
                                            public void onResult(String response, String string, int code) {
                                                if (response != null){
                                                    try {
                                                        JSONObject object = new JSONObject(response);
                                                        switch (code){
                                                            case 200:
                                                                prefs.putString("jwt", object.optString("jwt"));
                                                                logout();
                                                                break;
                                                            default:
                                                                session.showErrorDialog(code, context);
                                                                break;
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            }
                                        }, "https://id.xively.com:443/api/v1/auth/login-user", "renew_session", params, headers, false);
                                        sessionAwareTask.execute();
                                    } else {
                                        session.showNoInternetDialog(context);
                                    }
                        } else if (object.has("message")){
                                    // The server's own message text is shown as-is in an alert.
                                    session.showAlertDialog(object.optString("message"), context);
                        } else {
                                    session.showErrorDialog(code, context);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    // A null response means no body arrived, so only the status code drives the
                    // error dialog.
                    session.showErrorDialog(code, context);
                }
            }
        }, "https://id.xively.com:443/api/v1/sessions/logout", "logout", params, headers, true);
        addDeviceTask.execute();
    }
    /**
     * Posts the channel id, the email and a fixed android device type with the current token; no
     * listener is passed, so the reply is never read. When offline it skips the request and
     * performs the local logout instead.
     */
    public void disassociateDevice(String channelId, String email){
        if (session.isNetworkAvailable()) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("channelId", channelId);
            params.put("email", email);
            params.put("deviceType", "android");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + prefs.getString("jwt"));
            ParamsPostTask disassociateDevice = new ParamsPostTask(context, null, "https://backend.example/api/disassociate-device",
                    "deassociate_device", params, headers, false);
            disassociateDevice.execute();
        } else {
            session.logout(context);
        }
    }
    /**
     * Cached on each row through setTag, so recycled rows reuse the looked-up child views instead
     * of calling findViewById again.
     */
    class MenuItemHolder{
        ImageView iconView;
        TextView titleView, countView;
    }
    /**
     * Reads menuTitles, menuIcons and homes from the enclosing drawer by position rather than
     * keeping its own copy, so it always shows the lists the drawer currently holds.
     */
    public class MenuAdapter extends BaseAdapter {
        Context context;
        /**
         * One slot per row, sized from menuIcons at construction; each getView stores the row's
         * clickable layout at that row's position.
         */
        RelativeLayout[] menuItemLayouts;
        public MenuAdapter(Context context) {
            this.context=context;
            menuItemLayouts=new RelativeLayout[menuIcons.size()];
        }
        @Override
        public int getCount() {
            // The row count follows the icon list, which populateMenu always grows in step with
            // the title list.
            return menuIcons.size();
        }
        @Override
        public Object getItem(int i) {
            return null;
        }
        @Override
        public long getItemId(int i) {
            return 0;
        }
        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            MenuItemHolder menuItemHolder=null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.menu_items, viewGroup, false);
                menuItemHolder = new MenuItemHolder();
                menuItemHolder.titleView = (TextView) convertView.findViewById(R.id.title_menu);
                menuItemHolder.countView = (TextView) convertView.findViewById(R.id.notification_count);
                menuItemHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(menuItemHolder);
            }
            // The holder is read back from the tag on both paths, which also works for a new row
            // because its tag was set just above.
            menuItemHolder = (MenuItemHolder) convertView.getTag();
            menuItemHolder.titleView.setText(menuTitles.get(i));
            menuItemHolder.iconView.setImageResource(menuIcons.get(i));
            menuItemLayouts[i]=(RelativeLayout)convertView.findViewById(R.id.top_layout);
            // A new listener is attached on every bind and captures the final position i, so a
            // recycled row always acts on the position it now shows.
            menuItemLayouts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records the tapped position and redraws the list before navigating.
                    selectedPosition=i;
                    menuAdapter.notifyDataSetChanged();
                    // Row 0 always holds a home when rows exist, so it opens that home's screen
                    // keyed by room name. CLEAR_TOP removes activities above an existing instance,
                    // and a host that is itself a HomeActivity is finished so the new one replaces
                    // it.
                    if (i==0){
                        Intent intent=new Intent(context, HomeActivity.class);
                        intent.putExtra("id", homes.get(i).getRoomName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                        if(context.getClass().getName().equalsIgnoreCase(HomeActivity.class.getName())) {
                            ((Activity) context).finish();
                        }
                        ((Activity) context).overridePendingTransition(R.anim.right_slide_in, R.anim.left_side_out);
                    } else if (i==1){
                        // Row 1 is a home when there are at least two homes and View all when
                        // there is exactly one; the title is compared with the localized View all
                        // string to tell them apart.
                        if (!menuTitles.get(i).equalsIgnoreCase(context.getResources().getString(R.string.view_all))){
                            Intent intent=new Intent(context, HomeActivity.class);
                            intent.putExtra("id", homes.get(i).getRoomName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                            if(context.getClass().getName().equalsIgnoreCase(HomeActivity.class.getName())) {
                                ((Activity) context).finish();
                            }
                            ((Activity) context).overridePendingTransition(R.anim.right_slide_in, R.anim.left_side_out);
                        } else {
                            // View all finishes any home list screen still held in its static
                            // field before starting a new one; a failure while finishing is
                            // printed and ignored.
                            if (HomeListScreen.currentActivity != null){
                                try {
                                    HomeListScreen.currentActivity.finish();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            Intent intent=new Intent(context, HomeListScreen.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.right_slide_in, R.anim.left_side_out);

                        }
                    } else if (i==2){
                        // Row 2 exists only with three or more homes and is always View all, so it
                        // follows the same close-then-open path.
                        if (HomeListScreen.currentActivity != null){
                            try {
                                HomeListScreen.currentActivity.finish();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        Intent intent=new Intent(context, HomeListScreen.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.right_slide_in, R.anim.left_side_out);
                    }

                }
            });
            return convertView;
        }
    }
}
