/* Stand-in for Google Play services maps' Circle (needs the Play services app): a circle on the stand-in GoogleMap. */
package com.google.android.gms.maps.model;

public class Circle {

    public final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public double getRadius() {
        return options.radius;
    }
}
