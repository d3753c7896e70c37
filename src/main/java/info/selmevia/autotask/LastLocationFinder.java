package info.selmevia.autotask;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.LocationListener;

import java.util.List;

/**
 * Picks the best cached location across all providers. It can also request one fresh fix,
 * delivered by broadcast to locationListener.
 */
public class LastLocationFinder {
    protected LocationManager locationManager;
    protected LocationListener locationListener;
    protected Context context;
    protected Criteria criteria;
    protected PendingIntent pendingIntent;

    protected static String SINGLE_LOCATION_UPDATE_ACTION = "info.selmevia.autotask.SINGLE_LOCATION_UPDATE_ACTION";

    /**
     * One-shot receiver: it unregisters itself first, forwards a non-null fix, then removes the
     * pending request.
     */
    protected BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            context.unregisterReceiver(singleUpdateReceiver);

            Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);

            if (locationListener != null && location != null) {
                locationListener.onLocationChanged(location);
            }

            locationManager.removeUpdates(pendingIntent);
        }
    };

    public LastLocationFinder(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        Intent updateIntent = new Intent(SINGLE_LOCATION_UPDATE_ACTION);
        // The intent and request code 0 are the same for every instance, so all instances share
        // one PendingIntent. removeUpdates from any instance cancels it.
        pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Get the last known location from all providers.
    // Returns the most accurate reading taken within the last minTimeInMinutes minutes;
    // if none was found, returns null.
    public Location getLastBestLocation(int minDistance, float minTimeInMinutes, boolean enableForceUpdate) {

        // Without either location permission, this returns null and requests nothing.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        Location bestLocResult = null;
        float bestAccuracy = Float.MAX_VALUE;

        // Converts minutes to milliseconds, e.g. 2.5 minutes gives 150000 ms.
        long minTime = (long) (minTimeInMinutes*60*1000); // change to millisecond
        long bestTime = Long.MIN_VALUE;
        long minTimeAbsolute = System.currentTimeMillis() - minTime;

        boolean found = false;

        // Iterate through all the providers on the system, keeping
        // note of the most accurate result within the acceptable time limit.
        // Older readings are tracked by recency only.
        List<String> allProviders = locationManager.getAllProviders();
        for (String provider : allProviders) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                float accuracy = location.getAccuracy();
                long locTime = location.getTime();
                Log.d("autotask", "LOC TIME: " + Util.printTimeLng(context, locTime));

                // Within the time window, the smallest accuracy radius wins. Older readings are
                // tracked by recency only, and only while no in-window reading exists.
                if ((locTime > minTimeAbsolute && accuracy < bestAccuracy)) {
                    bestLocResult = location;
                    bestAccuracy = accuracy;
                    bestTime = locTime;
                    found = true;
                } else if (locTime < minTimeAbsolute && bestAccuracy == Float.MAX_VALUE && locTime > bestTime) {
                    bestLocResult = location;
                    bestTime = locTime;
                }
            }
        }

        // If the best result is beyond the allowed time limit,
        // or the accuracy of the best result is wider than the
        // acceptable max distance, request a single update.
        if (locationListener != null && (bestTime < minTimeAbsolute || bestAccuracy > minDistance)) {
            // A fix is requested when a listener is set and the best reading is stale or less
            // accurate than minDistance. With no reading at all, bestTime stays Long.MIN_VALUE and
            // a fix is requested. enableForceUpdate requests one regardless.
            IntentFilter locIntentFilter = new IntentFilter(SINGLE_LOCATION_UPDATE_ACTION);
            context.registerReceiver(singleUpdateReceiver, locIntentFilter);
            locationManager.requestSingleUpdate(criteria, pendingIntent);
        } else if (enableForceUpdate) {
            IntentFilter locIntentFilter = new IntentFilter(SINGLE_LOCATION_UPDATE_ACTION);
            context.registerReceiver(singleUpdateReceiver, locIntentFilter);
            locationManager.requestSingleUpdate(criteria, pendingIntent);
        }

        // Only in-window readings set found, so a stale fallback is never returned.
        if (found) {
            return bestLocResult;
        } else {
            return null;
        }
    }

    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * Unregistering is wrapped because the receiver may already have been unregistered, or never
     * registered. Android then throws IllegalArgumentException.
     */
    public void cancel() {
        locationManager.removeUpdates(pendingIntent);
        try {
            context.unregisterReceiver(singleUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
