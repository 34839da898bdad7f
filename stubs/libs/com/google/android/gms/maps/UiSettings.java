/*
 * Stand-in for Google Play services' Maps UiSettings. The stand-in map draws no buttons, so
 * nothing is kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
