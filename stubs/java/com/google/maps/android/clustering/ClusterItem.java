/* Stand-in for android-maps-utils clustering (runs on Play services maps, which are stand-ins here): an item the ClusterManager places. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
