/*
 * Holds the choices made while adding a Halo as serializable String fields with no checks: the
 * Halo's access point, the target home and room, and the home Wi-Fi credentials. A retry can read
 * them back from the stored JSON. Every field reads null until it is set, so null means not yet
 * chosen.
 */
package com.sysaLor.halo.model;

import java.io.Serializable;

/**
 * The choices of an add-a-Halo run, kept as JSON in the preferences try_again_params and
 * remembered_ssid so that a retry can start from them.
 */
public class DeviceSettings implements Serializable {

    // the access point of the Halo
    private String deviceSsid;
    /**
     * deviceBssid, homeParentId and isCustom can be set but have no getter here, so they are read
     * back only through whatever serializes the fields.
     */
    private String deviceBssid;
    private String homeParentId;
    /**
     * A String flag rather than a boolean; the class keeps whatever text it is given and does not
     * interpret it.
     */
    private String isCustom;
    private String customRoomName;
    private String securityNumber;
    private String roomType;
    // the home Wi-Fi network
    private String wifiSsid;
    private String wifiPassword;

    public String getDeviceSsid() {
        return deviceSsid;
    }

    public void setDeviceSsid(String deviceSsid) {
        this.deviceSsid = deviceSsid;
    }

    public void setDeviceBssid(String deviceBssid) {
        this.deviceBssid = deviceBssid;
    }

    public void setHomeParentId(String homeParentId) {
        this.homeParentId = homeParentId;
    }

    public void setIsCustom(String isCustom) {
        this.isCustom = isCustom;
    }

    public String getCustomRoomName() {
        return customRoomName;
    }

    public void setCustomRoomName(String customRoomName) {
        this.customRoomName = customRoomName;
    }

    public String getSecurityNumber() {
        return securityNumber;
    }

    public void setSecurityNumber(String securityNumber) {
        this.securityNumber = securityNumber;
    }

    public String getRoomType() {
        return roomType;
    }

    public void setRoomType(String roomType) {
        this.roomType = roomType;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }
}
