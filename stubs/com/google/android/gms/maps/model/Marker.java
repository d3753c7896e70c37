// Stand-in for Google Play services' Marker: a marker kept by a GoogleMap, drawn nowhere.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title;
    private String snippet;
    private boolean visible = true;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        // The icon, anchor and draggable flag from the options are dropped, so unlike the real
        // Marker, nothing here can report them.
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    // Getters below are not called by the app; they let tests read what the map keeps.

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
