package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.selronex.android.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    @Test
    public void theCategoryTreeFromHomeLeadsToACategorysBusinesses() {
        MainActivity main = AppRun.startMain("sara");
        ListView homeList = AppRun.tab(main, "home").findViewById(R.id.listview_top);
        AppRun.row(homeList, "All categories").performClick();
        Intent all = AppRun.started(CategoriesActivity.class);
        assertFalse(all.hasExtra("cat_id"));

        CategoriesActivity top = AppRun.start(all);
        ListView topList = top.findViewById(R.id.listview_top);
        AppRun.row(topList, "Restaurants");
        assertTrue(AppRun.rowsText(topList).startsWith(top.getString(R.string.popular_categories) + "\nRestaurants ("));
        assertTrue(AppRun.rowsText(topList).contains(top.getString(R.string.all_categories) + "\nActive Life ("));
        AppRun.row(topList, "Restaurants").performClick();
        Intent sub = AppRun.started(CategoriesActivity.class);
        assertEquals("1", sub.getStringExtra("cat_id"));

        CategoriesActivity restaurants = AppRun.start(sub);
        assertEquals("Restaurants\n", AppRun.text(restaurants.findViewById(R.id.action_bar_textview_title)));
        AppRun.row((ListView) restaurants.findViewById(R.id.listview_top), "Burgers").performClick();
        Intent leaf = AppRun.started(AddPhotoCompanyListActivity.class);
        assertEquals("12", leaf.getStringExtra("cat_id"));
        assertEquals("home_cat", leaf.getStringExtra("source_type"));

        ListView businesses = AppRun.<AddPhotoCompanyListActivity>start(leaf).findViewById(R.id.listview_result);
        AppRun.row(businesses, "Gulf Grill House");
        assertFalse(AppRun.rowsText(businesses).contains("Pearl Cafe"));
    }
}
