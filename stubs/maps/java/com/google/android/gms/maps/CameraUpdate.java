/*
 * Stand-in for CameraUpdate of the Google Maps SDK (play-services-maps): the real library needs
 * the Google Play services app, which this host lacks, so no map of it can run here; it is also
 * not on the class path. Written from the app's calls. A camera change, resolved against a map's
 * size when the map applies it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera this update leads to on a map of width x height pixels. */
    CameraPosition resolve(int width, int height, float density) {
        if (position != null) return position;
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double west = Projection.worldX(bounds.southwest.longitude);
        double spanX = Projection.worldX(bounds.northeast.longitude) - west;
        if (spanX < 0) spanX += 1;
        double north = Projection.worldY(bounds.northeast.latitude);
        double spanY = Projection.worldY(bounds.southwest.latitude) - north;
        double tile = Projection.TILE_DP * density;
        double zoomX = Math.log(Math.max(1, width - 2 * padding) / (spanX * tile)) / Math.log(2);
        double zoomY = Math.log(Math.max(1, height - 2 * padding) / (spanY * tile)) / Math.log(2);
        LatLng center = new LatLng(Projection.latitude(north + spanY / 2), Projection.longitude(west + spanX / 2));
        return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0);
    }
}
