/*
 * Shows the list of items needed to install the device, then decides what follows once the Done or
 * Next button is tapped. A temp_device_version of "1" switches the first list row to the plus icon
 * and name and the button to Next. On click, the recently added device's entry in sensor_list_pref
 * is checked for a mainsValue, and that result plus the version choose between a weather popup
 * variant and going straight home. The popup's buttons call navigateAfterSetup. It counts devices
 * in the same home whose createdAt field is "1", then either publishes station settings to the new
 * device's control channel or opens a weather radio screen. Each path ends by starting the next
 * screen and finishing this one.
 */
package com.sysaLor.halo.AddHalo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sysaLor.halo.HomeActivity;
import com.sysaLor.halo.HomeListScreen;
import com.sysaLor.halo.R;
import com.sysaLor.halo.WeatherRadio.WeatherRadioNotifications;
import com.sysaLor.halo.WeatherRadio.WeatherRadioStations;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.Analytics;
import com.sysaLor.halo.util.HaloCommandSender;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallationInstructionActivity extends AppCompatActivity implements View.OnClickListener {
    private HaloUtils haloUtils;

    private PreferenceStore prefs;

    // Icons of the installation items
    private int iconIds[] = {R.drawable.halo_wicon, R.drawable.mounting_plate_icon, R.drawable.power_connector_icon,
            R.drawable.wirenuts_icon, R.drawable.ladder_icon,
            R.drawable.screwdriver_icon, R.drawable.user_manual_icon};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        haloUtils = new HaloUtils(this);
        haloUtils.initLanguage();
        setContentView(R.layout.activity_installation_instruction);

        initToolbar();
        prefs = new PreferenceStore(this);
        // The add flow begun in GetStarted counts as finished once this screen opens.
        prefs.putBoolean("is_add_halo_inprogress", false);

        // Version "1" gets Next because its popup always offers weather configuration; any other
        // version gets Done.
        if (prefs.getString("temp_device_version").equalsIgnoreCase("1"))
            ((TextView) findViewById(R.id.done_button)).setText(getResources().getString(R.string.next));
        else
            ((TextView) findViewById(R.id.done_button)).setText(getResources().getString(R.string.done_capital));
        findViewById(R.id.done_button).setOnClickListener(this);


        // Each row is a map with keys "txt" and "image"; SimpleAdapter treats the "image" string
        // as a drawable resource id for the ImageView.
        List<Map<String, String>> iconNameList = new ArrayList<Map<String, String>>();

        // String array for icon names
        String iconName[] = getResources().getStringArray(R.array.string_installation_array);

        // Row 0 is replaced in both branches. Because iconIds is an instance field, writing the
        // default back keeps it consistent when the activity is recreated.
        if (prefs.getString("temp_device_version").equalsIgnoreCase("1")) {
            iconName[0] = getString(R.string.halo_plus);
            iconIds[0] = R.drawable.halo_plus_icon;
        } else {
            iconName[0] = getString(R.string.halo);
            iconIds[0] = R.drawable.halo_wicon;
        }

        // Traverse through iconName array and store name and icon id in list
        for (int i = 0; i < iconName.length; i++) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("txt", iconName[i]);
            hm.put("image", Integer.toString(iconIds[i]));
            iconNameList.add(hm);
        }

        // from and to are index-aligned: "txt" binds to nameTv and "image" binds to image.
        String[] from = {"txt", "image"};
        int[] to = {R.id.nameTv, R.id.image};
        SimpleAdapter simpleAdapter = new SimpleAdapter(getBaseContext(), iconNameList, R.layout.row_installation, from, to);
        ListView listView = (ListView) findViewById(R.id.installation_listView);

        // Setting the adapter to the listView
        listView.setAdapter(simpleAdapter);

    }

    public void initToolbar() {
        Toolbar appBar = (Toolbar) findViewById(R.id.app_bar);
        appBar.setTitleTextColor(Color.WHITE);
        appBar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(appBar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarHeight = haloUtils.getStatusBarHeight(this);
            appBar.setPadding(0, statusBarHeight, 0, 0);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.installation));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done_button: {
                // isMainsValueFound is true when the stored mainsValue is zero or no entry exists.
                // Cases: true with version "1" shows popup(1,false); true with any other version
                // shows popup(0,false), which offers only Done; false with version "1" shows
                // popup(1,true); false with any other version goes home directly.
                boolean isMainsValueFound = false;
                HashMap<String, String> hm = null;
                // An empty sensor_list_pref leaves hm null, which falls through to the "found"
                // branch below.
                if (!prefs.getString("sensor_list_pref").equalsIgnoreCase("")) {
                    hm = new HashMap<>(HaloUtils.parseStringMap("sensor_list_pref", prefs));
                }
                // A missing entry for the recently added device is treated the same as a zero
                // mainsValue.
                if (hm != null && hm.containsKey(prefs.getString("recent_added_device_id"))) {
                    isMainsValueFound = isMainsValueZero(prefs.getString("recent_added_device_id"), hm.get(prefs.getString("recent_added_device_id")));
                } else {
                    isMainsValueFound = true;
                }
                if (isMainsValueFound) {
                    if (prefs.getString("temp_device_version").equalsIgnoreCase("1"))
                        showWeatherPopup(1, false);
                    else
                        showWeatherPopup(0, false);
                } else {
                    if (prefs.getString("temp_device_version").equalsIgnoreCase("1"))
                        showWeatherPopup(1, true);
                    else
                        goToHome();
                }

                break;
            }
        }
    }

    /**
     * Returns true when the count stays zero. That happens when the JSON has no "e" array entry
     * named mainsValue, when the JSON fails to parse, when the value truncates to 0, or when
     * sourceNodeId differs from the stored recent id. Example:
     * {"e":[{"n":"mainsValue","v":"2.7"}]} gives 2, so the method returns false.
     */
    private boolean isMainsValueZero(String sourceNodeId, String returnJSON) {

        int mainsValueCount = 0;
        if (sourceNodeId.equalsIgnoreCase(prefs.getString("recent_added_device_id"))) {
            try {
                JSONObject jObj = new JSONObject(returnJSON);
                if (jObj.has("e")) {
                    JSONArray emoteArray = jObj.optJSONArray("e");
                    // Stops at the first element whose "n" matches mainsValue, ignoring case;
                    // later duplicates are not read.
                    for (int i = 0; i < emoteArray.length(); i++) {
                        AppLog.debug("key", emoteArray.optJSONObject(i).optString("n") + " ");
                        AppLog.debug("value", emoteArray.optJSONObject(i).optString("v") + " ");
                        if (emoteArray.optJSONObject(i).optString("n").equalsIgnoreCase("mainsValue")) {
                            String mainsValue = emoteArray.optJSONObject(i).optString("v");
                            // The cast truncates toward zero: "0.9" becomes 0, so the method
                            // returns true, while "-1.5" becomes -1, so it returns false.
                            int mainsValueInt = (int) Double.parseDouble(mainsValue);
                            mainsValueCount = mainsValueInt;
                            break;

                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (mainsValueCount == 0) {
            return true;
        } else
            return false;
    }

    /**
     * With a homeParentId, it returns to that home's HomeActivity with CLEAR_TOP; otherwise it
     * replaces the whole task with a fresh HomeListScreen. Finishing keeps Back from returning
     * here.
     */
    private void goToHome() {
        if (getIntent().hasExtra("homeParentId")) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("id", getIntent().getStringExtra("homeParentId"));
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, HomeListScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Shows the weather radio popup.
     *
     * @param noOfstations 1 offers the weather radio configuration, otherwise only a done button is shown
     * @param fromHome     whether to show the weather image and the installation text
     */
    public void showWeatherPopup(int noOfstations, boolean fromHome) {
        // The full-screen theme with a transparent background lets the popup layout draw its own
        // backdrop; because it cannot be cancelled, the user must press one of its buttons.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.weather_popup);
        dialog.setCancelable(false);

        TextView configure = (TextView) dialog.findViewById(R.id.textView_configure_weather_radio);
        TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
        // fromHome takes precedence for the title and image; with fromHome false and noOfstations
        // other than 1, the layout's default title stays.
        if (fromHome) {
            ImageView imageView = (ImageView) dialog.findViewById(R.id.weather_popup_image);
            imageView.setImageResource(R.drawable.weather_picon);

            titleTextView.setText(getString(R.string.installation_weather_popup_text));

        } else if (noOfstations == 1) {
            titleTextView.setText(getString(R.string.add_halo_weather_popup_text1));
        }
        TextView doItLater = (TextView) dialog.findViewById(R.id.textView_do_it_later);
        // Only the value 1 shows both buttons; any other value hides the configure button and
        // turns "do it later" into a Done button that goes home.
        if (noOfstations == 1) {
            configure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The dialog is dismissed before navigating because navigateAfterSetup(false)
                    // finishes this activity.
                    navigateAfterSetup(false);
                    Analytics.trackEvent("Weather Config FirstTime");
                }
            });

            doItLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    skipWeatherSetup();
                }
            });
        } else {
            configure.setVisibility(View.GONE);
            doItLater.setText(getString(R.string.done_capital));
            doItLater.setBackgroundResource(R.drawable.sign_selector);
            doItLater.setTextColor(ContextCompat.getColor(this, R.color.white));
            doItLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    goToHome();
                }
            });
        }
        dialog.show();
    }

    /**
     * navigateAfterSetup(true) only publishes station settings and opens no screen; navigation
     * happens when the user taps OK in the confirmation dialog.
     */
    private void skipWeatherSetup() {
        navigateAfterSetup(true);
        Analytics.trackEvent("Weather Config Skipped");
        haloUtils.showConfirmDialog(null, getString(R.string.you_will_be_able_to),
                getString(R.string.ok), null,
                this, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (getIntent().hasExtra("homeParentId")) {
                            Intent intent = new Intent(InstallationInstructionActivity.this, com.sysaLor.halo.HomeActivity.class);
                            intent.putExtra("id", getIntent().getStringExtra("homeParentId"));
                            // Unlike goToHome, the HomeActivity path here also clears the task, so
                            // the add flow cannot be reached with Back.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(InstallationInstructionActivity.this, com.sysaLor.halo.HomeListScreen.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
    }

    /**
     * Sends the weather station settings to the newly added device or opens the weather radio setup.
     *
     * @param configure true to only send the station settings without opening a screen
     */
    private void navigateAfterSetup(boolean configure) {

        // Works on copies of the lists parsed from preferences, so the clear calls at the end
        // leave the stored data untouched.
        List<HomeInfo2> deviceDetails = new ArrayList<>(haloUtils.parseDeviceList("device_list_pref", this));
        List<DeviceDetails> roomDetails = new ArrayList<>(haloUtils.parseHomeList("room_list_pref", this));
        List<DeviceDetails> homeRooms = new ArrayList<>();
        // Keeps rooms whose owner name matches homeParentId. Without that extra, getStringExtra
        // yields null, equalsIgnoreCase(null) is false, no rooms match, and noOfstations stays 0.
        for (int i = 0; i < roomDetails.size(); i++) {
            DeviceDetails rooms = roomDetails.get(i);
            if (rooms.getOwnerName().equalsIgnoreCase(getIntent().getStringExtra("homeParentId")))
                homeRooms.add(rooms);
        }
        HomeInfo2 topMost = null;
        int noOfstations = 0;
        // Counts devices whose firmware value matches a room name and whose createdAt is "1",
        // stopping once two are found. topMost is the last counted device that is not the recent
        // one. Example: the recent device in room A gives a count of 1 and topMost null; another
        // device in room B gives a count of 2, topMost becomes that device, and both loops break.
        for (int i = 0; i < homeRooms.size(); i++) {
            DeviceDetails rooms = homeRooms.get(i);
            for (int j = 0; j < deviceDetails.size(); j++) {
                HomeInfo2 deviceInfo = deviceDetails.get(j);
                if (deviceInfo.getFirmware().equalsIgnoreCase(rooms.getRoomName())) {
                    if (deviceInfo.getCreatedAt().equalsIgnoreCase("1")) {
                        noOfstations++;
                        if (!deviceInfo.getSerial().equalsIgnoreCase(prefs.getString("recent_added_device_id")))
                            topMost = deviceInfo;

                        if (noOfstations > 1)
                            break;

                    }
                }
            }
            if (noOfstations > 1)
                break;
        }

        HaloCommandSender sender = new HaloCommandSender();
        // In the configure case, a count of 1 sends a fixed pair of values. Otherwise, if another
        // device was found, its status and alarm strings are parsed and copied to the new device.
        // With a count of 0 and topMost null, nothing is sent.
        if (configure) {
            if (noOfstations == 1) {
                try {
                    sender.publishWeatherEvents(String.format(getResources().getString(R.string.control_channel), prefs.getString("recent_added_device_id")),
                            ((Long) NumberFormat.getInstance().parse("4127519350")).longValue(),
                            ((Long) NumberFormat.getInstance().parse("3932163")).longValue());

                } catch (ParseException e) {

                    e.printStackTrace();
                }
            } else if (topMost != null) {
                try {
                    sender.publishWeatherEvents(String.format(getResources().getString(R.string.control_channel), prefs.getString("recent_added_device_id")),
                            ((Long) NumberFormat.getInstance().parse(topMost.getStatus())).longValue(),
                            ((Long) NumberFormat.getInstance().parse(topMost.getAlarm())).longValue());
                } catch (ParseException e) {

                    e.printStackTrace();
                }
            }

        } else {
            // A count of 1 opens WeatherRadioNotifications even when topMost is set, because this
            // test comes first. Only when the count reaches 2 does the topMost branch copy
            // settings and open WeatherRadioStations.
            if (noOfstations == 1) {
                Intent intent = new Intent(InstallationInstructionActivity.this, WeatherRadioNotifications.class);
                if (getIntent().hasExtra("homeParentId")) {
                    intent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                    intent.putExtra("homeId", getIntent().getStringExtra("homeParentId"));
                }
                intent.putExtra("class", "AlmostDone");
                startActivity(intent);
                finish();
            } else if (topMost != null) {
                try {
                    sender.publishWeatherEvents(String.format(getResources().getString(R.string.control_channel), prefs.getString("recent_added_device_id")),
                            ((Long) NumberFormat.getInstance().parse(topMost.getStatus())).longValue(),
                            ((Long) NumberFormat.getInstance().parse(topMost.getAlarm())).longValue());
                } catch (ParseException e) {

                    e.printStackTrace();
                }
                Intent intent = new Intent(InstallationInstructionActivity.this, WeatherRadioStations.class);
                if (getIntent().hasExtra("homeParentId"))
                    intent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                intent.putExtra("class", "AlmostDone");
                // Passed so the stations screen can suppress going back into this finished flow.
                intent.putExtra("disableBackButton", "disableBackButton");
                startActivity(intent);
                finish();

            } else {
                // Reached when no counted device exists; it opens the same notifications screen as
                // the single-device case without sending any settings.
                Intent intent = new Intent(InstallationInstructionActivity.this, WeatherRadioNotifications.class);
                if (getIntent().hasExtra("homeParentId")) {
                    intent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                    intent.putExtra("homeId", getIntent().getStringExtra("homeParentId"));
                }
                intent.putExtra("class", "AlmostDone");
                startActivity(intent);
                finish();
            }
        }
        // Only the local copies are cleared.
        deviceDetails.clear();
        roomDetails.clear();
        homeRooms.clear();
    }

}
