// Stand-in for Google Play services' Geofence: a circle watched for transitions, named by its
// request id. The constants are the real API's public values (they are switch labels in the app).
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** The stand-in host keeps fences until they are removed, so the duration is not kept. */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        /** The stand-in host sends a transition when it is told to, so no delay applies. */
        public Builder setLoiteringDelay(int millis) {
            return this;
        }

        /** The stand-in host sends a transition when it is told to, so no delay applies. */
        public Builder setNotificationResponsiveness(int millis) {
            return this;
        }

        public Geofence build() {
            // Nothing is checked; the real build throws IllegalArgumentException when a required
            // parameter is unset or out of range.
            return new CircularGeofence(requestId, latitude, longitude, radius, transitionTypes);
        }
    }
}
