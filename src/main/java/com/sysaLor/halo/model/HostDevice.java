/*
 * Holds one weather radio station row as serializable fields set one at a time with no validation.
 * radioEnable has a getter but no setter, so it reads 0 on any object built through this class.
 */
package com.sysaLor.halo.model;

import java.io.Serializable;

/**
 * A weather radio station row.
 */
public class HostDevice implements Serializable {

    private String name;
    private String frequency;
    // the station number, from 1
    private int radioStation;
    // the control channel of the device
    private String topic;
    /**
     * Like topic, this field can be set but has no getter here.
     */
    private String sameNumber;
    /**
     * Starts false, so no row is selected until a caller sets it.
     */
    private boolean selected;
    // the signal the device reports for the station
    private int healthCheck;
    private int radioEnable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public int getRadioStation() {
        return radioStation;
    }

    public void setRadioStation(int radioStation) {
        this.radioStation = radioStation;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setSameNumber(String sameNumber) {
        this.sameNumber = sameNumber;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getHealthCheck() {
        return healthCheck;
    }

    public void setHealthCheck(int healthCheck) {
        this.healthCheck = healthCheck;
    }

    public int getRadioEnable() {
        return radioEnable;
    }
}
