/*
 * Turns a geofencing error code into a short English message: codes 1000, 1001 and 1002 each map
 * to their own text, and any other code, such as 0, yields "Unknown geofence error".
 */
package info.selmevia.autotask;

import android.content.Context;

public class GeofenceErrorMessages {
    // Suppresses default constructor, ensuring non-instantiability.
    private GeofenceErrorMessages() {}

    public static String getErrorString(Context context, int errorCode) {
        context.getResources();
        switch (errorCode) {
            case 1000:
                return "Geofence not available";
            case 1001:
                return "Too many geofence";
            case 1002:
                return "Too many pending intents";
            default:
                return "Unknown geofence error";
        }
    }
}
