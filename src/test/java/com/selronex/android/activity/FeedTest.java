/*
 * Exercises the recent, following and nearby feeds of the "latest" tab and the photo map against
 * the stub server. Posts are seeded through FeedRun, the main activity is started for a member,
 * and the tab's fragments are looked up to reach their list views. Most checks are conditions
 * passed to AppRun.until rather than immediate assertions. Some tests call AppRun.serve and
 * AppRun.returningMember and then startMain with no name, so preferences or location can be set
 * before the activity starts.
 */
package com.selronex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.selronex.android.AppRun;
import com.selronex.android.FeedRun;
import com.selronex.android.FollowingPostFragment;
import com.selronex.android.NearbyPostFragment;
import com.selronex.android.R;
import com.selronex.android.RecentPostFragment;
import com.selronex.android.photomap.PhotoMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Test
    public void theRecentFeedPagesAndPullToRefreshShowsNewPosts() {
        // Twelve posts are numbered 0 to 11. The first page is expected to hold ten rows, with
        // review 11 at row 0, which leaves reviews 1 and 0 for the second page.
        for (int i = 0; i < 12; i++) FeedRun.post("omar", "2", "Recent review " + i + " of the cafe", null);
        TabLatestActivity feed = AppRun.tab(AppRun.startMain("sara"), R.id.tab_activity, "latest");
        ListView list = AppRun.fragment(feed, RecentPostFragment.class).getView().findViewById(R.id.listview);
        AppRun.until("first page", () -> AppRun.rows(list) == 10);
        assertTrue(AppRun.text(AppRun.row(list, 0)).contains("Recent review 11 of the cafe"));

        // Selecting the last row scrolls the list to its end, and the test then expects more than
        // the first page's ten rows.
        list.setSelection(list.getCount() - 1);
        AppRun.until("second page", () -> AppRun.rows(list) > 10);
        // Review 0 is expected at row 11, right after the first page's rows 0 to 9 and review 1 at
        // row 10.
        assertEquals(11, AppRun.rowWith(list, "Recent review 0 of the cafe"));

        FeedRun.post("omar", "1", "A newer review of the grill", null);
        // onRefresh is called on the fragment directly, as a pull-to-refresh would. Afterwards the
        // list must hold exactly ten rows again with the new post on top, so the refresh replaces
        // the loaded pages instead of appending to them.
        AppRun.fragment(feed, RecentPostFragment.class).onRefresh();
        AppRun.until("refreshed", () -> AppRun.text(AppRun.row(list, 0)).contains("A newer review of the grill"));
        assertEquals(10, AppRun.rows(list));
    }

    @Test
    public void aFeedWithNoPostsShowsTheServersBeFirstTexts() {
        AppRun.serve();
        AppRun.returningMember("sara");
        // The country code "kw" is written to the "userIDS" preferences before startMain, which is
        // why this test starts the server and the member by hand instead of passing a name to
        // startMain.
        RuntimeEnvironment.getApplication().getSharedPreferences("userIDS", Context.MODE_PRIVATE).edit()
                .putString("current_country_code", "kw").commit();
        TabLatestActivity feed = AppRun.tab(AppRun.startMain(), R.id.tab_activity, "latest");
        View empty = AppRun.fragment(feed, RecentPostFragment.class).getView().findViewById(R.id.no_item_be_first);
        AppRun.until("empty state", () -> empty.getVisibility() == View.VISIBLE);
        String shown = AppRun.text(empty);
        // The shown text is passed as the assertion message, so a failure prints what the
        // empty-state view actually held.
        assertTrue(shown, shown.contains("Be the first to post a photo or a review") && shown.contains("Start from here")
                && shown.contains("No posts yet"));
    }

    @Test
    public void aPushThatOpensTheFeedWithoutNamingATabKeepsTheFeedAsItIs() {
        MainActivity main = AppRun.startMain("sara");
        TabLatestActivity feed = AppRun.tab(main, R.id.tab_activity, "latest");
        // The move to page 2 is posted to the pager's message queue, and AppRun.settle follows
        // before the next step.
        feed.findViewById(R.id.pager).post(() -> ((androidx.viewpager.widget.ViewPager) feed.findViewById(R.id.pager)).setCurrentItem(2));
        AppRun.settle();
        main.findViewById(R.id.tab_home).performClick();
        // A "change_tab" of "activity" without naming a sub-tab must bring back the "latest" tab
        // and leave currentSelectedItem at 2 instead of resetting it to the first page.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("change_tab", "activity"));
        AppRun.settle();
        assertEquals("latest", main.getTabHost().getCurrentTabTag());
        assertEquals(2, feed.currentSelectedItem);
    }

    @Test
    public void theNearbyFeedWaitsForLocationThenListsPostsNearTheFix() {
        AppRun.serve();
        AppRun.returningMember("sara");
        FeedRun.post("omar", "6", "A nearby review of the spa", null);
        FeedRun.post("omar", "9", "A far review in Riyadh", null);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the nearby fragment has no fix. Clicking its stateful view
        // button and confirming must start the location-source settings screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TabLatestActivity feed = AppRun.tab(AppRun.startMain(), R.id.tab_activity, "latest");
        NearbyPostFragment nearby = AppRun.fragment(feed, NearbyPostFragment.class);
        nearby.getView().findViewById(R.id.stateful_view_button).performClick();
        AppRun.confirm();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, AppRun.next().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning GPS on and calling onResume by hand plays the return from settings. The list
        // must then hold the spa review and not the Riyadh one.
        nearby.onResume();
        ListView list = nearby.getView().findViewById(R.id.listview);
        AppRun.row(list, "A nearby review of the spa");
        assertEquals(-1, AppRun.rowWith(list, "A far review in Riyadh"));
    }

    @Test
    public void theFollowingFeedShowsOnlyFollowedMembers() {
        FeedRun.post("omar", "3", "Omar follows up on Seef", null);
        // The stranger is created in this test, so sara's following feed is expected to leave its
        // post out while showing omar's.
        FeedRun.post(AppRun.newMember("stranger").username, "3", "A stranger's post", null);
        TabLatestActivity feed = AppRun.tab(AppRun.startMain("sara"), R.id.tab_activity, "latest");
        ListView list = AppRun.fragment(feed, FollowingPostFragment.class).getView().findViewById(R.id.listview);
        AppRun.row(list, "Omar follows up on Seef");
        assertEquals(-1, AppRun.rowWith(list, "A stranger's post"));
    }

    @Test
    public void thePhotoMapShowsPlacesWithPhotosAndOpensTheBusiness() {
        AppRun.serve();
        AppRun.returningMember("sara");
        // Company "9" supplies the coordinates both for the simulated location and for the map
        // tap, so the tap lands where the new photo's marker should be.
        Store.Company palace = StubServer.store().companies.get("9");
        FeedRun.post("omar", palace.id, null, "Fresh dates at the palace");
        Location there = new Location(LocationManager.GPS_PROVIDER);
        there.setLatitude(palace.lat);
        there.setLongitude(palace.lng);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(there);
        AppRun.tab(AppRun.startMain(), R.id.tab_activity, "latest").findViewById(R.id.action_button).performClick();
        MapView map = AppRun.<PhotoMapActivity>startNext().findViewById(R.id.mapview);
        // The tap is repeated inside the condition, so the loop keeps tapping until a tap has
        // opened a dialog.
        AppRun.until("a marker on the place", () -> {
            AppRun.tapMap(map, palace.lat, palace.lng);
            return ShadowDialog.getLatestDialog() != null;
        });
        TextView name = ShadowDialog.getLatestDialog().findViewById(R.id.photo_map_dialog_text);
        assertEquals(palace.name, name.getText().toString());
        // Clicking the dialog's name text must open CompanyActivity with the palace's id as
        // "comp_id".
        name.performClick();
        assertEquals(palace.id, AppRun.started(CompanyActivity.class).getStringExtra("comp_id"));
    }
}
