/*
 * Stand-in for MapsInitializer of the Google Maps SDK (play-services-maps): the real library needs
 * the Google Play services app, which this host lacks, so no map of it can run here; it is also
 * not on the class path. Written from the app's calls.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** The stand-in's factories and views need no set-up, so this does nothing. */
    public static void initialize(Context context) {
    }
}
