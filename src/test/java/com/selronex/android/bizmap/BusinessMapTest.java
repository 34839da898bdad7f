/*
 * Walks from a category's business list to its map and on to a business profile. The list's search
 * button starts an intent with source "cat" and the category title, which the test then starts
 * itself. The map must show one marker per list row and open at zoom 13. The current-location
 * button must move it to zoom 14 centered on the device's position. Tapping at a company's stored
 * coordinates must start CompanyActivity with that company's id, uniq, name and logo.
 */
package com.selronex.android.bizmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.selronex.android.AddPhotoCompanyListActivity;
import com.selronex.android.AppRun;
import com.selronex.android.BizRun;
import com.selronex.android.R;
import com.selronex.android.activity.CompanyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BusinessMapTest {

    @Test
    public void aCategorysMapShowsItsBusinessesAndOpensOne() {
        AppRun.startMain("sara");
        // The extras mark this as the Cafes category, id "11", opened from the home screen's
        // categories.
        AddPhotoCompanyListActivity cafes = AppRun.start(AppRun.intent(AddPhotoCompanyListActivity.class).putExtra("source", "main")
                .putExtra("cat_id", "11").putExtra("cat", "Cafes").putExtra("source_type", "home_cat"));
        ListView list = cafes.findViewById(R.id.listview_result);
        // Looking up this row by text makes sure the list has loaded before its row count is used
        // as the expected number of markers.
        AppRun.row(list, "Pearl Cafe Seef");
        cafes.findViewById(R.id.search_edit_text_button).performClick();
        // The search button's intent is only recorded, not run, so the test reads it and starts
        // the map itself.
        Intent intent = AppRun.next();
        assertEquals("cat", intent.getStringExtra("source"));
        assertEquals("Cafes", intent.getStringExtra("title"));

        SearchCompanyMapActivity map = AppRun.start(intent);
        MapView view = map.findViewById(R.id.mapview);
        AppRun.until("the cafes' markers", () -> BizRun.markers(view).size() == AppRun.rows(list));
        // The zero delta makes the zoom check exact: the map opens at 13.
        assertEquals(13, AppRun.map(view).getCameraPosition().zoom, 0);
        map.findViewById(R.id.current_location).performClick();
        // settle lets the camera move finish before its position is read.
        AppRun.settle();
        CameraPosition camera = AppRun.map(view).getCameraPosition();
        assertEquals(14, camera.zoom, 0);
        // LAT and LNG are the device position used in tests; 1e-9 allows only floating point
        // rounding.
        assertEquals(AppRun.LAT, camera.target.latitude, 1e-9);
        assertEquals(AppRun.LNG, camera.target.longitude, 1e-9);

        Store.Company seef = StubServer.store().companies.get("3");
        // A tap at company "3"'s stored latitude and longitude must land on its marker.
        AppRun.tapMap(view, seef.lat, seef.lng);
        Intent profile = AppRun.started(CompanyActivity.class);
        assertEquals("3", profile.getStringExtra("comp_id"));
        assertEquals(seef.uniq, profile.getStringExtra("uniqid"));
        assertEquals("Pearl Cafe Seef", profile.getStringExtra("coName"));
        assertTrue(profile.getStringExtra("image").endsWith("logo_orange.png"));
    }
}
