package com.sysaLor.halo.model;

import java.io.Serializable;

/**
 * A fire department row of the home setup.
 */
public class EndpointConfig implements Serializable {

    // the name
    private String host;
    // the distance, null for the row that adds one's own
    private String path;
    // the phone number
    private String query;
    // the department saved for the home
    private boolean secure;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * The distance is text, and null marks the row that adds one's own, so check for null before
     * parsing or sorting by it.
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * true for the department already saved for the home.
     */
    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
