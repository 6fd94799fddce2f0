package com.sysaLor.halo.model;

import java.io.Serializable;

/**
 * An alert a device published on its alert channel, kept in the preference alert_list_pref.
 */
public class TreeNode implements Serializable {

    // the device id
    private String description;
    // the alert code
    private int width;
    // the priority
    private int depth;
    // the status text
    private String value;
    // the extension code
    private int height;
    // the room id
    private String key;
    // the home id
    private String name;
    // the alert this one replaced
    private TreeNode parent;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * width, depth and height hold the alert code, the priority and the extension code, not sizes.
     */
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Each replaced alert can hold its own parent, so the chain runs back through every replaced
     * alert; null ends it.
     */
    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }
}
