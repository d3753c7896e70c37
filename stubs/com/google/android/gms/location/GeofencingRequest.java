// Stand-in for Google Play services' GeofencingRequest: the fences that GeofencingApi.addGeofences
// hands to the stand-in host. The constants are the real API's public values.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;
    public static final int INITIAL_TRIGGER_DWELL = 4;

    final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();

        /**
         * The stand-in host sends transitions only when it is told to (GeofencingApi.sendTransition),
         * never on adding, so the initial trigger is not kept.
         */
        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            // An empty list is accepted here; the real build throws IllegalArgumentException when
            // no geofence was added.
            return new GeofencingRequest(new ArrayList<>(geofences));
        }
    }
}
