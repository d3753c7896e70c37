/*
 * Obtains a single high-accuracy fused location fix on demand, logs it with its address and
 * records it through PeriodicLocationUpdateIntentService.writePeriodicLog. The work runs on the
 * IntentService worker thread, which registers this service as the listener on BGService's shared
 * client. The worker then blocks on a latch until the fix arrives or 30 seconds pass. The fix
 * callback unregisters the listener and releases the latch, and onDestroy unregisters again in
 * case no fix came.
 */
package info.selmevia.autotask;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GPSPingService extends IntentService implements LocationListener {

    LocationRequest locationRequest = null;

    private CountDownLatch fixReceived;

    public GPSPingService() {
        super("pingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Without a connected shared client, or without either location permission, the intent is
        // dropped and no request is made.
        if (BGService.mApiClient == null)
            return;

        if (!BGService.mApiClient.isConnected())
            return;

        // check location permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        locationRequest = LocationRequest.create();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setFastestInterval(1000);

        locationRequest.setInterval(1000 * 2);

        locationRequest.setNumUpdates(1); // stop after one update.
        locationRequest.setExpirationDuration(30000); // consider the request
        // has expired after 30 secs.

        // The fix comes on the main thread while this worker waits for it, up to the request's 30
        // secs: the service stops, and onDestroy removes the request, once this returns.
        fixReceived = new CountDownLatch(1);
        // Delivery goes to the main looper because the worker thread's own looper could not run
        // callbacks while the worker is blocked in await.
        LocationServices.FusedLocationApi.requestLocationUpdates(BGService.mApiClient, locationRequest, this, Looper.getMainLooper());
        try {
            // The boolean returned by await is ignored: a timeout and a fix both simply end the
            // intent.
            fixReceived.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onLocationChanged(Location location) {

        // Formatting and geocoding use BGService.ctx rather than this service's own context.
        String sTime = DateUtils.formatDateTime(BGService.ctx, location.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME);
        String locationName = FusedLocationHelper.getAddress(BGService.ctx, location.getLatitude(), location.getLongitude());
        Log.d("autotask", "***** @pingService (Fused lookup) (" + location.getProvider() + " location): " + sTime + " / " + location.getLatitude() + ", " + location.getLongitude() + " / " + location.getAccuracy() + "M / " + location.getProvider() + " / " + locationName);

        // write to the periodic log
        PeriodicLocationUpdateIntentService.writePeriodicLog(this, location, true, "GpsPing");

        // The request is removed before the waiting worker is released, so no further fix is
        // delivered after the intent completes.
        removeUpdate();
        fixReceived.countDown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        removeUpdate();
    }

    /**
     * Removal needs the shared client to be connected; any exception is printed and swallowed, so
     * calling this twice, from here and from onDestroy, is harmless.
     */
    public void removeUpdate() {
        try {
            if (BGService.mApiClient != null) {
                if (BGService.mApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(BGService.mApiClient, this);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
