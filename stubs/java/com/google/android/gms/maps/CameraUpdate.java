// Stand-in for the Google Maps SDK: a camera move (the stand-in map has no camera, so it carries nothing).
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
