/*
 * Picks the device's last known position once, at construction, and prefers GPS over the network
 * provider; callers check isGetLocation before reading the coordinates.
 */
package com.selronor.smasist;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The last known position: from GPS, else from the network.
 */
public class SGps {
    private Location mLocation;

    public SGps(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            mLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // GPS has no fix on record, so the network provider's fix is tried.
            if (mLocation == null) {
                mLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            // Without the location permission there is no position.
            mLocation = null;
        }
    }

    /**
     * getLatitude and getLongitude read mLocation directly, so call them only when this returns
     * true.
     */
    public boolean isGetLocation() {
        return mLocation != null;
    }

    public double getLatitude() {
        return mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation.getLongitude();
    }
}
