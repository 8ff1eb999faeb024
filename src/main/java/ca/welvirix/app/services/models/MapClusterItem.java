package ca.welvirix.app.services.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Custom cluster item that has for sole purpose of containing the information that we want for the
 * cluster.
 */
public class MapClusterItem implements ClusterItem {

    /**
     * Name and kit id are fixed at creation; only the position can be moved.
     */
    public final String mName;
    public final String mKitId;
    private LatLng mPosition;

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mName;
    }

    public String getSnippet() {
        // Markers built from this item have no snippet text.
        return null;
    }

    public String getKitId() {
        return mKitId;
    }
    /**
     * Set the cluster position.
     *
     * @param loc latitude and longitude position.
     */
    public void setPosition(LatLng loc) {
        mPosition = loc;
    }

    /**
     * Create a cluster item.
     *
     * @param name Name of the cluster.
     * @param loc latitude and longitude position.
     * @param kitId Id of the kit associated with this cluster item.
     */
    public MapClusterItem(LatLng loc, String name, String kitId) {
        mName = name;
        mPosition = loc;
        mKitId = kitId;
    }
}
