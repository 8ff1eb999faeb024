/* Stand-in for Google Play services maps' Marker (needs the Play services app): a marker on the stand-in GoogleMap. */
package com.google.android.gms.maps.model;

public class Marker {

    public final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }
}
