/*
 * Lets the user pick one of seven weather radio stations for a device and save it. onCreate finds
 * the device's control topic, id, stored station and sameNumberClass in the saved device, room and
 * home lists, publishes a rescan request over MQTT and builds the rows. Scan replies in onMessage
 * set each station's health value, sort the stations best first and decide whether three or all
 * rows show. Done publishes the chosen station, then runs an API chain in onResult that writes it
 * to the device record and to the stored device list before leaving. selectedStation,
 * stationSelected and savedStation carry the choice between these paths.
 */
package com.sysaLor.halo.WeatherRadio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.HomeActivity;
import com.sysaLor.halo.HomeListScreen;
import com.sysaLor.halo.R;
import com.sysaLor.halo.adapter.WeatherStationAdapter;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.HostDevice;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.util.HaloCommandSender;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.mqtt_new.MQTTManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherRadioStations extends AppCompatActivity implements View.OnClickListener, WeatherStationAdapter.StationActionListener,
        ResponseListener, MQTTManager.MessageListener {

    /**
     * Set to this screen in onCreate and not cleared anywhere in this class.
     */
    public static Activity activity = null;
    private HaloUtils dialogHelper;
    private PreferenceStore preferences;
    private ListView stationList;
    private WeatherStationAdapter stationAdapter;
    private List<HostDevice> stations;
    private String deviceId;
    private TextView doneButton, rescanButton;
    /**
     * Icon-name value of the device's home, found through the room and home lists in onCreate. It
     * stays null when there is no match or the stored value is the text "null", and Done then
     * sends "0" in its place.
     */
    private String sameNumberClass = null;
    /**
     * Starts as an empty HostDevice that only carries the stored station number. A row click or
     * onStationAction replaces it with that row's object, so its station number is what Done sends
     * and what the back arrow compares with savedStation.
     */
    private HostDevice selectedStation;
    /**
     * Gates Done: it turns true when the stored station matches a row in loadStations or when the
     * user picks a row, and nothing sets it back to false.
     */
    private boolean stationSelected = false;
    private ProgressDialog progressDialog;
    private ApiClient requestManager;
    private ResponseListener apiCallback;
    /**
     * Set by Rescan and not cleared; once true, scan replies no longer trim the list to three
     * rows.
     */
    private boolean scanRequested;
    /**
     * Station number read from the stored device at open, left at 0 when no mode is stored; the
     * back arrow treats any difference from it as an unsaved change.
     */
    private int savedStation;

    /**
     * Built from the device serial in onCreate; while it is null, rescan requests and station
     * sends are skipped.
     */
    private String controlTopic = null;
    private HaloCommandSender mqttPublisher;
    /**
     * Created with the activity on the main thread, so the timeout below runs on the UI thread.
     */
    private Handler handler = new Handler();
    private String radioEvent01, radioEvent02;

    /**
     * Fallback for a scan reply that never comes: it builds the adapter from the unsorted stations
     * so the list still appears, and closes the progress dialog. Once onMessage has already done
     * both, it has no effect.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (stationAdapter == null)
                setupAdapter();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new HaloUtils(this);
        dialogHelper.initLanguage();
        setContentView(R.layout.weather_radio_stations);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity = this;

        // initViews must run before the extras are read, because it creates preferences and
        // selectedStation, which both lookup branches below use.
        setupToolbar();
        initViews();

        // Opened from setup: the device is the one saved under halo_device_id. Its firmware field
        // holds the room id, the room's owner name matches a home's room name, and that home's
        // icon name becomes sameNumberClass.
        if (getIntent().hasExtra("class")) {
            if (getIntent().getStringExtra("class").equalsIgnoreCase("AlmostDone")) {
                AppLog.info("class", " class ");
                controlTopic = "xi/blue/v1/YOUR_XIVELY_ACCOUNT_ID/d/" + preferences.getString("halo_device_id") + "/controlChannel";
                deviceId = preferences.getString("halo_device_id");
                List<HomeInfo2> storedDevices = dialogHelper.parseDeviceList("device_list_pref", WeatherRadioStations.this);
                AppLog.info("storedDevices.size() weather radio", storedDevices.size() + "  ");
                for (int i = 0; i < storedDevices.size(); i++) {
                    HomeInfo2 deviceBean = storedDevices.get(i);
                    AppLog.info("deviceBean.getDeviceId()  weather radio", deviceBean.getSerial());
                    if (deviceBean.getSerial().equalsIgnoreCase(preferences.getString("halo_device_id"))) {
                        String roomId = deviceBean.getFirmware();
                        radioEvent01 = deviceBean.getStatus();
                        radioEvent02 = deviceBean.getAlarm();
                        if (deviceBean.getMode() != null) {
                            // The stored mode must be numeric text, or parseInt throws
                            // NumberFormatException. Example: mode "4" preselects station 4 and
                            // sets savedStation to 4.
                            selectedStation.setRadioStation(Integer.parseInt(deviceBean.getMode()));
                            savedStation = Integer.parseInt(deviceBean.getMode());
                        }
                        List<DeviceDetails> storedRooms = dialogHelper.parseHomeList("room_list_pref", WeatherRadioStations.this);
                        AppLog.info("storedRooms.size()", storedRooms.size() + "  ");
                        for (int j = 0; j < storedRooms.size(); j++) {
                            DeviceDetails roomInfoBean = storedRooms.get(j);
                            AppLog.info("roominfobean.getroomname()", roomInfoBean.getDisplayName() + " id: " + roomInfoBean.getRoomName());
                            if (roomInfoBean.getRoomName().equalsIgnoreCase(roomId)) {
                                List<DeviceDetails> homesInfoBean = dialogHelper.parseHomeList("home_list_pref", WeatherRadioStations.this);
                                for (int k = 0; k < homesInfoBean.size(); k++) {
                                    DeviceDetails homesInfoBean1 = homesInfoBean.get(k);
                                    if (homesInfoBean1.getRoomName().equalsIgnoreCase(roomInfoBean.getOwnerName())) {
                                        if (homesInfoBean1.getIconName() != null && !homesInfoBean1.getIconName().equalsIgnoreCase("null")) {
                                            sameNumberClass = homesInfoBean1.getIconName();
                                            AppLog.info("same number class", "same number class: " + sameNumberClass);

                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

        // Opened for a room: sameNumberClass comes from the room's home as above, and the device
        // is the first one whose firmware field equals the roomId. If both extras are present,
        // these values overwrite the ones found above.
        if (getIntent().hasExtra("roomId")) {
            AppLog.info("roomId", "room id : " + getIntent().getStringExtra("roomId"));
            List<DeviceDetails> storedRooms = dialogHelper.parseHomeList("room_list_pref", WeatherRadioStations.this);
            AppLog.info("storedRooms.size()", storedRooms.size() + "  ");
            for (int j = 0; j < storedRooms.size(); j++) {
                DeviceDetails roomInfoBean = storedRooms.get(j);
                AppLog.info("roominfobean.getroomname()", roomInfoBean.getDisplayName() + " id: " + roomInfoBean.getRoomName());
                if (roomInfoBean.getRoomName().equalsIgnoreCase(getIntent().getStringExtra("roomId"))) {
                    DeviceDetails roomsInfoBean1 = roomInfoBean;
                    AppLog.info("roomsInfoBean1.getParentId() ", "roomsInfoBean1.getParentId(): " + roomsInfoBean1.getOwnerName());
                    List<DeviceDetails> homesInfoBean = dialogHelper.parseHomeList("home_list_pref", WeatherRadioStations.this);
                    for (int k = 0; k < homesInfoBean.size(); k++) {
                        DeviceDetails homesInfoBean1 = homesInfoBean.get(k);
                        if (homesInfoBean1.getRoomName().equalsIgnoreCase(roomsInfoBean1.getOwnerName())) {
                            if (homesInfoBean1.getIconName() != null && !homesInfoBean1.getIconName().equalsIgnoreCase("null")) {
                                sameNumberClass = homesInfoBean1.getIconName();
                                AppLog.info("same number class", "same number class: " + sameNumberClass);

                            }
                        }
                    }
                }
            }
            List<HomeInfo2> storedDevices = dialogHelper.parseDeviceList("device_list_pref", WeatherRadioStations.this);
            AppLog.info("storedDevices.size() weather radio", storedDevices.size() + "  ");
            for (int i = 0; i < storedDevices.size(); i++) {
                HomeInfo2 deviceBean = storedDevices.get(i);
                AppLog.info("deviceBean.getDeviceId()  weather radio", deviceBean.getSerial());
                if (deviceBean.getFirmware().equalsIgnoreCase(getIntent().getStringExtra("roomId"))) {
                    radioEvent01 = deviceBean.getStatus();
                    radioEvent02 = deviceBean.getAlarm();
                    if (deviceBean.getMode() != null) {
                        selectedStation.setRadioStation(Integer.parseInt(deviceBean.getMode()));
                        savedStation = Integer.parseInt(deviceBean.getMode());
                    }
                    deviceId = deviceBean.getSerial();
                    controlTopic = "xi/blue/v1/YOUR_XIVELY_ACCOUNT_ID/d/" + deviceBean.getSerial() + "/controlChannel";
                    AppLog.info("topic weather radio ", controlTopic);
                    AppLog.info("radio event 01 weather radio ", radioEvent01);
                    AppLog.info("radio event 02 weather radio ", radioEvent02);
                    // Only the first matching device is used.
                    break;

                }
            }


        }

        // Publishes a rescan and arms a 20 second timeout before the rows exist. The adapter is
        // built later, by the first scan reply or by the timeout.
        waitForResponse(20000);
        loadStations();
        // Both branches show the button; only its label differs, Save when opened from a menu and
        // Done otherwise.
        if (getIntent().hasExtra("menu")) {
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setText(getResources().getString(R.string.save));
            getSupportActionBar().setTitle(getResources().getString(R.string.weather_radio));
        } else {
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setText(getResources().getString(R.string.done));
            getSupportActionBar().setTitle(getResources().getString(R.string.weather_radio));
        }
    }

    /**
     * Does nothing without a control topic. Otherwise it shows the existing progress dialog or
     * creates one, then replaces any pending timeout so only the newest wait can fire (20 s at
     * open, 15 s on rescan). Finally it asks the device to rescan its radio stations.
     */
    private void waitForResponse(int time) {
        if (controlTopic != null) {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            } else {
                progressDialog = HaloUtils.createProgressDialog(WeatherRadioStations.this);
            }
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, time);
            mqttPublisher.publishRescanRadio(controlTopic);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scan replies are delivered to this screen only between onResume and onPause; replies
        // that arrive while it is paused are not handled here.
        MQTTManager.getInstance().setMessageListener(WeatherRadioStations.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MQTTManager.getInstance().setMessageListener(null);
    }

    /**
     * Save runs the Done path through performClick. Discard goes back, which does nothing when the
     * screen was opened with disableBackButton.
     */
    private void showUnsavedChangesDialog() {
        final ContextThemeWrapper themedContext = new ContextThemeWrapper(WeatherRadioStations.this,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        AlertDialog.Builder alert = new AlertDialog.Builder(themedContext);
        alert.setCancelable(false);
        alert.setInverseBackgroundForced(true);
        alert.setMessage(getResources().getString(R.string.unsaved_changes)).setPositiveButton(getResources().getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            doneButton.performClick();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    dialog.cancel();
                    onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alert.create().show();
    }

    public void setupToolbar() {
        doneButton = (TextView) findViewById(R.id.right_title);
        doneButton.setText(getResources().getString(R.string.done));
        doneButton.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleSmall13);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= 21)
            toolbar.setPadding(0, dialogHelper.getStatusBarHeight(this), 0, 0);

        if (getIntent().hasExtra("disableBackButton")) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: with stored station 4 (savedStation 4), tapping station 2 gives 2,
                // which differs from 4, so the unsaved-changes prompt appears. With no row chosen,
                // the comparison uses selectedStation's initial number.
                if (selectedStation.getRadioStation() != savedStation) {
                    showUnsavedChangesDialog();
                } else {
                    onBackPressed();
                }
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.weather_radio));
    }

    /**
     * Builds seven rows numbered 1 to 7. Row i takes frequency index i - 1, so station 1 is
     * 162.400 and station 7 is 162.550, in 25 kHz steps. Each row copies the control topic and
     * sameNumberClass as they stand now, so both must be resolved before this runs.
     */
    public void loadStations() {
        stations = new ArrayList<>();
        String[] radioFrequency = new String[]{"162.400 Mhz", "162.425 Mhz", "162.450 Mhz", "162.475 Mhz",
                "162.500 Mhz", "162.525 Mhz", "162.550 Mhz"};
        for (int i = 1; i <= 7; i++) {
            HostDevice weatherStationBean = new HostDevice();
            weatherStationBean.setName(getResources().getString(R.string.station) + " " + i);
            weatherStationBean.setFrequency(radioFrequency[i - 1]);
            weatherStationBean.setRadioStation(i);
            weatherStationBean.setTopic(controlTopic);
            weatherStationBean.setSameNumber(sameNumberClass);
            AppLog.verbose("weatherStationBean.getRadioStation()", weatherStationBean.getRadioStation() + " ");

            // A stored station number from 1 to 7 marks its row and enables Done without a click.
            if (i == selectedStation.getRadioStation()) {
                AppLog.warn("selected station: ", "Station : " + i + "  this.weatherStationBean.getRadioStation()" + selectedStation.getRadioStation());
                weatherStationBean.setSelected(true);
                stationSelected = true;
            } else {
                AppLog.warn("selected station false: ", "Station not selected: " + i);
                weatherStationBean.setSelected(false);
            }
            stations.add(weatherStationBean);
        }

        stationList = (ListView) findViewById(R.id.station_list);
        stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row object itself becomes selectedStation, so later health updates and
                // sorting act on that same object.
                selectedStation = ((HostDevice) parent.getItemAtPosition(position));
                ((WeatherStationAdapter) stationList.getAdapter()).selectStation(position, false, selectedStation);
                stationSelected = true;
            }
        });
    }

    /**
     * Shows all rows when the selected station number is above 3, and only the first three
     * otherwise. Example: stored station 5 gives seven rows so its row can be reached, while
     * station 2 gives three. It is built only once, by the timeout or by the first scan reply.
     */
    private void setupAdapter() {
        stationAdapter = new WeatherStationAdapter(WeatherRadioStations.this, R.layout.weather_station_items, stations);
        stationList.setAdapter(stationAdapter);
        if (selectedStation.getRadioStation() > 3) {
            stationAdapter.setCount(stations.size());
        } else {
            stationAdapter.setCount(3);
        }

    }

    /**
     * Called from onCreate before any extras are read; these objects must exist before the device
     * lookup and loadStations use them.
     */
    private void initViews() {
        apiCallback = this;
        requestManager = new ApiClient(this);
        preferences = new PreferenceStore(this);
        mqttPublisher = new HaloCommandSender();
        selectedStation = new HostDevice();

        rescanButton = (TextView) findViewById(R.id.rescan);
        rescanButton.setOnClickListener(this);

    }

    /**
     * Done publishes the station over MQTT first, then starts the API chain that stores it. The
     * API chain is skipped while no station is selected, but runs even if nothing was published.
     */
    @Override
    public void onClick(View view) {
        if (view == doneButton) {
            AppLog.warn("isDefaultSelected", stationSelected + " ");
            sendSelectedStation();
            // In this case sendSelectedStation has already shown the please-select alert.
            if (!stationSelected) {
                return;
            }
            if (dialogHelper.isNetworkAvailable()) {
                if (progressDialog != null) {
                    progressDialog.show();
                } else {
                    progressDialog = HaloUtils.createProgressDialog(WeatherRadioStations.this);
                }
                // Starts the save chain; the reply comes back in onResult under the getDeviceInfo
                // tag.
                requestManager.getDeviceInfo(this, deviceId, false, apiCallback);

            } else {
                dialogHelper.showNoInternetDialog(this);
            }
        } else if (view == rescanButton) {
            // Rescan waits 15 seconds instead of 20, and scanRequested makes later replies keep
            // the full list instead of trimming it to three rows.
            waitForResponse(15000);
            scanRequested = true;
            if (stationAdapter != null) {
                // When the adapter already exists, the full list shows right away.
                stationAdapter.setCount(stations.size());
            }
        }
    }

    /**
     * Sends the chosen station number on the control topic, using "0" when no sameNumberClass was
     * found, then the same fixed weather radio command that back navigation sends. Without a topic
     * nothing is published, but the caller still runs the API chain.
     */
    private void sendSelectedStation() {
        if (stationSelected) {

            if (controlTopic != null) {
                if (sameNumberClass != null) {
                    AppLog.warn("send radio station1", "topic: " + controlTopic + " radioEnable1: " + selectedStation.getRadioEnable() + " station : "
                            + selectedStation.getRadioStation() + " same number: " + sameNumberClass);
                    mqttPublisher.publishRadioStation(controlTopic, selectedStation.getRadioStation(), sameNumberClass);
                } else {
                    AppLog.warn("same number null", "same number null");
                    mqttPublisher.publishRadioStation(controlTopic, selectedStation.getRadioStation(), "0");
                }
                mqttPublisher.publishWeatherRadio(controlTopic, 0, -1, "-2");
            } else {
                AppLog.info("topic null", "topic is null");
            }

        } else {
            dialogHelper.showAlertDialog(getResources().getString(R.string.please_select_default_radio), this);
        }
    }


    @Override
    public void onBackPressed() {
        // Back navigation is blocked when the screen was opened with "disableBackButton"
        if (!getIntent().hasExtra("disableBackButton")) {
            super.onBackPressed();
            // Publishes after super.onBackPressed, so the command goes out as the screen closes,
            // with the same fixed arguments that Done uses.
            mqttPublisher.publishWeatherRadio(controlTopic, 0, -1, "-2");
        }
    }

    /**
     * Adapter callback with the same effect as a row click, except that it passes true to
     * selectStation.
     */
    @Override
    public void onStationAction(HostDevice weatherStationBean, int position) {

        selectedStation = weatherStationBean;
        ((WeatherStationAdapter) stationList.getAdapter()).selectStation(position, true, weatherStationBean);
        stationSelected = true;
    }

    /**
     * Dispatches on the request tag passed back as url. The chain is getDeviceInfo, then
     * update_halo_language, then the stored list update and exit. A 401 on either request renews
     * the session, and a successful renewal stores the new token and restarts from getDeviceInfo.
     * Other failures close the dialog and then show an error when opened from a menu, or go to
     * exitToHome otherwise.
     */
    @Override
    public void onResult(String response, String url, int status) {
        if (url.equalsIgnoreCase("renew_session")) {
            if (response != null) {
                if (status == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        AppLog.warnFor(this, "JWT received");
                        preferences.putString("jwt", jsonObject.optString("jwt"));
                        if (dialogHelper.isNetworkAvailable()) {
                            requestManager.getDeviceInfo(this, deviceId, false, apiCallback);
                        } else {
                            if (progressDialog != null)
                                progressDialog.dismiss();

                            dialogHelper.showNoInternetDialog(this);
                        }
                    } catch (JSONException e) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        e.printStackTrace();
                    }
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    if (getIntent().hasExtra("menu")) {
                        dialogHelper.showErrorDialog(status, this);
                    } else {
                        exitToHome();
                    }
                }
            } else {
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (getIntent().hasExtra("menu")) {
                    dialogHelper.showErrorDialog(status, this);
                } else {
                    exitToHome();
                }
            }
        } else if (url.equalsIgnoreCase("getDeviceInfo")) {
            if (response != null) {
                if (status == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject deviceObject = jsonObject.optJSONObject("device");
                        AppLog.warnFor(this, "version: " + deviceObject.optString("version"));
                        if (dialogHelper.isNetworkAvailable()) {
                            // Sends the selected station together with the device's current
                            // version; -1 and nulls are passed for the other fields.
                            requestManager.updateHaloLanguage(this, -1, null, null,
                                    selectedStation.getRadioStation(), deviceObject.optString("version"), deviceId, false, apiCallback);
                        } else {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            dialogHelper.showNoInternetDialog(this);
                        }
                    } catch (JSONException e) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        e.printStackTrace();
                    }
                } else if (status == 401) {
                    if (dialogHelper.isNetworkAvailable()) {
                        requestManager.renewSession(this, apiCallback, false, "renew_session");
                    } else {
                        dialogHelper.showNoInternetDialog(this);
                    }
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    if (getIntent().hasExtra("menu")) {
                        dialogHelper.showErrorDialog(status, this);
                    } else {
                        exitToHome();
                    }
                }
            } else {
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (getIntent().hasExtra("menu")) {
                    dialogHelper.showErrorDialog(status, this);
                } else {
                    exitToHome();
                }
            }
        } else if (url.equalsIgnoreCase("update_halo_language")) {
            if (response != null) {
                if (status == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject deviceObject = jsonObject.optJSONObject("device");
                        // Works on a copy of the stored device list. The device whose serial
                        // equals the returned id gets the returned language, version and station,
                        // and the whole list is saved back as JSON, so the next open reads this
                        // station as the stored one.
                        List<HomeInfo2> list_deviceBean = new ArrayList<>(dialogHelper.parseDeviceList("device_list_pref", WeatherRadioStations.this));
                        AppLog.info("room list size", list_deviceBean.size() + " ");
                        for (int i = 0; i < list_deviceBean.size(); i++) {
                            HomeInfo2 deviceBean = list_deviceBean.get(i);
                            if (deviceBean.getSerial().equalsIgnoreCase(deviceObject.optString("id"))) {
                                deviceBean.setSignal(deviceObject.optInt("haloLanguage"));
                                deviceBean.setModel(deviceObject.optString("version"));
                                deviceBean.setMode(deviceObject.optString("radioStation"));
                                // Remove then add at the same index keeps the list order. The loop
                                // does not stop, so every device with that serial is updated.
                                list_deviceBean.remove(i);
                                list_deviceBean.add(i, deviceBean);
                            }
                        }
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        String listJson = gson.toJson(list_deviceBean);
                        preferences.putString("device_list_pref", listJson);

                        if (progressDialog != null)

                            progressDialog.dismiss();
                        exitToHome();
                    } catch (JSONException e) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        e.printStackTrace();
                    }
                } else if (status == 401) {
                    if (dialogHelper.isNetworkAvailable()) {
                        requestManager.renewSession(this, apiCallback, false, "renew_session");
                    } else {
                        dialogHelper.showNoInternetDialog(this);
                    }
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    if (getIntent().hasExtra("menu")) {
                        dialogHelper.showErrorDialog(status, this);
                    } else {
                        exitToHome();
                    }
                }
            } else {
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (getIntent().hasExtra("menu")) {
                    dialogHelper.showErrorDialog(status, this);
                } else {
                    exitToHome();
                }
            }
        }


    }

    /**
     * From a menu this just goes back. Otherwise a confirm dialog leads home: to HomeActivity for
     * the given homeParentId, clearing activities above it, or to HomeListScreen in a fresh task
     * when that extra is absent. Either way, this screen finishes.
     */
    private void exitToHome() {
        if (getIntent().hasExtra("menu")) {
            onBackPressed();
        } else {
            dialogHelper.showConfirmDialog(null,
                    getString(R.string.you_will_be_able_to),
                    getString(R.string.ok), null,
                    WeatherRadioStations.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (getIntent().hasExtra("homeParentId")) {
                                Intent intent = new Intent(WeatherRadioStations.this, HomeActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("id", getIntent().getStringExtra("homeParentId"));
                                startActivity(intent);
                                finish();
                            } else {
                                Intent intent = new Intent(WeatherRadioStations.this, HomeListScreen.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
        }
    }

    @Override
    public void onMessage(final String message, String topic) {
        // Only replies on the command response channel for this device are handled, and nothing is
        // handled until deviceId has been resolved.
        if (message != null && deviceId != null) {
            if (topic.equalsIgnoreCase(String.format(getResources().getString(R.string.command_response_channel), deviceId))) {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    // Example: station 3 reads key "c2". Stations with no key keep their previous
                    // health value. A non-integer value throws JSONException, and then the whole
                    // message is dropped.
                    if (jsonObject.has("weather")) {
                        JSONObject weatherStatsObject = jsonObject.getJSONObject("weather");
                        // Values are keyed by zero-based channel index: c0 for station 1, and so on
                        for (HostDevice weatherStationBean : stations) {
                            if (weatherStatsObject.has(String.format("c%d", weatherStationBean.getRadioStation() - 1))) {
                                weatherStationBean.setHealthCheck(weatherStatsObject.getInt(String.format("c%d", weatherStationBean.getRadioStation() - 1)));
                            }
                        }
                    }
                    // Highest health check value first
                    Collections.sort(stations, new Comparator()
                    {
                        @Override
                        public int compare(Object s1, Object s2) {
                            return compareStations((HostDevice) s1, (HostDevice) s2);
                        }

                        public int compareStations(HostDevice station1, HostDevice station2) {
                            // Compares station2 against station1, which reverses the natural
                            // order. Example: healths 10 and 40 give a positive result, so the
                            // station with 40 moves ahead. Sorting happens even when the reply has
                            // no weather object.
                            return Integer.valueOf(station2.getHealthCheck()).compareTo(Integer.valueOf(station1.getHealthCheck()));
                        }
                    });
                    // The adapter is touched on the UI thread: the first reply creates it, and
                    // later replies refresh it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (stationAdapter == null)
                                setupAdapter();
                            else {
                                stationAdapter.notifyDataSetChanged();
                            }
                            // Unless Rescan was pressed, the list shows three rows when the
                            // selected station ranks among the top three by health, and all rows
                            // otherwise. Example: if the selected station 6 sorts to position 5,
                            // all seven rows show. The check reads three entries, which
                            // loadStations provides.
                            if (!scanRequested) {
                                boolean isDefaultSelected = false;
                                for (int i = 0; i < 3; i++) {
                                    if (stations.get(i).getRadioStation() == selectedStation.getRadioStation()) {
                                        isDefaultSelected = true;
                                        break;
                                    }
                                }
                                if (!isDefaultSelected)
                                    stationAdapter.setCount(stations.size());
                                else
                                    stationAdapter.setCount(3);

                            }
                            // Closes the wait dialog. The pending timeout still fires later, but
                            // it finds the adapter built and the dialog closed.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
