/*
 * Stand-in for GoogleMap of the Google Maps SDK (play-services-maps): the real library needs the
 * Google Play services app, which this host lacks, so no map of it can run here; it is also not on
 * the class path. Written from the app's calls. It keeps the map's state (camera, markers, circles,
 * map type, listeners); its MapView draws that plainly and turns taps and drags into map clicks and
 * camera moves.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    /** Length of animateCamera(update), in milliseconds. */
    private static final int DEFAULT_ANIMATION_MS = 1000;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean buildingsEnabled, myLocationEnabled;
    private OnMapClickListener onMapClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private OnCameraMoveListener onCameraMoveListener;
    private Runnable runningAnimation;
    private CancelableCallback animationCallback;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    /** Removes every marker and circle; the camera stays. */
    public void clear() {
        markers.clear();
        circles.clear();
        view.invalidate();
    }

    /** The markers added since the last clear(), oldest first. (Stand-in accessor for tests.) */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The circles added since the last clear(), oldest first. (Stand-in accessor for tests.) */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    /** Throws SecurityException when enabling without a location permission, as the real map does. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && view.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** Stored only: the stand-in draws no my-location button. */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    /** Moves the camera at once, ending a running animation (its callback gets onCancel). */
    public void moveCamera(CameraUpdate update) {
        CameraPosition target = resolve(update);
        cancelAnimation();
        setCamera(target);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    /**
     * The camera reaches the update's position when durationMs have passed on the main looper; then
     * the OnCameraMoveListener and callback.onFinish run. A later move or animation, or a drag on the
     * view, cancels it first (callback.onCancel).
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition target = resolve(update);
        cancelAnimation();
        animationCallback = callback;
        runningAnimation = () -> {
            CancelableCallback finished = animationCallback;
            runningAnimation = null;
            animationCallback = null;
            setCamera(target);
            if (finished != null) finished.onFinish();
        };
        handler.postDelayed(runningAnimation, durationMs);
    }

    private CameraPosition resolve(CameraUpdate update) {
        return update.resolve(view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    private void cancelAnimation() {
        if (runningAnimation == null) return;
        handler.removeCallbacks(runningAnimation);
        CancelableCallback cancelled = animationCallback;
        runningAnimation = null;
        animationCallback = null;
        if (cancelled != null) cancelled.onCancel();
    }

    /** Sets the camera (zoom kept within 2..21) and posts onCameraMove to the main looper. */
    private void setCamera(CameraPosition position) {
        camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)), position.tilt);
        view.invalidate();
        handler.post(() -> {
            if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
        });
    }

    /** A drag on the view by dx, dy pixels: the map follows the finger. */
    void panBy(float dx, float dy) {
        cancelAnimation();
        Point center = new Point(Math.round(view.getWidth() / 2f - dx), Math.round(view.getHeight() / 2f - dy));
        setCamera(new CameraPosition(getProjection().fromScreenLocation(center), camera.zoom, camera.tilt));
    }

    /**
     * A tap on the view. On a marker it shows that marker's info window and centres the camera on
     * it, as the real map does without an OnMarkerClickListener; elsewhere it is a map click.
     */
    void onTap(float x, float y) {
        Marker tapped = view.markerAt(x, y);
        if (tapped != null) {
            tapped.showInfoWindow();
            animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(tapped.getPosition(), camera.zoom, camera.tilt)));
        } else if (onMapClickListener != null) {
            onMapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }
}
