/*
 * Stand-in for android-maps-utils' ClusterManager (Google Maps utilities, which need Play
 * services' map renderer). It keeps the items added to it; cluster() groups them on a grid of
 * 100 dp cells at the camera's zoom (a cluster sits at the mean position of its items) and hands
 * the groups to the renderer, which puts their markers on the map. As the map's camera-idle
 * listener it groups again when the zoom has changed; as its marker listener it passes clicks on
 * its markers to the cluster and cluster-item listeners set on it (the map shows no info windows).
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final GoogleMap map;
    private final List<T> items = new ArrayList<T>();
    private DefaultClusterRenderer<T> renderer;
    private float clusteredZoom = -1;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
    }

    public void addItem(T item) {
        synchronized (items) {
            items.add(item);
        }
    }

    public void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    /** Groups the items at the current zoom and renders the groups. Call on the main thread. */
    public void cluster() {
        float zoom = map.getCameraPosition().zoom;
        double cell = 100 / (256 * Math.pow(2, zoom)) * 360;
        Map<String, GridCluster<T>> cells = new LinkedHashMap<String, GridCluster<T>>();
        synchronized (items) {
            for (T item : items) {
                String key = Math.floor(item.getPosition().latitude / cell) + ":"
                        + Math.floor(item.getPosition().longitude / cell);
                GridCluster<T> c = cells.get(key);
                if (c == null) {
                    c = new GridCluster<T>();
                    cells.put(key, c);
                }
                c.items.add(item);
            }
        }
        clusteredZoom = zoom;
        renderer.onClustersChanged(new ArrayList<Cluster<T>>(cells.values()));
    }

    @Override
    public void onCameraIdle() {
        if (map.getCameraPosition().zoom != clusteredZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        return item != null && clusterItemClickListener != null && clusterItemClickListener.onClusterItemClick(item);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    private static class GridCluster<T extends ClusterItem> implements Cluster<T> {
        final ArrayList<T> items = new ArrayList<T>();

        @Override
        public LatLng getPosition() {
            double lat = 0, lng = 0;
            for (T item : items) {
                lat += item.getPosition().latitude;
                lng += item.getPosition().longitude;
            }
            return new LatLng(lat / items.size(), lng / items.size());
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
