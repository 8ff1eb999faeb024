/* Stand-in for android-maps-utils clustering (runs on Play services maps, which are stand-ins here): a group of nearby items. */
package com.google.maps.android.clustering;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    Collection<T> getItems();

    int getSize();
}
