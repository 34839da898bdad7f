package com.selronex.android;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoding service (Play services' backend, which this machine lacks): every point is on Road 383, Manama. */
@Implements(Geocoder.class)
public class NamedPlaceGeocoder {

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address a = new Address(Locale.ENGLISH);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        a.setLocality("Manama");
        a.setAddressLine(0, "Road 383, Manama");
        return Collections.singletonList(a);
    }
}
