/*
 * Stand-in for CameraPosition of the Google Maps SDK (play-services-maps): the real library needs
 * the Google Play services app, which this host lacks, so no map of it can run here; it is also
 * not on the class path. Written from the app's calls. Where the camera points: target, zoom (0
 * shows the whole world in 256 dp) and tilt in degrees.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;

    public CameraPosition(LatLng target, float zoom, float tilt) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + "}";
    }

    public static final class Builder {
        private LatLng target;
        private float zoom, tilt;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt);
        }
    }
}
