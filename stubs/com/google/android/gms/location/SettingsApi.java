// Stand-in for Google Play services' SettingsApi: SUCCESS when the GPS or network location provider
// is enabled, else RESOLUTION_REQUIRED, resolved by the system's location settings screen.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {
    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        Context context = LocationServices.contextOf(client, null);
        Status status;
        if (context != null && isProviderEnabled(context)) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS, null, null);
        } else {
            PendingIntent resolution = null;
            if (context != null) {
                int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
                resolution = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), flags);
            }
            // With no context this is RESOLUTION_REQUIRED with no resolution, so
            // startResolutionForResult does nothing; the real API reports
            // SETTINGS_CHANGE_UNAVAILABLE when the settings cannot be fixed.
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is turned off.", resolution);
        }
        return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates()));
    }

    private static boolean isProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
