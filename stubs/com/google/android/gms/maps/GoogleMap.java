// Stand-in for Google Maps (not available here): a map without tiles, which nothing taps. It keeps
// its markers, settings and camera-idle listener. animateCamera takes ANIMATION_MS and then reports
// camera idle, on the main looper. Extra stand-in member for tests: getMarkers.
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
    private OnCameraIdleListener onCameraIdleListener;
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
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        };
        handler.postDelayed(pendingAnimation, ANIMATION_MS);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Nothing to show here. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** Nothing taps the map here. */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /** Nothing taps the map here. */
    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    /** Stand-in for tests: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }
}
