/*
 * Shown after a halo has been added: it clears the stored retry parameters, logs how long the add
 * flow took, and offers two buttons. The "add another" button reads the stored sensor map to see
 * whether the newly added device reports a zero mains value. Based on that and the
 * temp_device_version preference, it shows one of two install dialog variants or opens GetStarted
 * directly. The dialog's primary action forwards to the Next button's click handler. Its "later"
 * action on version 1 publishes weather values on the new device's control channel, then confirms
 * and opens GetStarted.
 */
package com.sysaLor.halo.AddHalo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysaLor.halo.HomeListScreen;
import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.util.Analytics;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloCommandSender;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddHaloResultActivity extends AppCompatActivity {
    private HaloUtils appUtils;
    private TextView tryAgainView;
    private PreferenceStore prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        appUtils = new HaloUtils(this);
        appUtils.setStatusBarColor(this);
        appUtils.initLanguage();
        this.setContentView(R.layout.add_halo_result);
        prefs = new PreferenceStore(this);
        // Drops the stored try_again_params once the add has succeeded.
        prefs.remove("try_again_params");
        AppLog.info("add halo result ", "add halo result on create");
        // The homeParentId extra is only logged here, but its presence later decides where the
        // Next button, goToGetStarted and skipWeatherConfig navigate, and which rooms
        // scheduleControlChannel considers.
        if (this.getIntent().hasExtra("homeParentId")) {
            AppLog.debug("homeParentId result", this.getIntent().getStringExtra("homeParentId"));
        } else {
            AppLog.debug("homeParentId getintent null", "result homeParentId getintent null");
        }
        setupViews();
        setupToolbar();
    }


    /**
     * Setup Custom Toolbar.
     */
    public void setupToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(mToolbar);

        // The status-bar-height top padding is applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21)
            mToolbar.setPadding(0, appUtils.getStatusBarHeight(this), 0, 0);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.success));
    }

    /**
     * Set up all the layout views and add button listeners.
     */
    private void setupViews() {

        findViewById(R.id.add_another_halo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the in-progress flag before any of the branches below navigate away or
                // show a dialog.
                prefs.putBoolean("is_add_halo_inprogress", false);
                HashMap<String, String> sensor_list_pref = null;
                // Defaults to true, so a missing sensor map, or a map with no entry for the
                // recently added device, is handled as a zero mains value.
                boolean mains_value_zero = true;
                // The map is parsed only when the stored string is non-empty; otherwise it stays
                // null and the check below is skipped.
                if (!prefs.getString("sensor_list_pref").equalsIgnoreCase("")) {
                    sensor_list_pref = new HashMap<>(HaloUtils.parseStringMap("sensor_list_pref", prefs));
                }
                if (sensor_list_pref != null && sensor_list_pref.containsKey(prefs.getString("recent_added_device_id"))) {
                    mains_value_zero = hasNoMainsValue(prefs.getString("recent_added_device_id"), sensor_list_pref.get(prefs.getString("recent_added_device_id")));
                }

                // Zero mains shows the wifi-text dialog, passing version 1 or 0. A non-zero mains
                // value shows the weather dialog when the stored version is "1", and otherwise
                // goes straight to GetStarted.
                if (mains_value_zero) {
                    if (prefs.getString("temp_device_version").equalsIgnoreCase("1")) {

                        showInstallDialog(1, false);
                    } else {

                        showInstallDialog(0, false);
                    }
                } else {
                    if (prefs.getString("temp_device_version").equalsIgnoreCase("1")) {

                        showInstallDialog(1, true);
                    } else {

                        goToGetStarted();
                    }

                }
            }
        });

        ((TextView) findViewById(R.id.adding_halo_above)).setText(getResources().getString(R.string.success_add_halo));
        ((TextView) findViewById(R.id.adding_halo_text)).setText(getResources().getString(R.string.install_text));
        tryAgainView = (TextView) findViewById(R.id.try_again);
        tryAgainView.setText(getResources().getString(R.string.next));
        // Also reached from the install dialog's primary action through performClick, so both
        // paths share this routing.
        tryAgainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.putBoolean("is_add_halo_inprogress", false);
                // With homeParentId, the instructions screen opens on top and this activity stays.
                // Without it, the home list replaces the whole task and this activity finishes.
                if (AddHaloResultActivity.this.getIntent().hasExtra("homeParentId")) {
                    Intent mIntent = new Intent(AddHaloResultActivity.this, InstallationInstructionActivity.class);
                    mIntent.putExtra("homeParentId", AddHaloResultActivity.this.getIntent().getStringExtra("homeParentId"));
                    AddHaloResultActivity.this.startActivity(mIntent);
                } else {
                    Intent mIntent = new Intent(AddHaloResultActivity.this, HomeListScreen.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    AddHaloResultActivity.this.startActivity(mIntent);
                    AddHaloResultActivity.this.finish();
                }
            }
        });
        // Seconds between the stored start time and now are sent as the event value. For example,
        // a start 90 seconds ago logs "90".
        long timeTaken = appUtils.getElapsedSeconds(prefs.getString(getString(R.string.pref_add_halo_start_time)), HaloUtils.getCurrentTimestamp());
        Analytics.logEvent(String.valueOf(timeTaken));
    }

    /*
    to check if mains value of newly added halo is zero or non-zero
     */
    private boolean hasNoMainsValue(String device_id, String sensor_list) {
        // Scans the "e" array for the first entry whose "n" equals "mainsValue", ignoring case,
        // and truncates its "v" to an int. For example, "0.7" becomes 0 and returns true, while
        // "12.4" becomes 12 and returns false. A missing "e" array, no matching entry, a device id
        // other than the recent one, or a JSONException all leave 0, so the result is true.
        int mainstemp = 0;

        // The only caller passes the recent device id itself, so this check holds on that path.
        if (device_id.equalsIgnoreCase(prefs.getString("recent_added_device_id"))) {
            try {
                JSONObject mainsObject = new JSONObject(sensor_list);
                if (mainsObject.has("e")) {
                    JSONArray mainsArray = mainsObject.optJSONArray("e");
                    for (int z = 0; z < mainsArray.length(); z++) {
                        AppLog.verbose("key", mainsArray.optJSONObject(z).optString("n") + " ");
                        AppLog.verbose("value", mainsArray.optJSONObject(z).optString("v") + " ");


                        if (mainsArray.optJSONObject(z).optString("n").equalsIgnoreCase("mainsValue")) {
                            mainstemp = (int) (Double.parseDouble(mainsArray.optJSONObject(z).optString("v")));
                            break;
                        }
                    }


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return mainstemp == 0;

    }

    /**
     * Show install and set up your halo dialog.
     *
     * @param version Halo version.
     * @param showWeatherText whether the weather image and texts are shown instead of the wifi texts.
     */
    private void showInstallDialog(final int version, final boolean showWeatherText) {
        // A full-screen dialog with a transparent background that cannot be cancelled, so the user
        // must pick one of its two actions.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.weather_popup);
        dialog.setCancelable(false);

        TextView setup_halo = (TextView) dialog.findViewById(R.id.textView_configure_weather_radio);
        TextView titleText = (TextView) dialog.findViewById(R.id.titleTextView);
        if (showWeatherText) {
            ImageView imageView = (ImageView) dialog.findViewById(R.id.weather_popup_image);
            imageView.setImageResource(R.drawable.weather_picon);
            titleText.setText(getString(R.string.add_halo_weather_popup_text1));
            setup_halo.setText(getString(R.string.install_halo_plus));
        } else {
            titleText.setText(getString(R.string.add_halo_wifi_popup_text1));
            setup_halo.setText(getString(R.string.install_now));
        }
        setup_halo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dialog.dismiss();
                    // Dismisses first, then reuses the Next button's handler so install routing by
                    // homeParentId lives in one place.
                    tryAgainView.performClick();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        TextView install_later = (TextView) dialog.findViewById(R.id.textView_do_it_later);
        install_later.setText(getString(R.string.install_and_setuplater));

        install_later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.cancel();

                    // Only version 1 devices get weather values published before moving on; other
                    // versions go straight to GetStarted.
                    if (version == 1) {
                        skipWeatherConfig();
                    } else {
                        goToGetStarted();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();

    }

    /**
     * Publishes weather events on the control channel of the newly added halo.
     */
    private void scheduleControlChannel() {
        // Keeps rooms whose owner name equals homeParentId, then counts devices whose firmware
        // equals such a room's name and whose created-at is "1". Exactly one match publishes fixed
        // values. Two or more matches publish the status and alarm of the last matched device
        // other than the new one. Zero matches publish nothing, because weatherDevice stays null.
        List<HomeInfo2> device_list1 = new ArrayList<>(appUtils.parseDeviceList
                ("device_list_pref", this));
        List<DeviceDetails> room_list =
                new ArrayList<>(appUtils.parseHomeList("room_list_pref", this));
        List<DeviceDetails> room_list_filtered =
                new ArrayList<>();
        for (int m = 0; m < room_list.size(); m++) {
            DeviceDetails rms = room_list.get(m);
            // When the intent has no homeParentId, equalsIgnoreCase receives null and returns
            // false, so no room is kept and nothing is published.
            if (rms.getOwnerName().equalsIgnoreCase(this.getIntent().getStringExtra("homeParentId"))) {
                room_list_filtered.add(rms);
            }
        }

        // last matching weather device other than the newly added one
        HomeInfo2 weatherDevice = null;
        int weatherCount = 0;
        for (int p = 0; p < room_list_filtered.size(); p++) {
            DeviceDetails rms = room_list_filtered.get(p);
            for (int j = 0; j < device_list1.size(); j++) {
                HomeInfo2 device = device_list1.get(j);
                if (device.getFirmware().equalsIgnoreCase(rms.getRoomName()) && device.getCreatedAt().equalsIgnoreCase("1")) {
                    weatherCount++;
                    if (!device.getSerial().equalsIgnoreCase(prefs.getString("recent_added_device_id"))) {
                        weatherDevice = device;
                    }
                    // Stops the inner scan at the second match; the outer check below then stops
                    // too, so at most two matches are examined.
                    if (weatherCount > 1) {
                        break;
                    }
                }

            }
            if (weatherCount > 1) {
                break;
            }

        }

        HaloCommandSender sender = new HaloCommandSender();
        if (weatherCount == 1) {
            try {
                // The control channel name is formatted with the recent device id.
                // NumberFormat.parse yields a Long for these whole-number strings, which the cast
                // requires.
                sender.publishWeatherEvents(String.format(this.getResources().getString(R.string.control_channel),
                        prefs.getString("recent_added_device_id")),
                        ((Long) NumberFormat.getInstance().parse("4127519350")).longValue(),
                        ((Long) NumberFormat.getInstance().parse("3932163")).longValue());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            if (weatherDevice != null) {
                try {
                    // Reached only with two or more matches; the values come from the chosen
                    // device's status and alarm strings.
                    sender.publishWeatherEvents(String.format(this.getResources().getString(R.string.control_channel),
                            prefs.getString("recent_added_device_id")),
                            ((Long) NumberFormat.getInstance().parse(weatherDevice.getStatus())).longValue(),
                            ((Long) NumberFormat.getInstance().parse(weatherDevice.getAlarm())).longValue());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        device_list1.clear();
        room_list.clear();
        room_list_filtered.clear();

    }

    /**
     * Back press is ignored on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Opens the get started screen.
     */
    private void goToGetStarted() {
        // Same destination as the OK action in skipWeatherConfig. CLEAR_TOP reuses an existing
        // GetStarted in the stack, and "success" is passed under "class".
        Intent i = new Intent(AddHaloResultActivity.this, GetStarted.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (this.getIntent().hasExtra("homeParentId")) {
            i.putExtra("homeParentId", AddHaloResultActivity.this.getIntent().getStringExtra("homeParentId"));
        }
        i.putExtra("class", "success");
        AddHaloResultActivity.this.startActivity(i);
        AddHaloResultActivity.this.finish();
    }

    /**
     * Publishes the control channel weather events, logs the skip and shows a dialog
     * that leads to the get started screen.
     */
    private void skipWeatherConfig() {
        // Values are published before the dialog appears, so they are sent even if OK is never
        // pressed.
        scheduleControlChannel();
        Analytics.logMessage("Weather Config Skipped");
        appUtils.showConfirmDialog(null, getString(R.string.you_will_be_able_to), getString(R.string.ok), null, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The navigation runs only after OK, and mirrors goToGetStarted.
                Intent intent = new Intent(AddHaloResultActivity.this, GetStarted.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (getIntent().hasExtra("homeParentId")) {
                    intent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                }
                intent.putExtra("class", "success");
                startActivity(intent);
                finish();
            }
        });
    }
}
