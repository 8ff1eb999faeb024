/* Stand-in for Google Play services maps' BitmapDescriptor (needs the Play services app): a marker icon, as a drawable resource. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
