/*
 * Stand-in for android-maps-utils' DefaultClusterRenderer (Google Maps utilities, which need Play
 * services' map renderer). For each group the ClusterManager hands it, it asks
 * shouldRenderAsCluster (by default: 4 items or more); a cluster gets one marker prepared by
 * onBeforeClusterRendered, otherwise each item gets its own marker prepared by
 * onBeforeClusterItemRendered. The MarkerOptions start at the cluster's or item's position. The
 * previous markers are removed first. Runs on the main thread.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> clusters = new HashMap<Marker, Cluster<T>>();
    private final Map<Marker, T> items = new HashMap<Marker, T>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= 4;
    }

    public void onClustersChanged(Collection<Cluster<T>> newClusters) {
        for (Marker marker : clusters.keySet()) {
            marker.remove();
        }
        for (Marker marker : items.keySet()) {
            marker.remove();
        }
        clusters.clear();
        items.clear();
        for (Cluster<T> cluster : newClusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusters.put(map.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    items.put(map.addMarker(options), item);
                }
            }
        }
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusters.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return items.get(marker);
    }
}
