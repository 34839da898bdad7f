/*
 * Registers itself for updates from each enabled provider, GPS then network, and seeds its
 * coordinates from the first cached fix it finds, all in the constructor. onLocationChanged is the
 * one writer of latitude and longitude, for both the seed and every later update, and the getters
 * only read those fields. Updates go on until stopUsingGPS() unregisters the listener;
 * showSettingsAlert() leaves the tracker's state alone.
 */
package com.selronex.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/**
 * The device's position: the last fix of the GPS provider, else of the network provider, then
 * each update until stopUsingGPS(). 0,0 means no fix. Without the location permission, or with
 * both providers off, canGetLocation() is false.
 */
public class GPSTracker implements LocationListener {

    /**
     * Minimum gap asked of each provider between updates: 60000 ms, one minute.
     */
    private static final long MIN_TIME_MS = 60000;
    /**
     * Minimum movement, in metres, before a provider sends a new update.
     */
    private static final float MIN_DISTANCE_M = 10;

    private LocationManager locationManager;
    private boolean canGetLocation = false;
    private double latitude = 0.0;
    private double longitude = 0.0;

    public GPSTracker(Context context) {
        boolean permitted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Returning here leaves canGetLocation false and the coordinates at 0,0; no listener is
        // registered, so stopUsingGPS() has nothing to remove.
        if (!permitted || locationManager == null) {
            return;
        }
        try {
            Location fix = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                // Set by any enabled provider, even one with no cached fix, so true can go with
                // 0,0 until the first update arrives.
                canGetLocation = true;
                // Callbacks come on the main looper, so onLocationChanged writes the coordinates
                // on the main thread.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                // Example: GPS on with no cached fix and network on with one gives the network
                // fix, because fix is still null when the network provider is read.
                if (fix == null) {
                    fix = locationManager.getLastKnownLocation(provider);
                }
            }
            if (fix != null) {
                onLocationChanged(fix);
            }
        } catch (SecurityException e) {
            // A SecurityException from the manager marks the tracker as unable to locate, whatever
            // providers were found enabled before it.
            canGetLocation = false;
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void stopUsingGPS() {
        if (locationManager != null) {
            // Both providers were registered with this same listener, so this one call stops both.
            locationManager.removeUpdates(this);
        }
    }

    /** Offers to open the location settings. */
    public void showSettingsAlert(final Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
        dialog.setMessage(activity.getResources().getString(R.string.required_access_location_services));
        dialog.setPositiveButton(activity.getResources().getString(R.string.enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        // A null listener makes Cancel only dismiss the dialog.
        dialog.setNegativeButton(activity.getResources().getString(R.string.cancel), null);
        dialog.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    /**
     * Provider changes are ignored, so canGetLocation keeps the value set in the constructor.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
