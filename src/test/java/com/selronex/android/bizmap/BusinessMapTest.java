package com.selronex.android.bizmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.selronex.android.AddPhotoCompanyListActivity;
import com.selronex.android.AppRun;
import com.selronex.android.BizRun;
import com.selronex.android.R;
import com.selronex.android.activity.CompanyActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusinessMapTest {

    @Test
    public void aCategorysMapShowsItsBusinessesAndOpensOne() throws Exception {
        BizRun.startMain("sara");
        AddPhotoCompanyListActivity cafes = BizRun.start(AddPhotoCompanyListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddPhotoCompanyListActivity.class).putExtra("source", "main")
                        .putExtra("cat_id", "11").putExtra("cat", "Cafes").putExtra("source_type", "home_cat"));
        ListView list = cafes.findViewById(R.id.listview_result);
        AppRun.until("the cafes", () -> BizRun.rowsText(list).contains("Pearl Cafe Seef"));
        cafes.findViewById(R.id.search_edit_text_button).performClick();
        Intent intent = BizRun.next();
        assertEquals("cat", intent.getStringExtra("source"));
        assertEquals("Cafes", intent.getStringExtra("title"));

        SearchCompanyMapActivity map = BizRun.start(SearchCompanyMapActivity.class, intent);
        MapView view = map.findViewById(R.id.mapview);
        AppRun.until("the cafes' markers", () -> {
            try {
                return BizRun.markers(view).size() == BizRun.rows(list);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(13, BizRun.camera(view).zoom, 0);
        map.findViewById(R.id.current_location).performClick();
        AppRun.settle();
        assertEquals(14, BizRun.camera(view).zoom, 0);
        assertEquals(AppRun.LAT, BizRun.camera(view).target.latitude, 1e-9);
        assertEquals(AppRun.LNG, BizRun.camera(view).target.longitude, 1e-9);

        List<Marker> markers = BizRun.markers(view);
        Marker seef = null;
        for (Marker m : markers) if (m.getPosition().longitude == 50.539) seef = m;
        BizRun.tap(view, seef);
        Intent profile = BizRun.next();
        assertEquals(CompanyActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("3", profile.getStringExtra("comp_id"));
        assertEquals("Pearl Cafe Seef", profile.getStringExtra("coName"));
        assertTrue(profile.getStringExtra("image").endsWith("logo_orange.png"));
    }
}
