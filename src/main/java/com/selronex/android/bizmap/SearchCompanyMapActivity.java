/*
 * Shows a list of company records on a Google map and opens a company's detail screen when its
 * marker is tapped. onCreate picks the records, and the async map callback builds the cluster
 * manager. It centres the camera on the device's location or a fixed default, then starts one
 * image load per company that has coordinates. Each finished load adds a MapItem and re-clusters,
 * so markers appear one by one as images arrive. The custom renderer draws each item as a photo
 * marker and never groups them. A location button re-centres on the device once fine-location
 * permission is granted.
 */
package com.selronex.android.bizmap;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selronex.android.DataResult;
import com.selronex.android.GPSTracker;
import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.photomap.MapItem;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchCompanyMapActivity extends Activity implements
		ClusterManager.OnClusterClickListener<MapItem>,
		ClusterManager.OnClusterInfoWindowClickListener<MapItem>,
		ClusterManager.OnClusterItemClickListener<MapItem>,
		ClusterManager.OnClusterItemInfoWindowClickListener<MapItem> {

	/**
	 * Created for a single position read and then stopped and set to null, both in the map
	 * callback and in callSearchCompanyMapActivity.
	 */
	private GPSTracker gps;
	private MapView mapView;
	private GoogleMap map;
	/**
	 * Camera target, filled from GPS; a value of 0.0 for latitude is treated as "no location".
	 */
	private double mapLat, mapLng;
	private ClusterManager<MapItem> mClusterManager;

	private JSONArray jsonarray;
	private JSONObject jsonobject;

	/**
	 * One map per company; the keys read here include comp_lat, comp_lng, image and noPhoto, plus
	 * the PhotoFragment key constants. Empty unless the DataResult singleton holds data.
	 */
	private ArrayList<HashMap<String, String>> arraylist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_map);

		arraylist = new ArrayList<>();

		// The launching intent must carry a "source" extra, because a missing one makes equals
		// throw. Any value other than "main_search" selects the filter result set.
		if (getIntent().getStringExtra("source").equals("main_search")) {

			if (DataResult.getInstance().getCompanyData() != null)
				arraylist = DataResult.getInstance().getCompanyData();

		} else {

			if (DataResult.getInstance().getCompanyFilterData() != null)
				arraylist = DataResult.getInstance().getCompanyFilterData();

		}

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.onCreate(savedInstanceState);
		// Asks at start only when permission is missing and no rationale is due. The request uses
		// code 8, which onRequestPermissionsResult does not handle, so granting here does not
		// re-centre the camera.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& !ActivityCompat
						.shouldShowRequestPermissionRationale(
								this,
								Manifest.permission.ACCESS_FINE_LOCATION)) {
			ActivityCompat
					.requestPermissions(
							this,
							new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
							8);
		}
		try {
			mapView.getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap googleMap) {

					map = googleMap;
					map.getUiSettings().setMyLocationButtonEnabled(false);

					if (checkLocationPermission()) {
						map.setMyLocationEnabled(true);
					}

					// The renderer is built after mClusterManager is assigned, because
					// PhotoRender's constructor passes the map and mClusterManager fields to its
					// superclass.
					mClusterManager = new ClusterManager<>(
							SearchCompanyMapActivity.this, map);
					mClusterManager.setRenderer(new PhotoRender());
					// Point the map's listeners at the listeners
					// implemented by the cluster
					// manager.
					map.setOnCameraIdleListener(mClusterManager);
					map.setOnMarkerClickListener(mClusterManager);
					map.setOnInfoWindowClickListener(mClusterManager);
					mClusterManager
							.setOnClusterClickListener(SearchCompanyMapActivity.this);
					mClusterManager
							.setOnClusterInfoWindowClickListener(SearchCompanyMapActivity.this);
					mClusterManager
							.setOnClusterItemClickListener(SearchCompanyMapActivity.this);
					mClusterManager
							.setOnClusterItemInfoWindowClickListener(SearchCompanyMapActivity.this);

					MapsInitializer.initialize(SearchCompanyMapActivity.this);
					gps = new GPSTracker(SearchCompanyMapActivity.this);

					// check if GPS enabled
					if (gps.canGetLocation()) {

						mapLat = gps.getLatitude();
						mapLng = gps.getLongitude();

					}

					// Fall back to a default position when no location is known
					if (mapLat == 0.0) {

						mapLat = 26.2153;
						mapLng = 50.5769;

					}

					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(new LatLng(mapLat, mapLng)).zoom(13).build();

					map.moveCamera(CameraUpdateFactory
							.newCameraPosition(cameraPosition));

					// Add a marker for each company with known coordinates
					// once its image has loaded
					for (int i = 0; i < arraylist.size(); i++) {
						// This local shadows the GoogleMap field, so within the loop `map` means
						// the company row.
						HashMap<String, String> map = arraylist.get(i);
						// A row is skipped when either coordinate string is exactly "0.0". For
						// example, comp_lat "0.0" with comp_lng "50.1" gets no marker.
						if (map.get("comp_lat").equals("0.0")
								|| map.get("comp_lng").equals("0.0"))
							continue;
						final LatLng position = new LatLng(
								Double.parseDouble(map.get("comp_lat")),
								Double.parseDouble(map.get("comp_lng")));

						if (i == 0) {
							mapLat = Double.parseDouble(map.get("comp_lat"));
							mapLng = Double.parseDouble(map.get("comp_lng"));
						}

						// submit() loads the image without a view. The marker exists only after
						// onResourceReady, so a failed load leaves that company off the map, and
						// markers arrive in load-completion order, not list order.
						Glide.with(SearchCompanyMapActivity.this).asBitmap()
								.load(map.get("image"))
								.listener(new RequestListener<Bitmap>() {
									@Override
									public boolean onResourceReady(
											Bitmap bitmap, Object o,
											Target<Bitmap> target,
											DataSource dataSource, boolean b) {
										mClusterManager.addItem(new MapItem(
												position, bitmap, map));
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Re-clustering after every addition makes each new
												// item visible without waiting for the other loads.
												mClusterManager.cluster();
											}
										});
										// Returning false lets Glide finish its normal delivery to
										// the target.
										return false;
									}

									@Override
									public boolean onLoadFailed(
											GlideException e, Object o,
											Target<Bitmap> target,
											boolean b) {
										return false;
									}
								}).submit();
					}
					// The MapView is resumed here once setup is done.
					mapView.onResume();

					gps.stopUsingGPS();
					gps = null;

				}
			});
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		ImageView action_bar_button_back = (ImageView) findViewById(R.id.action_bar_button_back);
		((ImageView) findViewById(R.id.nav_logo)).setVisibility(View.GONE);
		TextView actionbar_title = (TextView) findViewById(R.id.action_bar_textview_title);

		if (getIntent().hasExtra("title"))
			actionbar_title.setText(getIntent().getStringExtra("title"));

		action_bar_button_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});

		ImageView current_location = (ImageView) findViewById(R.id.current_location);
		current_location.setVisibility(View.VISIBLE);
		current_location.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Before API 23, permissions are granted at install time, so no runtime check is
				// needed.
				if (Build.VERSION.SDK_INT >= 23) {
					if (checkLocationPermission()) {
						callSearchCompanyMapActivity();
					} else {
						dialogEnableLocationPermission();
					}
				} else {
					callSearchCompanyMapActivity();
				}

			}
		});

		Button action_button = (Button) findViewById(R.id.action_button);
		action_button.setVisibility(View.VISIBLE);
		action_button.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.nav_list, 0, 0, 0);
		action_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});
	}

	/**
	 * Explains why location is needed; OK starts the system request with code 2, and Cancel only
	 * closes the dialog.
	 */
	private void dialogEnableLocationPermission() {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				SearchCompanyMapActivity.this, R.style.MyDialogTheme);
		builder.setTitle(getResources().getString(R.string.enable_location));
		builder.setMessage(getResources().getString(
				R.string.location_permission_dialog_text));
		builder.setPositiveButton(
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						requestLocationPermission();
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.show();
	}

	/**
	 * Uses a fresh tracker for each tap and animates to zoom 14, one level closer than the initial
	 * 13. The tracker is stopped on every path, and the camera moves only if the map is already
	 * ready.
	 */
	private void callSearchCompanyMapActivity() {

		gps = new GPSTracker(SearchCompanyMapActivity.this);

		if (gps.canGetLocation()) {

			mapLat = gps.getLatitude();
			mapLng = gps.getLongitude();

			if (mapLat != 0.0) {

				if (map != null)
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(mapLat, mapLng), 14));
			} else {

				Toast.makeText(getBaseContext(),
						"Couldn't get your current location",
						Toast.LENGTH_LONG).show();

			}

			gps.stopUsingGPS();
			gps = null;
		} else {

			Toast.makeText(getBaseContext(),
					"Couldn't get your current location", Toast.LENGTH_LONG)
					.show();

			gps.stopUsingGPS();
			gps = null;

		}

	}

	private void requestLocationPermission() {

		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 2);

	}

	private boolean checkLocationPermission() {

		return ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only code 2, from the dialog path, re-centres on grant; any other code is ignored here.
		if (requestCode == 2) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				callSearchCompanyMapActivity();
			} else {

				Toast.makeText(
						this,
						"To view nearby places Selronex needs location permission",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * One shared IconGenerator and ImageView serve every marker, so the bitmap must be set on the
	 * view right before each makeIcon call.
	 */
	private class PhotoRender extends DefaultClusterRenderer<MapItem> {
		private final IconGenerator mClusterIconGenerator = new IconGenerator(
				getApplicationContext());
		private final ImageView mClusterImageView;

		public PhotoRender() {
			super(getApplicationContext(), map, mClusterManager);

			View multiProfile = getLayoutInflater().inflate(
					R.layout.photo_map_marker, null);
			mClusterIconGenerator.setContentView(multiProfile);
			mClusterImageView = multiProfile.findViewById(R.id.photo);
		}

		@Override
		protected void onBeforeClusterItemRendered(MapItem item,
				MarkerOptions markerOptions) {

			mClusterImageView.setImageBitmap(item.getBitmap());

			// The icon combines the item's photo with the text stored under "noPhoto".
			Bitmap icon = mClusterIconGenerator
					.makeIcon(item.getHashMap().get("noPhoto"));
			// Anchoring at (0.5, 1.0) puts the bottom centre of the icon on the coordinate.
			markerOptions.position(item.getPosition()).anchor(0.5f, 1.0f)
					.icon(BitmapDescriptorFactory.fromBitmap(icon));
		}

		@Override
		protected void onBeforeClusterRendered(Cluster<MapItem> cluster,
				MarkerOptions markerOptions) {
			// Shows the photo of the cluster's last item and, as text, the sum of the items'
			// totals. For example, items with totals 2, 1 and 4 give the label "7".
			Bitmap photo = ((ArrayList<MapItem>) cluster.getItems())
					.get(cluster.getSize() - 1).getBitmap();
			mClusterImageView.setImageBitmap(photo);
			int total = 0;
			for (MapItem it : cluster.getItems()) {
				total += it.getTotal();
			}
			Bitmap icon = mClusterIconGenerator
					.makeIcon(String.valueOf(total));
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
		}

		/**
		 * Returning false makes the renderer draw every item as its own marker.
		 */
		@Override
		protected boolean shouldRenderAsCluster(Cluster<MapItem> cluster) {
			// Never render as clusters.

			return false;
		}
	}

	/**
	 * Zooms to fit all items and the cluster centre with 100 px padding; returning true stops the
	 * map's default marker handling.
	 */
	@Override
	public boolean onClusterClick(Cluster<MapItem> cluster) {

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (MapItem item : cluster.getItems()) {

			builder.include(item.getPosition());

		}
		builder.include(cluster.getPosition());

		map.animateCamera(CameraUpdateFactory.newLatLngBounds(
				builder.build(), 100));
		return true;
	}

	@Override
	public void onClusterInfoWindowClick(Cluster<MapItem> cluster) {
		// Does nothing.
	}

	/**
	 * Passes the row's id, unique id, name and image to CompanyActivity. Returning true consumes
	 * the tap.
	 */
	@Override
	public boolean onClusterItemClick(MapItem item) {

		// get map detail from this item
		HashMap<String, String> map = item.getHashMap();

		Intent it = new Intent(this, CompanyActivity.class);
		it.putExtra("comp_id", map.get(PhotoFragment.COMPID));
		it.putExtra("uniqid", map.get(PhotoFragment.UNIQID));
		it.putExtra("coName", map.get(PhotoFragment.CONAME));
		it.putExtra("image", map.get(PhotoFragment.IMAGE));
		startActivity(it);

		return true;
	}

	@Override
	public void onClusterItemInfoWindowClick(MapItem item) {
		// Does nothing.
	}

	@Override
	public void onResume() {
		super.onResume();
		// Before the map callback has run, map is null and the exception is caught after
		// mapView.onResume has already run. The same catch also absorbs a missing location
		// permission.
		try {
			mapView.onResume();
			map.setMyLocationEnabled(true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// As in onResume, the MapView is paused even if the map or permission is not yet
		// available.
		try {
			mapView.onPause();
			map.setMyLocationEnabled(false);
		} catch (Exception e) {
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
		// The MapView is released before the activity's own teardown.
		mapView.onDestroy();
		super.onDestroy();
	}

	public void SearchArea(View v) {
	}

}
