/*
 * Stand-in for Google Play services' Maps BitmapDescriptor: a marker's image. getBitmap() is the
 * stand-in's own, for the stand-in MapView that draws the markers.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
