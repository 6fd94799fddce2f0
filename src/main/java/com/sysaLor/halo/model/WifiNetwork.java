/*
 * Wraps the SSID and BSSID of a scan result for a selectable list. Both are set once in the
 * constructor and cannot be changed afterwards.
 */
package com.sysaLor.halo.model;

import android.net.wifi.ScanResult;
import java.io.Serializable;

/**
 * A Halo access point found by a Wi-Fi scan.
 */
public class WifiNetwork implements Serializable {

    private String ssid;
    private String bssid;
    private boolean selected;

    /**
     * Reads the scan result's fields directly, so a null scanResult throws NullPointerException.
     */
    public WifiNetwork(ScanResult scanResult) {
        this.ssid = scanResult.SSID;
        this.bssid = scanResult.BSSID;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
