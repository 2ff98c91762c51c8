/*
 * Stand-in for BitmapDescriptor of the Google Maps SDK (play-services-maps): the real library
 * needs the Google Play services app, which this host lacks, so no map of it can run here; it is
 * also not on the class path. Written from the app's calls. A marker image: a bitmap, or a
 * drawable resource id that the map decodes when it draws.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The image of fromBitmap, else null. (Stand-in accessor, read by MapView and tests.) */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The drawable id of fromResource, else 0. (Stand-in accessor, read by MapView and tests.) */
    public int getResourceId() {
        return resourceId;
    }
}
