package com.sysaLor.halo.model;

import java.io.Serializable;

/**
 * A home as the sharing screens show it: a home of the user, or an invitation to one.
 */
public class ClientRecord implements Serializable {

    // the home name
    private String name;
    // the users it is shared with, separated by ";", or who sent the invitation
    private String address;
    // the organization id of the home
    private String phone;
    // the invitation token
    private String email;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * For a home this is the shared users joined by ";", so "a;b" splits into two users; for an
     * invitation it is the sender.
     */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Returns the invitation token, not an email address.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
