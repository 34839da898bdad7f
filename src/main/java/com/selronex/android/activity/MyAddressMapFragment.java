/*
 * Lets the user choose a location by panning a map, then turns the point under the camera into an
 * address and opens the address-details step. onCreateView reads the arguments, sets up the Next
 * button and starts the map asynchronously. Only when onMapReady fires is the camera placed (GPS
 * fix, fallback point, or the passed coordinates when editing) and the button given its confirm
 * dialog. Confirming runs currentLocationTask, which geocodes off the main thread behind a
 * progress dialog and, on success, pushes MyAddressEditDetailsFragment through the hosting
 * MyAddressActivity. The lifecycle overrides forward each event to the MapView and switch the
 * my-location layer on and off.
 */
package com.selronex.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.selronex.android.GPSTracker;
import com.selronex.android.R;
import com.selronex.android.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;

public class MyAddressMapFragment extends Fragment {

    /**
     * The MapView only works if it receives the fragment's lifecycle events, which onCreateView,
     * onResume, onPause, onLowMemory and onDestroyView forward to it.
     */
    private MapView mapView;
    /**
     * Shown when the user confirms a location and dismissed first thing in onPostExecute, so it
     * covers the geocoding request.
     */
    private ProgressDialog Asycdialog;
    private GPSTracker gps;
    /**
     * Null until onMapReady runs; calls on it from onResume or onPause before then throw and land
     * in their catch blocks.
     */
    private GoogleMap map;
    /**
     * The value "edit" makes the map move to the lat and lng arguments; any other value keeps the
     * GPS or fallback point.
     */
    private String action;
    private Activity act;
    /**
     * Both start at 0, and a latitude of exactly 0 is later read as "no fix".
     */
    private double mapLat, mapLng;
    private TextView map_instruction_tv,action_bar_textview_title;
    private Button action_button,actionbar_button;
    /**
     * Carried through untouched and handed on to the details fragment under the same key.
     */
    private HashMap<String, String> resultp = new HashMap<String, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_add_company_map, container, false);
        act = getActivity();

         Asycdialog = new ProgressDialog(getActivity());
         Asycdialog.setMessage("Loading");

        // Requires arguments to have been set on the fragment; without them this line fails.
        String title = getArguments().getString("title");
        action = getArguments().getString("action");

        // Optional: when the key is absent, resultp stays an empty map.
        if (getArguments().containsKey("resultp")) {
            this.resultp = (HashMap<String, String>) getArguments().getSerializable("resultp");
        }

        map_instruction_tv = (TextView) view.findViewById(R.id.map_instruction_tv);
        map_instruction_tv.setText(R.string.add_address_map_instruction);

         mapView = (MapView) view.findViewById(R.id.mapview);
        // Passing the saved state lets the MapView restore its own state when the fragment is
        // recreated.
        mapView.onCreate(savedInstanceState);
        try {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap mMap) {
                    map = mMap;
                    map.getUiSettings().setMyLocationButtonEnabled(true);
                    map.setMyLocationEnabled(true);
                    MapsInitializer.initialize(getActivity());

                    // Location
                    gps = new GPSTracker(getActivity());
                    // When no location is available the coordinates keep their earlier values,
                    // normally 0.
                    if (gps.canGetLocation()) {
                        mapLat = gps.getLatitude();
                        mapLng = gps.getLongitude();
                    }

                    // Default location
                    if (mapLat == 0) {
                        mapLat = 26.1917;
                        mapLng = 50.5359;
                    }

                    // An instant move at zoom 19 so the map starts on the point before any
                    // animation runs.
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(mapLat, mapLng)).zoom(19).build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    if (action.equals("edit")) {
                        // Missing keys default to 0, and a 0 in either coordinate skips the
                        // animation, so the camera stays where the move above put it.
                        final Double editLat = getArguments().getDouble("lat",0);
                        final Double editLng = getArguments().getDouble("lng",0);

                        if (editLat != 0 && editLng != 0) {
                            // Posted 500 ms later on the MapView's queue, so the animation starts
                            // after the initial move instead of in the same pass.
                            mapView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(editLat, editLng), 19));
                                }
                            }, 500);
                        }
                    } else {
                        // Animates to the same point the camera was just moved to.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mapLat, mapLng), 19));
                    }

                    // Cleanup
                    gps.stopUsingGPS();
                    gps = null;

                    // The listener is attached only once the map exists, so taps on Next before
                    // the map is ready do nothing.
                    action_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            new AlertDialog.Builder(getActivity(),R.style.MyDialogTheme).setTitle(R.string.confirm_your_location).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {
                                        // The camera target is the centre of the visible map,
                                        // which is the point the user panned to.
                                        LatLng latLng = map.getCameraPosition().target;
                                        // Without a connection only a toast is shown and no task
                                        // starts, so the progress dialog never appears.
                                        if(Utils.checkInternetConnection(getActivity())) {
                                            Asycdialog.show();
                                            new currentLocationTask().execute(latLng);
                                        } else {
                                            Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(true).show();
                        }
                    });
                    // onResume ran before the map was ready and left Next disabled.
                    action_button.setTextColor(getActivity().getResources().getColor(R.color.white));
                    action_button.setEnabled(true);
            }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Action bar
        ImageView back_button = (ImageView) view.findViewById(R.id.action_bar_button_back);
        ImageView nav_logo  = (ImageView) view.findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);
        action_bar_textview_title = (TextView) view.findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setText(title);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.onBackPressed();
            }
        });

        // Assigned here, after getMapAsync was called; onMapReady relies on this field being set
        // by the time it runs.
        action_button = (Button) view.findViewById(R.id.action_button);
        action_button.setVisibility(View.VISIBLE);
        // Wraps the text horizontally and fills the height of the parent.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        action_button.setLayoutParams(layoutParams);
        action_button.setTextSize(12);
        action_button.setTypeface(action_button.getTypeface(), Typeface.BOLD);
        action_button.setTextColor(getActivity().getResources().getColor(R.color.white));
        action_button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        action_button.setText(R.string.next);

        return view;
    }

    /**
     * doInBackground runs the geocoder on a worker thread; onPostExecute receives its list back on
     * the main thread, where views and the fragment change may be touched.
     */
    private class currentLocationTask extends AsyncTask<LatLng, Void, List<Address>> {
        @Override
        protected List<Address> doInBackground(LatLng... params) {
            Geocoder geocoder = new Geocoder(getActivity());
            List<Address> addresses = null;
            try {
                // Asks for at most one address; any failure, such as the geocoding service being
                // unavailable, leaves the list null.
                addresses = geocoder.getFromLocation(params[0].latitude, params[0].longitude, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            Asycdialog.dismiss();
            // A null list and an empty list both end in the same toast.
            if (addresses != null && addresses.size() != 0) {
                // The first address line becomes "street" and the locality becomes "area" in the
                // next fragment.
                String address = addresses.get(0).getAddressLine(0);
                String locality = addresses.get(0).getLocality();
                try {

                    // Coordinates are read from the camera again when the result arrives, not
                    // taken from the point passed to execute.
                    LatLng latLng = map.getCameraPosition().target;

                    Fragment fragment = new MyAddressEditDetailsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("area", locality);
                    bundle.putString("street", address);
                    // The next step is always opened in "add" mode, whatever this fragment's own
                    // action was.
                    bundle.putString("action", "add");
                    bundle.putDouble("lat", latLng.latitude);
                    bundle.putDouble("lng", latLng.longitude);
                    bundle.putSerializable("resultp", resultp);
                    fragment.setArguments(bundle);
                    ((MyAddressActivity)act).addFragment(fragment,false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(act, "Unable to get current location", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * When the map exists, the my-location layer follows whether fine-location permission is
     * currently granted and Next is enabled; a null map sends control to the catch, which dims and
     * disables Next.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            mapView.onResume();
            map.setMyLocationEnabled(ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            action_button.setTextColor(getActivity().getResources().getColor(R.color.white));
            action_button.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            action_button.setTextColor(getActivity().getResources().getColor(R.color.white_alpha));
            action_button.setEnabled(false);
        }
    }

    /**
     * Hides the keyboard, pauses the MapView and turns off the location layer while the fragment
     * is not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        Utils.hideKeyboard(getActivity());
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

    /**
     * The MapView is destroyed together with the fragment's view, pairing with its creation in
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }
}
