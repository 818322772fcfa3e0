// Stand-in for Google Maps (not available here): a marker on a GoogleMap, holding its position,
// title and icon.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    /** Stand-in: made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        icon = options.icon;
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

    /** Stand-in for tests: the icon given in the MarkerOptions, or null. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
