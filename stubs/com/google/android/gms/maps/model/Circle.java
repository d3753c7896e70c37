// Stand-in for Google Play services' Circle: a circle kept by a GoogleMap, drawn nowhere; remove()
// takes it off that map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<Circle> shownOn;
    private LatLng center;
    private double radius;
    private boolean visible = true;

    /** shownOn is the map's collection of circles, which remove() takes this circle out of. */
    public Circle(CircleOptions options, Collection<Circle> shownOn) {
        this.shownOn = shownOn;
        center = options.center;
        // Fill colour, stroke colour and stroke width from the options are not kept, so nothing
        // here can report them as the real Circle's getters do.
        radius = options.radius;
    }

    public void remove() {
        shownOn.remove(this);
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // Getters below are not called by the app; they let tests read what the map keeps.

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public boolean isVisible() {
        return visible;
    }
}
