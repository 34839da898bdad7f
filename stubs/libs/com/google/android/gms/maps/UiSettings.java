/*
 * Stand-in for Google Play services' Maps UiSettings: keeps the settings it is given (the
 * stand-in map draws no buttons).
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
