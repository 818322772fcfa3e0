// Stand-in for Google Maps (not available here): a camera move, here with nothing to move.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
