/*
 * Receives a broadcast carrying a "location" extra and runs that fix straight through the place
 * alert check, with no age, accuracy or PrefsUtil.bIndicator filter.
 */
package info.selmevia.autotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.format.DateUtils;

public class PeriodicLocationUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Location location = null;
            // A missing or null extra leaves nothing to check; the value is cast to Location.
            Object locObj = intent.getExtras().get("location");
            if (locObj != null) {
                location = (Location)locObj;
                if (location != null) {
                    String date = DateUtils.formatDateTime(context, location.getTime(),
                            DateUtils.FORMAT_ABBREV_ALL |
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                    );

                    String address = FusedLocationHelper.getAddress(context, location.getLatitude(), location.getLongitude());

                    PeriodicLocationUpdateIntentService.writePeriodicLog(context, location, true, "PUpdateOld");
                    // Goes through the same rate limit and accuracy checks inside
                    // checkLocationAlert as fixes from the service.
                    PeriodicLocationUpdateIntentService.checkLocationAlert(context, location);
                }
            }

        }
    }
}
