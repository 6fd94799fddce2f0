package com.sysaLor.halo.model;

import java.io.Serializable;

/**
 * The account the login screens pass on (HaloUtils.sharedInstance).
 */
public class Tag implements Serializable {

    // the email
    private String text;

    /**
     * Returns the account email, despite the getter name.
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
