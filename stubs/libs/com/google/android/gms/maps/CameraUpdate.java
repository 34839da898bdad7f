/*
 * Stand-in for Google Play services' Maps CameraUpdate: a camera move, either to a target at a
 * zoom level, or to the view of a LatLngBounds (the largest zoom that shows the whole box inside
 * the map's size less the padding, on the Web Mercator projection the map uses).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (bounds == null) {
            return new CameraPosition.Builder().target(target).zoom(GoogleMap.clampZoom(zoom)).build();
        }
        double west = GoogleMap.worldX(bounds.southwest.longitude);
        double east = GoogleMap.worldX(bounds.northeast.longitude);
        double north = GoogleMap.worldY(bounds.northeast.latitude);
        double south = GoogleMap.worldY(bounds.southwest.latitude);
        LatLng center = GoogleMap.fromWorld((west + east) / 2, (north + south) / 2);
        float newZoom = current.zoom;
        double tile = 256 * density;
        if (width > 2 * padding && height > 2 * padding) {
            double zx = east > west ? Math.log((width - 2 * padding) / ((east - west) * tile)) / Math.log(2) : 21;
            double zy = south > north ? Math.log((height - 2 * padding) / ((south - north) * tile)) / Math.log(2) : 21;
            newZoom = (float) Math.min(zx, zy);
        }
        return new CameraPosition.Builder().target(center).zoom(GoogleMap.clampZoom(newZoom)).build();
    }
}
