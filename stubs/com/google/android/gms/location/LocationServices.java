// Stand-in for Google Play services' LocationServices: the entry points of fused location,
// geofencing and location settings, which the stand-ins serve from the framework's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }

    /**
     * The client's context; for a null client, the listener when it is a Context, else the context of
     * the last client built; null when there is none of these.
     */
    static Context contextOf(GoogleApiClient client, Object listener) {
        if (client != null) {
            return client.getContext();
        }
        if (listener instanceof Context) {
            return (Context) listener;
        }
        return GoogleApiClient.getLastBuiltContext();
    }
}
