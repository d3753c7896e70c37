/*
 * Turns location fixes into place enter and exit events. onHandleIntent reads the last fused
 * location; when it is missing, older than minTime or less accurate than ACCEPTABLE_ACCURACY, it
 * asks for one fresh fix, either from the fused provider or from a single LocationManager
 * provider, and both listeners pass that fix to raiseGeofenceEventLogic. checkLocationAlert
 * compares the fix's accuracy circle with each stored place circle by overlap ratio, reports exits
 * before entries through BGService.checkRules, and records the last transition per place tag in
 * GeofenceTransitionsIntentService.geofenceStateHash. The static geometry helpers treat a
 * Location's accuracy as a circle radius in meters.
 */
package info.selmevia.autotask;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class PeriodicLocationUpdateIntentService extends IntentService {
    /**
     * Maximum fix age: 3 * 60 * 1000 = 180000 ms, so a fix taken more than three minutes before
     * now counts as too old.
     */
    final public static int minTime = 3 * 60 * 1000; // in milisecond
    /**
     * The listener callbacks below use this field as their Context, since inside anonymous classes
     * `this` is the listener.
     */
    private Context context = this;
    /**
     * Kept so removeFusedUpdates can unregister the current fused listener; it is replaced on each
     * successful settings check.
     */
    private LocationListener fusedListener;
    /**
     * Kept so removeSingleUpdates can unregister the previous LocationManager listener before a
     * new single update is requested.
     */
    private android.location.LocationListener singleUpdateListener = null;
    /**
     * Overwritten on each retry from the parity of the current minute, so its starting value has
     * no effect on provider choice.
     */
    private boolean alternateProvider = true;
    /**
     * Picks the fallback in onHandleIntent: true takes requestSingleProviderUpdate, false (the
     * initial value) takes requestFusedUpdates.
     */
    private boolean retryEnabled = false;

    public PeriodicLocationUpdateIntentService() {
        super("PeriodicLocationUpdateIntentService");
    }

    /**
     * True when the fix's timestamp is before now minus minTime; for example a fix taken 200000 ms
     * ago fails, one taken 100000 ms ago passes.
     */
    public static boolean IsLocationTooOld(Location location)
    {
        return location.getTime() < System.currentTimeMillis() - minTime;
    }

    /**
     * A larger accuracy value means a wider uncertainty circle, so values above
     * ACCEPTABLE_ACCURACY are rejected.
     */
    public static boolean IsAccuracyTooBad(Location location)
    {
        return location.getAccuracy() > GeofenceTransitionsIntentService.ACCEPTABLE_ACCURACY;  // in meters
    }

    /**
     * Either uses the last known fused fix straight away or, when it is unusable, starts an
     * asynchronous request whose result later reaches raiseGeofenceEventLogic.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Continues only when at least one of fine or coarse location permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        boolean bKnownEmulator;
        // Last known position from the fused provider through the shared BGService client; it may
        // be null, which takes the else branch below.
        Location location= FusedLocationHelper.getFusedLocation(this, BGService.mApiClient);
        writePeriodicLog(context, location, false, "PLast");
        if (location != null) {
            boolean bGPSEnabled = Util.IsGPSEnabled(context);
            boolean bNetworkEnabled = Util.IsLocationServiceNetworkEnabled(context);
            boolean bWifiEnabled = Util.IsWifiConnected(context);;
            boolean bNetConnectEnabled = Util.IsNetworkConnected(context);;

            bKnownEmulator = BGService.bKnownEmulator;
            // With both the GPS and the network provider off, no fresh fix can be requested, so
            // the stale fix is simply dropped.
            if (!bGPSEnabled && !bNetworkEnabled) return;

            Log.d("autotask", "Location: " + Util.printTimeLng              (context, location.getTime()));
            Log.d("autotask", "Now: " + Util.printTimeLng                   (context, System.currentTimeMillis()));

            // An unusable fix is not checked against places; a new fix is requested and this call
            // returns, leaving the alert check to the listener.
            if (IsLocationTooOld(location) || IsAccuracyTooBad(location)) {
                if (retryEnabled) {
                    requestSingleProviderUpdate(bGPSEnabled, bNetworkEnabled, bWifiEnabled, bNetConnectEnabled, bKnownEmulator, true); // retry
                }else
                {
                    requestFusedUpdates();
                }
                return;
            }

            // Place alerts run only while the PrefsUtil.bIndicator flag is set.
            if (PrefsUtil.bIndicator)             checkLocationAlert(this, location);

            String date = DateUtils.formatDateTime(this, location.getTime(),
                    DateUtils.FORMAT_ABBREV_ALL |
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
            );

            String address = FusedLocationHelper.getAddress(context, location.getLatitude(), location.getLongitude());


        }
        else
        {
            // With no last fix at all, a fresh one is requested without first checking that any
            // provider is enabled.
            boolean bGPSEnabled = Util.IsGPSEnabled(context);
            boolean bNetworkEnabled = Util.IsLocationServiceNetworkEnabled(context);
            boolean bWifiEnabled = Util.IsWifiConnected(context);;
            boolean bNetConnectEnabled = Util.IsNetworkConnected(context);;
            bKnownEmulator = BGService.bKnownEmulator;
            if (retryEnabled) {
                requestSingleProviderUpdate(bGPSEnabled, bNetworkEnabled, bWifiEnabled, bNetConnectEnabled, bKnownEmulator, true); // retry
            }else
            {
                requestFusedUpdates();
            }
        }

    }
    /**
     * Asks the fused provider for exactly one high-accuracy fix, registering the listener only
     * after the location settings check succeeds.
     */
    private void requestFusedUpdates()
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }


        // Needs the shared BGService client to exist and be connected; otherwise nothing is
        // requested.
        if (BGService.mApiClient == null) return;
        if (!BGService.mApiClient.isConnected()) return;

        // One update at high accuracy, 1 s interval, 10 ms fastest interval, and the request
        // expires after 30 s if no fix arrives.
        final LocationRequest locationRequestFused = LocationRequest.create();
        locationRequestFused.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequestFused.setFastestInterval(10);
        locationRequestFused.setInterval(1 * 1000);
        locationRequestFused.setNumUpdates(1);
        locationRequestFused.setExpirationDuration(30 * 1000);


        // setAlwaysShow(false) builds a settings check that only reports whether the device
        // settings satisfy the request.
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(
                        locationRequestFused);
        builder.setAlwaysShow(false);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        BGService.mApiClient, builder.build());

        // The result arrives asynchronously; only the SUCCESS status code leads to a location
        // request, and any other status ends here without one.
        result.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                handleSettingsResult((LocationSettingsResult) result);
            }
            public void handleSettingsResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                final LocationSettingsStates mLocationSettingsStates = locationSettingsResult.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:

                        // Permission is rechecked because it may have been revoked between the
                        // request and this callback.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                &&
                                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        // Drops any listener left from an earlier request so at most one fused
                        // listener from this instance stays registered.
                        removeFusedUpdates();

                        // The listener unregisters itself on its first fix before handling it,
                        // matching the one-update request.
                        fusedListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                removeFusedUpdates();
                                raiseGeofenceEventLogic(location, "PUpdateFused");
                            }
                        };

                        LocationServices.FusedLocationApi.requestLocationUpdates(
                            BGService.mApiClient,
                            locationRequestFused, fusedListener);
                }
            }

        });


    }
    /**
     * Does nothing before the first fused listener has been created.
     */
    private void removeFusedUpdates()
    {
        if (fusedListener != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(BGService.mApiClient, fusedListener);
        }
    }

    /**
     * Broadcast PendingIntent aimed at PeriodicLocationUpdateReceiver with request code 0;
     * FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent and issues a new one.
     */
    public static PendingIntent getLocationUpdatePendingIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PeriodicLocationUpdateReceiver.class);
        return PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Chooses one LocationManager provider from the supplied device states and asks it for a
     * single fix; both callers in this class pass retry as true.
     */
    private void requestSingleProviderUpdate(   boolean bGPSEnabled, boolean bNetworkEnabled, boolean bWifiEnabled, boolean bNetConnectEnabled, boolean bKnownEmulator, boolean retry)
    {

        // old way to get current location

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Acquire a reference to the system Location Manager
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS is the default and stays chosen when no branch below finds a usable provider.
        String locationProvider = LocationManager.GPS_PROVIDER;

        // On a known emulator GPS is tried first, falling back to the network provider only when
        // it is enabled and a network is connected.
        if (bKnownEmulator)
        {
            // try GPS first on a known emulator
            if  (bGPSEnabled) locationProvider = LocationManager.GPS_PROVIDER;
            else
            {
                if (bNetworkEnabled && bNetConnectEnabled) locationProvider = LocationManager.NETWORK_PROVIDER;

            }
        } else if (bWifiEnabled) {
            // With Wi-Fi connected the network provider is preferred, GPS being the fallback.
            if (bNetworkEnabled && bNetConnectEnabled) locationProvider = LocationManager.NETWORK_PROVIDER;
            else
            {
                if (bGPSEnabled) locationProvider = LocationManager.GPS_PROVIDER;
            }
        } else
        {
            // Without a retry the network provider is preferred over GPS, as in the Wi-Fi case.
            if (!retry)
            {
                if  (bNetworkEnabled && bNetConnectEnabled) locationProvider = LocationManager.NETWORK_PROVIDER;
                else
                {
                    if (bGPSEnabled) locationProvider = LocationManager.GPS_PROVIDER;

                }
            }
            else {
                // alternate the preferred provider by the parity of the current minute
                Calendar now = Calendar.getInstance();
                // Even minutes prefer the network provider and odd minutes prefer GPS; for example
                // a retry at minute 37 picks GPS if enabled, at minute 38 network if enabled and
                // connected.
                int minute = now.get(Calendar.MINUTE);
                if (minute % 2 == 0) alternateProvider = true;
                else
                    alternateProvider = false;
                if (alternateProvider) {
                    if  (bNetworkEnabled && bNetConnectEnabled) locationProvider = LocationManager.NETWORK_PROVIDER;
                    else
                    {
                        if (bGPSEnabled) locationProvider = LocationManager.GPS_PROVIDER;
                    }
                }
                else
                {
                    if (bGPSEnabled) locationProvider = LocationManager.GPS_PROVIDER;
                    else
                    {
                        if (bNetworkEnabled && bNetConnectEnabled) locationProvider = LocationManager.NETWORK_PROVIDER;

                    }
                }
            }

        }
        // Unregisters the previous single-update listener so repeated calls do not keep older
        // listeners registered.
        removeSingleUpdates(locationManager);

        // Only onLocationChanged does work; status and provider on or off changes are ignored.
        singleUpdateListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                raiseGeofenceEventLogic(location, "PUpdateOld");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }


        };
        {
            // Delivers one fix on the main looper, so the listener runs on the main thread rather
            // than the worker thread of onHandleIntent.
            locationManager.requestSingleUpdate(locationProvider, singleUpdateListener, Looper.getMainLooper());
        }
    }
    /**
     * Shared handler for freshly requested fixes; sReason names the source, "PUpdateFused" or
     * "PUpdateOld".
     */
    public void raiseGeofenceEventLogic(Location location, String sReason) {
        if (location == null) {
            return;
        }
        // On a known emulator any fix is accepted; elsewhere a fix older than minTime or worse
        // than ACCEPTABLE_ACCURACY is dropped.
        if (!BGService.bKnownEmulator )
        {
            if (IsLocationTooOld(location) || IsAccuracyTooBad(location)) {
                return;
            }
        }

        String date = DateUtils.formatDateTime(context, location.getTime(),
                DateUtils.FORMAT_ABBREV_ALL |
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
        );

        String address = FusedLocationHelper.getAddress(context, location.getLatitude(), location.getLongitude());
        // saveDb is true here, while the last-location read in onHandleIntent passes false.
        writePeriodicLog(context, location, true, sReason);


        // As in onHandleIntent, place alerts run only while the PrefsUtil.bIndicator flag is set.
        if (PrefsUtil.bIndicator)             checkLocationAlert(this, location);

    }

    /**
     * Any exception from removeUpdates is caught and printed so a request can still follow.
     */
    private void removeSingleUpdates(LocationManager locationManager) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            if (singleUpdateListener != null)locationManager.removeUpdates(singleUpdateListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Classifies a fix against every place used by some event and reports exits then entries,
     * skipping transitions already recorded as duplicates.
     */
    public static void checkLocationAlert(Context context, Location location)
    {
        // Rate limit: nothing is checked while the last report time and now are within 10 seconds
        // by the Util check.
        if (IsReportedTooFrequent()) return;


        if (location == null || context == null) return;

        float fAcc = location.getAccuracy();
        boolean bHasAcc = location.hasAccuracy();
        // Fixes with accuracy above VERY_BAD_ACCURACY never produce alerts.
        if (fAcc > GeofenceTransitionsIntentService.VERY_BAD_ACCURACY)
        {
            return;
        }

        List<DataPlace> placeList = getPlaceList(context);
        Hashtable<String, DataPlace> placeHash = getPlaceHash(placeList);
        // A fix with a stated accuracy between ACCEPTABLE_ACCURACY and VERY_BAD_ACCURACY is only
        // trusted in the unambiguous cases checked next.
        boolean bAccRed = bHasAcc && fAcc > GeofenceTransitionsIntentService.ACCEPTABLE_ACCURACY;
        boolean bAllCircleSeperated = false;
        boolean bCompletelyInside = false;

        if (bAccRed) {
            bAllCircleSeperated = IsAllCircleSeparated(placeList, location);
            if (!bAllCircleSeperated)
                bCompletelyInside = IsCompletelyInside(placeList, location);
        }
        // Continues for an accurate fix, or for a poor one whose circle touches no place or lies
        // wholly inside every place it touches; other poor fixes return.
        if (!bAccRed || (bAccRed && (bAllCircleSeperated || bCompletelyInside)))
        {
        }
        else
        {
            return;
        }

        // Seeds geofenceStateHash only while it is empty, before any transition below is written.
        setPlaceInitialState(context, location);
        List<String> pendingList = new ArrayList();
        List<String> enteredList = new ArrayList();
        List<String> exitedList = new ArrayList();

        for (int i = 0; i != placeList.size(); i ++)
        {
            DataPlace place = placeList.get(i);



            // Places not referenced by any event are neither classified nor reported.
            if (!LocationShowActivity.IsPlaceUsedBySomeEvent(context, place)) continue;

            String sPlaceTag = place.tag;
            if (place != null) {

                // At least 75% of the fix circle inside the place means entered, at most 15% means
                // exited; anything between is pending and produces no report.
                if (IsEnteredPlace(location, place))
                {
                    enteredList.add(sPlaceTag);
                }  else if (IsExitedPlace(location, place))
                {
                    exitedList.add(sPlaceTag);
                }else
                {
                    pendingList.add(sPlaceTag);
                }
            }
        }

        // Set only when some transition is actually reported, and then it advances the rate-limit
        // timestamp.
        boolean bAtLeastOneReport = false;

        // Exits run before entries; whether or not an exit is a duplicate, the deferred task for
        // the place is stopped and its state set to EXIT.
        for (int i = 0; i != exitedList.size(); i ++) {
            String sPlaceTag = exitedList.get(i);
            if (!GeofenceTransitionsIntentService.IsEventDuplicated(sPlaceTag, Geofence.GEOFENCE_TRANSITION_EXIT)) {
                GeofenceTransitionsIntentService.writeFinalLocationUpdateLog(context, location, placeHash.get(sPlaceTag), Geofence.GEOFENCE_TRANSITION_EXIT);
                BGService.checkRules(context, false, "EVENT_LOCATION_PROXIMITY_ALERT_EXIT", -1, sPlaceTag);
                bAtLeastOneReport = true;
            }
            BGService.stopDeferGeoEventAsyncTask(sPlaceTag);


            // Empty or null tags are never stored as keys.
            if (GeofenceTransitionsIntentService.geofenceStateHash != null && sPlaceTag != null && !sPlaceTag.equals("")) {
                {
                    GeofenceTransitionsIntentService.geofenceStateHash.put(sPlaceTag, Geofence.GEOFENCE_TRANSITION_EXIT);
                }
            }
        }

        // Entries follow the same steps as exits, using the ENTER transition and the
        // "EVENT_LOCATION_PROXIMITY_ALERT" event name.
        for (int i = 0; i != enteredList.size(); i ++) {
            String sPlaceTag = enteredList.get(i);
            if (!GeofenceTransitionsIntentService.IsEventDuplicated(sPlaceTag, Geofence.GEOFENCE_TRANSITION_ENTER)) {
                GeofenceTransitionsIntentService.writeFinalLocationUpdateLog(context, location, placeHash.get(sPlaceTag), Geofence.GEOFENCE_TRANSITION_ENTER);
                BGService.checkRules(context, false, "EVENT_LOCATION_PROXIMITY_ALERT", -1, sPlaceTag);
                bAtLeastOneReport = true;
            }
            BGService.stopDeferGeoEventAsyncTask(sPlaceTag);

            if (GeofenceTransitionsIntentService.geofenceStateHash != null && sPlaceTag != null && !sPlaceTag.equals("")) {
                {
                    GeofenceTransitionsIntentService.geofenceStateHash.put(sPlaceTag, Geofence.GEOFENCE_TRANSITION_ENTER);
                }
            }
        }

        // Read by IsReportedTooFrequent to suppress checks within the next 10 seconds.
        if (bAtLeastOneReport) BGService.lastReportRealUserLocationAlertTime =  Calendar.getInstance().getTimeInMillis();

    }
    /**
     * Records a starting enter or exit state per place when no state is known yet, so later fixes
     * have a previous state to compare against.
     */
    public static void setPlaceInitialState(Context context, Location location)
    {
        try
        {
            // initial state is only written while no state is known yet
            if (GeofenceTransitionsIntentService.geofenceStateHash.size() > 0) return;

            // Each guard below logs its reason and leaves the state hash untouched.
            if (location == null || context == null)
            {
                Log.d("autotask", "Initial state NOT marked, location or context is null.");
                return;
            }

            float fAcc = location.getAccuracy();
            boolean bHasAcc = location.hasAccuracy();
            // Unlike checkLocationAlert, a fix without a stated accuracy passes this check.
            if (bHasAcc && fAcc > GeofenceTransitionsIntentService.VERY_BAD_ACCURACY)
            {
                Log.d("autotask", "Initial state NOT marked, information not available. (bad accuracy)");
                    return;
            }

            // The fix must lie within 5 * 60 = 300 seconds of now by the Util check.
            if (!Util.IsABWithinCSecondLong(location.getTime(), Calendar.getInstance().getTimeInMillis(), 5 * 60))
            {
                Log.d("autotask", "Initial state NOT marked, information not available. (location too old)");
                return;
            }

            List<DataPlace> placeList = getPlaceList(context);
            Hashtable<String, DataPlace> placeHash = getPlaceHash(placeList);
            if (placeList.size() == 0)
            {
                Log.d("autotask", "Initial state NOT marked, no place defined.");
                return;
            }
            // Poor-accuracy fixes, even unambiguous ones, never seed an initial state.
            boolean bAccRed = bHasAcc && fAcc > GeofenceTransitionsIntentService.ACCEPTABLE_ACCURACY;

            if (!bAccRed) {


            List<String> pendingList = new ArrayList();
            List<String> enteredList = new ArrayList();
            List<String> exitedList = new ArrayList();

            for (int i = 0; i != placeList.size(); i++) {
                DataPlace place = placeList.get(i);


                if (!LocationShowActivity.IsPlaceUsedBySomeEvent(context, place)) continue;


                String sPlaceTag = place.tag;
                if (place != null) {

                    if (IsEnteredPlace(location, place))
                    {
                        enteredList.add(sPlaceTag);
                    } else if (IsExitedPlace(location, place)) {
                        exitedList.add(sPlaceTag);
                    } else {
                        pendingList.add(sPlaceTag);
                    }
                }
            }


                // Only tags missing from the hash are written, so states recorded by earlier
                // events are not overwritten; pending places stay unknown.
                for (int i = 0; i != exitedList.size(); i++) {
                    String sPlaceTag = exitedList.get(i);
                    // only record initial state for place not existing in memory yet. Dont miss stuff!
                    if (GeofenceTransitionsIntentService.geofenceStateHash != null && sPlaceTag != null && !sPlaceTag.equals("")) {
                        if (!GeofenceTransitionsIntentService.geofenceStateHash.containsKey(sPlaceTag)) {
                            GeofenceTransitionsIntentService.geofenceStateHash.put(sPlaceTag, Geofence.GEOFENCE_TRANSITION_EXIT);
                        }
                    }
                }

                for (int i = 0; i != enteredList.size(); i++) {
                    String sPlaceTag = enteredList.get(i);
                    // only record initial state for place not existing in memory yet. Dont miss stuff!

                    if (GeofenceTransitionsIntentService.geofenceStateHash != null && sPlaceTag != null && !sPlaceTag.equals("")) {
                        if (!GeofenceTransitionsIntentService.geofenceStateHash.containsKey(sPlaceTag)) {
                            GeofenceTransitionsIntentService.geofenceStateHash.put(sPlaceTag, Geofence.GEOFENCE_TRANSITION_ENTER);
                        }
                    }
                }

                Log.d("autotask", "Initial state marked");
            }
            else
            {
                Log.d("autotask", "Initial state NOT marked, information not available.");
            }
        }
    catch (Exception ex)
    {
        ex.printStackTrace();
    }
    }
    /**
     * True only when the fix circle touches at least one place and every place it touches covers
     * it fully, with an overlap ratio of exactly 1.
     */
    public static boolean IsCompletelyInside(List<DataPlace> places, Location location)
    {
        List<DataPlace> insiders = new ArrayList<>();
        for (DataPlace place: places
        ) {
            // A place becomes a Location whose accuracy is its radius, so the circle helpers can
            // treat both alike.
            Location lc = new Location("placeLocation");
            lc.setLatitude(Double.parseDouble(place.latitude));
            lc.setLongitude(Double.parseDouble(place.longitude));
            lc.setAccuracy(place.getRadiusnum());
            if (!IsCircleSeparated(location, lc))
            {
                insiders.add(place);
            }
        }
        // A fix touching no place is handled by IsAllCircleSeparated instead.
        if (insiders.size() == 0) return false; //nothing inside

        // the location circle must lie fully inside every touching place
        boolean bOverlap = false;
        for (DataPlace place: insiders
        ) {
            Location lc = new Location("placeLocation");
            lc.setLatitude(Double.parseDouble(place.latitude));
            lc.setLongitude(Double.parseDouble(place.longitude));
            lc.setAccuracy(place.getRadiusnum());

            // Example: fix radius 50, place radius 200, centres 100 m apart; the circles are
            // nested, getInteresectionRatio returns 1, so this place counts as covering the fix.
            if (getInteresectionRatio(location, lc) != 1)
            {
                bOverlap = true;
                break;
            }
        }

        return !bOverlap;
    }
    /**
     * True when the fix circle touches none of the places; an empty list also gives true.
     */
    public static boolean IsAllCircleSeparated(List<DataPlace> places, Location location)
    {
        for (DataPlace place: places
        ) {
            Location lc = new Location("placeLocation");
            lc.setLatitude(Double.parseDouble(place.latitude));
            lc.setLongitude(Double.parseDouble(place.longitude));
            lc.setAccuracy(place.getRadiusnum());
            if (!IsCircleSeparated(location, lc))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Same test for registered geofences, resolving each request id to its DataPlace through
     * placeHash; every id needs an entry there.
     */
    public static boolean IsAllCircleSeparated(List<Geofence> geofences, Location location, Hashtable<String,DataPlace> placeHash)
    {
        for (Geofence geo: geofences
             ) {
            DataPlace place = placeHash.get(geo.getRequestId());
            Location lc = new Location("placeLocation");
            lc.setLatitude(Double.parseDouble(place.latitude));
            lc.setLongitude(Double.parseDouble(place.longitude));
            lc.setAccuracy(place.getRadiusnum());
            if (!IsCircleSeparated(location, lc))
            {
                return false;
            }
        }

        return true;
    }

    public static void writePeriodicLog(Context context, Location location, boolean saveDb, String sReason)
    {
    }

    /**
     * A zero time means no report has been made yet, so the first check is never limited.
     */
    public static boolean IsReportedTooFrequent()
    {
        if (BGService.lastReportRealUserLocationAlertTime != 0) {
            if (Util.IsABWithinCSecondLong(BGService.lastReportRealUserLocationAlertTime, Calendar.getInstance().getTimeInMillis(), 10)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Reads all places from the database and closes the helper before returning the list.
     */
    @NonNull
    public static List<DataPlace> getPlaceList(Context context) {
        DBHelperPlace dbHelper = new DBHelperPlace(context);
        List<DataPlace> placeList = dbHelper.getAllPlace();
        dbHelper.close();
        return placeList;
    }
    /**
     * Keys places by tag; with duplicate tags the later place replaces the earlier one, and a null
     * tag cannot be stored in a Hashtable.
     */
    public static  Hashtable<String, DataPlace>  getPlaceHash(List<DataPlace> placeList)
    {
        Hashtable<String, DataPlace> placeHash = new Hashtable<String, DataPlace>();
        for (int i = 0; i != placeList.size(); i++) {
            placeHash.put(placeList.get(i).tag, placeList.get(i));
        }
        return placeHash;
    }
    /**
     * Latitude and longitude are stored as strings and parsed here; a null fix gives false.
     */
    public static boolean IsEnteredPlace(Location currentLocation, DataPlace place)
    {
        if (currentLocation != null) {

            double lat = Double.parseDouble(place.getLatitude());
            double lng = Double.parseDouble(place.getLongitude());
            Location geo = new Location("location");
            geo.setLatitude(lat);
            geo.setLongitude(lng);
            geo.setAccuracy(place.getRadiusnum());
            // The ratio is relative to the fix circle, so a wide fix around a small place may stay
            // below 0.75 even when centred on it.
            if (getInteresectionRatio(currentLocation, geo) >= 0.75)
            return true;
        }
        return false;
    }

    /**
     * Mirrors IsEnteredPlace with the exit threshold of 0.15.
     */
    public static boolean IsExitedPlace(Location currentLocation, DataPlace place)
    {
        if (currentLocation != null) {

            double lat = Double.parseDouble(place.getLatitude());
            double lng = Double.parseDouble(place.getLongitude());
            Location geo = new Location("location");
            geo.setLatitude(lat);
            geo.setLongitude(lng);
            geo.setAccuracy(place.getRadiusnum());
            // A fix whose circle misses the place entirely gets ratio 0 and counts as exited.
            if (getInteresectionRatio(currentLocation, geo) <= 0.15)
            return true;
        }
        return false;
    }
    /**
     * Circles touching at exactly the sum of their radii are not separated.
     */
    public static boolean IsCircleSeparated(Location loc1, Location loc2)
    {
        double acc1 = loc1.getAccuracy();
        double acc2 = loc2.getAccuracy();
        float distance;
        distance = loc1.distanceTo(loc2);

        if (distance > acc1 + acc2) return true;

        return false;
    }
    /**
     * Returns the fraction of loc1's accuracy circle covered by loc2's circle, from the
     * circle-circle intersection (lens) area divided by the area of loc1.
     */
    public static double getInteresectionRatio(Location loc1, Location loc2)
    {
        double acc1 = loc1.getAccuracy();
        double acc2 = loc2.getAccuracy();
        double distance;
        distance = loc1.distanceTo(loc2);
        if (distance > acc1 + acc2) return 0;
        Double a = acc1, b = acc2, c = distance;

        // Half-angles at each centre come from the law of cosines; with centres 10 m apart and
        // both radii 10 m each is acos(0.5), about 1.047 rad.
        double solb = Math.acos((c*c+a*a-b*b)/(2*c*a));
        double solc = Math.acos((c*c+b*b-a*a)/(2*c*b));
        // The square-root term is four times the area of the triangle formed by the two centres
        // and an intersection point; with the same example it is sqrt(30000), about 173.2.
        double sols = Math.sqrt( (-c+a+b) * (c+a-b) * (c-a+b) * (c+a+b));

        double total = a*a*solb + b*b*solc - 0.5*sols;
        // Same example: total = 100 * 1.047 * 2 - 86.6, about 122.8, divided by 100 * pi gives
        // about 0.39, which is neither entered nor exited.
        double overlap = total/(acc1*acc1 * Math.PI);

        // A NaN result means one circle is nested in the other. If distance <= acc1 - acc2, loc2
        // lies within loc1 and covers (acc2 / acc1)^2 of it. Otherwise loc1 lies within loc2 and 1
        // is returned. A fix with accuracy 0 therefore gives 1 inside a place and 0 outside it.
        if (Double.isNaN(overlap))
        {
            if (distance <= acc1 - acc2) return (acc2 * acc2) / (acc1 * acc1);
            else
                return 1; //b inside a

        }
        else
        {
            return overlap;
        }
    }
    /**
     * Haversine surface distance in meters, combined with the altitude difference by Pythagoras.
     */
    public static double distance(double startLat, double endLat, double startLon, double endLon, double startAlt, double endAlt) {

        final int earthRadiusKm = 6371; //earth radius in km

        Double dLatitude = Math.toRadians((endLat - startLat));
        Double dLongitude = Math.toRadians((endLon - startLon));

        Double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2) + Math.cos(Math.toRadians(startLat))
                * Math.cos(Math.toRadians(endLat)) * Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);

        // Central angle in radians; one degree of latitude gives about 0.01745, so distance is
        // about 111195 m.
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        Double distance = earthRadiusKm * c; //in km

        //Convert output in requested units
        distance *= 1000;// to get in meters

        // The altitude difference is in the same unit as the altitudes, taken to be meters to
        // match the surface distance.
        Double height = endAlt - startAlt;

        distance = Math.pow(distance, 2) + Math.pow(height, 2);

        return Math.sqrt(distance);

    }
}
