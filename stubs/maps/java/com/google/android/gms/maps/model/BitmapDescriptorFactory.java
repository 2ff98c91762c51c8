/*
 * Stand-in for BitmapDescriptorFactory of the Google Maps SDK (play-services-maps): the real
 * library needs the Google Play services app, which this host lacks, so no map of it can run here;
 * it is also not on the class path. Written from the app's calls.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }
}
