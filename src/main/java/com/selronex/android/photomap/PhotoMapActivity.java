/*
 * Shows a map of company photo locations that come from a server query around a center point,
 * grouped with the maps clustering library. Once the map is ready, onMapReady centers the camera
 * on a GPS fix or fixed fallback coordinates and starts DownloadJSON. DownloadJSON parses each
 * record in the background and asks Glide for its thumbnail, and each loaded bitmap becomes a
 * MapItem that is added on the UI thread. Tapping a cluster zooms to its items, and tapping a
 * single item opens a dialog that leads to CompanyActivity. mapLat and mapLng are shared by the
 * camera, SearchArea and the query, and currentDownload decides which task's thumbnails may still
 * add markers.
 */
package com.selronex.android.photomap;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selronex.android.GPSTracker;
import com.selronex.android.JSONFunctions1;
import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.Utils;
import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoMapActivity extends Activity implements ClusterManager.OnClusterClickListener<MapItem>,
        ClusterManager.OnClusterInfoWindowClickListener<MapItem>, ClusterManager.OnClusterItemClickListener<MapItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<MapItem> {

    private MapView mapView;
    private GPSTracker gps;
    /**
     * Center of the next photo query. It is set from GPS, from the fallback, or from the camera
     * target in SearchArea, and DownloadJSON reads it on its background thread.
     */
    private double mapLat, mapLng;
    /**
     * Gathers the records of the finished download. onPreExecute clears it before each new request
     * and onPostExecute fills it.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private JSONObject jsonobject;
    private JSONArray jsonarray;
    private ClusterManager<MapItem> mClusterManager;
    /**
     * The most recently started download. Thumbnail callbacks from any other task are ignored, so
     * markers from an older query never mix into a newer one.
     */
    private DownloadJSON currentDownload;

    /**
     * Null until onMapReady runs, which is why the lifecycle methods that use it sit inside try
     * blocks.
     */
    private GoogleMap map;
    private static final int REQUEST_FINE_LOCATION = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_map);

        // Created before the map is ready because DownloadJSON.onPreExecute clears it.
        arraylist = new ArrayList<HashMap<String, String>>();
        mapView = findViewById(R.id.mapview);
        // MapView needs each Activity lifecycle event forwarded to it, and onCreate must come
        // before getMapAsync.
        mapView.onCreate(savedInstanceState);
        try {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    // The built-in locate button is hidden because the action button set up below
                    // does the same job.
                    map.getUiSettings().setMyLocationButtonEnabled(false);

                    // The my-location layer is turned on only when fine location is granted,
                    // because setMyLocationEnabled throws SecurityException without it.
                    if (checkPermissions()) {
                        map.setMyLocationEnabled(true);
                    }

                    // The manager has to exist before PhotoRender is built, because the renderer's
                    // constructor passes mClusterManager to its superclass.
                    mClusterManager = new ClusterManager<MapItem>(PhotoMapActivity.this, map);
                    mClusterManager.setRenderer(new PhotoRender());
                    // Camera idle events make the manager re-cluster. Marker and info-window
                    // clicks go through the manager, which sends them to this Activity's four
                    // listener methods.
                    map.setOnCameraIdleListener(mClusterManager);
                    map.setOnMarkerClickListener(mClusterManager);
                    map.setOnInfoWindowClickListener(mClusterManager);
                    mClusterManager.setOnClusterClickListener(PhotoMapActivity.this);
                    mClusterManager.setOnClusterInfoWindowClickListener(PhotoMapActivity.this);
                    mClusterManager.setOnClusterItemClickListener(PhotoMapActivity.this);
                    mClusterManager.setOnClusterItemInfoWindowClickListener(PhotoMapActivity.this);

                    MapsInitializer.initialize(PhotoMapActivity.this);
                    // create class object
                    gps = new GPSTracker(PhotoMapActivity.this);
                    // check if GPS enabled
                    if (gps.canGetLocation()) {
                        mapLat = gps.getLatitude();
                        mapLng = gps.getLongitude();
                    }

                    // A latitude of exactly 0 counts as no fix, whether GPS is unavailable or
                    // returned zeros, so the fallback pair is used in both cases.
                    if (mapLat == 0) {
                        mapLat = 26.2153; // here default will be Bahrain
                        mapLng = 50.5769; // here default will be Bahrain
                    }

                    CameraPosition cameraPosition = new CameraPosition.Builder().target(
                            new LatLng(mapLat, mapLng)).zoom(13).build();

                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    mapView.onResume();
                    // stop using GPS service
                    gps.stopUsingGPS();
                    // The tracker is used for one reading and then released. The button handler
                    // builds a new one on each tap.
                    gps = null;

                    // Without a connection the map stays empty until SearchArea is run with a
                    // connection.
                    if (Utils.checkInternetConnection(PhotoMapActivity.this)) {
                        new DownloadJSON().execute();
                    }

                    // The shared action-bar button is shown and turned into a "go to my location"
                    // button at zoom 14.
                    Button mapButton = (Button) PhotoMapActivity.this.findViewById(R.id.action_button);
                    mapButton.setVisibility(View.VISIBLE);
                    mapButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_map_location, 0, 0, 0);
                    mapButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            gps = new GPSTracker(PhotoMapActivity.this);
                            // check if GPS enabled
                            if (gps.canGetLocation()) {
                                mapLat = gps.getLatitude();
                                mapLng = gps.getLongitude();
                                // As at startup, a latitude of 0 is treated as no fix and only
                                // shows the permission message.
                                if (mapLat != 0) {
                                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mapLat, mapLng), 14));
                                } else {
                                    Toast.makeText(PhotoMapActivity.this.getBaseContext(), "To view nearby places Mapster needs location permission", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(PhotoMapActivity.this.getBaseContext(), "To view nearby places Mapster needs location permission", Toast.LENGTH_LONG).show();
                            }
                            // stop using GPS service
                            gps.stopUsingGPS();
                            gps = null;
                        }
                    });
                }
            });
        } catch (Exception e) {
            // A failure during map setup is only printed. The Activity stays open, and later calls
            // that use map or mClusterManager end in their own catch blocks.
            e.printStackTrace();
        }

        ImageView buttonBack = (ImageView) findViewById(R.id.action_bar_button_back);
        ImageView actionBarLogo = (ImageView) findViewById(R.id.nav_logo);
        actionBarLogo.setVisibility(View.GONE);
        TextView actionBarTextView = (TextView) findViewById(R.id.action_bar_textview_title);
        actionBarTextView.setText(R.string.title_activity_photo_map);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * True only when ACCESS_FINE_LOCATION is currently granted. It is checked again on every
     * resume.
     */
    private boolean checkPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_FINE_LOCATION);
    }

    /**
     * Searches again around whatever the user has panned to. The camera target becomes the new
     * mapLat/mapLng, the camera zooms to 14 there, and a new DownloadJSON becomes currentDownload,
     * which drops thumbnails still arriving for the old query. If map is still null the exception
     * is caught and nothing happens.
     */
    public void SearchArea(View view) {
        try {
            CameraPosition cameraPosition = map.getCameraPosition();
            LatLng latLng = cameraPosition.target;
            mapLat = latLng.latitude;
            mapLng = latLng.longitude;
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mapLat, mapLng), 14));
            if (Utils.checkInternetConnection(PhotoMapActivity.this)) {
                new DownloadJSON().execute();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onClusterClick(Cluster<MapItem> cluster) {

        // Zoom in the cluster. Need to create LatLngBounds and including all the cluster items
        // inside of bounds, then animate to center of the bounds.

        // Create the builder to collect all essential cluster items for the bounds.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The bounds cover every item in the cluster so the zoom shows all of them, with 100 px of
        // padding.
        for (MapItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        // The cluster's own position is included as well, so the bounds are never empty.
        builder.include(cluster.getPosition());
        // Get the LatLngBounds
        final LatLngBounds bounds = builder.build();

        // Animate camera to the bounds
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        // Returning true consumes the click, so the default marker behavior (info window and
        // centering) does not run.
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<MapItem> cluster) {
        // Does nothing.
    }

    @Override
    public void onClusterItemInfoWindowClick(MapItem item) {
        // Does nothing.
    }

    @Override
    public boolean onClusterItemClick(final MapItem mapitem) {

        // Each tap inflates a new dialog layout, so nothing carries over from the last dialog.
        RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.photo_map_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(PhotoMapActivity.this, R.style.MyDialogTheme).create();
        dialog.setView(layout, 0, 0, 0, 0);
        dialog.setCanceledOnTouchOutside(true);
        TextView tv = (TextView) layout.findViewById(R.id.photo_map_dialog_text);
        tv.setText(mapitem.getHashMap().get("coName"));
        TextView seeOthers = (TextView) layout.findViewById(R.id.see_others);
        // "See others" is shown only when the record's photo count is above one: "1" keeps it
        // hidden and "3" shows it. A non-integer value throws here.
        if (Integer.parseInt(mapitem.getHashMap().get("noPhoto")) > 1) {
            seeOthers.setVisibility(View.VISIBLE);
        }
        ImageView imageView = (ImageView) layout.findViewById(R.id.photo_map_dialog_image);
        // The large photo loads asynchronously into the dialog's image view after the dialog is
        // built.
        Glide.with(PhotoMapActivity.this).load(mapitem.getHashMap().get("photo_large")).into(imageView);

        dialog.show();
        // Tapping the company name closes the dialog and opens CompanyActivity with four record
        // values, looked up by the PhotoFragment key constants.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(PhotoMapActivity.this, CompanyActivity.class);
                intent.putExtra("uniqid", mapitem.getHashMap().get(PhotoFragment.UNIQID));
                intent.putExtra("comp_id", mapitem.getHashMap().get(PhotoFragment.COMPID));
                intent.putExtra("coName", mapitem.getHashMap().get(PhotoFragment.CONAME));
                intent.putExtra("image", mapitem.getHashMap().get(PhotoFragment.IMAGE));
                startActivity(intent);
            }
        });
        // Leads to the same CompanyActivity intent as the name tap, built from the same record
        // values.
        seeOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(PhotoMapActivity.this, CompanyActivity.class);
                intent.putExtra("uniqid", mapitem.getHashMap().get(PhotoFragment.UNIQID));
                intent.putExtra("comp_id", mapitem.getHashMap().get(PhotoFragment.COMPID));
                intent.putExtra("coName", mapitem.getHashMap().get(PhotoFragment.CONAME));
                intent.putExtra("image", mapitem.getHashMap().get(PhotoFragment.IMAGE));
                startActivity(intent);
            }
        });
        // Consumes the click so no default info window opens on top of the dialog.
        return true;

    }

    /**
     * Draws each marker as a bitmap made from the photo_map_marker layout. A single IconGenerator
     * and ImageView are shared by all markers, so each icon is captured by makeIcon before the
     * next render changes the image.
     */
    private class PhotoRender extends DefaultClusterRenderer<MapItem> {

        private final IconGenerator mClusterIconGenerator = new IconGenerator(getApplicationContext());
        private final ImageView mClusterImageView;

        public PhotoRender() {
            // Reads the outer map and mClusterManager, so it can only be built after both are set,
            // as in onMapReady.
            super(getApplicationContext(), map, mClusterManager);

            View multiProfile = getLayoutInflater().inflate(R.layout.photo_map_marker, null);
            mClusterIconGenerator.setContentView(multiProfile);
            mClusterImageView = (ImageView) multiProfile.findViewById(R.id.photo);
        }


        @Override
        protected void onBeforeClusterItemRendered(MapItem mapitem, MarkerOptions markerOptions) {

            mClusterImageView.setImageBitmap(mapitem.getBitmap());
            // The label is the record's raw noPhoto text, so "4" is printed as it stands.
            Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(mapitem.getHashMap().get("noPhoto")));

            // Anchor (0.5, 1) puts the icon's bottom center on the item's position.
            markerOptions
                    .position(mapitem.getPosition())
                    .anchor(0.5f, 1f)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon));

        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MapItem> cluster, MarkerOptions markerOptions) {
            // Show the last item's photo with the total photo count of the cluster.
            // Note: this method runs on the UI thread.
            ArrayList<MapItem> items = (ArrayList<MapItem>) cluster.getItems();
            Bitmap bitmap = items.get(cluster.getSize() - 1).getBitmap();
            mClusterImageView.setImageBitmap(bitmap);

            // Adds up getTotal over all items, so items with noPhoto "2" and "5" give a label of
            // "7". A non-integer count throws while rendering.
            int totalPhotos = 0;
            for (MapItem item : cluster.getItems()) {
                totalPhotos = totalPhotos + item.getTotal();
            }

            Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(totalPhotos));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<MapItem> cluster) {
            // Render as a cluster only when it holds more than one item.
            return cluster.getSize() > 1;
        }
    }

    /**
     * Before the map is ready, map is null. If permission is granted the call throws, and the
     * catch skips mapView.onResume; onMapReady then calls it itself.
     */
    public void onResume() {
        super.onResume();
        try {
            if (checkPermissions()) {
                map.setMyLocationEnabled(true);
            }
            mapView.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The location layer is turned off while paused and turned back on in onResume only if
     * permission is still granted.
     */
    public void onPause() {
        super.onPause();
        try {
            map.setMyLocationEnabled(false);
            mapView.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MapView also needs low-memory events forwarded to it.
     */
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    // DownloadJSON AsyncTask
    private class DownloadJSON extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

        @Override
        protected void onPreExecute() {
            // This task becomes current before anything is cleared, so from now on any thumbnail
            // callback from an older task is dropped.
            currentDownload = this;
            try {
                // Clear the ArrayList
                arraylist.clear();
                // Markers are removed and re-clustered at once so the map empties before new
                // results arrive. Before the map is ready mClusterManager is null, and the catch
                // skips this step.
                mClusterManager.clearItems();
                mClusterManager.cluster();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {

            ArrayList<HashMap<String, String>> arrayOfList = new ArrayList<HashMap<String, String>>();
            try {
                // The request body sends MainActivity.key, URL-encoded, as parameter "k".
                String data = "k=" + URLEncoder.encode(MainActivity.key, "UTF-8");

                // Connect to the JSON file URL
                new BasicResponseHandler();
                // The query uses the current mapLat/mapLng. jsonobject and jsonarray are Activity
                // fields, and this task overwrites them.
                jsonobject = JSONFunctions1.getJSONfromURL(PhotoFragment.ENDPOINT_APP + "get_feed_photo_map.php?action=getPhotoMap&userlat=" + mapLat + "&userlng=" + mapLng, data);

                // Locate the array
                jsonarray = jsonobject.getJSONArray("result");
                // An empty result leaves the map as onPreExecute cleared it, and onPostExecute
                // then gets an empty list.
                if (jsonarray.length() > 0) {
                    // Remove markers before adding new ones.
                    mClusterManager.clearItems();

                    // Loop through all records
                    for (int i = 0; i < jsonarray.length(); i++) {
                        // getString throws JSONException on a missing key. That ends the loop for
                        // the remaining records, but records already added stay in arrayOfList.
                        HashMap<String, String> map = new HashMap<String, String>();

                        jsonobject = jsonarray.getJSONObject(i);
                        // Retrieve JSON Objects
                        map.put("comp_id", jsonobject.getString("comp_id"));
                        map.put("uniqid", jsonobject.getString("comp_uniqID"));
                        // Retrieve JSON Objects
                        map.put("coName", jsonobject.getString("coName"));
                        // Retrieve JSON Objects
                        map.put("lat", jsonobject.getString("lat"));
                        // Retrieve JSON Objects
                        map.put("lng", jsonobject.getString("lng"));
                        // Retrieve JSON Objects
                        map.put("noPhoto", jsonobject.getString("noPhoto"));
                        // Retrieve JSON Objects
                        map.put("image", jsonobject.getString("image"));
                        // Retrieve JSON Objects
                        map.put("photo_small", jsonobject.getString("photo_small"));
                        // Retrieve JSON Objects
                        map.put("photo_large", jsonobject.getString("photo_large"));

                        arrayOfList.add(map);

                        // lat and lng are parsed as doubles, so text that is not a number also
                        // ends the loop here.
                        final LatLng position = new LatLng(Double.parseDouble(map.get("lat")), Double.parseDouble(map.get("lng")));
                        final HashMap<String, String> coHashMap = map;
                        // Glide loads the thumbnail asynchronously and submit() gives it no view.
                        // A marker is added only when the load succeeds, so a record whose
                        // thumbnail fails keeps its list entry but never gets a marker.
                        Glide.with(PhotoMapActivity.this)
                                .asBitmap()
                                .load(jsonobject.getString("photo_small"))
                                .listener(new RequestListener<Bitmap>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                        // Returning false leaves Glide's normal failure handling
                                        // in place. No marker is created for this record.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(final Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                        // Adding the item and re-clustering are posted to the UI
                                        // thread because they change the markers on the map.
                                        // Results from an older download are dropped.
                                        PhotoMapActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (currentDownload != DownloadJSON.this) {
                                                    return;
                                                }
                                                mClusterManager.addItem(new MapItem(position, bitmap, coHashMap));
                                                mClusterManager.cluster();
                                            }
                                        });
                                        // Returning false lets Glide finish delivering the bitmap
                                        // to the submitted target.
                                        return false;
                                    }
                                }).submit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns whatever records were parsed before any exception. After a failed request
            // this is an empty list.
            return arrayOfList;

        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> arraylist) {
            // The parameter hides the field of the same name, so the field is reached through the
            // outer instance.
            PhotoMapActivity.this.arraylist.addAll(arraylist);
            // Zero records shows the location hint. Otherwise "Loading..." is shown because
            // markers keep appearing as thumbnails finish loading after this point.
            if (arraylist.size() == 0) {
                Toast.makeText(PhotoMapActivity.this, "Did you enable your location? We can not find anything in your area! ", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(PhotoMapActivity.this.getBaseContext(), "Loading...", Toast.LENGTH_LONG).show();
            }
        }
    }

}
