/*
 * Stand-in for android-maps-utils' ClusterItem (Google Maps utilities, which need Play services'
 * map renderer): a point the ClusterManager places on the map.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
