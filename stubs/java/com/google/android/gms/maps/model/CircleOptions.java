/* Stand-in for Google Play services maps' CircleOptions (needs the Play services app): a circle in metres, read by the stand-in GoogleMap. */
package com.google.android.gms.maps.model;

public class CircleOptions {

    public LatLng center;
    public double radius;
    public int fillColor;
    public float strokeWidth = 10;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }
}
