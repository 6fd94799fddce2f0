/*
 * Drives the right-hand drawer of settings for one home inside the host Activity. The constructor
 * finds the drawer views, and openDrawer first calls bindHome, which stores the home id, name and
 * home list, wires each menu row to onClick, and works out from the saved home list whether the
 * signed-in user owns the home. That ownership flag, notOwner, is shared state read by onClick and
 * its dialog listeners to refuse user management, deletion and the add-device path. onClick sends
 * each row to an activity, or to a dialog when no weather radio device is found; deletion ends in
 * confirmRemoveHome.
 */
package com.sysaLor.halo.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysaLor.halo.AddHalo.GetStarted;
import com.sysaLor.halo.AllDeviceSettings;
import com.sysaLor.halo.R;
import com.sysaLor.halo.WeatherRadio.WeatherRadioNotifications;
import com.sysaLor.halo.model.ClientRecord;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.invite.InviteHomeActivity;
import com.sysaLor.halo.setupHome.HomeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This class creates a right drawer panel with the settings of the selected home.
 */

public class HomeSettingsPanel implements View.OnClickListener {

    private TextView manageUserText, deleteHomeText, homeInfoText, weatherNotificationText, settingsText;
    private DrawerLayout drawerLayout;
    private LinearLayout rightDrawer;
    private Context context;
    private HaloUtils messageHelper;
    private PreferenceStore sessionPrefs;
    /**
     * Replaced on each bindHome call and passed as the homeId extra to the screens launched from
     * the panel.
     */
    private String homeId = "";
    private String homeName;
    /**
     * Filled in bindHome from the matching saved home and handed whole to InviteHomeActivity as
     * the selected_home extra.
     */
    private ClientRecord selectedHome;
    /**
     * The caller's home list, kept by reference. The weather checks loop over it, so an empty list
     * always leads to the no-device dialog.
     */
    private List<DeviceDetails> homes = new ArrayList<DeviceDetails>();
    /**
     * True when the saved entry for the bound home names a different user id. It keeps its last
     * value if bindHome finds no entry for the id.
     */
    private boolean notOwner = false;


    /**
     * ctx must be an Activity whose layout holds the drawer views: every lookup casts it, so any
     * other Context throws ClassCastException here.
     */
    public HomeSettingsPanel(Context ctx) {
        context = ctx;
        messageHelper = new HaloUtils(context);
        drawerLayout = (DrawerLayout) ((Activity) context).findViewById(R.id.drawer_layout);
        rightDrawer = (LinearLayout) ((Activity) context).findViewById(R.id.right_drawer);
        // From API 21 the menu is padded down by the status bar height, so its first row starts
        // below that height.
        if (Build.VERSION.SDK_INT >= 21)
            ((Activity) context).findViewById(R.id.right_menu_ll).setPadding(0, messageHelper.getStatusBarHeight(context), 0, 0);
        sessionPrefs = new PreferenceStore(context);
    }

    public void openDrawer(String id, String name, List<DeviceDetails> h) {
        // Drawer contents are bound before the open is requested, so views and listeners are
        // refreshed each time it opens.
        bindHome(id, name, h);
        drawerLayout.openDrawer(rightDrawer);
    }

    /**
     * closeDrawers closes every drawer in the layout, but it runs only when the right drawer is
     * open.
     */
    public void closeDrawer() {
        if (drawerLayout.isDrawerOpen(rightDrawer))
            drawerLayout.closeDrawers();
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(rightDrawer);
    }

    /**
     * Rebinds the panel to one home. Listeners are set again on every call and replace earlier
     * ones, since a view keeps only one click listener. id is matched against the saved homes'
     * getRoomName; h is the list the weather radio checks use.
     */
    public void bindHome(String id, String name, List<DeviceDetails> h) {
        homeId = id;
        homeName = name;
        homes = h;
        TextView title = (TextView) ((Activity) context).findViewById(R.id.top_heading);
        title.setText(context.getResources().getString(R.string.home_settings));
        homeInfoText = (TextView) ((Activity) context).findViewById(R.id.home_info_tv);
        homeInfoText.setOnClickListener(this);
        manageUserText = (TextView) ((Activity) context).findViewById(R.id.manage_user_tv);
        manageUserText.setOnClickListener(this);
        weatherNotificationText = (TextView) ((Activity) context).findViewById(R.id.weather_radio_notification_tv);
        weatherNotificationText.setOnClickListener(this);
        ((Activity) context).findViewById(R.id.weather_radio_station_tv).setOnClickListener(this);
        settingsText = (TextView) ((Activity) context).findViewById(R.id.settings_tv);
        settingsText.setOnClickListener(this);
        deleteHomeText = (TextView) ((Activity) context).findViewById(R.id.delete_home_tv);
        deleteHomeText.setOnClickListener(this);
        ((Activity) context).findViewById(R.id.close_icon_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrawer();
            }
        });
        // The saved home list is copied, and the first entry whose getRoomName equals id, ignoring
        // case, decides ownership; later duplicates are skipped because of the break.
        List<DeviceDetails> data = new ArrayList<>(messageHelper.parseHomeList("home_list_pref", context));
        // A fresh record on each bind, so with no matching entry it carries none of the saved
        // home's values.
        selectedHome = new ClientRecord();
        for (DeviceDetails d : data) {
            if (d.getRoomName().equalsIgnoreCase(id)) {
                // Ownership test: the entry's getFirmwareUrl must equal the stored userid,
                // ignoring case. For example, a stored userid of abc and a getFirmwareUrl of ABC
                // counts as owner.
                if (d.getFirmwareUrl().equalsIgnoreCase(sessionPrefs.getString("userid"))) {
                    selectedHome.setName(d.getDisplayName());
                    // A missing address, or the literal text null, becomes an empty string.
                    if (null == d.getMacAddress() || d.getMacAddress().equalsIgnoreCase("null"))
                        selectedHome.setAddress("");
                    else
                        selectedHome.setAddress(d.getMacAddress());
                    // The phone slot carries the entry's getRoomName, which is the id matched
                    // above.
                    selectedHome.setPhone(d.getRoomName());
                    notOwner = false;
                    // Owners get the drawer unlocked. For other users the right drawer is locked
                    // closed, which stops swiping it open; openDrawer still opens it in code.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                } else {
                    AppLog.info("setDrawerLockMode", "setDrawerLockMode");
                    notOwner = true;
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawer);
                }
                break;
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v == homeInfoText) {
            Intent intent = new Intent(context, HomeInfo.class);
            intent.putExtra("homeId", homeId);
            context.startActivity(intent);
        }
        // Non-owners get an error instead of the invite screen.
        if (v == manageUserText) {
            if (notOwner)
                messageHelper.showAlertDialog(context.getResources().getString(R.string.error_not_owner), context);
            else {
                Intent it = new Intent(context, InviteHomeActivity.class);
                it.putExtra("selected_home", selectedHome);
                context.startActivity(it);
            }
        }
        if (v == weatherNotificationText) {
            boolean isWeatherEnabled = false;
            // The flag is set when any saved device whose getFirmware equals any home's
            // getRoomName has getCreatedAt of 1. The break leaves only the inner loop, but the
            // flag stays true. Example: homes A and B with one device whose getFirmware is B and
            // getCreatedAt is 1 gives true; with an empty homes list the loop never runs and the
            // result is false.
            for (int count = 0; count < homes.size(); count++) {
                List<HomeInfo2> devices = messageHelper.parseDeviceList("device_list_pref", context);
                for (int i = 0; i < devices.size(); i++) {
                    HomeInfo2 deviceBean = devices.get(i);
                    AppLog.info("deviceBean.getDeviceId()  weather radio", deviceBean.getSerial());
                    // A device belongs to a home when getFirmware equals that home's getRoomName.
                    // A getCreatedAt of "1" marks weather radio support. The list holds only the
                    // rooms of homeId.
                    if (deviceBean.getFirmware().equalsIgnoreCase(homes.get(count).getRoomName())) {
                        if (deviceBean.getCreatedAt().equalsIgnoreCase("1")) {
                            isWeatherEnabled = true;
                            break;
                        }
                    }
                }
            }
            // With a supporting device the notification screen opens with a menu extra; otherwise
            // a dialog offers to add a device.
            if (isWeatherEnabled) {
                Intent i = new Intent(context, WeatherRadioNotifications.class);
                i.putExtra("homeId", homeId);
                i.putExtra("menu", "menu");
                context.startActivity(i);
            } else {
                messageHelper.showOptionalDialog(context.getResources().getString(R.string.no_devices_in_home), context,
                        context.getResources().getString(R.string.title_no_haloplus),
                        context.getResources().getString(R.string.add_haloplus),
                        context.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // notOwner is read when the button is tapped, not when the dialog
                                // was built, so it reflects the latest bind.
                                if (notOwner)
                                    messageHelper.showAlertDialog(context.getResources().getString(R.string.error_permission_denied), context);
                                else {
                                    Intent intent = new Intent(context, GetStarted.class);
                                    // GetStarted is launched only for a non-null homeId, sent as
                                    // homeParentId; with null the tap does nothing.
                                    if (homeId != null) {
                                        intent.putExtra("homeParentId", homeId);
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        });
            }
        }

        // Same support test as the notification row, leading to the device settings screen with
        // the weather_station extra.
        if (v.getId() == R.id.weather_radio_station_tv) {
            boolean isWeatherEnabled = false;
            for (int count = 0; count < homes.size(); count++) {
                List<HomeInfo2> devices = messageHelper.parseDeviceList("device_list_pref", context);
                for (int i = 0; i < devices.size(); i++) {
                    HomeInfo2 deviceBean = devices.get(i);
                    AppLog.info("deviceBean.getDeviceId()  weather radio", deviceBean.getSerial());
                    if (deviceBean.getFirmware().equalsIgnoreCase(homes.get(count).getRoomName())) {
                        if (deviceBean.getCreatedAt().equalsIgnoreCase("1")) {
                            isWeatherEnabled = true;
                            break;
                        }
                    }
                }
            }
            if (isWeatherEnabled) {
                // Any AllDeviceSettings held in its static instance is finished before the new one
                // starts; an exception from finish is printed and ignored.
                if (AllDeviceSettings.instance != null) {
                    try {
                        AllDeviceSettings.instance.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(context, AllDeviceSettings.class);
                if (homeId != null) {
                    intent.putExtra("homeId", homeId);
                }
                intent.putExtra("weather_station", true);
                context.startActivity(intent);
            } else {
                messageHelper.showOptionalDialog(context.getResources().getString(R.string.no_devices_in_home), context,
                        context.getResources().getString(R.string.title_no_haloplus),
                        context.getResources().getString(R.string.add_haloplus),
                        context.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (notOwner)
                                    messageHelper.showAlertDialog(context.getResources().getString(R.string.error_permission_denied),
                                            context);
                                else {
                                    Intent intent = new Intent(context, GetStarted.class);
                                    if (homeId != null) {
                                        intent.putExtra("homeParentId", homeId);
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        });
            }
        }

        // Same finish-then-start steps as the weather station row, but without the weather_station
        // extra.
        if (v == settingsText) {
            if (AllDeviceSettings.instance != null) {
                try {
                    AllDeviceSettings.instance.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent(context, AllDeviceSettings.class);
            if (homeId != null) {
                intent.putExtra("homeId", homeId);
            }
            context.startActivity(intent);
        }

        // delete home
        if (v == deleteHomeText) {
            // Three outcomes: non-owners get an error; when the stored count is 1 the user is sent
            // to edit the home instead; otherwise the removal confirmation is shown.
            if (notOwner)
                messageHelper.showAlertDialog(context.getResources().getString(R.string.error_not_owner_delete), context);
            else if (sessionPrefs
                    .getInt("count") == 1) {
                // The dialog's button dismisses it and opens HomeInfo for this home with a
                // goToEdit extra, the same screen the home info row opens.
                messageHelper.showConfirmDialog(null,
                        context.getResources().getString(R.string.single_home_delete),
                        context.getString(R.string.edit_home),
                        context.getString(R.string.ok),
                        context,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(context, HomeInfo.class);
                                intent.putExtra("homeId", homeId);
                                intent.putExtra("goToEdit", "goToEdit");
                                context.startActivity(intent);
                            }
                        });
            } else {
                if (homeId != null) {
                    confirmRemoveHome(context.getResources().getString(R.string.remove_home_warning), context,
                            homeId, homeName, homes);
                } else {
                    AppLog.info("home id null", "home id null");
                }
            }
        }
    }

    /**
     * Presents a confirmation dialog for the user to delete their home.
     *
     * @param msg
     */
    public void confirmRemoveHome(String msg, Context context, final String homeId,
                                  final String homeName, final List<DeviceDetails> homes) {
        // The dialog uses a Holo light dialog theme and cannot be closed by back or outside taps,
        // so the user must pick Remove or Cancel.
        Context contextThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(contextThemeWrapper);
        builder.setCancelable(false);
        builder.setInverseBackgroundForced(true);
        builder.setMessage(msg)
                .setPositiveButton(context.getResources().getString(R.string.remove),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.cancel();
                                    // Removal uses the panel's own context field, not the context
                                    // parameter. The dialog is already closed, and any exception
                                    // from the call is printed.
                                    new ApiClient(HomeSettingsPanel.this.context).removeHome(homeId, homeName,
                                            HomeSettingsPanel.this.context);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton(context.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        builder.create().show();
    }
}
