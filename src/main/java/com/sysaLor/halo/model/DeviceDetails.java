package com.sysaLor.halo.model;

import java.io.Serializable;

/**
 * A home or a room (an organization) as the app stores it in the preferences home_list_pref and
 * room_list_pref. HaloUtils.populateHome and populateHomeBasic fill it from the organization JSON;
 * the comments name the JSON key each field holds. The last fields are the screen state the home
 * and room lists add.
 */
public class DeviceDetails implements Serializable {

    // "id": the organization id of the home or room
    private String roomName;
    // "parentId": the home of a room, the base organization of a home
    private String ownerName;
    // "createdById": the user id of the owner
    private String firmwareUrl;
    // "version": the etag
    private String deviceName;
    // "organizationName": the name the user sees
    private String displayName;
    // "accountId"
    private String modelNumber;
    // "organizationTemplateId"
    private String groupName;
    // "name"
    private String description;
    // "homeImageID": the home_N drawable, -1 for an uploaded image
    private int sortOrder;
    // "homeNames": the users the home is shared with, separated by ";"
    private String macAddress;
    // "sameNumber": the SAME county code
    private String iconName;
    // "emergencyContactNumber"
    private String imageUrl;
    // "emergencyContactName"
    private String thumbnail;
    // "address"
    private String protocol;
    // "address-2"
    private String version;
    // "city"
    private String category;
    // "state"
    private String statusText;
    // "postalCode"
    private String locationName;
    // "countryCode"
    private String notes;
    // "customimage": the home image in base64
    private String lastUpdate;
    // "fireContactName"
    private String createdDate;
    // "fireContactNumber"
    private String modifiedDate;
    // "latitude"
    private double latitude;
    // "Longitude"
    private double longitude;
    // "isOwnFireDept"
    private boolean favorite;
    // "roomType"
    private String serialNumber;
    // the status text of the newest alert
    private String deviceId;
    // the priority of the newest alert, -1 for none
    private int signalStrength;
    // the extension code of the newest alert
    private int typeCode;
    // the alert the newest alert replaced
    private TreeNode parent;
    // a device of the room reports itself locked
    private boolean locked;
    // the fire department row chosen during home setup, -1 for none
    private int errorCode = -1;
    // the home setup has a fire department contact
    private boolean online;
    // the weather text of a home
    private String alias;
    // the temperature of a home
    private int refreshInterval;
    // the weather icon code of a home
    private int priority;
    // the number of rooms of a home
    private int port;

    /**
     * Returns the organization id, for a room and a home alike, despite the getter name.
     */
    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    /**
     * A room's parent is its home and a home's parent is the base organization, so it takes two
     * steps up from a room to reach the base.
     */
    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getFirmwareUrl() {
        return firmwareUrl;
    }

    public void setFirmwareUrl(String firmwareUrl) {
        this.firmwareUrl = firmwareUrl;
    }

    /**
     * Returns the etag ("version") as last read, not a device name.
     */
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * -1 marks an uploaded image, whose base64 data is in lastUpdate; other values pick a home_N
     * drawable. A new object reads 0, not -1.
     */
    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * The SAME county code kept as text, so leading zeros survive that parsing it to an int would
     * drop.
     */
    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Returns the home image as base64 text, far larger than the other fields.
     */
    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Latitude and longitude read 0.0 until set, and 0.0 is a real position, so an unset location
     * can't be told apart by value.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * The newest alert is spread over deviceId, signalStrength and typeCode; set all three
     * together so they describe the same alert.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * -1 means no alert, but a new object reads 0, so set -1 explicitly when there is none.
     */
    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * The replaced alert is a TreeNode that can hold its own parent, so this heads a chain of
     * earlier alerts.
     */
    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Starts at -1, meaning no fire department row is chosen; the other int fields here default to
     * 0.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * alias, refreshInterval, priority and port are screen state for the weather text,
     * temperature, icon code and room count, not organization JSON.
     */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
