/*
 * Static Wi-Fi helpers for three jobs: recognizing device SSIDs by their prefix, reading whether
 * the platform's poor-network avoidance setting is on, and checking whether an Intent can be
 * opened by some activity. isSupportedSsid relies on extractSsidPrefix, and only the keys of the
 * prefix map are consulted.
 */
package com.sysaLor.halo.wifi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WifiUtils {

    /**
     * Each key must end with '-', because extractSsidPrefix keeps that character in the prefix it
     * returns.
     */
    private static final Map<String, String> supportedSsidPrefixes = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("Halo -", "CC3200");
        put("Halo+ -", "CC3200");
    }});

    public static boolean isSupportedSsid(String ssid) {
        String prefix = WifiUtils.extractSsidPrefix(ssid);
        return prefix != null && WifiUtils.supportedSsidPrefixes.containsKey(prefix);
    }

    public static String extractSsidPrefix(String ssid) {
        // For "Halo - Kitchen" the first '-' is at index 5, giving "Halo -", which is a key.
        // "Halo-Kitchen" gives "Halo-", which is not a key. An SSID without any '-' gives null.
        int minusIndex = ssid.indexOf("-");
        String prefix = null;

        if (minusIndex >= 0) {
            prefix = ssid.substring(0, minusIndex + 1);
        }

        return prefix;
    }

    public static boolean isPoorNetworkAvoidanceEnabled(Context context) {
        boolean ret = false;
        ContentResolver cr = context.getContentResolver();
        int wifiWatchdogPoorNetworkEnabled;

        // Android 4.2 and later keep the setting in Settings.Global, while 4.0.3 and 4.1 keep it
        // in Settings.Secure. Older versions return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {  // >= 17
            wifiWatchdogPoorNetworkEnabled = Settings.Global.getInt(cr, "wifi_watchdog_poor_network_test_enabled", -1);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {   // >= 15
            wifiWatchdogPoorNetworkEnabled = Settings.Secure.getInt(cr, "wifi_watchdog_poor_network_test_enabled", -1);
        } else {
            return ret;
        }

        // -1 is the default passed to getInt, so it means the setting is absent. Any stored value
        // counts as enabled only when it equals 1.
        if (wifiWatchdogPoorNetworkEnabled != -1) {
            ret = wifiWatchdogPoorNetworkEnabled == 1;
        } else {   // == -1
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {   // >= 17
                try {
                    // With no stored value, the built-in default is read by reflection from a
                    // hidden platform class. If the class or field cannot be reached, the
                    // exception is ignored and false is returned.
                    Field wifiWatchdogStateMachineClazzField = Class.forName("android.net.wifi.WifiWatchdogStateMachine").getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");

                    if (!wifiWatchdogStateMachineClazzField.isAccessible())
                        wifiWatchdogStateMachineClazzField.setAccessible(true);

                    ret = wifiWatchdogStateMachineClazzField.getBoolean(null);
                } catch (IllegalAccessException | NoSuchFieldException | ClassNotFoundException | IllegalArgumentException ignored) {
                }
            } else {   // 15 or 16
                // On API 15 and 16, a missing setting is treated as enabled.
                ret = true;
            }
        }

        return ret;
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the check to activities that accept the DEFAULT category,
        // which startActivity requires for implicit intents.
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }
}
