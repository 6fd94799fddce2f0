package com.sysaLor.halo.model;

import java.io.Serializable;

/**
 * One channel of a Halo device (an element of the device JSON's "channels").
 */
public class CardContent implements Serializable {

    // "channelTemplateId"
    private String title;
    // "channelTemplateName"
    private String subtitle;
    // "channel": the MQTT topic
    private String summary;
    // "persistenceType"
    private String footer;

    /**
     * Returns channelTemplateId, not a display title; subtitle holds the matching template name.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Returns the channel's MQTT topic, not a summary text.
     */
    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
