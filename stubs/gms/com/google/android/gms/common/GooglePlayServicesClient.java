/*
 * Stand-in for Google Play services' client callbacks (a device service that no registry here
 * serves): only the callback that LocationClient, the other stand-in, calls.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    /**
     * This stub declares no onDisconnected, which the real callbacks interface also has.
     */
    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }
}
