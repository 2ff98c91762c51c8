/*
 * Stand-in for Marker of the Google Maps SDK (play-services-maps): the real library needs the
 * Google Play services app, which this host lacks, so no map of it can run here; it is also not on
 * the class path. Written from the app's calls. A marker on a GoogleMap, made by
 * GoogleMap.addMarker. At most one marker of a map shows its info window (its title) at a time.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {

    private final MarkerOptions options;
    private final List<Marker> mapMarkers;
    private final View mapView;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker, with the map's marker list and the view that draws them. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers, View mapView) {
        this.options = options;
        this.mapMarkers = mapMarkers;
        this.mapView = mapView;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    /** (Stand-in accessor for the view and tests.) */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    /** Shows this marker's title and hides the other markers' ones. */
    public void showInfoWindow() {
        for (Marker marker : mapMarkers) marker.infoWindowShown = false;
        infoWindowShown = true;
        mapView.invalidate();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
