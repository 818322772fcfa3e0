// Stand-in for Google Maps (not available here): a marker image, here with nothing of the image kept.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
