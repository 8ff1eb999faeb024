/*
 * Stand-in for android-maps-utils' ClusterManager (runs on Play services maps, which are
 * stand-ins here): keeps the items; cluster() groups those less than 100 dp apart at the map's
 * zoom (measured in degrees of longitude) and hands the groups to the renderer. As the map's
 * camera-idle, marker-click and info-window-click listener it clusters again and routes the
 * clicks on what the renderer drew to the app's listeners.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private Map<Marker, Object> shown = new HashMap<>();
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemInfoWindowClickListener<T> onClusterItemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void cluster() {
        double span = 360.0 * 100 / 256 / Math.pow(2, map.getCameraPosition().zoom);
        List<Group<T>> groups = new ArrayList<>();
        for (T item : items) {
            Group<T> near = null;
            for (Group<T> group : groups) {
                LatLng first = group.items.get(0).getPosition();
                if (Math.abs(first.latitude - item.getPosition().latitude) < span && Math.abs(first.longitude - item.getPosition().longitude) < span) {
                    near = group;
                    break;
                }
            }
            if (near == null) {
                near = new Group<>();
                groups.add(near);
            }
            near.items.add(item);
        }
        shown = renderer.render(groups);
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onMarkerClick(Marker marker) {
        Object clicked = shown.get(marker);
        return clicked instanceof Cluster && onClusterClickListener != null && onClusterClickListener.onClusterClick((Cluster<T>) clicked);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onInfoWindowClick(Marker marker) {
        Object clicked = shown.get(marker);
        if (clicked != null && !(clicked instanceof Cluster) && onClusterItemInfoWindowClickListener != null) {
            onClusterItemInfoWindowClickListener.onClusterItemInfoWindowClick((T) clicked);
        }
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        onClusterItemInfoWindowClickListener = listener;
    }

    private static class Group<T extends ClusterItem> implements Cluster<T> {

        final List<T> items = new ArrayList<>();

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }
}
