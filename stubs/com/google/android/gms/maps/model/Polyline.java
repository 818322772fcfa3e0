// Stand-in for Google Maps (not available here): a line drawn on a map. The app only declares a
// field of this type and never draws one.
package com.google.android.gms.maps.model;

public final class Polyline {
    private Polyline() {
    }
}
