/*
 * Sets up the process at launch: analytics, the weekly local reminder when preferences show none
 * scheduled, and the push SDK. The push SDK gets an app-styled notification factory and an on/off
 * state taken from the appNotification preference. The class also runs an optional keep-alive:
 * startKeepAliveTimer schedules a background TimerTask that calls ApiClient.send(2) every 30
 * seconds while the device is on the saved Wi-Fi network and the add-in-progress flag is set.
 * startKeepAliveTimer and stopKeepAliveTimer share keepAliveTimer, whose null state decides
 * whether a timer exists, so callers may start and stop repeatedly.
 */
package com.sysaLor.halo.pushnotifications;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.sysaLor.halo.R;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.util.Analytics;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.util.PushSetup;
import com.urbanairship.UAirship;
import com.urbanairship.Logger;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.Timer;
import java.util.TimerTask;

public class CustomApplication extends Application {

    private DefaultNotificationFactory notificationBuilder;
    /**
     * Non-null only while a keep-alive timer is scheduled; both the start and stop methods key off
     * this.
     */
    private Timer keepAliveTimer;
    private PreferenceStore prefs;
    private TimerTask keepAliveTask;


    public CustomApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Analytics.init(this);
        prefs = new PreferenceStore(this);

        // BootReceiver clears this flag on each broadcast and sets it only after scheduling, so
        // false means no alarm is recorded and one is scheduled here.
        boolean isLocalNotificationSet = prefs.getBoolean("is_local_noti_set");
        if (!isLocalNotificationSet) {
            HaloUtils.scheduleLocalNotification(this, prefs);
        }

        // Create a default notification builder that is styled with the
        // app's icon, sound and primary color.
        notificationBuilder = new DefaultNotificationFactory(getApplicationContext());
        notificationBuilder.setSmallIconId(R.mipmap.ic_launcher);

        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/2131165184");
        notificationBuilder.setSound(uri);
        notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color));
        PushSetup.init(this);
        // The callback runs once the SDK is ready; prefs is assigned above, so it is set by then.
        // An appNotification of 0 turns off both push and user notifications, and any other value,
        // such as 1, turns both on.
        UAirship.takeOff(this, new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(UAirship airship) {
                if (prefs.getInt("appNotification") == 0) {
                    airship.getPushManager().setPushEnabled(false);
                    airship.getPushManager().setUserNotificationsEnabled(false);
                } else {
                    airship.getPushManager().setPushEnabled(true);
                    airship.getPushManager().setUserNotificationsEnabled(true);
                }
                // Installing the factory makes pushes use the launcher icon, app sound resource
                // and theme color set above.
                airship.getPushManager().setNotificationFactory(notificationBuilder);
                airship.getPushManager().setSoundEnabled(true);
                Logger.info("My Application Channel ID: " + UAirship.shared().getPushManager().getChannelId() + " getGcmToken: " + UAirship.shared().getPushManager().getGcmToken());
            }
        });
    }


    public void startKeepAliveTimer() {

        AppLog.debug("haloKeepAliveTimer", "haloKeepAliveTimer: " + keepAliveTimer);

        // Only the value 2 starts a timer; any other value, such as 0 or 1, returns with nothing
        // scheduled.
        if (prefs.getInt("is_skk_initialized") != 2) {
            return;
        }

        if (keepAliveTimer == null) {

            // The network is read once here, so changing the saved SSID or BSSID later has no
            // effect until the timer is stopped and started again.
            final String bssid = prefs.getString("skk_bssid");
            final String ssid = prefs.getString("skk_ssid");

            keepAliveTask = new TimerTask() {
                @Override
                public void run() {
                    if (isConnectedToWifi(bssid, ssid)) {
                        // Re-read on each tick, so clearing this flag stops sends without
                        // cancelling the timer.
                        boolean isprodExit = prefs.getBoolean("is_add_halo_inprogress");
                        if (isprodExit) {
                            AppLog.debug("timer running", "timer running");
                            ApiClient.send(2);
                        }
                    }
                }

            };

            AppLog.debug("initializing timer", "initializing timer");
            keepAliveTimer = new Timer();
            // The first run comes after 2 s, then every 30 s measured from the previous run's
            // actual start (fixed delay), on the Timer's own thread.
            keepAliveTimer.schedule(keepAliveTask, 2000, 30000);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        stopKeepAliveTimer();
    }

    public void stopKeepAliveTimer() {
        if (keepAliveTimer != null) {
            AppLog.debug("timer cancel", "timer cancel");
            // A cancelled Timer cannot schedule again, so the field is reset to null and the next
            // start builds a fresh Timer and task.
            keepAliveTimer.purge();
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
    }

    /**
     * Returns true only when both saved values are non-null, an active network exists and the
     * current Wi-Fi SSID and BSSID match. For example, a reported SSID of "\"Home\"" loses its
     * quotes and matches a saved "home " after trim and a case-insensitive compare. The BSSID, by
     * contrast, must match exactly, including letter case.
     */
    public boolean isConnectedToWifi(String bssid, String ssid) {
        boolean flag = false;

        if (ssid != null && bssid != null) {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {

                // From API 23 the network type and connection state are not checked. Any active
                // network passes this step, and the match rests on WifiManager's connection info.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

                    WifiInfo connectionInfo = wifi.getConnectionInfo();
                    if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {

                        // implementation to get wifi ssid and bssid
                        String connectedSSID = connectionInfo.getSSID();
                        String connectedBSSID = connectionInfo.getBSSID();

                        AppLog.debug("connectedSSID ", "connectedSSID : " + connectedSSID
                                + " connectedBSSID: " + connectedBSSID);
                        AppLog.debug("ssid ", "ssid : " + ssid
                                + " bssid: " + bssid);

                        if (connectedSSID != null && connectedSSID.replaceAll("\"", "").trim().equalsIgnoreCase(ssid.trim()) && connectedBSSID != null && connectedBSSID.trim().equals(bssid.trim())) {
                            flag = true;
                            AppLog.info("isconnected", flag + "");
                        } else {
                            flag = false;
                            AppLog.info("isconnected", false + "");
                        }

                    } else {
                        flag = false;
                    }
                } else {

                    // Before API 23 the active network must be Wi-Fi and connected; otherwise flag
                    // stays false.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (networkInfo.isConnected()) {
                            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

                            WifiInfo connectionInfo = wifi.getConnectionInfo();
                            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {

                                // implementation to get wifi ssid and bssid
                                String connectedSSID = connectionInfo.getSSID();
                                String connectedBSSID = connectionInfo.getBSSID();

                                AppLog.debug("connectedSSID ", "connectedSSID : " + connectedSSID
                                        + " connectedBSSID: " + connectedBSSID);
                                AppLog.debug("ssid ", "ssid : " + ssid
                                        + " bssid: " + bssid);
                                if (connectedSSID != null && connectedSSID.replaceAll("\"", "").trim().equalsIgnoreCase(ssid.trim()) && connectedBSSID != null && connectedBSSID.trim().equals(bssid.trim())) {
                                    flag = true;
                                    AppLog.info("isconnected", flag + "");
                                } else {
                                    flag = false;
                                    AppLog.info("isconnected", flag + "");
                                }
                            }
                        }

                    }
                }
            }
        }
        return flag;
    }

}
