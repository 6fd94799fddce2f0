/*
 * Holds one row of a selectable list: its label and two flags. Both flags start false, so a new
 * row is hidden and disabled until a caller sets them.
 */
package com.sysaLor.halo.model;

import java.io.Serializable;

/**
 * A row of a selectable list (rooms, languages).
 */
public class DisplayOption implements Serializable {

    private String name;
    private boolean visible;
    private boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
