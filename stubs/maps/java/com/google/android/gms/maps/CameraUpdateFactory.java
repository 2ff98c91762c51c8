/*
 * Stand-in for CameraUpdateFactory of the Google Maps SDK (play-services-maps): the real library
 * needs the Google Play services app, which this host lacks, so no map of it can run here; it is
 * also not on the class path. Written from the app's calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition, null, 0);
    }

    /** Fits bounds into the map view, less padding pixels on each side, at tilt 0. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, bounds, padding);
    }
}
