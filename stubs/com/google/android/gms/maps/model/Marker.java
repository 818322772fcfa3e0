// Stand-in for Google Maps (not available here): a marker on a GoogleMap, holding its position and
// title.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title;

    /** Stand-in: made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
    }

    public String getTitle() {
        return title;
    }
}
