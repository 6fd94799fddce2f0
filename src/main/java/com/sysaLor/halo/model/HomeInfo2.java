package com.sysaLor.halo.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A Halo device as the app stores it in the preference device_list_pref. HaloUtils.populateDevice
 * fills it from the device JSON; the comments name the JSON key each field holds.
 */
public class HomeInfo2 implements Serializable {

    // "id": the device id
    private String serial;
    // "organizationId": the room the device is in
    private String firmware;
    // "version": the etag
    private String model;
    // "serialNumber"
    private String serialNumber;
    // "wirelessSSID"
    private String wirelessSSID;
    // "replaceDate"
    private String replaceDate;
    // "installDate"
    private String room;
    // "modelNumber"
    private String zone;
    // "firmwareVersion"
    private String category;
    // "nightlightStatus"
    private String scene;
    // "nightlightBrightness"
    private String schedule;
    // "radioStation"
    private String mode;
    // "weatherRadioEvent01"
    private String status;
    // "weatherRadioEvent02"
    private String alarm;
    // "nightlightColor"
    private String sensor;
    // "name"
    private String lastSeen;
    // "deviceVersion": "1" for a Halo+ (weather radio) device
    private String createdAt;
    // "haloLanguage"
    private int signal;
    // "Manufacturer"
    private String updatedAt;
    // "connected": "1" or "true" when online
    private String ipAddress;
    // "channels"
    private ArrayList<CardContent> devices;
    // "nightlightTimer" of the last night-light message
    private int nightLightTimer;
    // the lock flag; the device list screen keeps the room's home id here
    private String netmask;
    // the device list screen keeps the room owner here
    private String brand;
    // the device list screen keeps the room name here
    private String macAddress;
    // the device list screen keeps the room etag here
    private String gateway;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Returns the room id ("organizationId"), not a firmware version; the firmware version is held
     * in category.
     */
    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    /**
     * Returns the etag, not a model; the model number is held in zone.
     */
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getWirelessSSID() {
        return wirelessSSID;
    }

    public void setWirelessSSID(String wirelessSSID) {
        this.wirelessSSID = wirelessSSID;
    }

    public String getReplaceDate() {
        return replaceDate;
    }

    public void setReplaceDate(String replaceDate) {
        this.replaceDate = replaceDate;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * status and alarm hold the two weather radio event values as strings, exactly as received.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAlarm() {
        return alarm;
    }

    public void setAlarm(String alarm) {
        this.alarm = alarm;
    }

    public String getSensor() {
        return sensor;
    }

    public void setSensor(String sensor) {
        this.sensor = sensor;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Holds the Halo language as an int, 0 until set.
     */
    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * "connected" kept as text: both "1" and "true" mean online, so test both forms.
     */
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * The channels list is null until set, so check it before iterating.
     */
    public ArrayList<CardContent> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<CardContent> devices) {
        this.devices = devices;
    }

    /**
     * Comes from the last night-light message rather than from the device JSON.
     */
    public int getNightLightTimer() {
        return nightLightTimer;
    }

    public void setNightLightTimer(int nightLightTimer) {
        this.nightLightTimer = nightLightTimer;
    }

    /**
     * Holds either the lock flag or, on the device list screen, the room's home id; what it means
     * depends on which path set it last.
     */
    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    /**
     * brand, macAddress and gateway carry room details for the device list screen, not network
     * data.
     */
    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }
}
