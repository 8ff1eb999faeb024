/*
 * Stand-in for android-maps-utils' DefaultClusterRenderer (runs on Play services maps, which are
 * stand-ins here): draws each group the ClusterManager hands it as one marker (a plain dot at the
 * items' mean position) when shouldRenderAsCluster says so, else one marker per item, made by
 * onBeforeClusterItemRendered. A new drawing starts from a cleared map (the app draws nothing else
 * on a clustered map) and answers which group or item each marker shows.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final GoogleMap map;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 1;
    }

    public Map<Marker, Object> render(List<? extends Cluster<T>> clusters) {
        map.clear();
        Map<Marker, Object> shown = new HashMap<>();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                double latitude = 0, longitude = 0;
                for (T item : cluster.getItems()) {
                    latitude += item.getPosition().latitude / cluster.getSize();
                    longitude += item.getPosition().longitude / cluster.getSize();
                }
                shown.put(map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    shown.put(map.addMarker(options), item);
                }
            }
        }
        return shown;
    }
}
