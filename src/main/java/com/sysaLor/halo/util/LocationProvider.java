package com.sysaLor.halo.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the device's last known location, asking GPS first and the network provider second.
 */
public class LocationProvider {

    private final LocationManager locationManager;

    public LocationProvider(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @return the last known GPS fix, else the last network fix, else null (also when the
     * location permission is missing)
     */
    public Location getLocation() {
        if (locationManager == null) {
            return null;
        }
        Location location = lastKnown(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = lastKnown(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    private Location lastKnown(String provider) {
        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            AppLog.warn("LocationProvider", "no last location from " + provider + ": " + e.getMessage());
            return null;
        }
    }
}
