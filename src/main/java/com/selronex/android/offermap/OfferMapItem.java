/*
 * Cluster item holding one offer's map position, its image and the raw string row it came from,
 * with no title or snippet.
 */
package com.selronex.android.offermap;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.HashMap;

public class OfferMapItem implements ClusterItem {

    private final LatLng mPosition;
    private final Bitmap mBitmap;
    private final int total;
    private final HashMap<String,String> hashMap;

    public OfferMapItem(LatLng position, Bitmap bitmap,HashMap<String,String> hashMap1) {
        mPosition = position;
        mBitmap = bitmap;
        hashMap = hashMap1;
        total = 0;
    }

    public Bitmap getBitmap(){
        return mBitmap;
    }

    public HashMap<String,String> getHashMap(){
        return hashMap;
    }


    /**
     * Parses the row's noPhoto value; Integer.valueOf throws NumberFormatException if that value
     * is missing or not a whole number.
     */
    public int getTotal(){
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
