// Stand-in for Google Play services' ConnectionResult: only the status codes that the app compares
// with what GoogleApiAvailability and GooglePlayServicesUtil answer (public values of the real
// API).
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;
    public static final int SERVICE_UPDATING = 18;

    private ConnectionResult() {
    }
}
