package info.selmevia.autotask;

/**
 * Geofence tuning; delays in milliseconds, radius in meters.
 */
public class Constants {
    // Useful constants for geofence
    public static final float GEOFENCE_RADIUS_IN_METERS = 300;
    public static final int GEOFENCE_NOTIFICATION_RESPONSIVENESS = 1000 * 5; // 5s
    public static final int GEOFENCE_LOITERING_DELAY_DWELL = 1000 * 30; // 30s

}
