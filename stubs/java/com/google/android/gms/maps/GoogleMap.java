// Stand-in for the Google Maps SDK: draws nothing, keeps the circles added since the last clear.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<CircleOptions> circles = new ArrayList<CircleOptions>();

    GoogleMap() {
    }

    public void clear() {
        circles.clear();
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    // The stand-in's own state, so a screen's drawing can be observed.
    public List<CircleOptions> getCircles() {
        return circles;
    }
}
