/*
 * Wraps the platform LocationManager to read cached fixes from the GPS, network and passive
 * providers, to request one-off or repeating GPS fixes, and to register proximity alerts. Fixes
 * requested without a listener arrive as broadcasts at LocationUpdateReceiver through one shared
 * PendingIntent. Proximity alerts go to ProximityAlertReceiver, with one PendingIntent per place.
 * The static places list records the places registered last, so createProximityAlert can remove
 * those alerts and the repeating request before it registers again. Most methods return early,
 * with no error, when neither fine nor coarse location permission is granted.
 */
package info.selmevia.autotask;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;

public class ProximityHelper {
    /**
     * Places whose proximity alerts are currently registered. removeAllProximityAlert rebuilds
     * each alert's PendingIntent from this list, so the list must still hold the previous set when
     * old alerts are torn down.
     */
    private static ArrayList<UserPlace> places = new ArrayList<>();

    public static Location getLastKnownGPSLocation(Context context){
        // Either fine or coarse permission is enough to go on. A null return means neither is
        // granted, and it is also what the manager returns when the provider has no cached fix.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        LocationManager locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        return locManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
    }

    public static Location getLastKnownNetworkLocation(Context context){
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        LocationManager locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        return locManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
    }

    public static Location getLastKnownPassiveLocation(Context context){
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        LocationManager locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // The passive provider only reports fixes obtained for other requests and never turns on a
        // radio itself.
        return locManager.getLastKnownLocation( LocationManager.PASSIVE_PROVIDER );
    }

    public static void requestSingleGPSLocationUpdate(Context context){
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locManager.getBestProvider(new Criteria(), false);
            // The fix arrives as a broadcast through the shared PendingIntent, so it needs no live
            // listener object. Any exception is printed and dropped, so callers get no sign of
            // failure.
            locManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, getLocationUpdatePendingIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The single fix goes to l on the main looper, so l's callback runs on the main thread. A null
     * context returns before any permission check.
     */
    public static void requestSingleGPSLocationUpdate(Context context, LocationListener l){
        if(context==null)
            return;

        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, l, Looper.getMainLooper());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void requestLocationUpdate(Context context){
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locManager.getBestProvider(new Criteria(), false);
            // The minimum interval between GPS updates is 60000 ms (one minute) and the minimum
            // distance is 100 m. Results are broadcast through the same PendingIntent that
            // removeLocationUpdate cancels.
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, getLocationUpdatePendingIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every call builds the same intent with request code 0, so there is one shared registration
     * slot. FLAG_UPDATE_CURRENT hands back the existing matching PendingIntent, so removal matches
     * the request.
     */
    public static PendingIntent getLocationUpdatePendingIntent(Context context){
        Intent intent = new Intent();
        intent.setClass(context, LocationUpdateReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cancels whichever request used the shared PendingIntent, repeating or single. No permission
     * check is made here, and errors are printed and dropped.
     */
    public static void removeLocationUpdate(Context context){
        try {
            LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locManager.removeUpdates(getLocationUpdatePendingIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void createProximityAlert(Context context){
        // This must run before places is replaced and before new alerts are added. It walks the
        // previous list, and because place ids repeat across calls, running it afterwards would
        // cancel the alerts just registered.
        removeAllProximityAlert(context);
        // The repeating GPS request is stopped first and started again at the end, once the alerts
        // are in place.
        removeLocationUpdate(context);

        if(context==null){
            return;
        }

        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationManager locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // Each id must parse as an int because getProximityAlertIntent uses it as the
        // PendingIntent request code. Distinct ids keep the three alerts from overwriting one
        // another.
        UserPlace place1 = new UserPlace();
        place1.latitude = Double.parseDouble("22.451926");
        place1.longitude = Double.parseDouble("114.16871");
        place1.name = "Tai po center";
        place1.id = "1";

        UserPlace place2 = new UserPlace();
        place2.latitude = Double.parseDouble("22.449422");
        place2.longitude = Double.parseDouble("114.134173");
        place2.name = "Lam Tsuen";
        place2.id = "2";

        UserPlace place3 = new UserPlace();
        place3.latitude = Double.parseDouble("22.319351");
        place3.longitude = Double.parseDouble("114.169793");
        place3.name = "Mongkok";
        place3.id = "3";

        places = new ArrayList<>();
        places.add(place1);
        places.add(place2);
        places.add(place3);

        for(int i=0; i!=places.size(); i++){
            UserPlace place = places.get(i);
            PendingIntent pi = getProximityAlertIntent(context, place);
            // The alert broadcasts both on entering and on leaving the circle, with the direction
            // in the boolean extra LocationManager.KEY_PROXIMITY_ENTERING.
            locManager.addProximityAlert(place.latitude, //lat
                    place.longitude, //lng
                    100, //distance in meter
                    -1, //the PendingIntent is never expired.
                    pi);
            Log.d("autotask", "addProximityAlert...");
        }
        // Keeps a repeating GPS request running while alerts are registered.
        if(places.size()>0) {
            requestLocationUpdate(context);
        }else{
            removeLocationUpdate(context);
        }
    }

    /**
     * Rebuilds each place's alert PendingIntent with the same target and request code and removes
     * the matching alert. The places list itself is left as it is.
     */
    public static void removeAllProximityAlert(Context context){
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationManager locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        for(int i=0; i!=places.size(); i++){
            UserPlace place = places.get(i);
            locManager.removeProximityAlert(getProximityAlertIntent(context, place));
        }
    }

    /**
     * Extras are ignored when PendingIntents are matched, so the request code taken from the id is
     * what tells places apart. FLAG_UPDATE_CURRENT then refreshes the stored name and id. A
     * non-numeric id throws NumberFormatException.
     */
    private static PendingIntent getProximityAlertIntent(Context context, UserPlace place){
        Bundle bundle = new Bundle();
        bundle.putString("name", place.name);
        bundle.putString("id", place.id);

        Intent intent = new Intent();
        intent.setClass(context, ProximityAlertReceiver.class);
        // Name and id are nested in a Bundle under the key data rather than stored as top-level
        // extras.
        intent.putExtra("data", bundle);

        return PendingIntent.getBroadcast(context, Integer.parseInt(place.id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void requestNetworkLocationUpdate(Context context){
        boolean isDebugOnEmulator = Util.IsKnownEmulator();
        boolean isLocationServiceNetworkEnabled = Util.IsLocationServiceNetworkEnabled(BGService.ctx);
        boolean isNetworkConnected = Util.IsNetworkConnected(BGService.ctx);
        // All three checks must pass: network location enabled, a network connection, and not a
        // known emulator. Otherwise the method only writes a log line.
        if (isLocationServiceNetworkEnabled &&
                isNetworkConnected &&
                !isDebugOnEmulator) {
            // Acquire a reference to the system Location Manager
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Define a listener that responds to location updates
            LocationListener locationListener = new LocationListener() {
                // Only logs the fix: abbreviated date and time, coordinates, accuracy in metres,
                // provider and a looked-up address. Because delivery is on the main looper, the
                // address lookup runs on the main thread. The other callbacks do nothing.
                public void onLocationChanged(Location location) {
                    String date = DateUtils.formatDateTime(BGService.ctx, location.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                    String address = FusedLocationHelper.getAddress(BGService.ctx, location.getLatitude(), location.getLongitude());
                    Log.d("autotask", "***** @requestNetworkLocationUpdate (" + location.getProvider() + " location): " + date + " / " + location.getLatitude() + ", " + location.getLongitude() + " / " + location.getAccuracy() + "M / " + location.getProvider() + " / " + address);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };

            // Checked after the listener is built. Without permission nothing is requested and
            // nothing is logged.
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper());
        } else {
            Log.d("autotask", "Network provider is not available!");
        }
    }
}
