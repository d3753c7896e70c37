// Stand-in for Google Play services' GeofencingEvent: reads back the extras with which the stand-in
// host (GeofencingApi.sendTransition) sends a transition. fromIntent never returns null; an intent
// without them gives no error, transition -1, no fences and no location.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    private static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";
    private static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    private static final String EXTRA_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS";
    private static final String EXTRA_LATITUDES = "com.google.android.gms.location.EXTRA_GEOFENCE_LATITUDES";
    private static final String EXTRA_LONGITUDES = "com.google.android.gms.location.EXTRA_GEOFENCE_LONGITUDES";
    private static final String EXTRA_RADII = "com.google.android.gms.location.EXTRA_GEOFENCE_RADII";
    private static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();
    private final Location triggeringLocation;

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        triggeringLocation = intent.getParcelableExtra(EXTRA_LOCATION);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
        double[] latitudes = intent.getDoubleArrayExtra(EXTRA_LATITUDES);
        double[] longitudes = intent.getDoubleArrayExtra(EXTRA_LONGITUDES);
        float[] radii = intent.getFloatArrayExtra(EXTRA_RADII);
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                triggeringGeofences.add(new CircularGeofence(ids.get(i), latitudes[i], longitudes[i], radii[i], transition));
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent != null ? intent : new Intent());
    }

    /** The fill-in intent with which the host sends a transition of these fences at this location. */
    static Intent fillInIntent(int transition, List<CircularGeofence> fences, Location location) {
        ArrayList<String> ids = new ArrayList<>();
        double[] latitudes = new double[fences.size()];
        double[] longitudes = new double[fences.size()];
        float[] radii = new float[fences.size()];
        for (int i = 0; i < fences.size(); i++) {
            CircularGeofence fence = fences.get(i);
            ids.add(fence.requestId);
            latitudes[i] = fence.latitude;
            longitudes[i] = fence.longitude;
            radii[i] = fence.radius;
        }
        return new Intent()
                .putExtra(EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(EXTRA_IDS, ids)
                .putExtra(EXTRA_LATITUDES, latitudes)
                .putExtra(EXTRA_LONGITUDES, longitudes)
                .putExtra(EXTRA_RADII, radii)
                .putExtra(EXTRA_LOCATION, location);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
