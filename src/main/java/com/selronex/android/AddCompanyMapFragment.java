/*
 * Map step of adding a company: the user pans a MapView, and the camera centre at the moment Next
 * or Skip is tapped becomes the business latitude and longitude in AddCompanyActivity. All map
 * setup happens inside the onMapReady callback. That callback sets the camera from the device fix,
 * a stored location or fixed fallback coordinates, and it also attaches the Next listener. Both
 * Next and SkipLocation store the camera target and push AddCompanyAddressFragment onto the back
 * stack; they differ only in the skipLocation flag they write. The location icon checks
 * permission, requests it with code 33 if needed, and recentres through
 * callSearchCompanyMapActivity. The remaining lifecycle callbacks forward to the MapView.
 */
package com.selronex.android;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class AddCompanyMapFragment extends Fragment {

    private TextView action_bar_textview_title;
    private Button action_button, actionbar_button;
    /**
     * Holds a GPSTracker only while a single fix is read; both onMapReady and
     * callSearchCompanyMapActivity stop it and set the field back to null.
     */
    private GPSTracker gps; // For current location
    /**
     * Stays null until onMapReady runs, and callSearchCompanyMapActivity, SkipLocation, onResume
     * and onPause all depend on that.
     */
    private GoogleMap map;
    private MapView mapView;
    private double mapLat, mapLng;
    private String action;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_company_map, container, false);

        String actionBarTitle = getArguments().getString("title");

        // "edit" makes the camera always go to the stored location; the text step passes "add".
        action = getArguments().getString("action");

        mapView = (MapView) view.findViewById(R.id.mapview);
        // A MapView needs its host's lifecycle forwarded. onCreate gets the saved state here, and
        // onStart, onResume, onPause, onStop, onLowMemory and onDestroy are passed on below.
        mapView.onCreate(savedInstanceState);

        // For showing a move to my loction button
        try {
            // Everything that needs the GoogleMap is done in this callback, because the map object
            // is not available before it runs.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    map = googleMap;

                    map.getUiSettings().setMyLocationButtonEnabled(true);
                    // The location layer is enabled only when fine location permission is granted,
                    // because setMyLocationEnabled throws a SecurityException without it.
                    if (checkLocationPermission()) {
                        map.setMyLocationEnabled(true);
                    }

                    MapsInitializer.initialize(getContext());

                    // The tracker is created only to read one fix; it is stopped and discarded
                    // right after the camera is set, further down.
                    gps = new GPSTracker(getActivity());

                    // check if GPS enabled
                    if(gps.canGetLocation()){
                        mapLat = gps.getLatitude();
                        mapLng = gps.getLongitude();
                    }

                    // A latitude of 0 means no usable fix, whether GPS is unavailable or the
                    // tracker returned zeros. Fixed fallback coordinates are used so that the
                    // camera always has a target.
                    if(mapLat == 0) {
                        mapLat = 26.1917;
                        mapLng = 50.5359;
                    }

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(mapLat, mapLng))
                            .zoom(19)
                            .build();

                    // The camera jumps without animation to the starting point at zoom 19, before
                    // any animated move below.
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    // In edit mode the camera animates after 500 ms to the stored
                    // AddCompanyActivity location. In add mode it does so only when a stored
                    // latitude is non-zero, for example after coming back from the address step;
                    // otherwise it animates to the position used above.
                    if(action.equals("edit")) {

                        mapView.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AddCompanyActivity.lat, AddCompanyActivity.lng), 19));

                            }
                        }, 500L);
                    } else {
                        if(AddCompanyActivity.lat != 0) {
                            mapView.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AddCompanyActivity.lat, AddCompanyActivity.lng), 19));

                                }
                            }, 500L);
                        } else {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mapLat, mapLng), 19));
                        }
                    }

                    mapView.onResume();

                    gps.stopUsingGPS();
                    gps = null;

                    // Any camera movement turns Next back on, undoing the faded, disabled state
                    // that onResume sets when the map was not yet ready.
                    map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                        @Override
                        public void onCameraMove() {

                            action_button.setEnabled(true);
                            action_button.setTextColor(getActivity().getResources().getColor(R.color.white));
                        }
                    });

                    // Next gets its click listener only here, so it does nothing before the map is
                    // ready.
                    action_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // "false" tells the address step to show its fill-from-location
                            // button.
                            AddCompanyActivity.skipLocation = "false";

                            try {
                                // The business location is whatever point is at the centre of the
                                // map, so the user sets it by panning. If reading it fails, the
                                // previous lat and lng are kept and navigation still happens.
                                LatLng latLng = map.getCameraPosition().target;
                                double lat = latLng.latitude;
                                double lng = latLng.longitude;

                                AddCompanyActivity.lat = lat;
                                AddCompanyActivity.lng = lng;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Go to address fragment
                            AddCompanyAddressFragment addCompanyAddressFragment = new AddCompanyAddressFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("title", getResources().getString(R.string.business_address));
                            bundle.putString("action", "add");
                            addCompanyAddressFragment.setArguments(bundle);

                            // The step is added to the back stack, so the address fragment's back
                            // arrow, which calls popBackStack, returns to this map.
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragmentParentViewGroup, addCompanyAddressFragment)
                                    .addToBackStack(null)
                                    .commit();
                        }
                    });
                }
            });

        }catch (Exception e) {
            e.printStackTrace();
        }

        //Action bar
        ImageView action_bar_button_back = (ImageView) view.findViewById(R.id.action_bar_button_back);
        ImageView nav_logo = (ImageView) view.findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);
        action_bar_textview_title = (TextView) view.findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setText(actionBarTitle);

        action_bar_button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getActivity().getSupportFragmentManager().popBackStack(); // BACK ARROW Button pressed
            }
        });

        ImageView current_location = (ImageView) view.findViewById(R.id.current_location);  // Move to my location button
        current_location.setVisibility(View.VISIBLE);
        current_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First check location permission
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkLocationPermission()) {
                        callSearchCompanyMapActivity();
                    } else {
                        // Without permission, an explanation dialog is shown first, and the system
                        // request is made only if the user taps OK.
                        dialogEnableLocationPermission();
                    }
                } else {
                    callSearchCompanyMapActivity();
                }
            }
        });

        // Skip button
        actionbar_button = (Button) view.findViewById(R.id.actionbar_button);
        actionbar_button.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams actionbar_button_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        actionbar_button.setLayoutParams(actionbar_button_params);
        actionbar_button.setTextSize(12);
        actionbar_button.setTypeface(actionbar_button.getTypeface(), Typeface.BOLD);
        actionbar_button.setTextColor(getActivity().getResources().getColor(R.color.white));
        actionbar_button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        actionbar_button.setText(R.string.skip);

        actionbar_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SkipLocation(view);
            }
        });

        action_button = (Button) view.findViewById(R.id.action_button); //Next
        action_button.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        action_button.setLayoutParams(params);
        action_button.setTextSize(12);
        action_button.setTypeface(action_button.getTypeface(), Typeface.BOLD);
        action_button.setTextColor(getActivity().getResources().getColor(R.color.white));
        action_button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        action_button.setText(R.string.next);

        return view;
    }

    /**
     * Builds the explanation dialog. OK calls requestLocationPermission, whose answer arrives in
     * onRequestPermissionsResult under code 33; Cancel only closes the dialog.
     */
    private void dialogEnableLocationPermission() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext(), R.style.MyDialogTheme);
        builder.setTitle(getResources().getString(R.string.enable_location));
        builder.setMessage(getResources().getString(R.string.location_permission_dialog_text));

        // Positive Button
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User clicked OK button
                // Go directly to enable location permission
                requestLocationPermission();
            }
        });

        // Negative Button
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
            }
        });

        builder.show();

    }

    /**
     * Recentres the map on a fresh device fix at zoom 14, which is wider than the zoom 19 used at
     * start. It returns early while map is null, and it stops and clears the tracker on every path
     * after creating it.
     */
    private void callSearchCompanyMapActivity() {

        if (map == null) {
            return;
        }

        // create class object
        gps = new GPSTracker(getActivity());

        // check if GPS enabled
        if(gps.canGetLocation()){
            mapLat = gps.getLatitude();
            mapLng = gps.getLongitude();

            // As in onMapReady, a latitude of 0 counts as no fix, so a toast is shown instead of
            // moving the camera.
            if(mapLat != 0) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mapLat, mapLng), 14));
            }
            else {
                Toast.makeText(getContext(),"Couldn't get your current location",Toast.LENGTH_LONG).show();
            }
            gps.stopUsingGPS();
            gps = null;
        }
        else{
            // Can't get location.
            // GPS is disabled
            Toast.makeText(getContext(),"Couldn't get your current location",Toast.LENGTH_LONG).show();
            gps.stopUsingGPS();
            gps = null;
        }
    }

    private void requestLocationPermission() {
        // The request code 33 must match the check in onRequestPermissionsResult, or the grant is
        // never acted on.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 33);
    }

    /**
     * This is used both to gate the location layer and to decide whether the button recentres or
     * asks for permission.
     */
    private boolean checkLocationPermission() {
        return (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //Request For Location
        if (requestCode == 33) {
            // The results array can be empty if the request was interrupted, so its length is
            // checked before index 0 is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Call Location via GPSTracker
                callSearchCompanyMapActivity();
            } else {
                Toast.makeText(getActivity(), "To view nearby places Selronex needs location permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Used by the Skip button. It works like Next but sets skipLocation to "true", and it still
     * stores the camera centre when the map is ready. If map is still null, the exception is
     * caught, the stored lat and lng stay as they were, and the address step opens anyway.
     */
    public void SkipLocation(View view) {

        AddCompanyActivity.skipLocation = "true";

        try {
            LatLng latLng = map.getCameraPosition().target;
            double lat = latLng.latitude;
            double lng = latLng.longitude;

            AddCompanyActivity.lat = lat;
            AddCompanyActivity.lng = lng;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Go to address fragment
        AddCompanyAddressFragment addCompanyAddressFragment = new AddCompanyAddressFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", getResources().getString(R.string.business_address));
        bundle.putString("action", "add");
        addCompanyAddressFragment.setArguments(bundle);

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentParentViewGroup, addCompanyAddressFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Before onMapReady, map is null, so the try fails. Next is then disabled and faded until the
     * camera moves. mapView.onResume() runs first so the map always resumes.
     */
    @Override
    public void onResume() {

        super.onResume();

        try {
            mapView.onResume();
            // Setting the layer from the current permission means a permission granted or revoked
            // while the fragment was paused takes effect on return.
            map.setMyLocationEnabled(checkLocationPermission());
            action_button.setTextColor(getActivity().getResources().getColor(R.color.white));
            action_button.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            action_button.setTextColor(getActivity().getResources().getColor(R.color.white_alpha));
            action_button.setEnabled(false);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        Utils.hideKeyboard(getActivity());

        try {
            // The location layer is switched off before the MapView is paused.
            map.setMyLocationEnabled(false);
            mapView.onPause();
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
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onDestroyView() {
        // The MapView belongs to this view, so it is destroyed together with the view, before
        // super. A fragment restored from the back stack inflates a new MapView in onCreateView.
        mapView.onDestroy();
        super.onDestroyView();
    }

}
