/*
 * Holds the night-light state last published by one device, as plain serializable fields with
 * getters and setters and no checks. The field names do not match what they hold. Callers must use
 * the JSON key each field's comment names. For example, getLanguage returns the brightness and
 * getVersion returns the timer.
 */
package com.sysaLor.halo.model;

import java.io.Serializable;

/**
 * The last night-light state a device published, kept in the preference night_light_list.
 */
public class AppInfo implements Serializable {

    // the device id
    private String url;
    // "nightlightColor"
    private String icon;
    // "nightlightBrightness"
    private String language;
    // "nightlightStatus"
    private String color;
    // "nightlightTimer"
    private int version;
    // the room id
    private String name;
    // the home id
    private String description;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getVersion() {
        return version;
    }

    /**
     * The timer is the only int field, so it reads 0 when never set, while every String field
     * reads null.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
