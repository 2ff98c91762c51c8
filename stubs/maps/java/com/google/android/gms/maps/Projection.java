/*
 * Stand-in for Projection of the Google Maps SDK (play-services-maps): the real library needs the
 * Google Play services app, which this host lacks, so no map of it can run here; it is also not
 * on the class path. Written from the app's calls. Web Mercator between LatLng and the map view's
 * pixels for one camera; tilt is not drawn, so it plays no part.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    /** The world's width at zoom 0, in dp. */
    static final double TILE_DP = 256;

    private final int width, height;
    /** The world's width in pixels at the camera's zoom. */
    private final double worldSize;
    private final double centerX, centerY;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        worldSize = TILE_DP * density * Math.pow(2, camera.zoom);
        centerX = worldX(camera.target.longitude) * worldSize;
        centerY = worldY(camera.target.latitude) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude) * worldSize - centerX;
        // The nearer copy of the point when the world wraps around.
        if (x > worldSize / 2) x -= worldSize;
        if (x < -worldSize / 2) x += worldSize;
        return new Point((int) Math.round(x + width / 2.0), (int) Math.round(worldY(location.latitude) * worldSize - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude((point.y - height / 2.0 + centerY) / worldSize), longitude((point.x - width / 2.0 + centerX) / worldSize));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        if (width >= worldSize) {
            southwest = new LatLng(southwest.latitude, -180);
            northeast = new LatLng(northeast.latitude, 179.999999);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** Longitude as a share of the world's width from 180 W, 0..1. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a share of the world's height from the top, 0..1 (Mercator). */
    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360 - 180;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
