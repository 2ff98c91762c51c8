/*
 * Stand-in for VisibleRegion of the Google Maps SDK (play-services-maps): the real library needs
 * the Google Play services app, which this host lacks, so no map of it can run here; it is also
 * not on the class path. Written from the app's calls. The part of the map on screen.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
