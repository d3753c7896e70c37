// Stand-in for Google Play services' Polyline: a line kept by a GoogleMap, drawn nowhere.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;

    public Polyline(PolylineOptions options) {
        // The colour, width and visibility from the options are not kept.
        points = new ArrayList<>(options.points);
    }

    /** Not called by the app; lets tests read what the map keeps. */
    public List<LatLng> getPoints() {
        return points;
    }
}
