/*
 * Asks for fine location access from a single OK button. If the permission is already granted, or
 * the API level is below 23, the screen just closes. Otherwise it requests the permission with
 * code 2, and the result callback closes the screen whether access was granted or denied.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LocationPermissionActivity extends Activity  {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_permission);
        ((TextView) findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runtime permission requests exist only from API 23.
                if (Build.VERSION.SDK_INT >= 23) {
                    if(checkLocationPermission()){
                        finish();
                    } else {
                        requestLocationPermission();
                    }
                }   else{
                    finish();
                }

            }
        });

    }

    private void requestLocationPermission() {

        // Request code 2 is the case that onRequestPermissionsResult handles.
        ActivityCompat.requestPermissions((LocationPermissionActivity.this),
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                2);
    }

    private boolean checkLocationPermission() {
        int result = ContextCompat.checkSelfPermission(LocationPermissionActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION);

        return result == PackageManager.PERMISSION_GRANTED;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Granted and denied both finish, so the screen never waits for a second tap.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                } else {
                    finish();
                }
            }

        }
    }


}
