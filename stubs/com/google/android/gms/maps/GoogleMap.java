// Stand-in for Google Maps (not available here): a map without tiles. It keeps its markers, camera
// target and zoom, settings and listeners. animateCamera moves the camera over ANIMATION_MS and
// then reports camera idle, on the main looper. Extra stand-in members for tests: getMarkers,
// getCameraTarget, getCameraZoom, performMarkerClick, performMapClick.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    /** Stand-in: length of every camera animation. */
    public static final long ANIMATION_MS = 1000;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapClickListener onMapClickListener;
    private Runnable pendingAnimation;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Removes all markers. */
    public void clear() {
        markers.clear();
    }

    /** A new animation replaces one still running. */
    public void animateCamera(final CameraUpdate update) {
        if (pendingAnimation != null) handler.removeCallbacks(pendingAnimation);
        pendingAnimation = () -> {
            pendingAnimation = null;
            cameraTarget = update.target;
            cameraZoom = update.zoom;
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        };
        handler.postDelayed(pendingAnimation, ANIMATION_MS);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** Stand-in for tests: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Stand-in for tests: where the camera points once its last animation has ended. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** Stand-in for tests: the camera's zoom once its last animation has ended. */
    public float getCameraZoom() {
        return cameraZoom;
    }

    /** Stand-in for tests: a tap on a marker. Unless the listener consumes it, the camera centres on
     *  the marker, as the map's default behaviour does. */
    public void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return;
        animateCamera(new CameraUpdate(marker.getPosition(), cameraZoom));
    }

    /** Stand-in for tests: a tap on the map outside any marker. */
    public void performMapClick(LatLng point) {
        if (onMapClickListener != null) onMapClickListener.onMapClick(point);
    }
}
