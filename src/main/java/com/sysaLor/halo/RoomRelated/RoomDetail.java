/*
 * Shows one room's smoke-alarm device: its overall status, four sensor tiles (smoke, CO, battery,
 * weather), online state, night-light controls and links to related screens. Room and device data
 * come from JSON lists cached in PreferenceStore. refreshRooms merges the latest alert into the
 * room list, picks the status view and then calls selectDevice, which finds the device and its
 * MQTT channel topics. A background poll thread pings the control channel every 10 seconds. A
 * reply on the command-response topic marks the device online before the next tick, and a missing
 * reply marks it offline. The REST organization fetch refreshes the cached room and re-runs
 * refreshRooms, renewing the session once when the server answers Unauthorized.
 */
package com.sysaLor.halo.RoomRelated;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sysaLor.halo.AddHalo.GetStarted;
import com.sysaLor.halo.CustomProgressBarActivity;
import com.sysaLor.halo.HomeActivity;
import com.sysaLor.halo.HushDeviceActivity;
import com.sysaLor.halo.NightLightColorPicker;
import com.sysaLor.halo.R;
import com.sysaLor.halo.RecentActivity;
import com.sysaLor.halo.WeatherRadio.WeatherRadioNotifications;
import com.sysaLor.halo.WeatherRadio.WeatherRadioStations;
import com.sysaLor.halo.drawer.RoomDrawer;
import com.sysaLor.halo.model.AppInfo;
import com.sysaLor.halo.model.CardContent;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.model.TreeNode;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.util.Analytics;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.DialogFactory;
import com.sysaLor.halo.util.HaloCommandSender;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.mqtt_new.MQTTManager;
import com.sysaLor.halo.mqtt_new.MessageReceiver;
import com.sysaLor.halo.mqtt_new.SensorDataReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Acts as its own click handler, REST listener and MQTT listener, so callbacks from ApiClient,
 * MQTTManager and MessageReceiver all land on methods of this activity and share its fields.
 */
public class RoomDetail extends AppCompatActivity implements View.OnClickListener, ResponseListener, MQTTManager.MessageListener, MessageReceiver.MessageListener {
    /**
     * Static handle to the latest created instance, set in onCreate and never cleared in this
     * class, so other code can reach this screen while it exists.
     */
    public static Activity currentInstance = null;
    private TextView coValueText, batteryValueText, statusText, hushDeviceText, testDeviceButton,
            roomNameText, smokeStatusText, batteryStatusText, coStatusText, weatherStatusText;
    private String nightLightStatus;
    /**
     * MQTT topics taken from the device's card summaries in selectDevice. Each stays null until a
     * card whose summary contains the matching keyword is found, so every publish below may run
     * with a null topic before the first refreshRooms.
     */
    private String controlChannelTopic = null, commandResponseTopic = null, nightLightChannelTopic = null;
    private ImageView leftIcon, rightIcon, onlineIcon, roomImage, alarmImage, bulbSwitch, smokeImage,
            batteryImage, coImage, weatherImage;
    private RelativeLayout smokeLayout, batteryLayout, coLayout, weatherLayout;
    private LinearLayout statusLayout, recentActivityLayout;
    private View statusCircle;
    private HaloUtils uiHelper;
    private PreferenceStore prefStore;
    private Gson gson;
    private RoomDrawer roomDrawer;
    private ApiClient apiClient;
    private String homeParentId, roomId, roomEtag, deviceId;
    private SensorDataReceiver sensorReceiver;
    private MessageReceiver messageReceiver;
    ResponseListener apiListener;
    private boolean nightBulbOn = false;
    private Handler handler;
    /**
     * onlineSinceLastPoll records whether a ping reply arrived since the last poll tick, and
     * online is the state last shown. Every tile click and command checks online before acting.
     */
    private boolean onlineSinceLastPoll = false, online = false;
    private Thread pollThread;
    /**
     * True while a CO, smoke, weather or silenced state is shown. While it is true, the
     * test-device button, night-light screen and bulb switch only show an alarm-state message.
     */
    private boolean alarmActive = false;
    private HaloCommandSender commandSender;
    /**
     * -1 means no colour is known yet. selectDevice replaces it with the number parsed from the
     * cached device's sensor value. Mode 2 is sent with every bulb command because nothing in this
     * class changes it.
     */
    private long nightLightColor = -1;
    private int nightLightMode = 2;
    private String homeName;
    /**
     * Set by refreshRooms by comparing the room's getFirmwareUrl value with the stored user id.
     * When it is true the settings icon is hidden and the add-device and remove-room paths are
     * refused.
     */
    private boolean readOnlyAccess = false;
    private BottomSheetBehavior bottomSheet;
    private BottomSheetDialogFragment contactSupportDialog;
    /**
     * Another screen can send the local broadcast "action_call_api" to make this screen fetch the
     * room again. The result arrives in onResult like the fetch from onCreate.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            apiClient.getOrganizationDetails(getIntent().getStringExtra("roomId"), RoomDetail.this, apiListener, true);
        }
    };

    /**
     * The setup order matters. initViews creates apiClient, commandSender and the drawer used
     * later. createHandler must run before startPolling because the poll thread posts to that
     * handler. The first REST fetch runs last, once the listener is in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHelper = new HaloUtils(this);
        uiHelper.initLanguage();
        setContentView(R.layout.room_detail);
        // Keeps the screen on while the room is shown. setupToolbar adds the same flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        currentInstance = this;
        if (getIntent().hasExtra("homeParentId"))
            homeParentId = getIntent().getStringExtra("homeParentId");
        if (getIntent().hasExtra("home_name"))
            homeName = getIntent().getStringExtra("home_name");
        initViews();
        setupToolbar();
        createHandler();
        startPolling();
        // roomEtag and deviceId are still unset at this point, so the drawer is bound with no
        // device. refreshRooms binds it again after selectDevice has loaded them.
        if (getIntent().hasExtra("roomId"))
            roomDrawer.bindRoom(homeName, getIntent().getStringExtra("roomId"), roomEtag, homeParentId, readOnlyAccess, deviceId != null);
        // Registered with LocalBroadcastManager here and unregistered in onDestroy, so the refresh
        // hook lives exactly as long as the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("action_call_api"));
        apiClient.getOrganizationDetails(getIntent().getStringExtra("roomId"), this, apiListener, true);
    }


    /**
     * Installs the app bar as the action bar and routes its navigation icon to the same back logic
     * as the hardware button.
     */
    public void setupToolbar() {
        /**
         * Set up Toolbar.
         */
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // From Lollipop on, the toolbar's top padding is set to the status-bar height from
        // HaloUtils, so its content starts below the status bar. The height and layout params
        // computed just before are not applied to any view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int actionBarHeight = (int) (getResources().getDimension(R.dimen.margin2) / getResources().getDisplayMetrics().density);
            RelativeLayout.LayoutParams params_topic_name = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionBarHeight);
            toolbar.setPadding(0, uiHelper.getStatusBarHeight(this), 0, 0);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
    }

    /**
     * Wires every view, helper and listener the rest of the class relies on. It also applies an
     * initial status from the "status" intent extra, so the screen shows something before
     * refreshRooms runs in onResume.
     */
    private void initViews() {
        apiListener = this;
        // Registers for MQTT callbacks straight away. onResume registers again and onBackPressed
        // clears it, because the manager keeps a single listener.
        MQTTManager.getInstance().setMessageListener(this);
        messageReceiver = new MessageReceiver();
        messageReceiver.setListener(this);
        commandSender = new HaloCommandSender();
        apiClient = new ApiClient(this);
        gson = new Gson();
        prefStore = new PreferenceStore(this);
        bulbSwitch = (ImageView) findViewById(R.id.bulb_switch);
        bulbSwitch.setOnClickListener(this);

        findViewById(R.id.imageView_settings).setOnClickListener(this);
        findViewById(R.id.night_light_switch_layout).setOnClickListener(this);
        recentActivityLayout = (LinearLayout) findViewById(R.id.recent_activity_layout);
        recentActivityLayout.setOnClickListener(this);
        findViewById(R.id.textView_weather_radio_notification).setOnClickListener(this);
        findViewById(R.id.textView_weather_radio_station).setOnClickListener(this);
        roomDrawer = new RoomDrawer(this);
        leftIcon = (ImageView) findViewById(R.id.left_icon);
        leftIcon.setImageResource(R.drawable.top_back_arrow);
        leftIcon.setOnClickListener(this);
        rightIcon = (ImageView) findViewById(R.id.right_icon);
        rightIcon.setImageResource(R.drawable.h_settings);
        rightIcon.setOnClickListener(this);
        onlineIcon = (ImageView) findViewById(R.id.online_imageView);
        onlineIcon.setVisibility(View.VISIBLE);
        // The online indicator starts as an animated GIF from the library's GifDrawable.
        // setDeviceOnline and setDeviceOffline later replace it with static icons. A failed decode
        // only logs, leaving the image view as it was.
        try {
            GifDrawable g = new GifDrawable(getResources(), R.drawable.wifi_icon2);

            onlineIcon.setImageDrawable(g);
        } catch (IOException e) {
            e.printStackTrace();
        }

        statusLayout = (LinearLayout) findViewById(R.id.status_layout);

        roomImage = (ImageView) findViewById(R.id.room_image);
        // home_image names a drawable. getIdentifier turns "drawable/<name>" into its id, and an
        // unknown name yields 0.
        if (getIntent().hasExtra("home_image")) {
            /**
             * Set up image of Room.
             */
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("drawable/" + getIntent().getStringExtra("home_image"), null, getPackageName()), options);
            roomImage.setImageBitmap(bitmap);
        }

        smokeLayout = (RelativeLayout) findViewById(R.id.smoke_layout);
        smokeLayout.setOnClickListener(this);
        batteryLayout = (RelativeLayout) findViewById(R.id.battery_layout);
        batteryLayout.setOnClickListener(this);
        coLayout = (RelativeLayout) findViewById(R.id.co_layout);
        coLayout.setOnClickListener(this);
        weatherLayout = (RelativeLayout) findViewById(R.id.weather_layout);
        weatherLayout.setOnClickListener(this);
        coValueText = (TextView) findViewById(R.id.co_value);
        batteryValueText = (TextView) findViewById(R.id.battery_value);
        smokeImage = (ImageView) findViewById(R.id.smoke_image);
        batteryImage = (ImageView) findViewById(R.id.battery_image);
        coImage = (ImageView) findViewById(R.id.co_image);
        weatherImage = (ImageView) findViewById(R.id.weather_image);
        smokeStatusText = (TextView) findViewById(R.id.smoke_status);
        batteryStatusText = (TextView) findViewById(R.id.battery_status);
        coStatusText = (TextView) findViewById(R.id.co_status);
        weatherStatusText = (TextView) findViewById(R.id.weather_status);
        testDeviceButton = (TextView) findViewById(R.id.test_device);
        testDeviceButton.setOnClickListener(this);
        /**
         * sets hush button.
         */
        hushDeviceText = (TextView) findViewById(R.id.hush_device);
        ((ScrollView) findViewById(R.id.scrollView)).scrollTo(0, 0);

        alarmImage = (ImageView) findViewById(R.id.alarm_image);
        statusCircle = (View) findViewById(R.id.status_circle);
        roomNameText = (TextView) findViewById(R.id.room_name);
        hushDeviceText.setOnClickListener(this);
        statusText = (TextView) findViewById(R.id.status);
        // The extra is matched case-insensitively against localized status strings. Good hides the
        // status bar. CO and smoke show the alert with the hush button, and any of the three
        // battery strings shows the battery alert. Weather-radio shows the weather alert, and any
        // other text falls back to good.
        if (getIntent().hasExtra("status")) {
            if (getIntent().getStringExtra("status") != null) {
                statusText.setText(getIntent().getStringExtra("status"));
                AppLog.info("getIntent().getStringExtra(\"status\") outside ", getIntent().getStringExtra("status") + " ");
                /**
                 * sets status according to intent.
                 */
                if (getIntent().getStringExtra("status").equalsIgnoreCase(getResources().getString(R.string.status_good))) {
                    // The layout is hidden before showGoodStatus so the status strip is gone even
                    // while the message text is still set.
                    statusLayout.setVisibility(View.GONE);
                    showGoodStatus();
                } else {
                    statusLayout.setBackgroundResource(R.drawable.co_status_background);
                    AppLog.info("getIntent().getStringExtra(\"status\")", getIntent().getStringExtra("status") + " ");
                    if (getIntent().getStringExtra("status").equalsIgnoreCase(getResources().getString(R.string.status_co))) {
                        // false keeps the hush button visible, because an alarm reported through
                        // the intent is treated as not yet silenced.
                        showCoAlert(false);

                    } else if (getIntent().getStringExtra("status").equalsIgnoreCase(getResources().getString(R.string.status_smoke))) {
                        showSmokeAlert(false);
                    } else if (getIntent().getStringExtra("status").equalsIgnoreCase(getResources().getString(R.string.status_low_battery))
                            || getIntent().getStringExtra("status").equalsIgnoreCase(getResources().getString(R.string.status_dangerously_low_battery))
                            || getIntent().getStringExtra("status").equalsIgnoreCase(getResources().getString(R.string.status_failed_battery))) {
                        showBatteryAlert();
                    } else if (getIntent().getStringExtra("status").equalsIgnoreCase(getResources().getString(R.string.status_weather_radio_alert))) {
                        showWeatherAlert();
                    } else

                        showGoodStatus();
                }

            }
        } else
            showGoodStatus();
        // The weather tile opens this bottom sheet. The transparent overlay view is shown while it
        // is expanded, so a tap outside collapses it.
        View sheetView = findViewById(R.id.bottom_sheet);
        findViewById(R.id.view_transparent).setOnClickListener(this);
        bottomSheet = BottomSheetBehavior.from(sheetView);
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

            // Collapsing by drag does not pass through onClick, so the overlay is hidden here as
            // well. Otherwise it would stay over the screen and swallow taps.
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                    findViewById(R.id.view_transparent).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Created on the UI thread in onCreate, so posted runnables run on the main looper where views
     * may be touched.
     */
    public void createHandler() {
        handler = new Handler();
    }


    /**
     * Sends an immediate ping and clears the reply flag, then starts a thread that every 10 s
     * judges the last interval and pings again. Example: ping at 0 s, reply at 3 s sets the flag,
     * and the tick at 10 s shows online, re-pings and clears it. With no reply by the tick at 20
     * s, the device shows offline. The ping uses whatever controlChannelTopic holds at that
     * moment.
     */
    public void startPolling() {
        if (pollThread != null)
            pollThread = null;
        commandSender.publishPing(controlChannelTopic);
        onlineSinceLastPoll = false;
        pollThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs until interrupted. onPause interrupts it, and onResume starts a new thread
                // when this one has ended.
                while (!Thread.currentThread().isInterrupted()) {

                    try {
                        // An interrupt during this sleep throws InterruptedException and ends the
                        // loop through the break below. Any other exception is swallowed and the
                        // loop goes on.
                        Thread.sleep(10000);
                        // The decision and the next ping run on the main thread through the
                        // handler, because they touch views and the flag that onMessage also
                        // writes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (onlineSinceLastPoll)
                                    setDeviceOnline();
                                else setDeviceOffline();
                                commandSender.publishPing(controlChannelTopic);
                                onlineSinceLastPoll = false;
                            }
                        });
                    } catch (InterruptedException e) {
                        AppLog.warn("thread get interupted", "thread get interupted");
                        break;
                    } catch (Exception e1) {
                    }
                }
            }
        });

        pollThread.start();
    }

    /**
     * Marks all four tiles offline and swaps the indicator icon. The status circle changes only
     * when the status strip is hidden, meaning the good state, so an alert circle is never
     * overwritten.
     */
    private void setDeviceOffline() {
        findViewById(R.id.smoke_offline).setVisibility(View.VISIBLE);
        findViewById(R.id.co_offline).setVisibility(View.VISIBLE);
        findViewById(R.id.weather_offline).setVisibility(View.VISIBLE);
        findViewById(R.id.battery_offline).setVisibility(View.VISIBLE);
        onlineIcon.clearAnimation();
        onlineIcon.setImageResource(R.drawable.wifi_offline_icon);
        if (statusLayout.getVisibility() == View.GONE)
            statusCircle.setBackgroundResource(R.drawable.silenced_round_background);
        // Clears both flags, so the next tick stays offline unless a fresh ping reply arrives.
        onlineSinceLastPoll = false;
        online = false;
    }


    /**
     * Reverses setDeviceOffline. It is called from the poll tick, from onMessage on a ping reply,
     * and from selectDevice when the cached device is marked "1" or "true".
     */
    private void setDeviceOnline() {
        onlineSinceLastPoll = true;
        online = true;
        AppLog.warn("online", "online flag true");
        onlineIcon.setVisibility(View.VISIBLE);
        onlineIcon.clearAnimation();

        onlineIcon.setImageResource(R.drawable.wifi_online_icon);
        findViewById(R.id.smoke_offline).setVisibility(View.GONE);
        findViewById(R.id.co_offline).setVisibility(View.GONE);
        findViewById(R.id.weather_offline).setVisibility(View.GONE);
        findViewById(R.id.battery_offline).setVisibility(View.GONE);
        // Restores the good circle only in the good state, the same condition under which
        // setDeviceOffline greyed it.
        if (statusLayout.getVisibility() == View.GONE)
            statusCircle.setBackgroundResource(R.drawable.status_good_round_background);
    }


    /**
     * Resets the sensor tiles and marks the ones that belong to the given alert code.
     *
     * @param alertPriority
     */


    private void showAlertByPriority(int alertPriority) {
        // Every tile, image and text is reset first, so only the alert code chosen below stays
        // marked. The tile layouts and images stay unselected, and only the status texts change.
        // alarmActive is false here, so commands are not blocked for these codes.
        alarmActive = false;
        statusLayout.setVisibility(View.VISIBLE);
        statusLayout.setBackgroundResource(R.drawable.co_status_background);
        alarmImage.setImageDrawable(null);
        hushDeviceText.setVisibility(View.GONE);
        smokeLayout.setSelected(false);
        weatherLayout.setSelected(false);
        batteryLayout.setSelected(false);
        coLayout.setSelected(false);
        smokeStatusText.setSelected(false);
        weatherStatusText.setSelected(false);
        batteryStatusText.setSelected(false);
        coStatusText.setSelected(false);
        smokeImage.setImageResource(R.drawable.smoke);
        weatherImage.setImageResource(R.drawable.weather);
        batteryImage.setImageResource(R.drawable.battery);
        coImage.setImageResource(R.drawable.co_icon);
        batteryStatusText.setTextColor(ContextCompat.getColor(this, R.color.good));
        smokeStatusText.setText(getResources().getString(R.string.OK));
        weatherStatusText.setText(getResources().getString(R.string.OK));
        coStatusText.setText(getResources().getString(R.string.OK));
        batteryStatusText.setText(getResources().getString(R.string.OK));
        coStatusText.setTextColor(ContextCompat.getColor(this, R.color.good));
        // The alarm circle is set before the switch, so case 1 must call showGoodStatus to put the
        // good circle back and hide the strip.
        statusCircle.setBackgroundResource(R.drawable.status_alarm_round_background);
        // Example: type code 4 marks only the CO text with the empty_alert string in the
        // co_detected colour. Codes 2, 3 and 5 mark the smoke text, code 6 the weather text and
        // code 7 all four. Any other value leaves everything reset.
        switch (alertPriority) {
            case 1:
                showGoodStatus();
                break;
            case 2:
                smokeStatusText.setSelected(true);
                smokeStatusText.setText(getResources().getString(R.string.empty_alert));
                break;
            case 3:
                smokeStatusText.setSelected(true);
                smokeStatusText.setText(getResources().getString(R.string.empty_alert));
                break;
            case 4:
                coStatusText.setSelected(true);
                coStatusText.setTextColor(ContextCompat.getColor(this, R.color.co_detected));
                coStatusText.setText(getResources().getString(R.string.empty_alert));
                break;
            case 5:
                smokeStatusText.setSelected(true);
                smokeStatusText.setText(getResources().getString(R.string.empty_alert));
                break;
            case 6:
                weatherStatusText.setSelected(true);
                weatherStatusText.setText(getResources().getString(R.string.empty_alert));
                break;
            // The only case that marks all four tiles. Its battery and CO texts also get the alert
            // colours that the other cases leave at good.
            case 7:
                smokeStatusText.setText(getResources().getString(R.string.empty_alert));
                weatherStatusText.setText(getResources().getString(R.string.empty_alert));
                coStatusText.setText(getResources().getString(R.string.empty_alert));
                batteryStatusText.setText(getResources().getString(R.string.empty_alert));
                smokeStatusText.setSelected(true);
                weatherStatusText.setSelected(true);
                batteryStatusText.setSelected(true);
                coStatusText.setSelected(true);
                batteryStatusText.setTextColor(ContextCompat.getColor(this, R.color.smoke));
                coStatusText.setTextColor(ContextCompat.getColor(this, R.color.co_detected));
                break;
            default:
                break;
        }
    }

    /**
     * Selects the CO tile and shows the CO icon in the status strip. success true hides the hush
     * button: refreshRooms passes true for priority 9 and false for 7, 10 and the silenced codes.
     */
    private void showCoAlert(boolean success) {
        alarmActive = true;
        statusLayout.setVisibility(View.VISIBLE);
        statusLayout.setBackgroundResource(R.drawable.co_status_background);
        alarmImage.setImageResource(R.drawable.co_white);
        // The hush button is the only way to open HushDeviceActivity, so this visibility decides
        // whether the alarm can be silenced from this screen.
        hushDeviceText.setVisibility(success ? View.GONE : View.VISIBLE);
        coLayout.setSelected(true);
        coImage.setImageResource(R.drawable.co_sel);
        coStatusText.setSelected(true);
        coStatusText.setTextColor(ContextCompat.getColor(this, R.color.co_detected));
        coStatusText.setText(HaloUtils.toSmallCaps(getResources().getString(R.string.alert)));
        smokeStatusText.setText(getResources().getString(R.string.OK));
        batteryStatusText.setText(getResources().getString(R.string.OK));
        weatherStatusText.setText(getResources().getString(R.string.OK));
        smokeLayout.setSelected(false);
        smokeImage.setImageResource(R.drawable.smoke);
        smokeStatusText.setSelected(false);
        batteryLayout.setSelected(false);
        batteryImage.setImageResource(R.drawable.battery);
        batteryStatusText.setSelected(false);
        batteryStatusText.setTextColor(ContextCompat.getColor(this, R.color.good));
        weatherLayout.setSelected(false);
        weatherImage.setImageResource(R.drawable.weather);
        weatherStatusText.setSelected(false);

        statusCircle.setBackgroundResource(R.drawable.status_alarm_round_background);
    }

    /**
     * Smoke counterpart of showCoAlert. It sets alarmActive and treats the success flag the same
     * way, and resets the CO, battery and weather tiles to their OK look.
     */
    private void showSmokeAlert(boolean success) {
        alarmActive = true;
        statusLayout.setVisibility(View.VISIBLE);
        statusLayout.setBackgroundResource(R.drawable.co_status_background);
        alarmImage.setImageResource(R.drawable.smoke_white);
        hushDeviceText.setVisibility(success ? View.GONE : View.VISIBLE);
        smokeLayout.setSelected(true);
        smokeImage.setImageResource(R.drawable.smoke_sel);
        smokeStatusText.setSelected(true);
        smokeStatusText.setText(HaloUtils.toSmallCaps(getResources().getString(R.string.alert)));
        coStatusText.setText(getResources().getString(R.string.OK));
        batteryStatusText.setText(getResources().getString(R.string.OK));
        weatherStatusText.setText(getResources().getString(R.string.OK));

        batteryLayout.setSelected(false);
        batteryImage.setImageResource(R.drawable.battery);
        batteryStatusText.setSelected(false);
        batteryStatusText.setTextColor(ContextCompat.getColor(this, R.color.good));

        weatherLayout.setSelected(false);
        weatherImage.setImageResource(R.drawable.weather);
        weatherStatusText.setSelected(false);

        coLayout.setSelected(false);
        coImage.setImageResource(R.drawable.co_icon);
        coStatusText.setSelected(false);
        coStatusText.setTextColor(ContextCompat.getColor(this, R.color.good));
        statusCircle.setBackgroundResource(R.drawable.status_alarm_round_background);

    }

    /**
     * Marks the battery tile, but leaves alarmActive false and hides the hush button. A battery
     * warning therefore never blocks the test, bulb or night-light commands.
     */
    private void showBatteryAlert() {
        alarmActive = false;
        statusLayout.setVisibility(View.VISIBLE);
        statusLayout.setBackgroundResource(R.drawable.co_status_background);
        alarmImage.setImageResource(R.drawable.btry_white);
        hushDeviceText.setVisibility(View.GONE);
        batteryLayout.setSelected(true);
        batteryStatusText.setTextColor(ContextCompat.getColor(this, R.color.smoke));
        batteryImage.setImageResource(R.drawable.battery_sel);
        batteryStatusText.setSelected(true);
        batteryStatusText.setText(HaloUtils.toSmallCaps(getResources().getString(R.string.alert)));
        smokeStatusText.setText(getResources().getString(R.string.OK));
        coStatusText.setText(getResources().getString(R.string.OK));
        weatherStatusText.setText(getResources().getString(R.string.OK));
        weatherLayout.setSelected(false);
        weatherImage.setImageResource(R.drawable.weather);
        weatherStatusText.setSelected(false);
        coLayout.setSelected(false);
        coImage.setImageResource(R.drawable.co_icon);
        coStatusText.setSelected(false);
        coStatusText.setTextColor(ContextCompat.getColor(this, R.color.good));
        smokeLayout.setSelected(false);
        smokeImage.setImageResource(R.drawable.smoke);
        smokeStatusText.setSelected(false);
        statusCircle.setBackgroundResource(R.drawable.status_alarm_round_background);


    }

    /**
     * Marks the weather tile and sets alarmActive true. The hush button stays hidden, so a weather
     * alert cannot be silenced from here.
     */
    private void showWeatherAlert() {
        AppLog.warn("weatherStatus", "weatherStatus");
        alarmActive = true;
        statusLayout.setVisibility(View.VISIBLE);
        statusLayout.setBackgroundResource(R.drawable.co_status_background);
        alarmImage.setImageResource(R.drawable.weather_white);
        hushDeviceText.setVisibility(View.GONE);
        weatherLayout.setSelected(true);
        weatherImage.setImageResource(R.drawable.weather_sel);
        weatherStatusText.setSelected(true);
        weatherStatusText.setText(HaloUtils.toSmallCaps(getResources().getString(R.string.alert)));
        batteryStatusText.setText(getResources().getString(R.string.OK));
        smokeStatusText.setText(getResources().getString(R.string.OK));
        coStatusText.setText(getResources().getString(R.string.OK));
        coLayout.setSelected(false);
        coImage.setImageResource(R.drawable.co_icon);
        coStatusText.setSelected(false);
        coStatusText.setTextColor(ContextCompat.getColor(this, R.color.good));
        smokeLayout.setSelected(false);
        smokeImage.setImageResource(R.drawable.smoke);
        smokeStatusText.setSelected(false);
        batteryLayout.setSelected(false);
        batteryImage.setImageResource(R.drawable.battery);
        batteryStatusText.setSelected(false);
        batteryStatusText.setTextColor(ContextCompat.getColor(this, R.color.good));
        statusCircle.setBackgroundResource(R.drawable.status_alarm_round_background);


    }

    /**
     * if all status good.
     */

    public void showGoodStatus() {
        // Full reset to the no-alert look: strip and hush hidden, every tile unselected with its
        // default image, every text OK, battery and CO texts in the good colour, circle green. The
        // status message text itself is left as set by the caller.
        alarmActive = false;
        statusLayout.setVisibility(View.GONE);
        hushDeviceText.setVisibility(View.GONE);
        smokeLayout.setSelected(false);
        weatherLayout.setSelected(false);
        batteryLayout.setSelected(false);
        coLayout.setSelected(false);
        smokeImage.setImageResource(R.drawable.smoke);
        weatherImage.setImageResource(R.drawable.weather);
        batteryImage.setImageResource(R.drawable.battery);
        coImage.setImageResource(R.drawable.co_icon);
        smokeStatusText.setSelected(false);
        smokeStatusText.setText(getResources().getString(R.string.OK));
        weatherStatusText.setSelected(false);
        weatherStatusText.setText(getResources().getString(R.string.OK));
        batteryStatusText.setSelected(false);
        batteryStatusText.setTextColor(ContextCompat.getColor(this, R.color.good));
        batteryStatusText.setText(getResources().getString(R.string.OK));
        coStatusText.setSelected(false);
        coStatusText.setTextColor(ContextCompat.getColor(this, R.color.good));
        coStatusText.setText(getResources().getString(R.string.OK));
        statusCircle.setBackgroundResource(R.drawable.status_good_round_background);
    }

    /**
     * Applied on top of an alert view. Tile selections made just before stay, while the strip and
     * circle switch to the silenced backgrounds. alarmActive stays true, so commands remain
     * blocked.
     */
    public void showSilencedStatus() {
        alarmActive = true;
        hushDeviceText.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusLayout.setBackgroundResource(R.drawable.silenced_status_background);
        statusCircle.setBackgroundResource(R.drawable.silenced_round_background);
    }

    /**
     * use to handle views clicks.
     *
     * @param view
     */


    @Override
    public void onClick(View view) {
        // Dispatches by view identity or id. Sensor tiles and every device command first require
        // online, and some further require that no alarm is active, so offline or alarming devices
        // get a dialog instead of an action.
        if (view == leftIcon) {
            onBackPressed();
        } else if (view.getId() == R.id.textView_weather_radio_notification) {
            // An open bottom sheet is collapsed and its overlay hidden before leaving, so the
            // sheet is closed on return.
            if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                findViewById(R.id.view_transparent).setVisibility(View.GONE);
            }
            // Weather-radio screens open only when HaloUtils reports the room's device as version
            // one. Otherwise the user is offered to add a device, which is refused for read-only
            // access and sent to GetStarted only when homeParentId is known.
            if(uiHelper.isDeviceVersionOne(roomId, this)){
                Intent intent = new Intent(this, WeatherRadioNotifications.class);
                intent.putExtra("homeId", homeParentId);
                intent.putExtra("menu", "menu");
                startActivity(intent);
            }
            else {
                uiHelper.showOptionalDialog(getString(R.string.no_devices_in_home),
                        this, getString(R.string.title_no_haloplus), getString(R.string.add_haloplus), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (readOnlyAccess)
                                    uiHelper.showAlertDialog(getString(R.string.error_permission_denied), RoomDetail.this);
                                else {
                                    Intent intent = new Intent(RoomDetail.this, GetStarted.class);
                                    if (homeParentId != null) {
                                        intent.putExtra("homeParentId", homeParentId);
                                        startActivity(intent);
                                    }
                                }
                            }
                        });
            }

        } else if (view.getId() == R.id.textView_weather_radio_station) {
            if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                findViewById(R.id.view_transparent).setVisibility(View.GONE);
            }
            if (uiHelper.isDeviceVersionOne(roomId, this)) {
                // Any running station screen is finished first through its static handle, so only
                // one instance stays on the back stack. A failure there is only logged.
                if (WeatherRadioStations.activity != null) {
                    try {
                        WeatherRadioStations.activity.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                Intent intent = new Intent(RoomDetail.this, WeatherRadioStations.class);
                intent.putExtra("roomId", roomId);
                intent.putExtra("menu", "menu");
                startActivity(intent);
            } else {
                uiHelper.showOptionalDialog(getString(R.string.no_devices_in_home),
                        this, getString(R.string.title_no_haloplus), getString(R.string.add_haloplus), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (readOnlyAccess)
                                    uiHelper.showAlertDialog(getResources().getString(R.string.error_permission_denied), RoomDetail.this);
                                else {
                                    Intent intent = new Intent(RoomDetail.this, GetStarted.class);
                                    if (homeParentId != null) {
                                        intent.putExtra("homeParentId", homeParentId);
                                        startActivity(intent);
                                    }
                                }
                            }
                        });
            }
        } else if (view == coLayout) {
            // The CO and battery tiles toggle a live reading. Showing one starts from a waiting
            // text and fills it from the cached sensor map, then listens for new readings. Hiding
            // it stops listening once both readings are hidden.
            if (!online)
                showOfflineDialog();
            else {
                if (coValueText.getVisibility() == View.GONE) {
                    coValueText.setVisibility(View.VISIBLE);
                    coValueText.setText(HaloUtils.toSmallCaps(getString(R.string.waiting)));
                    coValueText.setTextColor(ContextCompat.getColor(this, R.color.black));
                    coValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_13));
                    HashMap<String, String> map = null;
                    // "sensor_list_pref" maps device serial to the last raw sensor payload. An
                    // empty preference skips parsing, and a cached entry for this device fills the
                    // value at once.
                    if (!prefStore.getString("sensor_list_pref").equalsIgnoreCase(""))
                        map = new HashMap<>(HaloUtils.parseStringMap("sensor_list_pref", prefStore));
                    if (map != null && map.containsKey(deviceId))
                        onSensorData(deviceId, map.get(deviceId));
                    // One receiver is shared by the CO and battery tiles. It is registered only
                    // when it has no listener yet, so opening the second tile does not register it
                    // twice.
                    if (sensorReceiver == null)
                        sensorReceiver = new SensorDataReceiver();
                    if (sensorReceiver.getListener() == null && !(sensorReceiver.getListener() instanceof RoomDetail)) {
                        sensorReceiver.setListener(new SensorDataReceiver.SensorDataListener() {
                            @Override
                            public void onSensorData(String deviceId, String payload) {
                                RoomDetail.this.onSensorData(deviceId, payload);
                            }
                        });
                        registerReceiver(sensorReceiver, new IntentFilter("intent_action_onsensor_data_received"));
                    }
                } else {
                    coValueText.setVisibility(View.GONE);
                    // The receiver is unregistered and dropped only when both value texts are
                    // hidden. Closing one tile while the other still shows keeps readings flowing.
                    if (sensorReceiver != null && (coValueText.getVisibility() == View.GONE && batteryValueText.getVisibility() == View.GONE)) {
                        sensorReceiver.setListener(null);
                        unregisterReceiver(sensorReceiver);
                        sensorReceiver = null;
                    }
                }
            }
        } else if (view == batteryLayout) {
            // Mirror of the CO branch for the battery reading. It uses the same cached map, the
            // same shared receiver and the same rule for unregistering.
            if (!online)
                showOfflineDialog();
            else {
                if (batteryValueText.getVisibility() == View.GONE) {
                    batteryValueText.setVisibility(View.VISIBLE);
                    batteryValueText.setText(HaloUtils.toSmallCaps(getString(R.string.waiting)));
                    batteryValueText.setTextColor(ContextCompat.getColor(this, R.color.black));
                    batteryValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_13));
                    /**
                     * get battery value.
                     */
                    HashMap<String, String> map = null;
                    if (!prefStore.getString("sensor_list_pref").equalsIgnoreCase(""))
                        map = new HashMap<>(HaloUtils.parseStringMap("sensor_list_pref", prefStore));
                    if (map != null && map.containsKey(deviceId))
                        onSensorData(deviceId, map.get(deviceId));
                    if (sensorReceiver == null)
                        sensorReceiver = new SensorDataReceiver();

                    if (sensorReceiver.getListener() == null && !(sensorReceiver.getListener() instanceof RoomDetail)) {
                        sensorReceiver.setListener(new SensorDataReceiver.SensorDataListener() {
                            @Override
                            public void onSensorData(String deviceId, String payload) {
                                RoomDetail.this.onSensorData(deviceId, payload);
                            }
                        });
                        registerReceiver(sensorReceiver, new IntentFilter("intent_action_onsensor_data_received"));
                    }
                } else {
                    batteryValueText.setVisibility(View.GONE);
                    if (sensorReceiver != null && (coValueText.getVisibility() == View.GONE && batteryValueText.getVisibility() == View.GONE)) {
                        sensorReceiver.setListener(null);
                        unregisterReceiver(sensorReceiver);
                        sensorReceiver = null;
                    }
                }
            }
        } else if (view == smokeLayout) {
            if (!online)
                showOfflineDialog();
            else {
                // Only opens an information dialog. Nothing is sent to the device.
                showSmokeDialog();
            }
        } else if (view == weatherLayout) {
            if (!online)
                showOfflineDialog();
            else {
                // Shows the overlay before expanding, so taps outside the sheet reach the
                // view_transparent branch below.
                findViewById(R.id.view_transparent).setVisibility(View.VISIBLE);
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        } else if (view.getId() == R.id.view_transparent) {
            if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                findViewById(R.id.view_transparent).setVisibility(View.GONE);
            }
        } else if (view == testDeviceButton) {
            // The test command is sent only when the device is online and no alarm is shown. It
            // travels as a what=1 Message with the JSON text and the control topic to
            // MQTTManager's messenger.
            if (!online)
                showOfflineDialog();
            else if (alarmActive)
                uiHelper.showAlertDialog(getResources().getString(R.string.test_device_alarm_state_msg), this);
            else {

                try {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    Bundle data = new Bundle();
                    data.putString("msg", "{\"testDevice\" : {\"testEnabled\" : 1}}");
                    data.putString("topic", controlChannelTopic);
                    msg.setData(data);
                    MQTTManager.getInstance().getMessenger().send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The countdown dialog opens right after the send attempt, even when the send
                // threw.
                showTestDeviceDialog();
            }
        } else if (view == rightIcon) {
            // The drawer opens only after refreshRooms has set roomId. Its last argument tells it
            // whether a device was found.
            if (roomId != null)
                roomDrawer.openDrawer(homeName, roomId, roomEtag, homeParentId, readOnlyAccess, deviceId != null ? true : false);
        } else if (view.getId() == R.id.night_light_switch_layout) {
            // Passes the night-light colour picker every intent value and device field it has.
            // Each is added only when present, so the picker must handle any of them being
            // missing.
            if (!online)
                showOfflineDialog();
            else if (alarmActive)
                uiHelper.showAlertDialog(getResources().getString(R.string.night_light_alarm_state_msg), this);
            else {
                Intent intent = new Intent(this, NightLightColorPicker.class);
                if (getIntent().hasExtra("home_name"))
                    intent.putExtra("home_name", getIntent().getStringExtra("home_name"));
                if (getIntent().hasExtra("home_image"))
                    intent.putExtra("home_image", getIntent().getStringExtra("home_image"));
                if (nightLightChannelTopic != null)
                    intent.putExtra("topic", nightLightChannelTopic);
                if (nightLightStatus != null)
                    intent.putExtra("nightLightStatus", nightLightStatus);
                if (deviceId != null)
                    intent.putExtra("deviceId", deviceId);
                if (getIntent().hasExtra("roomId"))
                    intent.putExtra("roomId", getIntent().getStringExtra("roomId"));
                if (getIntent().hasExtra("etag"))
                    intent.putExtra("etag", getIntent().getStringExtra("etag"));
                if (getIntent().hasExtra("homeParentId"))
                    intent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                startActivity(intent);
            }
        } else if (view == bulbSwitch) {
            if (!online)
                showOfflineDialog();
            else if (alarmActive)
                uiHelper.showAlertDialog(getResources().getString(R.string.night_bulb_alarm_state_msg), this);
            else {
                // The local state and icon flip before the MQTT publish, so the icon changes even
                // when the topic is null or the publish throws. The stored colour is sent when
                // known, and -1 is sent otherwise.
                if (nightBulbOn) {
                    /**
                     * Turn bulb off on pressing bulb button.
                     */
                    Analytics.logEvent("Off");
                    nightBulbOn = false;
                    bulbSwitch.setImageResource(R.drawable.bulb_off);
                    nightLightStatus = "false";
                    try {
                        if (nightLightChannelTopic != null) {
                            // Both branches send the same value: nightLightColor when it is known
                            // and -1 when it is still the -1 sentinel. Brightness 100 and the
                            // current mode go with it.
                            if (nightLightColor != -1) {
                                commandSender.publishNightlightOff(nightLightChannelTopic, nightLightColor, 100, nightLightMode, 0);
                            } else
                                commandSender.publishNightlightOff(nightLightChannelTopic, -1, 100, nightLightMode, 0);
                        } else
                            AppLog.info("nightlight channel topic null", "nightlight channel topic null");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    /**
                     * Turn bulb on on pressing bulb icon.
                     */
                    try {
                        Analytics.logEvent("On");
                        nightBulbOn = true;
                        bulbSwitch.setImageResource(R.drawable.bulb_on);
                        nightLightStatus = "true";
                        if (nightLightChannelTopic != null) {
                            if (nightLightColor != -1) {
                                commandSender.publishNightlightOn(nightLightChannelTopic, nightLightColor, 100, nightLightMode, -1);
                            } else
                                commandSender.publishNightlightOn(nightLightChannelTopic, -1, 100, nightLightMode, -1);
                        } else
                            AppLog.info("nightlight channel topic null false", "nightlight channel topic null false");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (view == hushDeviceText) {
            /**
             * Opens the hush screen for this device's control and response channels.
             */

            if (controlChannelTopic != null && commandResponseTopic != null) {
                // A fresh number from HaloUtils.randomInRange(1, 999999) is stored under
                // "temp_appid" before the hush screen starts. The screen opens only when both the
                // control and response topics are known, and otherwise the tap does nothing.
                prefStore.putInt("temp_appid", HaloUtils.randomInRange(1, 999999));
                Intent intent = new Intent(this, HushDeviceActivity.class);
                intent.putExtra("controlChannelTopic", controlChannelTopic);
                intent.putExtra("commandResponseChannel", commandResponseTopic);
                startActivity(intent);
            }
        } else if (view == recentActivityLayout) {
            // Recent activity opens even without a device. The deviceId extra is then simply
            // absent.
            Intent intent = new Intent(this, RecentActivity.class);
            if (deviceId != null)
                intent.putExtra("deviceId", deviceId);
            startActivity(intent);
        }
    }

    /**
     * Offered whenever a device action needs the device online. The positive button shows the
     * contact-support sheet, created once and reused on later taps.
     */
    private void showOfflineDialog() {
        uiHelper.showConfirmDialog(getString(R.string.title_halo_offline), getString(R.string.halo_offline_msg), getString(R.string.btn_contact_support), getString(R.string.dismiss_text), this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (contactSupportDialog == null)
                    contactSupportDialog = DialogFactory.newInstance();
                contactSupportDialog.show(RoomDetail.this.getSupportFragmentManager(), contactSupportDialog.getTag());
            }
        });
    }

    /**
     * override back button press.
     */
    @Override
    public void onBackPressed() {

        // An open drawer is closed instead of leaving. When leaving, the device's last shown
        // online state is written back into the cached device list, so list screens start from it.
        if (roomDrawer == null || !roomDrawer.isDrawerOpen()) {
            List<com.sysaLor.halo.model.HomeInfo2> devices = new ArrayList<>(uiHelper.parseDeviceList("device_list_pref", this));
            for (int i = 0; i < devices.size(); i++) {
                HomeInfo2 deviceBean = devices.get(i);
                if (deviceBean.getSerial().equalsIgnoreCase(deviceId)) {
                    // The state is stored as the strings "1" and "0" in the bean's ipAddress
                    // field. selectDevice reads "1" or "true" from the same field as online.
                    if (online) {
                        deviceBean.setIpAddress("1");
                    } else {
                        deviceBean.setIpAddress("0");
                    }
                    devices.set(i, deviceBean);

                    break;
                }

            }
            String json = gson.toJson(devices);
            prefStore.putString("device_list_pref", json);
            // MQTT callbacks stop reaching this activity from this point, before it finishes.
            MQTTManager.getInstance().setMessageListener(null);
            // When the screen was reached from a notification, the flag is consumed and the home
            // screen is started with CLEAR_TOP for the parent home. Back then returns to that home
            // rather than to whatever was below. Without a home id the default back runs.
            if (prefStore.getBoolean("coming_from_notification_backpress")) {
                prefStore.putBoolean("coming_from_notification_backpress", false);
                if (homeParentId != null) {
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("id", homeParentId);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.left_side_in, R.anim.right_slide_out);
                } else
                    super.onBackPressed();
            } else super.onBackPressed();
        } else
            roomDrawer.closeDrawer();
    }

    /**
     * Full-screen, non-cancelable dialog that counts down while the device runs its self-test.
     * Finishing opens the progress screen, and Cancel sends the stop command instead.
     */
    public void showTestDeviceDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar);
        dialog.getWindow().setBackgroundDrawableResource(R.color.black_50);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.test_device_popup);
        dialog.setCancelable(false);
        final TextView continueButton = (TextView) dialog.findViewById(R.id.continue_button);
        continueButton.setVisibility(View.GONE);
        final TextView cancelButton = (TextView) dialog.findViewById(R.id.cancel_button);
        final TextView counterText = (TextView) dialog.findViewById(R.id.counter);
        // 16000 ms in steps of 1000 ms. Integer division shows whole seconds, so 15990 ms left
        // reads "15" and the label ends at the "0" set in onFinish.
        final CountDownTimer timer = new CountDownTimer(16000, 1000) {
            public void onTick(long millisUntilFinished) {
                AppLog.warn("ontick", "" + millisUntilFinished / 1000);
                counterText.setText("" + millisUntilFinished / 1000);

            }

            // Runs only when the timer was not cancelled. It dismisses the dialog and passes
            // deviceId, when known, to CustomProgressBarActivity.
            public void onFinish() {
                counterText.setText("0");
                dialog.dismiss();
                Intent intent = new Intent(RoomDetail.this, CustomProgressBarActivity.class);
                if (deviceId != null) {
                    AppLog.info("sending device id ", deviceId + " ");
                    intent.putExtra("deviceId", deviceId);
                }

                startActivity(intent);
            }
        }.start();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer is cancelled first so onFinish cannot also fire and open the progress
                // screen after cancelling.
                timer.cancel();
                /**
                 * Send the cancel-test command to the device.
                 */
                try {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    Bundle data = new Bundle();
                    // Same Message shape as the start command, with testEnabled 2 in place of 1,
                    // on the control topic.
                    data.putString("msg", "{\"testDevice\" : {\"testEnabled\" : 2}}");
                    data.putString("topic", controlChannelTopic);
                    msg.setData(data);
                    MQTTManager.getInstance().getMessenger().send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. messageReceiver and sensorReceiver are handled
        // in onPause and onClick.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /**
     * set device bean.
     */
    public void selectDevice(String firmware) {
        // Despite its parameter name, refreshRooms passes the room's getRoomName value, and it is
        // matched against each cached device's getFirmware value. Only the first matching device
        // is used, and its night-light record, if any, is merged into the cached list.
        List<com.sysaLor.halo.model.HomeInfo2> deviceList = new ArrayList<com.sysaLor.halo.model.HomeInfo2>(uiHelper.parseDeviceList("device_list_pref", this));
        List<AppInfo> arrayList = new ArrayList<>(uiHelper.parseRecordList("night_light_list", this));
        HomeInfo2 deviceBean = null;
        for (int i = 0; i < deviceList.size(); i++) {
            HomeInfo2 device = deviceList.get(i);
            // The break after the inner loop stops at the first matching device, so later devices
            // with the same value are ignored.
            if (device.getFirmware().equalsIgnoreCase(firmware)) {
                deviceBean = device;
                for (int j = 0; j < arrayList.size(); j++) {
                    AppInfo nightLight = arrayList.get(j);
                    if (nightLight.getUrl() != null) {
                        // Night-light records are linked to devices when the record's url equals
                        // the device serial. A record with a null url is only logged.
                        if (nightLight.getUrl().equalsIgnoreCase(device.getSerial())) {
                            // Record icon, language and colour are copied into the bean's sensor,
                            // schedule and scene fields. The code below reads sensor as the colour
                            // number and scene as the on/off text.
                            deviceBean.setSensor(nightLight.getIcon());
                            deviceBean.setSchedule(nightLight.getLanguage());
                            deviceBean.setScene(nightLight.getColor());
                            // The record's version value is the night-light timer.
                            deviceBean.setNightLightTimer(nightLight.getVersion());
                            // The merged bean replaces the original at the same index and the
                            // whole list is saved, so the merge persists for later screens.
                            deviceList.remove(i);
                            deviceList.add(i, deviceBean);
                            String json = new Gson().toJson(deviceList);
                            prefStore.putString("device_list_pref", json);
                            break;
                        }
                    } else AppLog.info("sensorBean.getDeviceId() null", "sensorBean.getDeviceId() null");


                }

                break;
            }

        }
        if (deviceBean != null) {
            // deviceId becomes the serial. From here on it selects sensor payloads, the
            // recent-activity filter and the device entry updated in onBackPressed.
            deviceId = deviceBean.getSerial();
            // With a null ipAddress the online state is left as it was, so the poll decides it
            // later.
            if (deviceBean.getIpAddress() != null) {
                if (deviceBean.getIpAddress().equalsIgnoreCase("1") || deviceBean.getIpAddress().equalsIgnoreCase("true")) {
                    setDeviceOnline();
                } else
                    setDeviceOffline();
            }

            // An empty value or the text "null" leaves nightLightColor at -1. Any other value must
            // parse as a long, or Long.valueOf throws out of this method.
            if (deviceBean.getSensor() != null && !deviceBean.getSensor().equalsIgnoreCase("") && !deviceBean.getSensor().equalsIgnoreCase("null")) {
                nightLightColor = Long.valueOf(deviceBean.getSensor());
                AppLog.info("nightLightColor from mqtt", nightLightColor + " ");
            }
            if (deviceBean.getScene() != null) {
                nightLightStatus = deviceBean.getScene();
                AppLog.info("nightLightColor from mqtt", nightLightStatus + " ");
                AppLog.info("deviceBean.getNightlightStatus()", deviceBean.getScene() + " ");
                // Only the text "true", in any case, means on, and any other non-null value means
                // off. A null scene leaves the bulb state unchanged.
                if (deviceBean.getScene().equalsIgnoreCase("true")) {
                    nightBulbOn = true;
                    bulbSwitch.setImageResource(R.drawable.bulb_on);
                } else {
                    nightBulbOn = false;
                    bulbSwitch.setImageResource(R.drawable.bulb_off);
                }
            }
            // The weather tile is shown only when the bean's createdAt value is exactly "1", and
            // it is hidden for null or any other value.
            if (deviceBean.getCreatedAt() != null && deviceBean.getCreatedAt().equalsIgnoreCase("1")) {
                weatherLayout.setVisibility(View.VISIBLE);
            } else {
                weatherLayout.setVisibility(View.GONE);
            }

            ArrayList<CardContent> array_card = deviceBean.getDevices();
            for (int i = 0; i < array_card.size(); i++) {
                CardContent card = array_card.get(i);
                AppLog.info("channel ", card.getSummary());

                // Topics are chosen by keyword in the card summary. A summary containing more than
                // one keyword is taken by the first test that matches, and a later card of the
                // same kind overwrites an earlier one.
                if (card.getSummary().contains("controlChannel"))
                    controlChannelTopic = card.getSummary();
                else if (card.getSummary().contains("commandResponse"))
                    commandResponseTopic = card.getSummary();
                else if (card.getSummary().contains("nightLightChannel"))
                    nightLightChannelTopic = card.getSummary();
            }


        }
    }

    /**
     * Restores everything onPause stopped. It reclaims the MQTT listener, restarts polling when
     * the previous thread has ended, rebuilds the status from cached data and registers for
     * message broadcasts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppLog.warn("on resume", "on resume");
        // Clears the add-device flag in PreferenceStore each time this screen comes back into
        // view.
        prefStore.putBoolean("is_add_halo_inprogress", false);
        MQTTManager.getInstance().setMessageListener(this);
        AppLog.warn("interupt status", " get " + pollThread.isAlive());
        // On the first resume the thread from onCreate is still alive and is kept. After a pause
        // it has been interrupted and ended, so a new one starts with a fresh ping.
        if (!pollThread.isAlive()) {
            AppLog.warn("interupted on resume", "interupted on resume");
            startPolling();
        } else AppLog.warn("not interupted on resume", "not interupted on resume");
        refreshRooms();
        // Registered here and unregistered in onPause, so the pair stays balanced across each
        // visible period.
        registerReceiver(messageReceiver, new IntentFilter("intent_action_onmessage_received"));

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Interrupting ends the poll loop, so no pings are sent or offline marks made while the
        // screen is not visible.
        if (pollThread.isAlive()) {
            AppLog.warn("thread get interupt", "thread get interupt");
            pollThread.interrupt();
        }
        if (messageReceiver != null)
            unregisterReceiver(messageReceiver);
    }

    /**
     * Called through MessageReceiver when a message broadcast arrives. The status is rebuilt from
     * the cached lists rather than from the message.
     */
    @Override
    public void onMessageReceived() {
        AppLog.info("updateUIOnMessageReceived", "updateUIOnMessageReceived");
        refreshRooms();
    }

    /**
     * Runs in two passes. First, every cached room gets its latest alert copied in and the list is
     * saved. Then the room named by the "roomId" extra sets access, title, image and status view,
     * and selectDevice is called. It is skipped once the activity is finishing.
     */
    private void refreshRooms() {
        if (!isFinishing()) {
            List<DeviceDetails> roomsList = new ArrayList<DeviceDetails>(uiHelper.parseHomeList("room_list_pref", this));
            /***
             * Update Priority.
             */
            AppLog.info("room list size", roomsList.size() + " ");
            for (int i = 0; i < roomsList.size(); i++) {
                DeviceDetails roomsInfoBean = roomsList.get(i);
                // HaloUtils supplies the newest alert for the room as a TreeNode. It is used only
                // when its key equals the room's getRoomName value.
                TreeNode highestPriorityAlert = uiHelper.getLatestAlertForOrganization(roomsInfoBean.getRoomName(), this);
                if (highestPriorityAlert != null && highestPriorityAlert.getName() != null) {

                    if (highestPriorityAlert.getKey().equalsIgnoreCase(roomsInfoBean.getRoomName())) {
                        AppLog.info("highestPriorityAlert", "highestPriorityAlert = organization id");
                        HashMap<String, Object> notification = uiHelper.getStatusInfo(highestPriorityAlert.getWidth(), this);
                        String statusText = (String) notification.get("status_message");
                        // With a message value, the node's width, height, value and depth go into
                        // the bean's thumbnail, typeCode, deviceId and signalStrength, which the
                        // second pass reads. Without one, the status text from getStatusInfo is
                        // stored with priority -1, which the second pass treats as good.
                        if (highestPriorityAlert.getValue() != null) {
                            roomsInfoBean.setThumbnail(highestPriorityAlert.getWidth() + "");
                            roomsInfoBean.setTypeCode(highestPriorityAlert.getHeight());
                            roomsInfoBean.setDeviceId(highestPriorityAlert.getValue());
                            roomsInfoBean.setSignalStrength(highestPriorityAlert.getDepth());
                            AppLog.info("highestPriorityAlert.getStatusMessage()", " " + highestPriorityAlert.getValue());
                        } else {
                            roomsInfoBean.setDeviceId(statusText);
                            roomsInfoBean.setSignalStrength(-1);
                        }
                        // The parent node is kept because priority 13 in the second pass reads its
                        // width to choose the alert beneath the silenced state.
                        if (highestPriorityAlert.getParent() != null)
                            roomsInfoBean.setParent(highestPriorityAlert.getParent());
                        roomsList.remove(i);
                        roomsList.add(i, roomsInfoBean);
                    }
                }
            }
            // Saved before the second pass re-reads "room_list_pref", so the lookup below sees the
            // merged alerts.
            String json = gson.toJson(roomsList);
            prefStore.putString("room_list_pref", json);

            if (getIntent().hasExtra("roomId")) {
                AppLog.info("roomId ", "has roomId");
                List<DeviceDetails> rooms = new ArrayList<DeviceDetails>(uiHelper.parseHomeList("room_list_pref", this));
                DeviceDetails roomsInfoBean = null;
                for (int i = 0; i < rooms.size(); i++) {
                    DeviceDetails bean = rooms.get(i);
                    if (bean.getRoomName().equalsIgnoreCase(getIntent().getStringExtra("roomId"))) {
                        roomsInfoBean = bean;
                        break;
                    }

                }
                if (roomsInfoBean != null) {
                    // Full access only when the room's getFirmwareUrl value equals the stored
                    // "userid". Otherwise the settings icon is hidden and readOnlyAccess blocks
                    // the write paths.
                    if (roomsInfoBean.getFirmwareUrl().equalsIgnoreCase(prefStore.getString("userid"))) {
                        readOnlyAccess = false;
                        rightIcon.setVisibility(View.VISIBLE);
                    } else {
                        readOnlyAccess = true;
                        rightIcon.setVisibility(View.INVISIBLE);
                    }
                    roomNameText.setText(roomsInfoBean.getDisplayName());
                    homeName = roomsInfoBean.getDisplayName();
                    // The room picture is looked up only for names in room_array_with_spanish1,
                    // and other names get the custom picture. The first try is a drawable named
                    // after the display name in lower case, with spaces turned into underscores
                    // and apostrophes removed, so "Kid's Room" becomes "kids_room".
                    if (Arrays.asList(getResources().getStringArray(R.array.room_array_with_spanish1)).contains(roomsInfoBean.getDisplayName())) {
                        /**
                         * sets icon images according to home list.
                         */
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        int resId = getResources().getIdentifier("drawable/" + roomsInfoBean.getDisplayName().toLowerCase().replaceAll(" ", "_").replaceAll("'", ""), null, getPackageName());
                        if (resId != 0) {
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
                            roomImage.setImageBitmap(bitmap);
                        } else {
                            // Second try: the name's index in room_array selects the English name
                            // at the same index in room_array_english, which is turned into a
                            // drawable name the same way.
                            String[] imageArray = getResources().getStringArray(R.array.room_array);
                            int imageId = Arrays.asList(imageArray).indexOf(roomsInfoBean.getDisplayName());
                            if (imageId >= 0 && imageId <= imageArray.length - 1) {
                                String[] imageName = getResources().getStringArray(R.array.room_array_english);
                                String fileName = imageName[imageId].toLowerCase().replaceAll(" ", "_").replaceAll("'", "");
                                if (getResources().getIdentifier("drawable/" + fileName, null, getPackageName()) != 0) {
                                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("drawable/" + fileName, null, getPackageName()), options);
                                    roomImage.setImageBitmap(bitmap);
                                } else
                                    roomImage.setImageResource(R.drawable.custom);
                            } else {
                                // Third try: entries of room_array_with_spanish are "name,index"
                                // pairs. The index of the last pair whose name matches picks the
                                // English name, and no match leaves -1 and the custom picture.
                                imageArray = getResources().getStringArray(R.array.room_array_with_spanish);
                                int result = -1;
                                for (String str : imageArray) {
                                    String[] temp = str.split(",");
                                    if (temp[0].equalsIgnoreCase(roomsInfoBean.getDisplayName()))
                                        result = Integer.parseInt(temp[1]);

                                }
                                if (result >= 0) {
                                    String[] imageName = getResources().getStringArray(R.array.room_array_english);
                                    String fileName = imageName[result].toLowerCase().replaceAll(" ", "_").replaceAll("'", "");
                                    if (getResources().getIdentifier("drawable/" + fileName, null, getPackageName()) != 0) {
                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("drawable/" + fileName, null, getPackageName()), options);
                                        roomImage.setImageBitmap(bitmap);
                                    } else
                                        roomImage.setImageResource(R.drawable.custom);
                                } else
                                    roomImage.setImageResource(R.drawable.custom);
                            }


                        }

                    } else
                        roomImage.setImageResource(R.drawable.custom);
                    AppLog.warnFor(this,"alert priority: "+roomsInfoBean.getSignalStrength()+" status: "+roomsInfoBean.getDeviceId());
                    // The status is chosen only when an alert with a priority other than -1 and a
                    // message was merged in. Otherwise the good status and text are shown.
                    if (roomsInfoBean.getSignalStrength() != -1 && roomsInfoBean.getDeviceId() != null) {
                        statusText.setText(HaloUtils.toSmallCaps(roomsInfoBean.getDeviceId()));
                        int statusPriority = roomsInfoBean.getSignalStrength();
                        AppLog.warnFor(this,"alert priority: "+statusPriority+" status msg: "+roomsInfoBean.getDeviceId());
                        // Priority 0 and unknown values show good, and 1 defers to the type code.
                        // Priorities 2 to 5 show battery, 6 shows weather, and 7, 9 and 10 show
                        // CO, where 9 hides the hush button. Priorities 8, 11 and 12 show smoke,
                        // where 11 hides it, and 13 shows silenced.
                        switch (statusPriority) {
                            case 0:
                                showGoodStatus();
                                break;
                            case 1:
                                showAlertByPriority(roomsInfoBean.getTypeCode());
                                break;
                            case 2:
                                showBatteryAlert();
                                break;
                            case 3:
                                showBatteryAlert();
                                break;
                            case 4:
                                showBatteryAlert();
                                break;
                            case 5:
                                showBatteryAlert();
                                break;
                            case 6:
                                showWeatherAlert();
                                break;
                            case 7:
                                showCoAlert(false);
                                break;
                            case 8:
                                showSmokeAlert(false);
                                break;
                            case 9:
                                showCoAlert(true);
                                break;
                            case 10:
                                showCoAlert(false);
                                break;
                            case 11:
                                showSmokeAlert(true);
                                break;
                            case 12:
                                showSmokeAlert(false);
                                break;
                            // The parent alert's width picks which tile stays marked under the
                            // silenced look. For example width 4 selects the smoke tile, and then
                            // showSilencedStatus replaces the strip and circle and hides the hush
                            // button. Widths outside the listed cases mark no tile.
                            case 13:
                                if (roomsInfoBean.getParent() != null) {
                                    switch (roomsInfoBean.getParent().getWidth()) {
                                        case 3:
                                            showCoAlert(false);
                                            break;
                                        case 4:
                                            showSmokeAlert(false);
                                            break;
                                        case 5:
                                            showWeatherAlert();
                                            break;
                                        case 6:
                                            showCoAlert(false);
                                            break;
                                        case 7:
                                            showSmokeAlert(false);
                                            break;
                                        case 18:
                                            showCoAlert(false);
                                            break;
                                        case 19:
                                            showSmokeAlert(false);
                                            break;
                                    }
                                }
                                showSilencedStatus();
                                break;
                            default:
                                showGoodStatus();
                                break;
                        }
                    } else {
                        AppLog.warnFor(this,"else of roomsInfoBean.getAlertPriority() != -1 && roomsInfoBean.getStatus() != null ");
                        statusText.setText(HaloUtils.toSmallCaps(getResources().getString(R.string.status_good)));
                        showGoodStatus();
                    }
                    // Loads the device and topics for this room, then stores the room's ids and
                    // rebinds the drawer, now with the real device flag and etag.
                    selectDevice(roomsInfoBean.getRoomName());
                    homeParentId = roomsInfoBean.getOwnerName();
                    roomId = roomsInfoBean.getRoomName();
                    roomEtag = roomsInfoBean.getDeviceName();
                    roomDrawer.bindRoom(homeName, roomId, roomEtag, homeParentId, readOnlyAccess, deviceId != null ? true : false);

                }
            }
        }
    }

    /**
     * Only a reply on the command-response topic whose payload matches the JSON text below,
     * ignoring case, counts. Its spacing must match exactly. It sets the reply flag at once so the
     * next poll tick reports online, and updates the views on the UI thread.
     */
    @Override
    public void onMessage(String payload, String topicName) {
        AppLog.warn("message arrive room detail", "message arrive room detail");
        // The incoming topic is trimmed before comparing. Until selectDevice sets
        // commandResponseTopic, no message matches.
        if (payload != null && topicName.trim().equalsIgnoreCase(commandResponseTopic)) {
            AppLog.info("on message arrived room detail", "on message arrived room detail");
            if (payload.equalsIgnoreCase("{\"devCtrl\": {\"devActResult\": 11}}")) {
                onlineSinceLastPoll = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDeviceOnline();
                    }
                });
            }

        } else
            AppLog.info("either payload is null ", "either payload is null or topic is different");
    }

    /**
     * Handles the two request tags this screen sends. A room fetch updates the cached room and
     * redraws. A 404 closes the screen after a dialog, and an Unauthorized error renews the
     * session once and fetches again.
     */
    @Override
    public void onResult(String body, String statusAPI, int responseCode) {
        if (statusAPI.equalsIgnoreCase("getOrganizationDetails")) {
            if (body != null) {
                if (responseCode == 200) {
                    try {
                        JSONObject jsonObject1 = new JSONObject(body);
                        // The room object sits under "organization". Its "id" selects the cached
                        // room, which HaloUtils.populateHomeBasic updates before the list is
                        // saved.
                        jsonObject1 = jsonObject1.optJSONObject("organization");

                        AppLog.warn("organization home info ", jsonObject1.toString() + " name " + jsonObject1.optString("organizationName"));
                        List<DeviceDetails> arrayList = new ArrayList<DeviceDetails>(uiHelper.parseHomeList("room_list_pref", this));
                        for (int j = 0; j < arrayList.size(); j++) {
                            DeviceDetails homesBean = arrayList.get(j);
                            if (homesBean.getRoomName().equalsIgnoreCase(jsonObject1.optString("id"))) {
                                AppLog.info("if home info", "if info home");
                                homesBean = uiHelper.populateHomeBasic(homesBean, jsonObject1);
                                arrayList.remove(j);
                                arrayList.add(j, homesBean);
                                break;
                            }
                        }
                        String json = new Gson().toJson(arrayList);
                        prefStore.putString("room_list_pref", json);
                        refreshRooms();
                        // After the redraw, a room with no device still offers to delete the empty
                        // room, but only when access is not read-only.
                        if (deviceId == null && !readOnlyAccess) {
                            uiHelper.showRemoveDialog(getString(R.string.error), getResources().getString(R.string.delete_empty_room), this, roomId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (responseCode == 404) {
                    // The drawer is closed first so the dialog is not shown over it, and its OK
                    // button runs the normal back logic.
                    if (roomDrawer != null && roomDrawer.isDrawerOpen())
                        roomDrawer.closeDrawer();
                    uiHelper.showDialogWithButton(getString(R.string.error_room_not_exist), getString(R.string.ok), this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    });
                } else {
                    try {
                        JSONObject object = new JSONObject(body);
                        // Any other status is read as {"error": {"message": ...}}. Only the
                        // message "Unauthorized" triggers a renewal, and everything else shows the
                        // generic error dialog for the code.
                        String errorMessage = (object.optJSONObject("error")).optString("message");
                        if (errorMessage.equalsIgnoreCase("Unauthorized")) {
                            AppLog.warn("call renew session", "call renew session");
                            apiClient.renewSession(this, apiListener, true, "renew_session");
                        } else uiHelper.showErrorDialog(responseCode, this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        } else if (statusAPI.equalsIgnoreCase("renew_session")) {
            if (body != null) {
                if (responseCode == 200) {
                    try {
                        JSONObject object = new JSONObject(body);
                        AppLog.warn("json response in get", "json response in get");
                        // The new token is stored under "jwt" before the retry, so the repeated
                        // fetch uses it. This retry is made with the roomId field, which
                        // refreshRooms sets.
                        prefStore.putString("jwt", object.optString("jwt"));
                        apiClient.getOrganizationDetails(roomId, this, apiListener, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                    uiHelper.showErrorDialog(responseCode, this);
            } else
                uiHelper.showErrorDialog(responseCode, this);
        }
    }

    /**
     * Static information dialog for the smoke tile, dismissed by its okay button or by cancelling.
     * Any failure while building it is only logged.
     */
    private void showSmokeDialog() {
        try {
            final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.smoke_layout);
            dialog.setCancelable(true);
            dialog.findViewById(R.id.textView_okay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * use to receive sensor data like, coValue and batteryValue.
     *
     * @param deviceId
     * @param payload
     */
    private void onSensorData(String deviceId, String payload) {
        // Payloads from other devices are ignored. The payload is a JSON object whose "e" array
        // holds entries with a name "n" and a value "v". Only coValue and battPercent are shown,
        // and each only while its text is visible.
        if (deviceId.equalsIgnoreCase(this.deviceId)) {
            try {
                JSONObject jsonObject = new JSONObject(payload);
                if (jsonObject.has("e")) {
                    JSONArray array = jsonObject.optJSONArray("e");
                    for (int i = 0; i < array.length(); i++) {
                        AppLog.debug("key", array.optJSONObject(i).optString("n") + " ");
                        AppLog.debug("value", array.optJSONObject(i).optString("v") + " ");
                        // A CO reading is shown as its value followed by the ppm unit, for example
                        // "12 ppm", in the smaller text size used for real values.
                        if (array.optJSONObject(i).optString("n").equalsIgnoreCase("coValue") && coValueText.getVisibility() == View.VISIBLE) {
                            try {
                                coValueText.setTextColor(ContextCompat.getColor(this, R.color.black));
                                coValueText.setText(HaloUtils.toSmallCaps(array.optJSONObject(i).optString("v") + " " + getString(R.string.ppm)));
                                coValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_11));
                            } catch (Exception e) {
                                coValueText.setTextColor(ContextCompat.getColor(this, R.color.black));
                                coValueText.setText(HaloUtils.toSmallCaps(getString(R.string.na)));
                                coValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_13));
                            }
                        }
                        // Keep scanning until the battery reading is found.
                        if (!array.optJSONObject(i).optString("n").equalsIgnoreCase("battPercent"))
                            continue;
                        if (batteryValueText.getVisibility() == View.VISIBLE) {
                            try {
                                // When HaloUtils.isDecimal accepts the value, it is parsed as a
                                // double and the int cast drops the fraction, so "87.6" would show
                                // as 87 %. Otherwise the raw text is shown with " %".
                                if (HaloUtils.isDecimal(array.optJSONObject(i).optString("v"))) {
                                    batteryValueText.setText(HaloUtils.toSmallCaps((int) Double.parseDouble(array.optJSONObject(i).optString("v")) + " %"));
                                    batteryValueText.setTextColor(ContextCompat.getColor(this, R.color.black));
                                    batteryValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_11));
                                } else {
                                    batteryValueText.setText(HaloUtils.toSmallCaps(array.optJSONObject(i).optString("v") + " %"));
                                    batteryValueText.setTextColor(ContextCompat.getColor(this, R.color.black));
                                    batteryValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_11));
                                }

                            } catch (Exception e) {
                                batteryValueText.setText(HaloUtils.toSmallCaps(getString(R.string.na)));
                                batteryValueText.setTextColor(ContextCompat.getColor(this, R.color.black));
                                batteryValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_13));
                            }
                        }
                        // The scan stops at the first battPercent entry, so entries after it,
                        // including any coValue, are not read.
                        break;
                    }
                    // After a scan, a visible value whose text equals the waiting string is
                    // switched to the N/A string. A payload without the reading therefore does not
                    // leave the tile waiting.
                    if (coValueText.getVisibility() == View.VISIBLE && coValueText.getText().toString().equalsIgnoreCase(getString(R.string.waiting))) {
                        coValueText.setText(HaloUtils.toSmallCaps(getString(R.string.na)));
                        coValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_13));
                    }
                    if (batteryValueText.getVisibility() == View.VISIBLE && batteryValueText.getText().toString().equalsIgnoreCase(getString(R.string.waiting))) {
                        batteryValueText.setText(HaloUtils.toSmallCaps(getString(R.string.na)));
                        batteryValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_13));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


}
