package com.sysaLor.halo.model;

import java.io.Serializable;

/**
 * The end-user fields an end-user update sends.
 */
public class NetworkEntry implements Serializable {

    // the full name
    private String mac;
    // the email
    private String title;
    // the phone number
    private String security;
    // the app language
    private int level;
    // the app notification setting, -1 to leave it
    private int channel;

    /**
     * Returns the full name, not a MAC address.
     */
    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * -1 leaves the notification setting as it is, but a new object reads 0, so set -1 explicitly
     * when it must not change.
     */
    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }
}
