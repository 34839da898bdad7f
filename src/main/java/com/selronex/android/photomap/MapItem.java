/*
 * Holds one marker for the clustering library: a fixed position, a preloaded thumbnail bitmap and
 * the string record the marker came from. The renderer and click handlers read that record's
 * entries, and getTotal turns its photo count into an int. Title and snippet are always null, so
 * no info-window text is supplied.
 */
package com.selronex.android.photomap;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.HashMap;

public class MapItem implements ClusterItem {
    private final LatLng mPosition;
    private final Bitmap mBitmap;
    private final HashMap<String, String> hashMap;
    private final int total;

    public MapItem(LatLng position, Bitmap bitmap, HashMap<String, String> coHashMap) {
        mPosition = position;
        mBitmap = bitmap;
        hashMap = coHashMap;
        total = 0;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * @return the hashMap
     */
    public HashMap<String, String> getHashMap() {
        return hashMap;
    }

    public int getTotal() {
        // Parses the record's "noPhoto" entry, so "3" gives 3; a missing or non-integer value
        // throws NumberFormatException.
        return Integer.valueOf(hashMap.get("noPhoto"));
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
