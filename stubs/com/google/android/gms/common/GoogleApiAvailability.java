// Stand-in for Google Play services' GoogleApiAvailability: the stand-ins in stubs/ are the
// services, so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Ignores the context; the real method checks whether the device's Google Play services
        // app is installed, enabled and up to date.
        return ConnectionResult.SUCCESS;
    }
}
