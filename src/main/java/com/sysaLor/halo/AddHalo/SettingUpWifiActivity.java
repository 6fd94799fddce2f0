/*
 * Runs the last step of adding a device: it logs in, creates a room under the parent home, links
 * the device to that room, then waits for the device to answer over MQTT. Control passes through
 * onResult, which branches on the request key ("renew_session", "createRoom", "associate",
 * "renew_session_associate") and starts the next request. After association succeeds,
 * onConnectionChanged subscribes to the device topics and starts a four-second ping; onMessage
 * finishes once a command response carries devActResult 11. A timeout runnable, the retry counters
 * and showFailure end the flow on failure, and cleanup stops the handlers, timer and listeners.
 */
package com.sysaLor.halo.AddHalo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sysaLor.halo.HomeActivity;
import com.sysaLor.halo.R;
import com.sysaLor.halo.mqtt_new.MQTTManager;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.EndpointRequestTask;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloCommandSender;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingUpWifiActivity extends AppCompatActivity implements View.OnClickListener, ResponseListener, MQTTManager.ConnectionListener, MQTTManager.MessageListener {
    private ImageView closeIcon, haloIcon;
    private HaloUtils utils;
    private ApiClient roomManager;
    private PreferenceStore prefs;
    private ResponseListener callback;
    private Gson gson;
    /**
     * roomId stays null until room creation returns 200; the association, cancel and failure paths
     * check it to decide whether a room must be deleted. controlTopic is set once MQTT connects,
     * and the ping task reads it.
     */
    private String roomId = null, controlTopic;
    /**
     * Set once the flow has ended by success, cancel or room deletion; later callbacks check it so
     * they start nothing new.
     */
    private boolean finished;
    /**
     * Also set by showFailure, so it blocks a second failure report as well as marking a user
     * cancel.
     */
    private boolean userCancelled;
    private Timer timer;
    /**
     * False during the first 15-second wait and true during the following 90-second wait; the
     * timeout runnable uses it to tell its first run from its second.
     */
    private boolean timeoutReached;
    private Handler timeoutHandler;
    private Handler pollHandler;
    /**
     * Set only after a successful association, so onConnectionChanged ignores connection events
     * that happen before then or after the first subscription.
     */
    private boolean awaitingMqttConnect;
    /**
     * Runs on the Timer thread, not the UI thread. It catches every exception because an uncaught
     * exception in a TimerTask cancels the whole java.util.Timer and would stop later pings.
     */
    TimerTask pingTask = new TimerTask() {
        @Override
        public void run() {
            try {
                // controlTopic is null until onConnectionChanged builds it, so a run before the
                // connection sends nothing.
                if (controlTopic != null) {
                    mqttHelper.publishPing(controlTopic);
                }
            } catch (Exception e) {

            }
        }
    };
    private HaloCommandSender mqttHelper;
    /**
     * Set only by the close icon; showFailure does nothing when it is set.
     */
    private boolean cancelRequested = false;
    /**
     * Counts association requests actually sent. The value -1 is a stop marker written by cancel
     * and cleanup, and the association runnable treats it as the end.
     */
    private int associationAttempts = 0;

    /**
     * Shared by login and room creation. It is reset to 0 after each successful login, so room
     * creation gets a fresh budget of attempts.
     */
    private int retryCount = 0;

    /**
     * Scheduled 15 seconds after start. Its first run switches the screen to the "adding to home"
     * texts and reposts itself for 90 seconds. Its second run reports a ping failure, so the
     * device has about 105 seconds in all to answer.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!timeoutReached) {
                getSupportActionBar().setTitle(getResources().getString(R.string.setting_up_room));
                ((TextView) findViewById(R.id.top_text)).setText(getResources().getString(R.string.adding_to_home));
                findViewById(R.id.bottom_text).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.textView1)).setTextColor(ContextCompat.getColor(SettingUpWifiActivity.this, R.color.black_50));
                // The repost happens before the flag is set. Both lines run on the main thread, so
                // the next run still sees the flag as true.
                timeoutHandler.postDelayed(this, 1000 * 90);
                timeoutReached = true;
            } else {
                showFailure(3);
            }
        }
    };

    /**
     * Posted four seconds after each scheduleAssociationCheck call. associateHalo increments the
     * counter only when the network is up, so attempts 1 through 18 are sent; the next run sees 18
     * > 17 and fails with code 2.
     */
    Runnable associationRunnable = new Runnable() {
        @Override
        public void run() {
            // limit association attempts
            if (associationAttempts > 17 || associationAttempts == -1 || finished || userCancelled) {
                showFailure(2);
            } else {
                associateHalo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before setupToolbar and initHelpers, because both look up views
        // with findViewById.
        super.onCreate(savedInstanceState);
        utils = new HaloUtils(this);
        utils.initLanguage();
        setContentView(R.layout.activity_setting_up_wifi);
        setupToolbar();
        // initHelpers sets callback to this activity; the delayed login below passes that field,
        // so the order matters.
        initHelpers();

        // renew session and then create a room
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fires three seconds after creation; a successful login then leads to room
                // creation through onResult.
                renewSession(SettingUpWifiActivity.this, callback, "renew_session");
            }
        }, 3000);
    }

    // login
    public void renewSession(Context context, ResponseListener callback, String key) {
        // Counts every call, including the retries below. Without network, the method calls itself
        // at once with no delay: retryCount goes 1, 2, 3, and the third call reports failure code
        // 1.
        retryCount++;
        if (utils.isNetworkAvailable()) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("emailAddress", prefs.getString("email"));
            params.put("password", prefs.getString("password"));
            params.put("accountId", "YOUR_XIVELY_ACCOUNT_ID");
            HashMap<String, String> headerParams = new HashMap<>();
            headerParams.put("Content-Type", "application/json");
            new EndpointRequestTask(context, callback, "https://id.xively.com:443/api/v1/auth/login-user", key, params, headerParams).execute();
        } else {
            if (retryCount >= 3) {
                prefs.putInt(getString(R.string.pref_add_halo_failed_status_code), 301);
                showFailure(1);
                utils.showNoInternetDialog(context);
            } else {
                renewSession(SettingUpWifiActivity.this, callback, "renew_session");
            }
        }
    }

    /**
     * Registers this activity as the shared MQTTManager's connection and message listener. It arms
     * the 15-second timeout, starts the spinning icon, and creates the Timer that later runs
     * pingTask.
     */
    private void initHelpers() {
        callback = this;
        roomManager = new ApiClient(this);
        prefs = new PreferenceStore(this);
        gson = new Gson();
        MQTTManager.getInstance().setConnectionListener(this);
        MQTTManager.getInstance().setMessageListener(this);
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutRunnable, 15000);
        pollHandler = new Handler();
        haloIcon = (ImageView) findViewById(R.id.halo_icon);
        haloIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
        timer = new Timer();
        mqttHelper = new HaloCommandSender();
    }

    /**
     * On Lollipop and later, the toolbar is padded down by the status bar height so its content
     * sits below the status bar.
     */
    public void setupToolbar() {
        closeIcon = (ImageView) findViewById(R.id.right_icon);
        closeIcon.setImageResource(R.drawable.top_cross);
        closeIcon.setOnClickListener(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setPadding(0, utils.getStatusBarHeight(this), 0, 0);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(getResources().getString(R.string.setting_up_wifi));
    }

    /**
     * The close icon is the only way out, because onBackPressed does nothing. Cancel sets the
     * flags first so that any failure report after it does nothing. If a room exists, deleteRoom
     * gets the progress dialog and handles the exit.
     */
    @Override
    public void onClick(View v) {
        if (v == closeIcon) {
            cancelRequested = true;
            userCancelled = true;
            associationAttempts = -1;
            // Stops polling, the timeout and the ping, and detaches the MQTT listeners before the
            // exit starts.
            cleanup(false, 1);
            ProgressDialog pd = HaloUtils.createProgressDialog(this);
            if (roomId != null && !finished) {
                finished = true;
                userCancelled = true;
                roomManager.deleteRoom(roomId, this, getIntent().getStringExtra("home_name"), getIntent().getStringExtra("homeParentId"),
                        true, pd);
            } else {
                // No room exists to delete, so the dialog is closed here and the activity returns
                // to the home screen of the parent home, when one was given.
                if (pd != null) {
                    pd.dismiss();
                }
                if (!finished) {
                    userCancelled = true;
                    finished = true;
                    if (getIntent().hasExtra("homeParentId")) {
                        Intent i = new Intent(this, HomeActivity.class);
                        // CLEAR_TOP reuses a HomeActivity already in the back stack and drops the
                        // screens above it.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("id", getIntent().getStringExtra("homeParentId"));
                        startActivity(i);
                    }
                    finish();
                }
            }
        }
    }

    /**
     * The source key passed with each EndpointRequestTask picks the branch. Each branch either
     * starts the next request, schedules another association check or calls showFailure.
     */
    @Override
    public void onResult(String result, String source, int statusCode) {
        if (source.equalsIgnoreCase("renew_session")) {
            if (result != null) {
                // A 200 login stores the jwt field. It then resets retryCount and starts room
                // creation, which sends that token as a Bearer header.
                if (statusCode == 200) {
                    try {
                        JSONObject json1 = new JSONObject(result);
                        AppLog.warn("json response in get", "json response in get, jwt received");
                        prefs.putString("jwt", json1.optString("jwt"));
                        retryCount = 0;
                        retryRoomCreation();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-200 or empty login response retries until retryCount reaches 3, then
                    // fails with code 1.
                    if (retryCount >= 3) {
                        showFailure(1);
                    } else {
                        renewSession(SettingUpWifiActivity.this, callback, "renew_session");
                    }
                }
            } else {
                if (retryCount >= 3) {
                    showFailure(1);
                } else {
                    renewSession(SettingUpWifiActivity.this, callback, "renew_session");
                }
            }
        } else if (source.equalsIgnoreCase("createRoom")) {
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    AppLog.warn("create room response", jsonObject.toString());
                    // On 200, the id inside the "organization" object becomes roomId. The new room
                    // is appended to the stored room list so later room names count it.
                    if (statusCode == 200) {
                        JSONObject organizationObject = jsonObject.optJSONObject("organization");
                        AppLog.warn("room id", organizationObject.optString("id"));
                        roomId = organizationObject.optString("id");
                        ArrayList<DeviceDetails> roomlist = new ArrayList<DeviceDetails>();
                        DeviceDetails roominfobeaninput = new DeviceDetails();
                        roominfobeaninput = utils.populateHomeBasic(roominfobeaninput, organizationObject);
                        List<DeviceDetails> storedRooms = utils.parseHomeList("room_list_pref", this);
                        AppLog.info("storedRooms.size()", storedRooms.size() + "  ");
                        for (int i = 0; i < storedRooms.size(); i++) {
                            DeviceDetails roominfobean = storedRooms.get(i);
                            AppLog.info("roominfobean.getroomname()", roominfobean.getDisplayName() + " id: " + roominfobean.getRoomName());
                            roomlist.add(roominfobean);
                        }
                        roomlist.add(roominfobeaninput);
                        String json = gson.toJson(roomlist);
                        prefs.putString("room_list_pref", json);
                        // The close icon is disabled while the create request is in flight and is
                        // enabled again here.
                        closeIcon.setEnabled(true);
                        if (!finished && !userCancelled) {
                            scheduleAssociationCheck();
                        } else {
                        }
                    } else if (statusCode == 401) {
                        AppLog.warn("call renew session", "call renew session");
                        // A 401 is handled by logging in again with a fresh retry budget; that
                        // login's success creates the room anew.
                        retryCount = 0;
                        renewSession(SettingUpWifiActivity.this, callback, "renew_session");

                    } else {
                        // Other statuses and empty responses retry creation. After a reset,
                        // attempts run with retryCount 1, 2 and 3, and the next failure reports
                        // code 1.
                        if (retryCount >= 3) {
                            showFailure(1);
                        } else {
                            retryRoomCreation();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (retryCount >= 3) {
                    showFailure(1);
                } else {
                    retryRoomCreation();
                }

            }
        } else if (source.equalsIgnoreCase("associate")) {
            if (result != null) {
                if (statusCode == 200) {
                    // Starts from a copy of the stored device list, so the new device can replace
                    // an entry with the same serial before the list is saved again.
                    ArrayList<HomeInfo2> devicelist = new ArrayList<HomeInfo2>();
                    List<HomeInfo2> storedDevices = utils.parseDeviceList("device_list_pref", this);
                    AppLog.info("storedDevices.size()", storedDevices.size() + "  ");
                    for (int i = 0; i < storedDevices.size(); i++) {
                        HomeInfo2 deviceBean = storedDevices.get(i);
                        AppLog.info("deviceBean.getDeviceId()", deviceBean.getSerial());
                        devicelist.add(deviceBean);
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        if (roomId != null) {
                            HomeInfo2 homeBasic = new HomeInfo2();
                            if (!utils.isEmptyOrNull(jsonObject.optString("id"))) {
                                // Keeps the last added device id only when the response carries a
                                // non-empty id.
                                prefs.putString("recent_added_device_id", jsonObject.optString("id"));
                            }

                            homeBasic = utils.populateDevice(homeBasic, jsonObject);
                            for (int i = 0; i < devicelist.size(); i++) {
                                if (devicelist.get(i).getSerial().equalsIgnoreCase(jsonObject.optString("id"))) {
                                    AppLog.warn("update device data", "update device data");
                                    devicelist.remove(i);
                                }
                            }
                            // createdAt is filled from the stored temp_device_version, and the
                            // same value goes to updateDeviceVersion together with the version
                            // from the response.
                            homeBasic.setCreatedAt(prefs.getString("temp_device_version"));
                            devicelist.add(homeBasic);
                            String json = gson.toJson(devicelist);
                            prefs.putString("device_list_pref", json);
                            roomManager.updateDeviceVersion(this, prefs.getString("temp_device_version"), jsonObject.optString("version"), jsonObject.optString("id"), false, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The flag is set before connecting, so onConnectionChanged acts only on
                    // connections made after this point.
                    awaitingMqttConnect = true;
                    MQTTManager.getInstance().init(this);
                    MQTTManager.getInstance().scheduleConnect();
                } else if (statusCode == 400) {
                    try {
                        JSONObject object = new JSONObject(result);
                        if (!object.optBoolean("success")) {
                            // Only an invalid-JWT message triggers a new login, under its own key
                            // so that its result resumes association instead of room creation.
                            // Other 400 bodies with success false just poll again.
                            if (object.optString("message").equalsIgnoreCase("Not a valid JWT in authorization header")) {
                                if (utils.isNetworkAvailable()) {
                                    HashMap<String, Object> params = new HashMap<>();
                                    params.put("emailAddress", prefs.getString("email"));
                                    params.put("password", prefs.getString("password"));
                                    params.put("accountId", "YOUR_XIVELY_ACCOUNT_ID");
                                    HashMap<String, String> headerParams = new HashMap<>();
                                    headerParams.put("Content-Type", "application/json");
                                    new EndpointRequestTask(SettingUpWifiActivity.this, callback, "https://id.xively.com:443/api/v1/auth/login-user",
                                            "renew_session_associate", params, headerParams).execute();
                                } else {
                                    utils.showNoInternetDialog(this);
                                }

                            } else {
                                if (roomId != null) {
                                    scheduleAssociationCheck();
                                } else {
                                    AppLog.info("room id null", "room id null");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other status or an empty response polls again after four seconds; the
                    // attempt limit in the association runnable ends the loop.
                    if (roomId != null) {
                        scheduleAssociationCheck();
                    } else {
                        AppLog.info("room id null", "room id null");
                    }
                }
            } else {
                if (roomId != null) {
                    scheduleAssociationCheck();
                } else {
                    AppLog.info("room id null", "room id null");
                }
            }
        } else if (source.equalsIgnoreCase("renew_session_associate")) {
            if (result != null) {
                // After a fresh token, association polling resumes. Any failure of this login ends
                // at once with code 2, without the retry budget used by the first login.
                if (statusCode == 200) {
                    try {
                        JSONObject json1 = new JSONObject(result);
                        AppLog.warn("json response in get", "json response in get, jwt received");
                        prefs.putString("jwt", json1.optString("jwt"));
                        if (roomId != null) {
                            AppLog.info("room id in renew session :", "room id in renew session: " + roomId);
                            scheduleAssociationCheck();
                        } else {
                            AppLog.info("room id null", "room id null");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showFailure(2);
                }
            } else {
                showFailure(2);
            }
        }
    }

    /**
     * Increments retryCount before each try. A room_type extra is preferred; if only room_name
     * exists, it is passed as both name and type. With neither extra, or after finish or cancel,
     * nothing is sent.
     */
    private void retryRoomCreation() {
        retryCount++;
        if (getIntent().hasExtra("room_type") && !finished && !userCancelled) {
            createRoom(getIntent().getStringExtra("room_name"), getIntent().getStringExtra("room_type"));
        } else if (getIntent().hasExtra("room_name") && !finished && !userCancelled) {
            createRoom(getIntent().getStringExtra("room_name"), getIntent().getStringExtra("room_name"));
        }
    }

    /**
     * cleanup nulls the handler and the runnable, so once the flow is torn down this call
     * schedules nothing.
     */
    private void scheduleAssociationCheck() {
        if (pollHandler != null && associationRunnable != null) {
            pollHandler.postDelayed(associationRunnable, 1000 * 4);
        }
    }

    /**
     * Links the stored device id to roomId using the current jwt. The result returns to onResult
     * under the "associate" key.
     */
    public void associateHalo() {
        if (utils.isNetworkAvailable()) {
            associationAttempts++;
            HashMap<String, Object> params = new HashMap<>();
            AppLog.info("snding device id and room id", prefs.getString("halo_device_id")+" room id: "+roomId);
            params.put("deviceId", prefs.getString("halo_device_id"));
            params.put("organizationId", roomId);
            HashMap<String, String> headerParams = new HashMap<>();
            headerParams.put("Content-Type", "application/json");
            headerParams.put("Authorization", "Bearer " + prefs.getString("jwt"));
            new EndpointRequestTask(this, callback, "https://backend.example/api/association/start-association-with-code", "associate", params, headerParams).execute();
        } else {
            // Offline attempts do not raise associationAttempts, so they are not counted against
            // the 18-attempt limit.
            utils.showNoInternetDialog(this);
            // retry later through the limited association check
            scheduleAssociationCheck();
        }


    }

    /**
     * Requires a homeParentId extra; without it, the call only logs. Offline calls retry through
     * retryRoomCreation until retryCount reaches 3.
     */
    private void createRoom(String roomname, String roomtype) {

        if (getIntent().hasExtra("homeParentId")) {
            if (utils.isNetworkAvailable()) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("accountId", "YOUR_XIVELY_ACCOUNT_ID");
                params.put("organizationTemplateId", "YOUR_ORGANIZATION_TEMPLATE_ID");


                params.put("parentId", getIntent().getStringExtra("homeParentId"));
                // Counts stored rooms whose owner name equals the parent id. With two such rooms
                // the name starts "Room 3". The parent id, user id and a random number from 1 to
                // 999999 are added to it.
                int counter = 0;
                List<DeviceDetails> roomlist = new ArrayList<>();
                List<DeviceDetails> storedRoomDevice = utils.parseHomeList("room_list_pref", this);
                roomlist.addAll(storedRoomDevice);
                for (int i = 0; i < roomlist.size(); i++) {
                    if (roomlist.get(i).getOwnerName().equalsIgnoreCase(getIntent().getStringExtra("homeParentId"))) {
                        counter++;
                    }
                }
                params.put("name", "Room " + (counter + 1) + " " +
                        getIntent().getStringExtra("homeParentId") + " " + prefs.getString("userid") + " " + HaloUtils.randomInRange(1, 999999));
                counter++;
                // The logged name draws its own random number, so it can differ from the name
                // actually sent.
                AppLog.warn("name", "Room " + (counter) + " " +
                        getIntent().getStringExtra("homeParentId") + " " + prefs.getString("userid") + " " + HaloUtils.randomInRange(1, 999999));
                params.put("organizationName", roomname);

                if (roomtype != null) {
                    params.put("roomType", roomtype);
                }

                HashMap<String, String> headerParams = new HashMap<>();
                headerParams.put("Content-Type", "application/json");
                headerParams.put("Authorization", "Bearer " + prefs.getString("jwt"));
                AppLog.warn("jwt ", "Bearer token attached");
                // Disabled during the request so a cancel cannot start while creation is
                // unresolved; it is enabled again on a 200 result.
                closeIcon.setEnabled(false);
                new EndpointRequestTask(this, callback, "https://blueprint.xively.com:443/api/v1/organizations", "createRoom", params, headerParams).execute();
            } else {
                if (retryCount >= 3) {
                    showFailure(1);
                    utils.showNoInternetDialog(this);
                } else {
                    retryRoomCreation();
                }
            }

        } else {
            AppLog.warn("home name parent id null", "home name : home name parent id null");
        }
    }

    /**
     * Hides the close icon, then runs only if no cancel or earlier failure came first. Setting
     * userCancelled makes later calls return early. Codes: 1 room creation or login (301), 2
     * association (302), 3 no device response (302). The status and reason are stored in
     * preferences for the failure screen.
     */
    private void showFailure(int failCode) {

        if (closeIcon != null) {
            closeIcon.setVisibility(View.INVISIBLE);
        }

        if (cancelRequested || userCancelled) {

        } else {
            cancelRequested = false;
            userCancelled = true;
            // Stops all polling, the timeout, the ping and the MQTT listeners before the failure
            // path runs, so nothing reports twice.
            cleanup(false, 1);
            switch (failCode) {
                case 0:
                    prefs.putInt(getString(R.string.pref_add_halo_failed_status_code), 301);
                    prefs.putString("reason_of_fail", "No Internet Connection");
                    // falls through
                case 1:
                    prefs.putInt(getString(R.string.pref_add_halo_failed_status_code), 301);
                    prefs.putString("reason_of_fail", "Create Room API Failed");
                    utils.startFailedToAddHalo(this, getIntent().getStringExtra("homeParentId"));
                    break;
                case 2:
                    prefs.putInt(getString(R.string.pref_add_halo_failed_status_code), 302);
                    prefs.putString("reason_of_fail", "Association Failed");
                    // A room that was already created is deleted through roomManager. Otherwise
                    // the failure screen starts directly.
                    if (roomId != null && !finished) {
                        if (closeIcon != null) {
                            closeIcon.setVisibility(View.INVISIBLE);
                        }
                        roomManager.deleteRoom(roomId, this, getIntent().getStringExtra("home_name"), getIntent().getStringExtra("homeParentId"), false, null);
                    } else {
                        if (!finished) {
                            utils.startFailedToAddHalo(this, getIntent().getStringExtra("homeParentId"));
                        }
                    }
                    break;
                case 3:
                    prefs.putInt(getString(R.string.pref_add_halo_failed_status_code), 302);
                    prefs.putString("reason_of_fail", "Ping Halo Failed");
                    if (!finished) {
                        AppLog.info("delete room", "room id: " + roomId);
                        if (roomId != null && !finished) {
                            if (closeIcon != null) {
                                closeIcon.setVisibility(View.INVISIBLE);
                            }
                            roomManager.deleteRoom(roomId, this, getIntent().getStringExtra("home_name"), getIntent().getStringExtra("homeParentId"), false, null);
                        } else {
                            if (!finished) {
                                utils.startFailedToAddHalo(this, getIntent().getStringExtra("homeParentId"));
                            }
                        }
                    } else {

                    }
                    break;
            }
        }


    }

    /**
     * Acts only on the first connect after association; it clears the flag at once so later
     * reconnects don't subscribe again or schedule pingTask twice. A TimerTask that is already
     * scheduled throws if scheduled again.
     */
    @Override
    public void onConnectionChanged(boolean connected) {
        AppLog.info("on message connected connecting halo screen", "on message connected connecting halo screen");
        if (connected && awaitingMqttConnect) {
            // Mode 0 stops only association polling. The timeout keeps running, so the device must
            // still answer before it fires a second time.
            cleanup(false, 0);
            awaitingMqttConnect = false;
            String halocommandResponseTopic = "xi/blue/v1/YOUR_XIVELY_ACCOUNT_ID/d/" + prefs.getString("halo_device_id") + "/commandResponse";
            // All six topics follow one pattern built from the stored device id. Only
            // commandResponse is handled in onMessage.
            controlTopic = "xi/blue/v1/YOUR_XIVELY_ACCOUNT_ID/d/" + prefs.getString("halo_device_id") + "/controlChannel";
            String nightLightChannel = "xi/blue/v1/YOUR_XIVELY_ACCOUNT_ID/d/" + prefs.getString("halo_device_id") + "/nightLightChannel";
            AppLog.info("subscription topic", halocommandResponseTopic + " ");
            MQTTManager.getInstance().subscribe(controlTopic);
            MQTTManager.getInstance().subscribe(halocommandResponseTopic);
            MQTTManager.getInstance().subscribe(nightLightChannel);

            String devInformationTopic = "xi/blue/v1/YOUR_XIVELY_ACCOUNT_ID/d/" + prefs.getString("halo_device_id") + "/devInformation";
            String alertChannelTopic = "xi/blue/v1/YOUR_XIVELY_ACCOUNT_ID/d/" + prefs.getString("halo_device_id") + "/alertChannel";
            String sensorChannelTopic = "xi/blue/v1/YOUR_XIVELY_ACCOUNT_ID/d/" + prefs.getString("halo_device_id") + "/sensorChannel";
            MQTTManager.getInstance().subscribe(devInformationTopic);
            MQTTManager.getInstance().subscribe(alertChannelTopic);
            MQTTManager.getInstance().subscribe(sensorChannelTopic);
            AppLog.info("controlChannelTopic topic", controlTopic + " ");
            startControlPing();
        }
    }

    /**
     * When the stored device version is "1", a rescan-radio command goes out first. Pings then
     * start after one second and repeat every four seconds until cleanup cancels the timer.
     */
    public void startControlPing() {
        if (!finished) {
            controlTopic = "xi/blue/v1/YOUR_XIVELY_ACCOUNT_ID/d/" + prefs.getString("halo_device_id") + "/controlChannel";
            if (prefs.getString("temp_device_version").equalsIgnoreCase("1")) {
                mqttHelper.publishRescanRadio(controlTopic);
            }
            timer.scheduleAtFixedRate(pingTask, 1000, 1000 * 4);
        }
    }

    /**
     * Mode 0 stops association polling only. Mode 1 also stops the timeout, the timer and the ping
     * task, and detaches the MQTT listeners. Other values do nothing. Fields are nulled, so
     * repeated calls are harmless and later scheduling calls do nothing.
     */
    private void cleanup(boolean animate, int from) {
        switch (from) {
            case 0:
                if (pollHandler != null) {
                    pollHandler.removeCallbacks(associationRunnable);
                    pollHandler = null;
                    associationRunnable = null;
                }
                associationAttempts = -1;
                break;
            case 1:
                if (pollHandler != null) {
                    pollHandler.removeCallbacks(associationRunnable);
                    pollHandler = null;
                    associationRunnable = null;
                }

                if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    timeoutHandler = null;
                    timeoutRunnable = null;
                }
                associationAttempts = -1;

                // A cancelled Timer can't be reused, so it is dropped here and not restarted.
                if (timer != null) {
                    AppLog.warn("thread ping interupt", "thread ping interupt");
                    timer.purge();
                    timer.cancel();
                    timer = null;
                }

                if (pingTask != null) {
                    pingTask.cancel();
                    pingTask = null;

                }
                AppLog.info("on destroy ", "on destroy connecting halo to wifi called ");
                MQTTManager.getInstance().setConnectionListener(null);
                MQTTManager.getInstance().setMessageListener(null);
                // Clearing the animation is posted to the UI thread because callers can run on
                // other threads, such as the MQTT callbacks.
                if (animate) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            haloIcon.clearAnimation();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Handles only this device's commandResponse topic, and only while the flow is unfinished. The
     * payload must be valid JSON with a devCtrl object.
     */
    @Override
    public void onMessage(String message, String topic) {
        if (message != null && topic.trim().equalsIgnoreCase("xi/blue/v1/YOUR_XIVELY_ACCOUNT_ID/d/" + prefs.getString("halo_device_id") + "/commandResponse") &&!finished) {
            AppLog.info("on message arrived almost done", "on message arrived almost done");
            if (utils.isValidJson(message)) {
                try {
                    JSONObject resultObj = new JSONObject(message);
                    AppLog.info("payload response ", resultObj.toString() + " ");
                    JSONObject cmdObj = resultObj.optJSONObject("devCtrl");
                    int devActResult = cmdObj.optInt("devActResult");
                    AppLog.info("devActResult ", devActResult + " ");
                    // 11 is the only devActResult value that completes setup. Any other value is
                    // logged, and the ping and timeout go on.
                    if (devActResult == 11) {
                        finished = true;
                        // finished is set before cleanup so that a timeout or callback still
                        // queued sees the flow as done.
                        cleanup(true, 1);
                        AppLog.info("halo ", "halo ");
                        Intent i = new Intent(this, AddHaloResultActivity.class);
                        if (getIntent().hasExtra("homeParentId")) {
                            i.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                        }
                        startActivity(i);
                        finish();
                    } else {
                        AppLog.info("result else", "result else");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            AppLog.info("either payload is null ", "either payload is null or topic is different");
        }

    }

    /**
     * Tears everything down and clears the icon animation, so that no handler, timer or listener
     * outlives the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanup(true, 1);
        utils.init(this);
    }

    /**
     * Empty on purpose, so back is ignored; leaving goes through the close icon, which cancels and
     * cleans up.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        utils.init(this);
    }
}
