/*
 * Static helpers that register geofences for stored places, request fused location fixes,
 * reverse-geocode coordinates into text and send GPS aiding commands, all through a
 * GoogleApiClient passed in by the caller. Each client-based method first checks location
 * permission, a non-null client and a live connection, and quietly does nothing, or returns null,
 * if any check fails. Starting geofence monitoring removes the fences behind the shared
 * PendingIntent, rebuilds the list from the place database and adds it back; results are only
 * logged. Two pieces of static state are shared by every caller in the process: the last built
 * fence list and an address cache keyed by coordinates.
 */
package info.selmevia.autotask;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class FusedLocationHelper {
    /**
     * Replaced by each start call with the newly built list.
     */
    private static List<Geofence> geofences = new ArrayList<>();
    /**
     * Maps "lat,lon" text to a geocoded address. Hashtable synchronises each call, and entries are
     * never removed here, so the cache gains one entry per distinct coordinate that geocodes
     * successfully.
     */
    private static Hashtable<String, String> addressCache = new Hashtable<String, String>();

    /**
     * Follows the same flow as startGeofenceMonitoring, except that on failure it also logs the
     * numeric status code before the message.
     */
    public static void startGeofenceMonitoringOLD(final Context context, GoogleApiClient client, boolean isEnterAlert) {
        // Geofencing needs fine location; with coarse permission alone this returns without
        // registering anything.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            return;
        }

        if (client == null)
            return;

        if (!client.isConnected())
            return;

        // Removing first clears every fence registered through the same PendingIntent, so places
        // no longer used by any event stop being monitored.
        stopGeofenceMonitoring(context, client);

        Log.d("autotask", "***** startGeofenceMonitoring...");

        geofences = buildGeofenceList(context);
        if (geofences.size() > 0) {
            GeofencingRequest geofencingRequest = buildGeofencingRequest(context, geofences, isEnterAlert);
            PendingIntent pendingIntent = createGeofencePendingIntent(context);

            LocationServices.GeofencingApi.addGeofences(client, geofencingRequest, pendingIntent).setResultCallback(
                    new ResultCallback<Result>() {

                        @Override
                        public void onResult(@NonNull Result result) {
                            // addGeofences yields a Status, so this cast holds.
                            handleStatus((Status) result);
                        }

                        public void handleStatus(@NonNull Status status) {
                            int statusCode = status.getStatusCode();

                            if (status.isSuccess()) {
                                Log.d("autotask", "Geofence monitoring results... OK.");

                            }
                            else {
                                status.getResolution();
                                String errStr = status.getStatusMessage();

                                Log.e("autotask", "Geofence monitoring results... Failed (" + statusCode + ") : " + errStr);

                                if (errStr != null) {
                                    Log.e("autotask", errStr);

                                    // From KitKat on, the location mode setting is read and any
                                    // mode other than high accuracy logs a hint; getInt throws if
                                    // the setting is missing, and the catch absorbs that.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        try {
                                            int locationMode = Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
                                            switch (locationMode) {
                                                case Settings.Secure.LOCATION_MODE_OFF:
                                                case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                                                case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                                                    Log.e("autotask", "Please set the location mode to HIGH_ACCURACY");
                                                    break;
                                            }
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    else {
                                        // Before KitKat the enabled providers come as a
                                        // comma-separated list; the hint is logged unless both
                                        // "gps" and "network" appear, so "gps" alone triggers it.
                                        String provider_name = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                                        Log.e("autotask", "Location Provider: " + provider_name);
                                        if (!provider_name.contains("gps") || !provider_name.contains("network")) {
                                            Log.e("autotask", "Please enable GPS, and Network.");
                                        }
                                    }
                                }
                            }

                        }

                    }
            );
        }
        else {
            Log.d("autotask", "Geofence list is, no monitoring triggered");
        }
    }

    /**
     * Call it with a connected client once permission is granted; isEnterAlert picks the initial
     * trigger for every fence in the request (see buildGeofencingRequest).
     */
    public static void startGeofenceMonitoring(final Context context, GoogleApiClient client, boolean isEnterAlert) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            return;
        }

        if (client == null)
            return;

        if (!client.isConnected())
            return;

        // remove the existing geofences before adding them again.
        stopGeofenceMonitoring(context, client);

        Log.d("autotask", "***** startGeofenceMonitoring...");

        geofences = buildGeofenceList(context);
        // An empty list, for example when no place is used by any event, skips the add and is only
        // logged.
        if (geofences.size() > 0) {
            GeofencingRequest geofencingRequest = buildGeofencingRequest(context, geofences, isEnterAlert);
            PendingIntent pendingIntent = createGeofencePendingIntent(context);

            LocationServices.GeofencingApi.addGeofences(client, geofencingRequest, pendingIntent).setResultCallback(
                    new ResultCallback<Result>() {

                        @Override
                        public void onResult(@NonNull Result result) {
                            handleStatus((Status) result);
                        }

                        public void handleStatus(@NonNull Status status) {
                            if (status.isSuccess()) {
                                Log.d("autotask", "***** Geofence monitoring results... OK.");
                            }
                            else {
                                status.getResolution();
                                String errStr = status.getStatusMessage();

                                // Only failures that carry a status message go on to the
                                // location-settings check below.
                                if (errStr != null) {
                                    Log.e("autotask", errStr);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        try {
                                            int locationMode = Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
                                            switch (locationMode) {
                                                case Settings.Secure.LOCATION_MODE_OFF:
                                                case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                                                case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                                                    Log.e("autotask", "Please set the location mode to HIGH_ACCURACY");
                                                    break;
                                            }
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    else {
                                        String provider_name = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                                        Log.e("autotask", "Location Provider: " + provider_name);
                                        if (!provider_name.contains("gps") || !provider_name.contains("network")) {
                                            Log.e("autotask", "Please enable GPS, and Network.");
                                        }
                                    }
                                }
                            }

                        }

                    }
            );
        }
        else {
            Log.d("autotask", "Geofence list is, no monitoring triggered");
        }
    }

    /**
     * Removal is matched by the PendingIntent from createGeofencePendingIntent, so it clears every
     * fence this class added; the callback logs the same line whether or not removal succeeded.
     */
    public static void stopGeofenceMonitoring(final Context context, GoogleApiClient client) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            return;
        }

        if (client == null)
            return;

        if (!client.isConnected())
            return;

        PendingIntent pendingIntent = createGeofencePendingIntent(context);

        LocationServices.GeofencingApi.removeGeofences(client, pendingIntent).setResultCallback(
                new ResultCallback<Result>() {
                    @Override
                    public void onResult(@NonNull Result result) {
                        handleStatus((Status) result);
                    }

                    public void handleStatus(@NonNull Status status) {
                        Log.d("autotask", "Geofence monitoring stopped.");
                    }
                }
        );

    }

    private static GeofencingRequest buildGeofencingRequest(Context context, List<Geofence> geofences, boolean isEnterAlert) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // With ENTER, a device already inside a fence triggers as soon as the fence is registered;
        // with DWELL it triggers only after staying inside for the loitering delay set in
        // buildGeofence, 30 s.
        if (isEnterAlert) {
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        }
        else {
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
        }

        builder.addGeofences(geofences);
        return builder.build();
    }

    private static List<Geofence> buildGeofenceList(Context context) {
        List<Geofence> fences = new ArrayList<>();

        // A null context yields an empty list, so the start methods register nothing.
        if (context != null) {
            DBHelperPlace dbHelperPlace = new DBHelperPlace(context);
            List<DataPlace> placeList = dbHelperPlace.getAllPlace();
            // The database helper can be closed before the loop because every place is already
            // loaded into placeList.
            dbHelperPlace.close();

            for (int i = 0; i != placeList.size(); i++) {
                DataPlace dataPlace = placeList.get(i);

                // Only places used by some event become fences. Coordinates are stored as text, so
                // a non-numeric value makes parseDouble throw out of this method.
                if (LocationShowActivity.IsPlaceUsedBySomeEvent(context, dataPlace)) {
                    double latitude = Double.parseDouble(dataPlace.latitude);
                    double longitude = Double.parseDouble(dataPlace.longitude);
                    String geofenceRequestId = dataPlace.tag;

                    Geofence geofence = buildGeofence(latitude, longitude, dataPlace.name, geofenceRequestId);
                    fences.add(geofence);
                }

            }
        }

        return fences;
    }

    // reuse the pending Intent if we already have it.
    private static PendingIntent createGeofencePendingIntent(Context context) {
        Intent intent = new Intent(context, GeofenceTransitionReceiver.class);

        // The same target class, request code 0 and intent give an equal PendingIntent on every
        // call, which is what lets removeGeofences find the fences added earlier;
        // FLAG_UPDATE_CURRENT keeps that instance and replaces its extras.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // build simple geofence.
    private static Geofence buildGeofence(double latitude, double longitude, String placeName, String geofenceRequestId) {
        // The second setRequestId overrides the first, so each fence's id is the place's tag, not
        // its name. The radius is 300 m, fences never expire, dwell fires after 30 000 ms inside,
        // and alerts may be delayed by up to 5 000 ms.
        return new Geofence.Builder()
                .setRequestId(placeName)
                .setCircularRegion(latitude, longitude, 300)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setRequestId(geofenceRequestId)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                .setLoiteringDelay(30 * 1000)
                .setNotificationResponsiveness(5 * 1000)
                .build();
    }

    /*
     * request current location and remove update listener
     */
    public static void requestSingleFusedLocationUpdate(final Context context, GoogleApiClient client, LocationListener locationListener) {
        // Either fine or coarse permission is enough here, unlike geofencing, which needs fine.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (client == null)
            return;

        if (!client.isConnected())
            return;

        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The 1000 ms interval and 10 ms fastest interval only shape how soon the single fix
        // arrives; the caller's listener receives it.
        request.setFastestInterval(10);
        request.setInterval(1000);
        request.setNumUpdates(1); // stop after one update.

        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, locationListener);
    }

    public static void requestSingleFusedLocationUpdate(final Context context, final GoogleApiClient client) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (client == null) {
            return;
        }

        if (!client.isConnected())
            return;

        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setFastestInterval(10);
        request.setInterval(1 * 1000);
        request.setNumUpdates(1); // stop after one update.

        // requset location update observer.
        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                double longitude = location.getLongitude();
                double latitude = location.getLatitude();
                float accuracy = location.getAccuracy();
                String provider = location.getProvider();

                // Geocoding runs on the thread that delivers the callback, and getAddress blocks
                // on the geocoder the first time a coordinate is seen.
                String locationName = FusedLocationHelper.getAddress(context, latitude, longitude);

                String msg = "Fused Location update (" + provider + "): " + accuracy + "m  " + locationName;
                Log.d("autotask", msg);

                LocationServices.FusedLocationApi.removeLocationUpdates(client, this);

            }

        });
    }

    /*
     * continuously request location update
     */
    public static void requestFusedLocationUpdate(final Context context, GoogleApiClient client) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (client == null)
            return;

        if (!client.isConnected())
            return;

        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // This yields a fix about every 60 000 ms and never more often than every 15 000 ms;
        // 100000000 updates is effectively unbounded, since even at the 15 s fastest rate they
        // would take about 47 years.
        request.setFastestInterval(15000);
        request.setInterval(60000);
        request.setNumUpdates(100000000);

        // requset location update observer.
        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                double longitude = location.getLongitude();
                double latitude = location.getLatitude();
                float accuracy = location.getAccuracy();
                String provider = location.getProvider();

                String locationName = FusedLocationHelper.getAddress(context, latitude, longitude);

                String msg = "Fused Location update (" + provider + "): " + accuracy + "m  " + locationName;
                Log.d("autotask", msg);
            }

        });
    }

    /**
     * Returns the last known fix without requesting a new one; the result is null when a guard
     * fails or when no fix is available yet.
     */
    public static Location getFusedLocation(Context context, GoogleApiClient client) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        if (client == null)
            return null;

        if (!client.isConnected())
            return null;

        // Fused Location API
        return LocationServices.FusedLocationApi.getLastLocation(client);
    }

    public static String getAddress(Context context, double latitude, double longitude) {
        String address = "";
        try {
            // The key is the full decimal text of both values: 25.0 and 121.5 give "25.0,121.5",
            // so coordinates that differ in any digit miss the cache.
            String key = String.valueOf(latitude) + "," + String.valueOf(longitude);

            if (addressCache.containsKey(key)) {
                return addressCache.get(key);
            }
            else {
                // Names come back in the traditional Chinese locale when the geocoder has them.
                Geocoder gcd = new Geocoder(context, Locale.TRADITIONAL_CHINESE);

                // Only the first result is used; an empty result list makes get(0) throw, which
                // lands in the catch below.
                List<Address> addr = gcd.getFromLocation(latitude, longitude, 1);
                String country = addr.get(0).getCountryName();
                String city = addr.get(0).getLocality();
                String street = addr.get(0).getThoroughfare();
                String area = addr.get(0).getAdminArea();

                // Parts are appended in the order country, admin area, locality, street, skipping
                // null or empty ones; country "X", area null, city "Y" and street "" give "X Y ",
                // which becomes "X Y" after trim.
                if (country != null && !country.equals(""))
                    address += country + " ";
                if (area != null && !area.equals(""))
                    address += area + " ";
                if (city != null && !city.equals(""))
                    address += city + " ";
                if (street != null && !street.equals(""))
                    address += street + " ";

                address = address.trim();
                // Only successful lookups are cached; a result whose parts are all empty caches ""
                // and returns it from then on.
                addressCache.put(key, address);
                return address;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            // The fallback puts longitude before latitude and is not cached, so the next call for
            // the same point tries the geocoder again.
            return "[" + longitude + ", " + latitude + "]";
        }
    }

    // advance command to clean up now location.
    public static void advancedCommand(Context context) {
        // Sends two named extra commands to the GPS provider, in this order, with an empty bundle,
        // and does nothing for a null context; what each command does is up to the provider.
        if (context != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Bundle bundle = new Bundle();
            locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", bundle);
            locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", bundle);
        }
    }

}
