// Stand-in for the Google Maps SDK: a circle to draw; the stand-in keeps only its centre.
package com.google.android.gms.maps.model;

public class CircleOptions {
    private LatLng center;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeColor(int strokeColor) {
        return this;
    }

    public LatLng getCenter() {
        return center;
    }
}
