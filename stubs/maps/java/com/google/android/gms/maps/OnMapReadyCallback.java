/*
 * Stand-in for OnMapReadyCallback of the Google Maps SDK (play-services-maps): the real library
 * needs the Google Play services app, which this host lacks, so no map of it can run here; it is
 * also not on the class path. Written from the app's calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    /** Called on the main thread once the map can be used. */
    void onMapReady(GoogleMap googleMap);
}
