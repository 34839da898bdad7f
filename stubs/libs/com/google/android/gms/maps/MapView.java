/*
 * Stand-in for Google Play services' MapView (the map renderer is not on these machines): a
 * FrameLayout holding one stand-in GoogleMap, handed to getMapAsync's callback on the main thread
 * after the call returns, as the real view does. It draws the map's markers on a plain background
 * (no tiles); a tap clicks the marker under it and a drag pans the camera. The lifecycle calls the
 * host forwards (onCreate, onStart, onResume, onPause, onStop, onLowMemory, onDestroy) have nothing
 * to start or free.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Map;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        map = new GoogleMap(this);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(229, 227, 223));
        for (Map.Entry<Marker, MarkerOptions> entry : new ArrayList<Map.Entry<Marker, MarkerOptions>>(map.markers().entrySet())) {
            RectF rect = map.markerRect(entry.getKey());
            Bitmap icon = entry.getValue().getIcon() == null ? null : entry.getValue().getIcon().getBitmap();
            if (icon != null) {
                canvas.drawBitmap(icon, null, rect, paint);
            } else {
                paint.setColor(Color.rgb(219, 68, 55));
                canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                }
                if (dragging) {
                    map.panBy(lastX - x, lastY - y, false);
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.panBy(lastX - x, lastY - y, true);
                } else {
                    map.tap(x, y);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
