package com.sysaLor.halo.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of alerts in the weather radio notification lists.
 */
public class ItemGroup implements Serializable {

    /**
     * title and items are public and also have setters, so they can change without going through
     * the setters.
     */
    public String title;
    public ArrayList<ListItem> items;
    // a watch of the group is chosen
    private boolean enabled;
    // a warning of the group is chosen
    private boolean visible;
    // a statement of the group is chosen
    private boolean selectable;
    // the group has a watch
    private boolean hasWatch;
    // the group has a warning
    private boolean hasWarning;
    // the group has a statement
    private boolean hasStatement;
    private int position;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItems(ArrayList<ListItem> items) {
        this.items = items;
    }

    /**
     * enabled, visible and selectable mark a chosen watch, warning and statement; nothing here
     * ties them to hasWatch, hasWarning and hasStatement.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setHasWatch(boolean hasWatch) {
        this.hasWatch = hasWatch;
    }

    public void setHasWarning(boolean hasWarning) {
        this.hasWarning = hasWarning;
    }

    public void setHasStatement(boolean hasStatement) {
        this.hasStatement = hasStatement;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
