/*
 * Receives broadcasts sent through the geofence PendingIntent that FusedLocationHelper builds for
 * this class, and passes the same intent, geofence extras included, to
 * GeofenceTransitionsIntentService.startWork.
 */
package info.selmevia.autotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GeofenceTransitionReceiver extends BroadcastReceiver {
    public GeofenceTransitionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("autotask", "GeofenceTransitionReceiver...");
        // setClass changes only the target component, so the received intent's action and extras
        // go along unchanged.
        intent.setClass(context, GeofenceTransitionsIntentService.class);
        GeofenceTransitionsIntentService.startWork(context, intent);

    }
}
