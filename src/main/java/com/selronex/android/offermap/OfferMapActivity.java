/*
 * Shows nearby companies' reward offers as photo markers on a map. When the map is ready, the
 * callback sets up a ClusterManager with a PhotoRender, centers the camera on the device location
 * or on fixed fallback coordinates, and starts a DownloadJSON search. That task posts
 * mapLat/mapLng to the rewards endpoint and turns each result row into a string map. It then loads
 * each company image and adds a MapItem to the cluster manager on the UI thread once the image
 * arrives. Tasks share searchId so that only the newest search adds markers, and tapping a marker
 * opens CompanyActivity.
 */
package com.selronex.android.offermap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selronex.android.GPSTracker;
import com.selronex.android.JSONFunctions1;
import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.Utils;
import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.photomap.MapItem;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public class OfferMapActivity  extends Activity implements
        ClusterManager.OnClusterClickListener<MapItem>, ClusterManager.OnClusterInfoWindowClickListener<MapItem>,
        ClusterManager.OnClusterItemClickListener<MapItem>, ClusterManager.OnClusterItemInfoWindowClickListener<MapItem> {

    /**
     * Null until onMapReady runs; onResume, onPause and SearchArea use it inside try blocks, so
     * calls made before the map is ready end in the catch.
     */
    private GoogleMap map;
    private GPSTracker gps;
    private MapView mapView;
    /**
     * Center for the next search, set from GPS, the fallback, the locate button or the camera
     * target, and read by DownloadJSON on its background thread.
     */
    private double mapLat,mapLng;
    private Button search_in_area;
    /**
     * Device position when the map started; stays 0 when GPS reported no location.
     */
    private double userLat=0;
    private double userLng=0;
    private JSONObject jsonobject;
    /**
     * Holds the "result" array of the latest response and is written from the background thread.
     */
    private JSONArray jsonarray;
    private ClusterManager<MapItem> mClusterManager;
    /**
     * Rows of the most recent search: cleared in onPreExecute and refilled in onPostExecute.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    /**
     * Search counter bumped by each DownloadJSON; an image callback whose task number no longer
     * matches is dropped, so an older search's markers never appear once a newer one has started.
     */
    private int searchId;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_map);

        arraylist = new ArrayList<HashMap<String, String>>();

        mapView = (MapView) this.findViewById(R.id.mapview);
        // MapView needs the activity lifecycle forwarded to it; onResume, onPause, onLowMemory and
        // onDestroy below do the rest.
        mapView.onCreate(savedInstanceState);

        try {

            // The map loads asynchronously, so everything that needs the GoogleMap is set up
            // inside this callback.
            mapView.getMapAsync(new OnMapReadyCallback() {

                @SuppressWarnings("deprecation")
                @SuppressLint("NewApi")
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    map=googleMap;
                    map.getUiSettings().setMyLocationButtonEnabled(false);
                    map.setMyLocationEnabled(true);
                    // map must be assigned and the manager built before PhotoRender, because the
                    // renderer's constructor passes both to its superclass.
                    mClusterManager = new ClusterManager<MapItem>(OfferMapActivity.this, map);
                    mClusterManager.setRenderer(new PhotoRender());
                    // Routing camera-idle, marker and info-window events through the manager lets
                    // it re-cluster after camera moves and send taps to the four listener methods
                    // below.
                    map.setOnCameraIdleListener(mClusterManager);
                    map.setOnMarkerClickListener(mClusterManager);
                    map.setOnInfoWindowClickListener(mClusterManager);
                    mClusterManager.setOnClusterClickListener(OfferMapActivity.this);
                    mClusterManager.setOnClusterInfoWindowClickListener(OfferMapActivity.this);
                    mClusterManager.setOnClusterItemClickListener(OfferMapActivity.this);
                    mClusterManager.setOnClusterItemInfoWindowClickListener(OfferMapActivity.this);

                    MapsInitializer.initialize(OfferMapActivity.this);
                    gps= new GPSTracker(OfferMapActivity.this);
                    if (gps.canGetLocation()) {
                        mapLat = gps.getLatitude();
                        mapLng = gps.getLongitude();
                        userLat = mapLat;
                        userLng = mapLng;
                    }
                    // A latitude of exactly 0 counts as no fix, whether GPS was unavailable or
                    // returned 0, and the camera then uses fixed coordinates; userLat/userLng keep
                    // what GPS gave.
                    if(mapLat==0)
                    {
                        mapLat=26.2153;
                        mapLng=50.5769;
                    }
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(mapLat,
                                    mapLng)).zoom(13).build();

                    map.moveCamera(CameraUpdateFactory
                            .newCameraPosition(cameraPosition));

                    mapView.onResume();
                    // The tracker is only needed once here, so it is stopped and dropped; the
                    // locate button creates its own on each tap.
                    gps.stopUsingGPS();
                    gps=null;

                    // The first search starts only after the camera is placed, so it uses the same
                    // mapLat/mapLng; with no connection a toast appears instead.
                    if (Utils.checkInternetConnection(OfferMapActivity.this))
                        new OfferMapActivity.DownloadJSON().execute();
                    else
                        Toast.makeText(OfferMapActivity.this,
                                R.string.no_network, Toast.LENGTH_SHORT).show();

                    // The locate button is revealed only once the map is ready, since its handler
                    // animates map.
                    ImageView currentLocationButton = (ImageView) findViewById(R.id.current_location);
                    currentLocationButton.setVisibility(View.VISIBLE);

                    currentLocationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each tap uses a fresh tracker and moves the camera to zoom 14
                            // without starting a search, yet mapLat/mapLng are overwritten, so
                            // they no longer hold the last search center.
                            gps= new GPSTracker(OfferMapActivity.this);

                            if (gps.canGetLocation()) {
                                mapLat = gps.getLatitude();
                                mapLng = gps.getLongitude();
                                if(mapLat!=0) {
                                    map.animateCamera(CameraUpdateFactory
                                            .newLatLngZoom(
                                                    new LatLng(mapLat,
                                                            mapLng), 14));
                                }
                                else
                                    Toast.makeText(
                                            getBaseContext(),
                                            "Couldn't get your current location",
                                            Toast.LENGTH_LONG).show();
                            }else
                                Toast.makeText(
                                        getBaseContext(),
                                        "Couldn't get your current location",
                                        Toast.LENGTH_LONG).show();
                            gps.stopUsingGPS();
                            gps=null;
                        }
                    });
                }
            });
        } catch(Exception e){
            e.printStackTrace();
        }

        // Custom action bar: sets the title, hides the logo, and makes the back arrow call
        // onBackPressed.
        ImageView action_bar_button_back= (ImageView) findViewById(R.id.action_bar_button_back);
        ImageView nav_logo= (ImageView) findViewById(R.id.nav_logo);
        TextView action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setText(R.string.loyalty_rewards);
        nav_logo.setVisibility(View.GONE);
        action_bar_button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The list-icon button also calls onBackPressed, just like the back arrow.
        Button action_button= (Button) findViewById(R.id.action_button);
        action_button.setVisibility(View.VISIBLE);
        action_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_list, 0, 0, 0);
        action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Takes the camera target as the new search center, zooms there to 14 and starts a
     * DownloadJSON when online. Any exception, such as map still being null, ends the method with
     * no effect.
     */
    public void SearchArea(View v) {

        try{
        LatLng center = map.getCameraPosition().target;
        mapLat=center.latitude;
        mapLng=center.longitude;

        map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(mapLat,
                        mapLng), 14));
            if (Utils.checkInternetConnection(OfferMapActivity.this))
                new DownloadJSON().execute();
        } catch(Exception e){ }
    }

    /**
     * Fits the camera to every item of the tapped cluster with 100 px padding; returning true
     * consumes the tap.
     */
    @Override
    public boolean onClusterClick(Cluster<MapItem> cluster) {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (MapItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }

        // Adding the cluster center ensures at least one point, since LatLngBounds.Builder.build()
        // throws when nothing was included.
        builder.include(cluster.getPosition());

        //Get the LatLngBound of the cluster
        LatLngBounds bounds = builder.build();

        // Zoom out/in to fit the LatLngBounds
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

        return true;
    }

    @Override
    public boolean onClusterItemClick(MapItem item) {

        // Passes four values from the tapped item's row, read with PhotoFragment's key constants;
        // if a constant does not name a key that DownloadJSON stored, get returns null and that
        // extra is null.
        Intent offer_details = new Intent(OfferMapActivity.this, CompanyActivity.class);
        offer_details.putExtra("comp_id", item.getHashMap().get(PhotoFragment.COMPID));
        offer_details.putExtra("uniqid", item.getHashMap().get(PhotoFragment.UNIQID));
        offer_details.putExtra("coName", item.getHashMap().get(PhotoFragment.CONAME));
        offer_details.putExtra("image", item.getHashMap().get(PhotoFragment.COMPIMAGE));
        startActivity(offer_details);

        return true;
    }

    /**
     * Info-window taps on clusters and items do nothing.
     */
    @Override
    public void onClusterInfoWindowClick(Cluster<MapItem> cluster) {
    }

    @Override
    public void onClusterItemInfoWindowClick(MapItem item) {
    }

    /**
     * If map is still null, setMyLocationEnabled throws before mapView.onResume() runs; onMapReady
     * calls mapView.onResume() itself to cover that case.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            map.setMyLocationEnabled(true);
            mapView.onResume();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // The location layer is switched off while paused and turned back on in onResume.
            map.setMyLocationEnabled(false);
            mapView.onPause();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        // The map view is torn down before the activity's own destroy.
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * One search: onPreExecute empties the shown results on the UI thread, doInBackground fetches
     * and parses rows and queues image loads, and onPostExecute stores the rows and reports an
     * empty result.
     */
    private class DownloadJSON extends AsyncTask<Void, Void, ArrayList<HashMap<String,String>>> {

        private int mySearch;

        @Override
        protected void onPreExecute() {
            // Pre-increment claims a new number first. For example, task 1 gets 1; SearchArea then
            // starts task 2, so searchId becomes 2, and task 1's late image callbacks see 1 != 2
            // and stop.
            mySearch = ++searchId;
            try {
                arraylist.clear();
                // Clearing and re-clustering redraws the map empty before the new results arrive.
                mClusterManager.clearItems();
                mClusterManager.cluster();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected ArrayList<HashMap<String,String>> doInBackground(Void... voids) {

            ArrayList<HashMap<String,String>>  items = new ArrayList<>();
            try {
                // Builds a URL-encoded form body by chaining key=value pairs with &; each variable
                // holds the whole string so far, so offer_map is the complete body.
                String action= PhotoFragment.ACTION+"="+ URLEncoder.encode("getCompanyListOffers", "UTF-8");
                String key= action + "&" + "k" + "=" + URLEncoder.encode(MainActivity.key, "UTF-8");
                String country_cod= key + "&" + PhotoFragment.COUNTRYCODE + "=" + URLEncoder.encode(MainActivity.countryCode, "UTF-8");
                String lat= country_cod + "&" + PhotoFragment.USERLAT + "=" + URLEncoder.encode(String.valueOf(mapLat), "UTF-8");
                String lng= lat + "&" + PhotoFragment.USERLNG + "=" + URLEncoder.encode(String.valueOf(mapLng), "UTF-8");
                String offer_map= lng + "&offer_map=" + URLEncoder.encode("true", "UTF-8");

                new BasicResponseHandler();

                // This local jsonobject hides the field. If the call returns null, getJSONArray
                // throws, the catch below runs, and an empty list is returned.
                JSONObject jsonobject = JSONFunctions1.getJSONfromURL(
                        PhotoFragment.ENDPOINT_APP + "get_available_rewards_list.php", offer_map);

                jsonarray = jsonobject.getJSONArray("result");
                // An empty result array leaves items empty, which makes onPostExecute show "No
                // offer found" when online.
                if(jsonarray.length()>0) {
                    mClusterManager.clearItems();

                    for (int i = 0; i < jsonarray.length(); i++) {
                        // A new map is made for each row and captured as final by the image
                        // callback, so each marker keeps its own row. Inside the loop this name
                        // hides the GoogleMap field.
                        final HashMap<String,String> map = new HashMap<>();
                        jsonobject = jsonarray.getJSONObject(i);

                        // getString throws JSONException for any missing key, which ends the whole
                        // loop: earlier rows stay in items and later rows are lost.
                        map.put("source", "main");
                        // Get the result of company id
                        map.put("comp_id", jsonobject.getString("comp_id"));
                        // Get the result of rating
                        map.put("rating", jsonobject.getString("rating"));
                        // Get the result of name company
                        map.put("coName", jsonobject.getString("coName"));
                        // Get the result of unique id
                        map.put("uniqid", jsonobject.getString("uniqID"));
                        // Get the result of telephone
                        map.put("tel", jsonobject.getString("tel"));
                        // Get the result of second telephone
                        map.put("tel2", jsonobject.getString("tel2"));
                        // Get the result of lat
                        map.put("comp_lat", jsonobject.getString("comp_lat"));
                        // Get the result of lng
                        map.put("comp_lng", jsonobject.getString("comp_lng"));
                        // Get the result of company image
                        map.put("comp_image",jsonobject.getString("comp_image"));
                        // Get the result of categories
                        map.put("categories",jsonobject.getString("categories"));
                        // Get the result of parent icon
                        map.put("parent_icons", jsonobject.getString("parent_icons").toString());
                        // Get the result of image
                        map.put("image", jsonobject.getString("image"));
                        // Get the result of no photo
                        map.put("noPhoto", jsonobject.getString("noPhoto"));
                        // Get the result of no review
                        map.put("noRev", jsonobject.getString("noRev"));
                        // Get the result of offer
                        map.put("offer", jsonobject.getString("offer"));
                        // Get the result of offer_uid
                        map.put("offer_uid", jsonobject.getString("offer_uid"));
                        // Get the result of offer_item_text
                        map.put("offer_item_text", jsonobject.getString("offer_item_text"));
                        //get the result of offer_text
                        map.put("offer_text", jsonobject.getString("offer_text"));
                        //get the result of offer details
                        map.put("offer_details", jsonobject.getString("offer_details"));
                        //get the result of offer image
                        map.put("offer_image", jsonobject.getString("offer_image"));
                        map.put("check_in_offer_btn_title",jsonobject.getString("check_in_offer_btn_title"));
                        // get the result of distance
                        map.put("distance", jsonobject.getString("distance"));
                        // get the result of location
                        map.put("location", jsonobject.getString("location"));
                        // Two server keys are renamed on the way in: hm is stored as has_menu
                        // here, and uniqID was stored as uniqid above.
                        map.put("has_menu", jsonobject.getString("hm"));
                        map.put("mid", jsonobject.getString("mid"));

                        map.put("offer_points_required_text", jsonobject.getString("offer_points_required_text"));
                        map.put("offer_scan_required", jsonobject.getString("offer_scan_required"));
                        map.put("my_total_points", jsonobject.getString("my_total_points"));
                        map.put("show_reward_button", jsonobject.getString("show_reward_button"));
                        map.put("scan_btn_text", jsonobject.getString("scan_btn_text"));
                        map.put("check_in_id", jsonobject.getString("check_in_id"));
                        map.put("b_ac_id", jsonobject.getString("b_ac_id"));
                        map.put("redeem", jsonobject.getString("redeem"));
                        map.put("reward", jsonobject.getString("reward"));
                        // PhotoRender prints this text on the marker.
                        map.put("my_total_remaining_points_map_text", jsonobject.getString("my_total_remaining_points_map_text"));

                        // The row joins items before its coordinates are parsed, so a bad comp_lat
                        // makes parseDouble throw. That row is kept in the list without a marker,
                        // and the loop ends.
                        items.add(map);
                        final LatLng position = new LatLng(Double.parseDouble(map.get("comp_lat")),
                                Double.parseDouble(map.get("comp_lng")));

                        // A marker appears only after its image loads, because only
                        // onLoadingComplete adds one; a failed load adds nothing. Loads finish
                        // independently, so markers can arrive in any order.
                        ImageLoader.getInstance().loadImage(jsonobject.getString("comp_image"),
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {

                                        // The cluster manager is changed on the UI thread, and the
                                        // check runs there too, so it compares against the current
                                        // searchId.
                                        OfferMapActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mySearch != searchId)
                                                    return;
                                                mClusterManager.addItem(new MapItem(position,
                                                        loadedImage, map));
                                                // Re-clustering after each addition makes the new
                                                // marker show at once.
                                                mClusterManager.cluster();
                                            }
                                        });
                                    }

                            });
                    }
                }
            } catch (Exception e) {
                    e.printStackTrace();
            }
            // Returns whatever rows were parsed before any exception: the full list, a partial
            // list, or an empty one.
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String,String>> items) {
            // Appends to arraylist, which onPreExecute emptied.
            arraylist.addAll(items);
            // The else below belongs to the inner connectivity check, not to the size test, so a
            // non-empty result does nothing more. An empty result shows a toast when online and,
            // when offline, reveals search_in_area if it is set.
            if(items.size()== 0 )
                if(Utils.checkInternetConnection(OfferMapActivity.this)) {
                    if (search_in_area != null)
                        search_in_area.setVisibility(View.GONE);
                    Toast.makeText(OfferMapActivity.this, "No offer found", Toast.LENGTH_SHORT).show();
                }
                else if (search_in_area != null)
                    search_in_area.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Draws each offer as a custom bitmap from one marker layout: the photo view shows the item's
     * image, and IconGenerator renders the remaining-points text.
     */
    private class PhotoRender extends DefaultClusterRenderer<MapItem> {

        /**
         * The generator and image view are shared by every marker, so each makeIcon call must
         * follow its own setImageBitmap.
         */
        private final IconGenerator mClusterIconGenerator = new IconGenerator(getApplicationContext());
        private final ImageView mClusterImageView;

        public PhotoRender() {
            super(getApplicationContext(), map, mClusterManager);

            // The inflated layout becomes the generator's content, and mClusterImageView points
            // into it, so setting its bitmap changes the next icon made.
            View multiProfile = getLayoutInflater().inflate(R.layout.offer_map_marker, null);
            mClusterIconGenerator.setContentView(multiProfile);
            mClusterImageView = (ImageView) multiProfile.findViewById(R.id.photo);
        }

        @Override
        protected void onBeforeClusterItemRendered(MapItem item, MarkerOptions markerOptions) {
            // Draw a single offer marker with the remaining points text.
            mClusterImageView.setImageBitmap(item.getBitmap());
            Bitmap icon = mClusterIconGenerator.makeIcon(item.getHashMap().get("my_total_remaining_points_map_text"));
            // Anchor (0.5, 1) places the icon's bottom center on the offer's position.
            markerOptions.position(item.getPosition()).anchor(0.5f, 1).icon(BitmapDescriptorFactory.fromBitmap(icon));

        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MapItem> cluster, MarkerOptions markerOptions) {
            // Draw the cluster using its last item.
            MapItem latestAddedItem = ((ArrayList<MapItem>) cluster.getItems()).get(cluster.getSize()-1);
            final Bitmap bitmap = ((ArrayList<MapItem>) cluster.getItems()).get(cluster.getSize()-1).getBitmap();

            mClusterImageView.setImageBitmap(bitmap);

            Bitmap icon = mClusterIconGenerator.makeIcon(latestAddedItem.getHashMap().get("my_total_remaining_points_map_text"));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        /**
         * Returning false makes DefaultClusterRenderer draw each offer as its own marker, however
         * close together they are.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Never render clusters.
            return false;
        }
    }
}
