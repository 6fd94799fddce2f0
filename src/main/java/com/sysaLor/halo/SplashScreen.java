/*
 * Runs the app's launch screen. It sets the language, drops any live MQTT connection and then
 * routes the user. A logged-out user is sent to the tutorial or the login screen after a delay.
 * For a logged-in user, onResult chains requests by service tag: a session renewal, then the home,
 * room and device lists. Each reply parses its JSON into the shared homes, rooms or devices list,
 * saves it to PreferenceStore and starts the next request, until a branch calls navigateToHome. A
 * separate base-organization request, whose reply is not ordered with the others, stores the
 * default home that navigateToHome reads.
 */
package com.sysaLor.halo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.sysaLor.halo.model.CardContent;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.network.TimedGetTask;
import com.sysaLor.halo.halotutorials.TutorialActivity;
import com.sysaLor.halo.mqtt_new.MQTTManager;
import com.sysaLor.halo.pushnotifications.CustomApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity implements ResponseListener {
    private boolean firstLaunch = true;
    private com.sysaLor.halo.network.ApiClient sessionManager;
    private PreferenceStore preferences;
    private com.google.gson.Gson gson;
    /**
     * homes is cleared before each home-list reply is parsed; rooms is only appended to, so
     * entries add up if the room list is fetched more than once.
     */
    private ArrayList<DeviceDetails> homes,rooms;
    /**
     * Besides holding parsed devices for the device-list preference, its size sets the delay used
     * in navigateToHome.
     */
    private ArrayList<HomeInfo2> devices;
    /**
     * Always this activity; it is passed to every request so each reply comes back to onResult
     * with its service tag.
     */
    private ResponseListener callback;
    private HaloUtils appHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.warn("language ", Locale.getDefault().getLanguage() + " ");
        appHelper = new HaloUtils(this);
        appHelper.init(SplashScreen.this);
        appHelper.initLanguage();
        setContentView(R.layout.splash_screen);
        // Keeps the display on while the splash screen waits for the network chain.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Closes an existing MQTT session before the chain starts; most branches that end the
        // chain call init and scheduleConnect again before leaving.
        if(MQTTManager.getInstance().isConnected()){
            MQTTManager.getInstance().disconnect(false);
        }
        gson = new com.google.gson.Gson();
        homes = new ArrayList<>();
        rooms = new ArrayList<>();
        devices = new ArrayList<>();
        // Must be set before checkSessionAndRoute and fetchBaseOrganization, which both hand it to
        // the network layer.
        callback = this;
        sessionManager = new com.sysaLor.halo.network.ApiClient(this);
        preferences = new PreferenceStore(this);
        // Switch to keep-alive mode 3 when the stored SKK network is the current one
        if ((preferences.getInt("is_skk_initialized") == 2) && !preferences.getString("skk_ssid").equalsIgnoreCase("") && !preferences.getString("skk_bssid").equalsIgnoreCase("") &&((CustomApplication) this.getApplicationContext()).isConnectedToWifi(preferences.getString("skk_bssid"), preferences.getString("skk_ssid"))){
            AppLog.warn("keep alive 3","keep alive 3");
            com.sysaLor.halo.network.ApiClient.startKeepAlive(3);
        }
        // Clears the stored alert list and the add-in-progress flag on every launch, so neither
        // survives a restart.
        preferences.putString("alert_list_pref", "");
        preferences.putBoolean("is_add_halo_inprogress",false);
        // Routing starts first; the base-organization request below is sent right after and its
        // reply can arrive before or after the renewal reply.
        checkSessionAndRoute();

        fetchBaseOrganization();
    }

    /* A logged-in user renews the session first.
     * After 3 seconds a logged-out user goes to the tutorial on the first launch
     * and to the login screen otherwise. */
    public void checkSessionAndRoute() {
        // The reply arrives in onResult tagged renew_session and drives the rest of the launch for
        // a logged-in user.
        if (preferences.getBoolean("is_loggedIn")) {
            sessionManager.renewSession(SplashScreen.this,callback,false,"renew_session");
        }

        // The runnable reads is_loggedIn again when it fires, so for a logged-in user it does
        // nothing and navigation is left to onResult.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!preferences.getBoolean("is_loggedIn")) {

                    if (!preferences.getBoolean("is_first_download")) {
                        // Set before the tutorial opens, so only the very first logged-out launch
                        // sees it: launch one goes to the tutorial, launch two and later go to
                        // login.
                        preferences.putBoolean("is_first_download", true);
                        Intent i = new Intent(SplashScreen.this, TutorialActivity.class);
                        startActivity(i);
                        finish();

                    } else {
                        Intent i = new Intent(SplashScreen.this, LoginActivity.class);
                        startActivity(i);
                        finish();
                    }

                }
            }
        }, 3000);
    }

    /**
     * Dispatches on the service tag. A resultCode of -1 logs out for any tag. A 200 reply
     * continues the chain, and other codes show an error or message dialog.
     */
    @Override
    public void onResult(String result, String serviceType, int resultCode) {
        // Reset on every reply; for the home list it is also persisted so navigateToHome can read
        // it later.
        int count = 0;
        if (resultCode == -1) {
            appHelper.logout(this);

        } else if (serviceType.equalsIgnoreCase("renew_session")) {
            if (result != null) {
                if (resultCode == 200) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        AppLog.warnFor(SplashScreen.this,"json response in get");
                        // The new token replaces the stored one and is what later requests send.
                        preferences.putString("jwt", jsonObject.optString("jwt"));
                        // With no base organization stored the lists are not fetched and
                        // navigateToHome runs on the count saved by an earlier launch.
                        if (! preferences.getString("base_organization").equalsIgnoreCase(""))
                            sessionManager.fetchHomeList(this, callback, false);
                        else
                            navigateToHome();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-200 body that is valid JSON shows its message field; anything else
                    // gets the generic dialog for the status code.
                    if (appHelper.isValidJson(result)) {
                        JSONObject json = null;
                        try {
                            json = new JSONObject(result);
                            appHelper.showAlertDialog(json.optString("message"), SplashScreen.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        appHelper.showErrorDialog(resultCode, SplashScreen.this);
                    }

                }

            } else {
                appHelper.showErrorDialog(resultCode, SplashScreen.this);
            }

        } else if (serviceType.equalsIgnoreCase("getHomeList")) {
            JSONArray resultArray;
            if (result != null) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                    if (resultCode == 200) {
                        // Expects organizations with a results array and a meta count; any
                        // exception while reading them ends in the catch below, which only prints
                        // the trace.
                        JSONObject organization = json.optJSONObject("organizations");
                        resultArray = organization.optJSONArray("results");
                        JSONObject meta = organization.optJSONObject("meta");
                        count = meta.optInt("count");
                        // navigateToHome branches on this value: 0 opens NoHomeActivity, 1 opens
                        // HomeActivity directly, larger values consult the default home.
                        preferences.putInt("count", meta.optInt("count"));
                        if (count != 0) {
                            // Cleared so a retry after a 401 renewal rebuilds the list instead of
                            // appending duplicates.
                            homes.clear();

                            for (int i = 0; i < resultArray.length(); i++) {

                                JSONObject data = resultArray.optJSONObject(i);
                                String id = data.optString("id");
                                String parentId = data.optString("parentId");
                                String name = data.optString("organizationName");
                                int homeImageID = data.optInt("homeImageID");
                                AppLog.warnFor(SplashScreen.this,"id : " + id + " parent id : " + parentId + " name : " + data.optString("name") + " home image id " + data.optInt("homeImageID"));

                                DeviceDetails device = new DeviceDetails();

                                device = appHelper.populateHome(device, data);

                                // Overwrites the device id set by populateHome with the
                                // status_good string resource for every home.
                                device.setDeviceId(getResources().getString(R.string.status_good));

                                AppLog.infoFor(this,"same number splash :" +data.optString("sameNumber"));
                                homes.add(device);


                            }
                            // The whole list is stored as JSON; navigateToHome reads it back
                            // through parseHomeList to match the default home.
                            String json1 = gson.toJson(homes);
                            preferences.putString("home_list_pref", json1);

                            // The meta count and the array length are separate values; a non-zero
                            // count with an empty results array takes the else path.
                            if (homes.size() > 0) {
                                sessionManager.fetchRoomList(this, callback, false);
                            }
                            else {
                                // Removing the key keeps an empty list from an older launch from
                                // being read by other screens.
                                preferences.remove("home_list_pref");
                                MQTTManager.getInstance().init(SplashScreen.this);
                                MQTTManager.getInstance().scheduleConnect();
                                navigateToHome();
                            }


                        } else {
                            preferences.remove("home_list_pref");
                            MQTTManager.getInstance().init(SplashScreen.this);
                            MQTTManager.getInstance().scheduleConnect();
                            navigateToHome();
                        }
                    } else if (resultCode == 401) {
                        AppLog.warnFor(this,"call renew session");
                        sessionManager.renewSession(this, callback, false,"getHomeList_renew_session");
                    }

                    else {
                        appHelper.showErrorDialog(resultCode, SplashScreen.this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                appHelper.showErrorDialog(resultCode, SplashScreen.this);
            }

        } else if (serviceType.equalsIgnoreCase("getRoomList")) {
            if (result != null) {
                if (resultCode == 200) {
                    JSONObject json = null;
                    try {
                        JSONArray resultArray;
                        json = new JSONObject(result);
                        JSONObject organization = json.optJSONObject("organizations");
                        resultArray = organization.optJSONArray("results");
                        JSONObject meta = organization.optJSONObject("meta");
                        count = meta.optInt("count");
                        // Same layout as the home list, but each entry is built with
                        // populateHomeBasic and rooms is not cleared first.
                        if (count != 0) {
                            for (int i = 0; i < resultArray.length(); i++) {

                                JSONObject data = resultArray.optJSONObject(i);
                                String id = data.optString("id");
                                String parentId = data.optString("parentId");
                                String name = data.optString("organizationName");
                                int homeImageID = data.optInt("homeImageID");
                                AppLog.warnFor(SplashScreen.this,"homeDetailJson id : " + id + " parent id : " + parentId + " name : " + data.optString("name") + " home image id " + data.optInt("homeImageID"));
                                DeviceDetails device = new DeviceDetails();
                                device = appHelper.populateHomeBasic(device, data);
                                rooms.add(device);


                            }
                            String json1 = gson.toJson(rooms);
                            preferences.putString("room_list_pref", json1);


                            if (rooms.size() > 0){

                                // Only a non-empty room list goes on to fetch devices.
                                sessionManager.fetchDeviceList(SplashScreen.this,callback,false);
                            }
                            else {
                                // With no rooms, the device list is removed too, so device data
                                // from an earlier launch is not left behind.
                                preferences.remove("room_list_pref");
                                preferences.remove("device_list_pref");
                                AppLog.infoFor(SplashScreen.this,"connect splash");
                                MQTTManager.getInstance().init(SplashScreen.this);
                                MQTTManager.getInstance().scheduleConnect();
                                navigateToHome();
                            }

                        } else {
                            preferences.remove("room_list_pref");
                            preferences.remove("device_list_pref");
                            MQTTManager.getInstance().init(SplashScreen.this);
                            MQTTManager.getInstance().scheduleConnect();
                            navigateToHome();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    appHelper.showErrorDialog(resultCode, SplashScreen.this);
                }

            } else {
                appHelper.showErrorDialog(resultCode, SplashScreen.this);
            }
        }
        else if (serviceType.equalsIgnoreCase("getDeviceList")) {
            if (result != null) {
                if (resultCode == 200) {
                    JSONObject json = null;
                    try {
                        JSONArray resultArray;
                        json = new JSONObject(result);
                        JSONObject devicesJson = json.optJSONObject("devices");
                        resultArray = devicesJson.optJSONArray("results");
                        JSONObject meta = devicesJson.optJSONObject("meta");
                        count = meta.optInt("count");
                        if (count != 0) {
                            for (int i = 0; i < resultArray.length(); i++) {

                                JSONObject data = resultArray.optJSONObject(i);
                                String id = data.optString("id");
                                String organizationId = data.optString("organizationId");
                                String accountId = data.optString("accountId");
                                String version = data.optString("version");
                                AppLog.warnFor(SplashScreen.this,"device id : " +  data.optString("id"));

                                 HomeInfo2 deviceData = new HomeInfo2();
                                deviceData =  appHelper.populateDevice(deviceData,data);
                                devices.add(deviceData);


                            }
                            // An empty parse removes the key instead of storing an empty JSON
                            // array.
                            if(devices.size() > 0) {
                                String json1 = gson.toJson(devices);
                                preferences.putString("device_list_pref", json1);
                            }
                            else{
                                preferences.remove("device_list_pref");
                            }

                            // Reads the just-stored list back and only logs each device serial and
                            // channel titles; it does not affect routing.
                            if(!preferences.getString("device_list_pref").equalsIgnoreCase("")) {
                                List<HomeInfo2> storedDevices = appHelper.parseDeviceList("device_list_pref", this);
                                AppLog.infoFor(SplashScreen.this,"storedDevices.size() " +storedDevices.size()+ "  ");
                                for (int i=0;i<storedDevices.size();i++){
                                    HomeInfo2 deviceBean = storedDevices.get(i);
                                    AppLog.infoFor(SplashScreen.this, "deviceBean.getDeviceId()" + deviceBean.getSerial());
                                    ArrayList<CardContent> channelList = deviceBean.getDevices();
                                    for (int j = 0; j < channelList.size(); j++){
                                        AppLog.infoFor(SplashScreen.this,"channel :"+ channelList.get(j).getTitle());
                                    }
                                }

                            }
                            // Reached for any 200 reply with a non-zero count, whether or not
                            // devices were parsed.
                            MQTTManager.getInstance().init(SplashScreen.this);
                            MQTTManager.getInstance().scheduleConnect();
                            navigateToHome();



                        } else {
                            preferences.remove("device_list_pref");
                            MQTTManager.getInstance().init(SplashScreen.this);
                            MQTTManager.getInstance().scheduleConnect();
                            navigateToHome();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if(resultCode == 404) {
                    MQTTManager.getInstance().init(SplashScreen.this);
                    MQTTManager.getInstance().scheduleConnect();
                    navigateToHome();
                }
                else{
                    appHelper.showErrorDialog(resultCode, SplashScreen.this);
                }

            } else {
                appHelper.showErrorDialog(resultCode, SplashScreen.this);
            }
        }

        else if (serviceType.equalsIgnoreCase("getHomeList_renew_session")) {
            if (result != null) {
                if (resultCode == 200) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        AppLog.warn("json response in get", "json response in get");
                        preferences.putString("jwt", jsonObject.optString("jwt"));
                        sessionManager.fetchHomeList(SplashScreen.this, callback, false);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                } else {
                    try {
                        appHelper.showErrorDialog(resultCode,SplashScreen.this);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }

            } else {
                appHelper.showErrorDialog(resultCode, SplashScreen.this);
            }
        }
        else if (serviceType.equalsIgnoreCase("getBaseOrganizationDetails")){
            if (result != null) {
                        try {
                            if (appHelper.isValidJson(result)) {
                                JSONObject json = new JSONObject(result);
                                AppLog.warnFor(SplashScreen.this, "getBaseOrganizationDetail " + json.toString());
                                if (resultCode == 200) {
                                    JSONObject organization = json.optJSONObject("organization");
                                    AppLog.warn("base organization", organization.optString("version") + " default home: " + organization.optString("defaultHome"));
                                    preferences.putString("base_organization_version", organization.optString("version"));
                                    preferences.putString("default_home", organization.optString("defaultHome"));
                                }


                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }

            }
        }


    /**
     * Reads the stored count. Zero opens NoHomeActivity at once. Otherwise it waits devices.size()
     * times 200 ms before choosing a home screen, so 5 devices give a 1000 ms wait and no devices
     * give no wait.
     */
    public void navigateToHome() {
        if (preferences.getInt("count") != 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(preferences.getInt("count") == 1) {
                        Intent i = new Intent(SplashScreen.this, HomeActivity.class);
                        // Clearing the task removes the splash screen from the back stack, so Back
                        // does not return to it.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        overridePendingTransition(R.anim.right_slide_in,R.anim.left_side_out);
                    } else if(preferences.getString("default_home").equalsIgnoreCase("") || preferences.getString("default_home").equalsIgnoreCase("-1") || preferences.getString("default_home").equalsIgnoreCase("null")) {
                        Intent i = new Intent(SplashScreen.this, HomeListScreen.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        overridePendingTransition(R.anim.right_slide_in,R.anim.left_side_out);
                    } else {
                        // Looks for a stored home whose room name equals default_home. The first
                        // match opens HomeActivity with that id, and the return stops the fallback
                        // below from also starting.
                        ArrayList<DeviceDetails> deviceAddDetails = new ArrayList<>(appHelper.parseHomeList("home_list_pref", SplashScreen.this));
                        for(DeviceDetails deviceDetails : deviceAddDetails)
                            if(deviceDetails.getRoomName().equalsIgnoreCase(preferences.getString("default_home"))) {
                                Intent i = new Intent(SplashScreen.this, HomeActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.putExtra("id",preferences.getString("default_home"));
                                startActivity(i);
                                finish();
                                overridePendingTransition(R.anim.right_slide_in,R.anim.left_side_out);
                                return;
                            }

                        // Reached when no stored home matches the saved default, for example after
                        // that home was removed.
                        Intent i = new Intent(SplashScreen.this, HomeListScreen.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        overridePendingTransition(R.anim.right_slide_in,R.anim.left_side_out);
                    }
                }
            }, devices.size() * 200);


        } else {
            Intent i = new Intent(this, NoHomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }
    /**
     * Runs only for a logged-in user and sends the stored token, which at this point may be older
     * than the one the renewal will store. The reply comes back tagged getBaseOrganizationDetails;
     * without a network it only shows a dialog, and checkSessionAndRoute has already run.
     */
    private void fetchBaseOrganization() {
        if (preferences.getBoolean("is_loggedIn")) {
            if (appHelper.isNetworkAvailable()) {
                HashMap<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/json");
                header.put("Authorization", "Bearer " + preferences.getString("jwt"));
                new TimedGetTask(SplashScreen.this, callback, "https://blueprint.xively.com:443/api/v1/organizations/" + preferences.getString("base_organization"), "getBaseOrganizationDetails", header).execute();
            } else {
                appHelper.showOptionalDialog(getResources().getString(R.string.error_internet), SplashScreen.this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
            }
        }
    }
}
