/*
 * Stand-in for Google Play services' Maps Marker: a marker the stand-in GoogleMap holds (made by
 * GoogleMap.addMarker, which passes how to take it off the map again).
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private final Runnable remover;

    public Marker(MarkerOptions options, Runnable remover) {
        this.options = options;
        this.remover = remover;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void remove() {
        remover.run();
    }
}
