/*
 * Stand-in for Google Play services' GoogleMap (the map renderer is not on these machines). It
 * keeps the camera and the markers it is given and reports camera moves to the listeners set on
 * it (after the move, on the main thread, as the real map does). Its MapView draws the markers on
 * a plain background (no map tiles); a tap on a marker goes to the OnMarkerClickListener, and a
 * drag pans the camera. There is no my-location layer and no info window.
 * Positions use the Web Mercator projection (256 px tiles, scaled by the screen density).
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<Marker, MarkerOptions>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight(), density());
        cameraMoved(true);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] marker = new Marker[1];
        marker[0] = new Marker(options, new Runnable() {
            @Override
            public void run() {
                markers.remove(marker[0]);
                view.invalidate();
            }
        });
        markers.put(marker[0], options);
        view.invalidate();
        return marker[0];
    }

    private void cameraMoved(final boolean idle) {
        view.invalidate();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (cameraMoveListener != null) {
                    cameraMoveListener.onCameraMove();
                }
                if (idle && cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /** A drag of the map view by (dx, dy) pixels; idle once the finger is lifted. */
    void panBy(float dx, float dy, boolean idle) {
        double world = 256 * density() * Math.pow(2, camera.zoom);
        camera = new CameraPosition.Builder().target(fromWorld(worldX(camera.target.longitude) + dx / world,
                worldY(camera.target.latitude) + dy / world)).zoom(camera.zoom).build();
        cameraMoved(idle);
    }

    /** A tap on the map view: the topmost marker under it is clicked. */
    void tap(float x, float y) {
        List<Marker> list = new ArrayList<Marker>(markers.keySet());
        for (int i = list.size() - 1; i >= 0; i--) {
            if (markerRect(list.get(i)).contains(x, y)) {
                Marker marker = list.get(i);
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    moveCamera(new CameraUpdate(marker.getPosition(), camera.zoom, null, 0));
                }
                return;
            }
        }
    }

    Map<Marker, MarkerOptions> markers() {
        return markers;
    }

    /** Where a marker's image is drawn on the view (a 24 dp square when it has no image). */
    RectF markerRect(Marker marker) {
        MarkerOptions options = markers.get(marker);
        PointF p = toScreen(options.getPosition());
        Bitmap icon = options.getIcon() == null ? null : options.getIcon().getBitmap();
        float w = icon == null ? 24 * density() : icon.getWidth();
        float h = icon == null ? 24 * density() : icon.getHeight();
        float left = p.x - options.getAnchorU() * w, top = p.y - options.getAnchorV() * h;
        return new RectF(left, top, left + w, top + h);
    }

    PointF toScreen(LatLng point) {
        double world = 256 * density() * Math.pow(2, camera.zoom);
        return new PointF((float) ((worldX(point.longitude) - worldX(camera.target.longitude)) * world + view.getWidth() / 2.0),
                (float) ((worldY(point.latitude) - worldY(camera.target.latitude)) * world + view.getHeight() / 2.0));
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    static float clampZoom(float zoom) {
        return Math.max(2, Math.min(21, zoom));
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the north edge. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
