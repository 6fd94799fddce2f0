/*
 * Turns each broadcast it receives into a list of nearby Wi-Fi networks whose SSIDs pass
 * WifiUtils.isSupportedSsid, and pushes that list to every registered ScanListener. onReceive
 * reads the latest scan results from WifiManager. notifyListeners filters them and wraps each one
 * as a WifiNetwork. addListener and removeListener manage the shared listener list.
 */
package com.sysaLor.halo.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.sysaLor.halo.model.WifiNetwork;

import java.util.ArrayList;
import java.util.List;

class WifiScanReceiver extends BroadcastReceiver {

    private final List<ScanListener> listeners = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The system service is taken from the application context rather than the receiver's
        // context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        List<ScanResult> scanResults = wifiManager.getScanResults();

        notifyListeners(scanResults);
    }

    private void notifyListeners(List<ScanResult> scanResults) {
        List<WifiNetwork> wifiNetworks = new ArrayList<>();

        for (int i = 0; i < scanResults.size(); ++i) {
            ScanResult scanResult = scanResults.get(i);

            if (WifiUtils.isSupportedSsid(scanResult.SSID)) {
                wifiNetworks.add(new WifiNetwork(scanResult));
            }
        }

        // Listeners are called even when no network matched, in which case they receive an empty
        // list.
        for (ScanListener listener : listeners) {
            listener.onWifiNetworks(wifiNetworks);
        }
    }

    public void addListener(ScanListener listener) {
        // Adding the same listener twice keeps one entry, so each listener is notified once per
        // broadcast.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ScanListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public interface ScanListener {

        void onWifiNetworks(List<WifiNetwork> networks);
    }
}
