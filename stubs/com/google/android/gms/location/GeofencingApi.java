// Stand-in for Google Play services' GeofencingApi and for the host that watches the fences: it
// keeps the added fences with their PendingIntent until they are removed. The host's part, sending
// a
// transition, is played on request by sendTransition.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {
    /** Kept fences by request id; a fence added again under the same id replaces the old one. */
    private static final Map<String, CircularGeofence> fences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                              PendingIntent pendingIntent) {
        synchronized (fences) {
            for (Geofence geofence : request.geofences) {
                fences.put(geofence.getRequestId(), (CircularGeofence) geofence);
                intents.put(geofence.getRequestId(), pendingIntent);
            }
        }
        // Always success here; the real call fails when location is off or the app would hold more
        // than 100 fences.
        return new PendingResult<>(new Status(0, null, null));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        synchronized (fences) {
            dropFencesOf(pendingIntent);
        }
        return new PendingResult<>(new Status(0, null, null));
    }

    /**
     * Plays the host's part: for each kept PendingIntent, sends the transition for its fences whose
     * circle holds the location and that watch that transition, with the extras that
     * GeofencingEvent.fromIntent reads. A cancelled PendingIntent loses its fences, as on the host.
     * Returns how many intents were sent.
     */
    public static int sendTransition(Context context, Location location, int transition) {
        Map<PendingIntent, List<CircularGeofence>> triggered = new LinkedHashMap<>();
        synchronized (fences) {
            for (CircularGeofence fence : fences.values()) {
                // No earlier state is kept, so each call sends again for every fence that holds
                // the location, where the real host reports a crossing once.
                if ((fence.transitionTypes & transition) != 0 && fence.holds(location)) {
                    PendingIntent pendingIntent = intents.get(fence.requestId);
                    if (!triggered.containsKey(pendingIntent)) {
                        triggered.put(pendingIntent, new ArrayList<CircularGeofence>());
                    }
                    triggered.get(pendingIntent).add(fence);
                }
            }
        }
        int sent = 0;
        for (Map.Entry<PendingIntent, List<CircularGeofence>> entry : triggered.entrySet()) {
            try {
                entry.getKey().send(context, 0, GeofencingEvent.fillInIntent(transition, entry.getValue(), location));
                sent++;
            } catch (PendingIntent.CanceledException e) {
                synchronized (fences) {
                    dropFencesOf(entry.getKey());
                }
            }
        }
        return sent;
    }

    private static void dropFencesOf(PendingIntent pendingIntent) {
        Iterator<Map.Entry<String, PendingIntent>> it = intents.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PendingIntent> entry = it.next();
            if (entry.getValue().equals(pendingIntent)) {
                fences.remove(entry.getKey());
                it.remove();
            }
        }
    }
}
