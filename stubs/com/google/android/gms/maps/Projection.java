// Stand-in for Google Play services' Projection: with no map view there is no screen area, so the
// visible region is the camera's target point alone.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition cameraPosition;

    Projection(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(cameraPosition.target, cameraPosition.target));
    }
}
