/*
 * Stand-in for Google Play services' LocationClient (a device service that no registry here
 * serves): connect() connects at once, and the last location is read from Android's
 * LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public void connect() {
        // This stub calls back at once on the caller's thread with a null hint, unlike the real
        // client, which connects asynchronously.
        callbacks.onConnected(null);
    }

    /**
     * The newest last known location of the device's providers, or null when none has one.
     */
    public Location getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }
}
