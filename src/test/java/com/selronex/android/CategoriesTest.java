/*
 * Tests the category screens in two ways. One is the path from the home tab's All categories row
 * through the top of the tree and a subcategory down to a business list. The other is how a
 * pull-to-refresh behaves when the server fails or the network is gone. Outage.next is called
 * before the request it should break. The pull helper stands in for the user's gesture by turning
 * the spinner on and then calling the screen's onRefresh.
 */
package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Outage;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    @Test
    public void theCategoryTreeFromHomeLeadsToACategorysBusinesses() {
        MainActivity main = AppRun.startMain("sara");
        ListView homeList = AppRun.tab(main, "home").findViewById(R.id.listview_top);
        AppRun.row(homeList, "All categories").performClick();
        Intent all = AppRun.started(CategoriesActivity.class);
        // With no cat_id extra the screen opens at the top of the tree.
        assertFalse(all.hasExtra("cat_id"));

        CategoriesActivity top = AppRun.start(all);
        ListView topList = top.findViewById(R.id.listview_top);
        AppRun.row(topList, "Restaurants");
        // The Popular categories heading comes first, with Restaurants as its first row. The All
        // categories section follows, containing Active Life, and each category name is followed
        // by " (".
        assertTrue(AppRun.rowsText(topList).startsWith(top.getString(R.string.popular_categories) + "\nRestaurants ("));
        assertTrue(AppRun.rowsText(topList).contains(top.getString(R.string.all_categories) + "\nActive Life ("));
        AppRun.row(topList, "Restaurants").performClick();
        Intent sub = AppRun.started(CategoriesActivity.class);
        // Restaurants is category 1 in the stub data, so tapping it opens the same screen scoped
        // to "1".
        assertEquals("1", sub.getStringExtra("cat_id"));

        CategoriesActivity restaurants = AppRun.start(sub);
        assertEquals("Restaurants\n", AppRun.text(restaurants.findViewById(R.id.action_bar_textview_title)));
        AppRun.row((ListView) restaurants.findViewById(R.id.listview_top), "Burgers").performClick();
        // Burgers, category 12, is a leaf, so it opens the business list instead of another
        // category screen.
        Intent leaf = AppRun.started(AddPhotoCompanyListActivity.class);
        assertEquals("12", leaf.getStringExtra("cat_id"));
        assertEquals("home_cat", leaf.getStringExtra("source_type"));

        ListView businesses = AppRun.<AddPhotoCompanyListActivity>start(leaf).findViewById(R.id.listview_result);
        AppRun.row(businesses, "Gulf Grill House");
        // Only Burgers businesses are listed, so Pearl Cafe must be missing.
        assertFalse(AppRun.rowsText(businesses).contains("Pearl Cafe"));
    }

    /** A pull on the list, as the user makes it: the spinner turns, and the screen is told. */
    private static SwipeRefreshLayout pull(CategoriesActivity screen) {
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_view);
        // The spinner is turned on first so the test can later see whether the screen turns it
        // off.
        swipe.setRefreshing(true);
        screen.onRefresh();
        return swipe;
    }

    @Test
    public void aFailedLoadOrPullStopsItsSpinnerAndAPullLoadsAgain() {
        AppRun.startMain("sara");
        // The first load of the categories fails.
        Outage.next("get_home_all_categories.php");
        CategoriesActivity top = AppRun.start(AppRun.intent(CategoriesActivity.class));
        View loading = top.findViewById(R.id.statefulView);
        // A failed first load must still hide the loading view.
        AppRun.until("the loading view gone", () -> loading.getVisibility() == View.GONE);
        // The next request fails as well, this time coming from a pull.
        Outage.next("get_home_all_categories.php");
        SwipeRefreshLayout swipe = pull(top);
        AppRun.until("the spinner stopped", () -> !swipe.isRefreshing());
        // A third pull with no outage must load the categories, which the row lookup then finds.
        pull(top);
        AppRun.row((ListView) top.findViewById(R.id.listview_top), "Restaurants");

        // With no active network, the pull must stop the spinner at once, so this is checked right
        // away without waiting.
        shadowOf((ConnectivityManager) top.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(pull(top).isRefreshing());
    }
}
