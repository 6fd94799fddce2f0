package com.sysaLor.halo.model;

import java.io.Serializable;

/**
 * An alert in the weather radio notification lists.
 */
public class ListItem implements Serializable {

    public String title;
    // the bit of the alert in the weather radio events
    private String subtitle;
    // the position of the alert in the list
    private String description;
    // chosen
    public boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The bit and the list position are both kept as strings; parse them before using them as
     * numbers.
     */
    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
