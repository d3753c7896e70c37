/*
 * Logs each location broadcast it receives: it reads the "location" extra and writes its latitude,
 * longitude and fix time to the debug log, and does nothing else.
 */
package info.selmevia.autotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

public class LocationUpdateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null)
        {
            Bundle b = intent.getExtras();

            // Missing extras or a missing key give null, and then nothing is logged; any value
            // other than a Location would fail the cast below.
            Object updatedLocation = b != null ? b.get("location") : null;
            Location location = (Location) updatedLocation;

            if (location != null)
            {
                String locationUpdateLogMsg = "#### LocationUpdateReceiver: " + location.getLatitude() + ", " + location.getLongitude() + " - " + location.getTime();
                Log.d("autotask", locationUpdateLogMsg);
            }
        }
    }
}
