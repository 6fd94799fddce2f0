package com.sysaLor.halo.wifi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.sysaLor.halo.model.WifiNetwork;

import java.util.List;

/**
 * Runs one Wi-Fi scan at a time and hands the Halo networks found (filtered by WifiScanReceiver)
 * to its listener on the main thread. An empty list means no Halo was found.
 */
public class WifiScanner {

    private final Context context;
    private final ScanListener listener;
    private final WifiManager wifiManager;
    private final WifiScanReceiver receiver = new WifiScanReceiver();
    private boolean registered;

    public WifiScanner(Context context, ScanListener listener) {
        // The receiver is registered on the application context, so a scan that ends after the
        // screen is gone does not leak the screen's registration.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        receiver.addListener(new WifiScanReceiver.ScanListener() {
            @Override
            public void onWifiNetworks(List<WifiNetwork> networks) {
                onScanDone(networks);
            }
        });
    }

    /**
     * Starts a scan. The receiver stays registered until the scan's results arrive. When the
     * system refuses to scan now, the last results it has are handed on instead.
     */
    public void startScan() {
        if (!registered) {
            context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            registered = true;
        }
        if (!wifiManager.startScan()) {
            receiver.onReceive(context, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    private void onScanDone(List<WifiNetwork> networks) {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
        listener.onDevicesFound(networks);
    }

    public interface ScanListener {
        void onDevicesFound(List<WifiNetwork> devices);
    }
}
