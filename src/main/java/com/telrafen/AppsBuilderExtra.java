/*
 * Connects a Google Play services location client, but only when the app has GPS turned on, and
 * logs once the client reports that it is connected. The client is kept in the static
 * AppsBuilderApplication.mLocationClient, so the whole app shares one instance. connect() returns
 * at once, and onConnected follows later.
 */
package com.telrafen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

/**
 * Sets up the retrieval of the user's location.
 */
public class AppsBuilderExtra implements GooglePlayServicesClient.ConnectionCallbacks {

    private static final String TAG = AppsBuilderExtra.class.getSimpleName();

    /**
     * Starts the retrieval only when the app has GPS enabled.
     */
    public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
        if (app.getGpsEnabled()) {
            setUserLocationRetrieve(activity);
        }
    }

    public void setUserLocationRetrieve(Context context) {
        AppsBuilderApplication.mLocationClient = new LocationClient(context, this);
        AppsBuilderApplication.mLocationClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "location client connected");
    }
}
