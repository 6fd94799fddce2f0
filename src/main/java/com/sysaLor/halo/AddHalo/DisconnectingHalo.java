/*
 * Waits, behind a spinning icon, for the phone to leave the device's setup Wi-Fi and get internet
 * back, then moves the user on to SettingUpWifiActivity or to the failure screen. onCreate calls
 * connectToHaloWifi, which drops any connected network whose SSID contains "Halo" and re-enables
 * the network id saved as "previous_networkId", then schedules pollTask once a second. Each tick
 * runs on the UI thread and asks isInternetAvailable, which either answers at once or starts a
 * ConnectivityProbeTask whose callback can navigate by itself. The navigated and abandoned flags,
 * shared by the tick, the probe callback and the close button, let only one of them leave the
 * screen.
 */
package com.sysaLor.halo.AddHalo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.sysaLor.halo.HomeActivity;
import com.sysaLor.halo.R;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.pushnotifications.CustomApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class DisconnectingHalo extends AppCompatActivity implements View.OnClickListener {

    private PreferenceStore sharedPrefs;
    private HaloUtils activityHelper;
    private ImageView rightIcon, haloIcon;
    /**
     * Cancelled by whichever path leaves the screen, but only onClick and onDestroy also set it to
     * null, and the probe callback checks for that before navigating.
     */
    private Timer timer;
    /**
     * Time since polling began, counted in whole ticks: pollTask adds 1000 on each run, so the
     * 90th tick reaches the 90000 limit.
     */
    private long elapsedMillis;
    /**
     * navigated is set once any path starts the next screen or closes this one; abandoned is set
     * when the user closes or the timeout finds no internet. Both are read and written only on the
     * main thread.
     */
    private boolean navigated = false, abandoned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityHelper = new HaloUtils(this);
        activityHelper.initLanguage();
        setContentView(R.layout.disconnecting_halo);

        // Kept on so the device does not sleep during the wait of up to 90 seconds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupToolbar();
        sharedPrefs = new PreferenceStore(DisconnectingHalo.this);
        haloIcon = (ImageView) findViewById(R.id.halo_icon);
        Animation rotationAnimation;
        rotationAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        haloIcon.startAnimation(rotationAnimation);
        connectToHaloWifi();

        // First run one second after onCreate, then every second; a TimerTask runs on the timer's
        // own thread, which is why pollTask moves its work to the UI thread.
        timer = new Timer();
        // Poll connectivity every second.
        timer.scheduleAtFixedRate(pollTask, 1000, 1000);

    }

    /**
     * Shows only a close cross on the right; the up arrow is turned off, and the toolbar's
     * navigation click goes to onBackPressed, which does nothing on this screen.
     */
    public void setupToolbar() {
        rightIcon = (ImageView) findViewById(R.id.right_icon);
        rightIcon.setImageResource(R.drawable.top_cross);
        rightIcon.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);

        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setPadding(0, activityHelper.getStatusBarHeight(this), 0, 0);
        }


        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.preparing_halo));

    }

    /**
     * Acts only when Wi-Fi is connected and reports a non-empty SSID; otherwise, and for SSIDs
     * without "Halo", it just logs and returns.
     */
    public void connectToHaloWifi() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected()) {
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (null == connectionInfo || TextUtils.isEmpty(connectionInfo.getSSID())) {
                // not connected to any wireless network
            } else {
                //connected to a wireless network
                String connectedSSIDwithQuotes = connectionInfo.getSSID();

                final String connectedBSSID = connectionInfo.getBSSID();
                AppLog.warn("connectedSSID ", "connectedSSID : " + connectedSSIDwithQuotes + " connectedBSSID: " + connectedBSSID);


                // getSSID usually wraps the name in double quotes, so a substring test is used
                // rather than equality; any SSID containing "Halo" counts.
                if (connectedSSIDwithQuotes.contains("Halo")) {

                    AppLog.info("connectedSSID.contains(\"Halo\")", "true network id "+connectionInfo.getNetworkId());

                    // Copied into a final local so the background thread can use it.
                    final int networkId = connectionInfo.getNetworkId();
                    // The WifiManager calls run off the main thread and are not waited for;
                    // polling later sees their effect through the connectivity state.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            wifiManager.disconnect();
                            wifiManager.removeNetwork(networkId);
                            // Passing true to enableNetwork disables every other configured
                            // network, so the phone is steered to the network whose id was stored
                            // under "previous_networkId".
                            wifiManager.enableNetwork(sharedPrefs.getInt("previous_networkId"), true);
                            wifiManager.reconnect();
                            wifiManager.saveConfiguration();
                        }
                    }).start();
                } else {
                    AppLog.info("connectedSSID.contains(\"Halo\")", "false");
                }
            }
        }
    }
    /**
     * Fired by timer each second; all of its work is posted to the UI thread because it touches
     * views, the activity's flags and startActivity.
     */
    TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    elapsedMillis += 1000;  // updated every 1 second
                    // Example: after 90 ticks elapsedMillis is 90000, so this last-chance branch
                    // runs; on ticks 1 to 89 the else branch checks connectivity and keeps
                    // waiting.
                    if (elapsedMillis >= (90 * 1000)) {

                        // Stops further ticks before the final check so this branch runs once;
                        // timer itself is left non-null here.
                        timer.purge();
                        timer.cancel();

                        AppLog.info("on finish", "on finish");

                        // A false answer can still have started a probe; its callback then sees
                        // abandoned set just below and does not navigate.
                        if (!isInternetAvailable()) {
                            AppLog.info("not connected to previous", "not connected previous sleep");
                            if (!abandoned) {
                                haloIcon.clearAnimation();
                                abandoned = true;
                                // Read by FailedToAddHalo as the failure reason it reports to
                                // Analytics.
                                sharedPrefs.putString("reason_of_fail", "No Internet Connection");

                                // The homeParentId extra is passed on as is, and getStringExtra
                                // gives null if this screen was started without it.
                                activityHelper.startFailedToAddHalo(DisconnectingHalo.this, getIntent().getStringExtra("homeParentId"));
                            }
                        } else {
                            if (!navigated) {

                                 /***********************stop keepalive*****************/
                                CustomApplication customApplication = (CustomApplication) getApplicationContext();
                                // Of the three paths to SettingUpWifiActivity, only this timeout
                                // path stops the application's keep-alive timer.
                                customApplication.stopKeepAliveTimer();

                                haloIcon.clearAnimation();
                                navigated = true;
                                // room_name, room_type and homeParentId are copied only when
                                // present in the incoming intent, the same way in all three
                                // navigation paths.
                                Intent activityChangeIntent = new Intent(DisconnectingHalo.this, SettingUpWifiActivity.class);
                                if (getIntent().hasExtra("room_name")) {
                                    activityChangeIntent.putExtra("room_name", getIntent().getStringExtra("room_name"));
                                }
                                if (getIntent().hasExtra("room_type")) {
                                    activityChangeIntent.putExtra("room_type", getIntent().getStringExtra("room_type"));
                                }
                                if (getIntent().hasExtra("homeParentId")) {
                                    AppLog.warn("homeParentId Add wifi to halo", getIntent().getStringExtra("homeParentId"));
                                    activityChangeIntent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                                }
                                startActivity(activityChangeIntent);
                                finish();
                            }
                        }
                    } else {
                        AppLog.info("on tick ", "on tick");
                        // Before the limit, no internet just means waiting for the next tick; a
                        // probe may have been started meanwhile.
                        if (!isInternetAvailable()) {
                            AppLog.info("not connected", "not connected ");
                        } else {

                            // navigated is set before cancelling, so a probe callback or the close
                            // button running afterwards does nothing.
                            if (!navigated) {
                                navigated = true;

                                timer.purge();
                                timer.cancel();
                                haloIcon.clearAnimation();
                                Intent activityChangeIntent = new Intent(DisconnectingHalo.this, SettingUpWifiActivity.class);
                                if (getIntent().hasExtra("room_name")) {
                                    activityChangeIntent.putExtra("room_name", getIntent().getStringExtra("room_name"));
                                }
                                if (getIntent().hasExtra("room_type")) {
                                    activityChangeIntent.putExtra("room_type", getIntent().getStringExtra("room_type"));
                                }
                                if (getIntent().hasExtra("homeParentId")) {
                                    activityChangeIntent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                                }
                                startActivity(activityChangeIntent);
                                finish();
                            }

                        }
                    }
                }
            });
        }
    };

    /**
     * Makes one HTTP request to a fixed connectivity-check address and hands the status code to
     * the callback; isInternetAvailable creates and runs a new one each time its quick check
     * fails, so several can be in flight at once.
     */
    private class ConnectivityProbeTask extends AsyncTask<String, Integer, String> {


        private ResponseListener callback;
        private ProgressDialog progressDialog;
        /**
         * Stays 0 when the request fails, which the callback treats like any code other than 204.
         */
        private int responseCode = 0;

        public ConnectivityProbeTask(ResponseListener callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept so reportResult can dismiss the dialog when the request ends.
            progressDialog = HaloUtils.createProgressDialog(DisconnectingHalo.this);
        }

        @Override
        protected String doInBackground(String... params) {
            return probeInternet(params);
        }


        /**
         * The addresses argument is ignored because the URL is fixed; only the response code is
         * kept, in responseCode, and the method always returns null.
         */
        protected String probeInternet(String... addresses) {
            HttpURLConnection captivePortalConnection = null;

            try {
                URL url = new URL("http://clients3.google.com/generate_204");

                captivePortalConnection = (HttpURLConnection) url.openConnection();
                captivePortalConnection.setRequestProperty("User-Agent", "Android");
                captivePortalConnection.setRequestProperty("Connection", "close");
                // With 15-second connect and read limits, one probe can outlast many one-second
                // ticks.
                captivePortalConnection.setConnectTimeout(15000);
                captivePortalConnection.setReadTimeout(15000);
                captivePortalConnection.connect();
                responseCode = captivePortalConnection.getResponseCode();
            } catch (Exception le) {
                le.printStackTrace();

                responseCode = 0;


            }
            return null;
        }

        @Override
        protected void onPostExecute(String msg) {
            reportResult(msg);
        }

        /**
         * Runs on the main thread after doInBackground; portalUrl is always null and unused, and
         * the callback gets the title "checkInternet" with the stored code.
         */
        protected void reportResult(String portalUrl) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            callback.onResult(null, "checkInternet", responseCode);
        }
    }

    /**
     * Answers at once from local state: on a non-Wi-Fi network it trusts isConnected; on Wi-Fi it
     * returns true only when the SSID lacks "Halo" and activityHelper.isNetworkAvailable() agrees,
     * and otherwise returns false and starts a probe whose 204 reply navigates to
     * SettingUpWifiActivity by itself.
     */
    private boolean isInternetAvailable() {

        // A one-element array lets the anonymous callback write the flag; that callback only runs
        // after this method has returned, so the returned value comes from the synchronous checks
        // alone.
        final boolean[] isconnected = {false};
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();


        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mWifi.isConnected()) {
                    final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    if (null == connectionInfo || TextUtils.isEmpty(connectionInfo.getSSID())) {
                        // not connected to any wireless network
                    } else {
                        //connected to a wireless network
                        String connectedSSIDwithQuotes = connectionInfo.getSSID();

                        final String connectedBSSID = connectionInfo.getBSSID();
                        AppLog.warn("connectedSSID ", "connectedSSID : " + connectedSSIDwithQuotes + " connectedBSSID: " + connectedBSSID);
                        // Example: an SSID of "HomeNet" with the helper reporting a network
                        // returns true at once, while an SSID containing "Halo" always goes to the
                        // probe.
                        if (!connectedSSIDwithQuotes.contains("Halo") && activityHelper.isNetworkAvailable()) {
                            AppLog.info("isconnected", "true");
                            isconnected[0] = true;
                            // Wifi is connected
                        } else {
                            AppLog.info("isconnected", "false");
                            ConnectivityProbeTask connectivityProbeTask = new ConnectivityProbeTask(new ResponseListener() {
                                @Override
                                public void onResult(String url, String title, int responseCode) {

                                    if (responseCode == 204) {
                                        isconnected[0] = true;
                                        // Skipped once any path has navigated, the user has closed
                                        // the screen, the timeout found no internet, or onClick or
                                        // onDestroy has nulled timer.
                                        if (!navigated && !abandoned && timer != null) {
                                            navigated = true;

                                            timer.purge();
                                            timer.cancel();
                                            haloIcon.clearAnimation();
                                            Intent activityChangeIntent = new Intent(DisconnectingHalo.this, SettingUpWifiActivity.class);
                                            if (getIntent().hasExtra("room_name")) {
                                                activityChangeIntent.putExtra("room_name", getIntent().getStringExtra("room_name"));
                                            }
                                            if (getIntent().hasExtra("room_type")) {
                                                activityChangeIntent.putExtra("room_type", getIntent().getStringExtra("room_type"));
                                            }
                                            if (getIntent().hasExtra("homeParentId")) {
                                                activityChangeIntent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                                            }
                                            startActivity(activityChangeIntent);
                                            finish();
                                        }
                                    } else {
                                        try {
                                            isconnected[0] = false;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }


                                }


                            });
                            connectivityProbeTask.execute();
                        }
                    }
                }
            } else {
                isconnected[0] = activeNetwork != null &&
                        activeNetwork.isConnected();
            }

        } else {
            isconnected[0] = false;
        }

        return isconnected[0];
    }

    /**
     * Handles only the close cross. The timer is cancelled and nulled whenever it exists, even if
     * another path already navigated, so later probe callbacks are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == rightIcon) {
            if (timer != null) {
                timer.purge();
                timer.cancel();
                timer = null;
            }
            AppLog.info("not connected to previous", "not connected previous sleep");
            // Both flags are set so no tick or probe callback can navigate after the user has
            // closed the screen.
            if (!abandoned) {
                if (!navigated) {
                    haloIcon.clearAnimation();
                    abandoned = true;
                    navigated = true;

                    // Without a homeParentId extra no home screen is opened and this screen just
                    // closes.
                    if (getIntent().hasExtra("homeParentId")) {
                        Intent activityChangeIntent = new Intent(DisconnectingHalo.this, HomeActivity.class);
                        activityChangeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activityChangeIntent.putExtra("id", getIntent().getStringExtra("homeParentId"));
                        startActivity(activityChangeIntent);
                    }
                    finish();
                }

            }
        }
    }

    /**
     * Left empty, so neither the system back button nor the toolbar navigation leaves this screen;
     * the close cross is the only exit for the user.
     */
    @Override
    public void onBackPressed() {

    }


    /**
     * The timer is stopped here too, so no further ticks are scheduled once the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        AppLog.info("on destroy", "on destroy");
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
        activityHelper.init((Context) DisconnectingHalo.this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityHelper.init((Context) DisconnectingHalo.this);
    }
}
