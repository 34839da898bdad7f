package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.tabs.TabGroupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    private static void tapRow(ListView list, String text) {
        String[] rows = BizRun.rowsText(list).split("\n");
        for (int i = 0; i < rows.length; i++)
            if (rows[i].contains(text)) {
                BizRun.row(list, i).performClick();
                return;
            }
        throw new AssertionError("no row " + text + " in " + BizRun.rowsText(list));
    }

    private static Intent started(Class<?> cls) {
        Intent i = BizRun.next();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void theCategoryTreeFromHomeLeadsToACategorysBusinesses() {
        MainActivity main = BizRun.startMain("sara");
        TabHomeActivity home = (TabHomeActivity) ((TabGroupActivity) main.getLocalActivityManager().getActivity("home")).getCurrentActivity();
        ListView homeList = home.findViewById(R.id.listview_top);
        AppRun.until("the home categories", () -> BizRun.rowsText(homeList).contains("All categories"));
        tapRow(homeList, "All categories");
        Intent all = started(CategoriesActivity.class);
        assertFalse(all.hasExtra("cat_id"));

        CategoriesActivity top = BizRun.start(CategoriesActivity.class, all);
        ListView topList = top.findViewById(R.id.listview_top);
        AppRun.until("the categories", () -> BizRun.rowsText(topList).contains("Restaurants"));
        assertTrue(BizRun.rowsText(topList).startsWith(top.getString(R.string.popular_categories) + " Restaurants ("));
        assertTrue(BizRun.rowsText(topList).contains(top.getString(R.string.all_categories) + " Active Life ("));
        tapRow(topList, "Restaurants");
        Intent sub = started(CategoriesActivity.class);
        assertEquals("1", sub.getStringExtra("cat_id"));

        CategoriesActivity restaurants = BizRun.start(CategoriesActivity.class, sub);
        assertEquals("Restaurants", BizRun.text(restaurants.findViewById(R.id.action_bar_textview_title)).trim());
        ListView subList = restaurants.findViewById(R.id.listview_top);
        AppRun.until("the sub-categories", () -> BizRun.rowsText(subList).contains("Burgers"));
        tapRow(subList, "Burgers");
        Intent leaf = started(AddPhotoCompanyListActivity.class);
        assertEquals("12", leaf.getStringExtra("cat_id"));
        assertEquals("home_cat", leaf.getStringExtra("source_type"));

        AddPhotoCompanyListActivity burgers = BizRun.start(AddPhotoCompanyListActivity.class, leaf);
        ListView businesses = burgers.findViewById(R.id.listview_result);
        AppRun.until("the category's businesses", () -> BizRun.rowsText(businesses).contains("Gulf Grill House"));
        assertFalse(BizRun.rowsText(businesses).contains("Pearl Cafe"));
    }
}
