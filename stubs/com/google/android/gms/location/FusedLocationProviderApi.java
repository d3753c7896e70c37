// Stand-in for Google Play services' FusedLocationProviderApi: hands on to the framework's
// LocationManager. The last location is the newest last-known fix of its providers; updates come
// from every enabled provider (on the given looper, else the main one) until removed, the request's count is reached or
// its duration has passed. A null client is tolerated (see LocationServices.contextOf).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        Context context = LocationServices.contextOf(client, null);
        if (context == null) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
            LocationRequest request, LocationListener listener) {
        return requestLocationUpdates(client, request, listener, Looper.getMainLooper());
    }

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
            LocationRequest request, LocationListener listener, Looper looper) {
        removeLocationUpdates(client, listener);
        Context context = LocationServices.contextOf(client, listener);
        if (context != null) {
            Forwarder forwarder = new Forwarder(
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE), request, listener, looper);
            forwarders.put(listener, forwarder);
            forwarder.start();
        }
        return new PendingResult<>(new Status(0, null, null));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
            LocationListener listener) {
        Forwarder forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            forwarder.stop();
        }
        return new PendingResult<>(new Status(0, null, null));
    }

    /** Passes a LocationManager's updates to one fused-location listener. */
    private final class Forwarder implements android.location.LocationListener, Runnable {
        private final LocationManager manager;
        private final LocationRequest request;
        private final LocationListener listener;
        private final Looper looper;
        private final Handler handler;
        private int delivered;

        Forwarder(LocationManager manager, LocationRequest request, LocationListener listener, Looper looper) {
            this.manager = manager;
            this.request = request;
            this.listener = listener;
            this.looper = looper;
            this.handler = new Handler(looper);
        }

        void start() {
            for (String provider : manager.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    manager.requestLocationUpdates(provider, request.interval, 0, this, looper);
                }
            }
            if (request.expirationDuration < Long.MAX_VALUE - SystemClock.uptimeMillis()) {
                // The duration is timed from when updates start, while the real LocationRequest
                // times it from the setExpirationDuration call.
                handler.postDelayed(this, request.expirationDuration);
            }
        }

        void stop() {
            manager.removeUpdates(this);
            handler.removeCallbacks(this);
        }

        /** The request's duration is over. */
        @Override
        public void run() {
            removeLocationUpdates(null, listener);
        }

        @Override
        public void onLocationChanged(Location location) {
            synchronized (FusedLocationProviderApi.this) {
                if (forwarders.get(listener) != this) {
                    return;
                }
                // Fixes from every enabled provider are counted, where the real API delivers one
                // fused stream, so with GPS and network both on the count can rise twice an
                // interval.
                if (++delivered >= request.numUpdates) {
                    removeLocationUpdates(null, listener);
                }
            }
            listener.onLocationChanged(location);
        }

        // Abstract before API 30, so they are written out for older systems.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
