/*
 * Robolectric tests of the main search screen's three tabs for businesses, hashtags and people,
 * and of what their rows open. BizRun.searchTab opens the screen. Tests type into the one search
 * bar the tabs share, wait for rows loaded from the server, and click rows or buttons. They then
 * check the started intents or the Store. A search can also reach the screen from outside, through
 * an intent sent to MainActivity's search tab, or carry on to the results map.
 */
package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.MapView;
import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.UserProfileActivity;
import com.selronex.android.bizmap.SearchCompanyMapActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The business tab's result list lives in SearchCompanyFragment's view, not in the activity
     * layout.
     */
    private static ListView results(MainSearchActivity search) {
        return AppRun.fragment(search, SearchCompanyFragment.class).getView().findViewById(R.id.listview_result);
    }

    @Test
    public void typeAheadOpensABusinessOrSearchesItsCategory() {
        MainSearchActivity search = BizRun.searchTab("sara");
        ListView suggestions = search.findViewById(R.id.listview_autocomplete);
        ((EditText) search.findViewById(R.id.row_search_edit_text)).setText("caf");
        AppRun.until("suggestions", () -> AppRun.rows(suggestions) == 3);
        assertEquals("Cafes\nRestaurants\nCategory\n", AppRun.text(AppRun.row(suggestions, 0)));

        // Row 1 is a business, so it opens that business's page directly.
        AppRun.row(suggestions, 1).performClick();
        Intent profile = AppRun.started(CompanyActivity.class);
        assertEquals("2", profile.getStringExtra("comp_id"));
        assertEquals("Pearl Cafe", profile.getStringExtra("coName"));
        assertTrue(profile.getStringExtra("image").endsWith("logo_orange.png"));

        // Row 0 is a category: it runs a search in it and puts the category's name into the bar.
        AppRun.row(suggestions, 0).performClick();
        ListView results = results(search);
        AppRun.until("the category's businesses", () -> AppRun.rowsText(results).contains("Pearl Cafe Seef"));
        // A business outside the category must not be in the results.
        assertFalse(AppRun.rowsText(results).contains("Gulf Grill"));
        assertEquals("Cafes", ((EditText) search.findViewById(R.id.row_search_edit_text)).getText().toString());
    }

    @Test
    public void anEmptyTermListsTheNewBusinesses() {
        MainSearchActivity search = BizRun.searchTab(null);
        ListView results = results(search);
        View fishHouse = AppRun.row(results, "Muharraq Fish House");
        // getView(0, ...) builds the first adapter row directly, and it holds the heading for new
        // businesses.
        assertEquals("New on Selronex\n", AppRun.text(results.getAdapter().getView(0, null, results)));
        fishHouse.performClick();
        Intent profile = AppRun.started(CompanyActivity.class);
        assertEquals("8", profile.getStringExtra("comp_id"));
        assertEquals("c8fishhouse", profile.getStringExtra("uniqid"));
        assertTrue(profile.getStringExtra("image").endsWith("logo_blue.png"));
    }

    @Test
    public void aSearchPagesByFiftyAndPullToRefreshReloadsIt() {
        List<Store.Company> added = new ArrayList<>();
        try {
            for (int i = 0; i < 55; i++) {
                Store.Company c = AppRun.company("Pagetest " + i, 10 + i * 0.01, 60);
                // created rises with i, so the newest business, i = 54, heads the results.
                c.created = i;
                c.approved = false;
                added.add(c);
            }
            MainSearchActivity search = BizRun.searchTab("sara");
            EditText bar = search.findViewById(R.id.row_search_edit_text);
            bar.setText("pagetest");
            bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            ListView results = results(search);
            // A page holds 50 rows, so 55 matches leave 5 for the second page.
            AppRun.until("the first page", () -> AppRun.rows(results) == 50);
            assertTrue(AppRun.rowsText(results).startsWith("Pagetest 54"));
            // Row 49 is the last of the first page; selecting it loads the rest.
            results.setSelection(49);
            AppRun.until("the second page", () -> AppRun.rows(results) == 55);

            // Renames the Store's own object, so only a reload from the server shows the new name.
            added.get(54).name = "Pagetest renamed";
            results.setSelection(0);
            AppRun.settle();
            // The refresh is called after scrolling back to the top and settling, and it reloads
            // only the first page, back to 50 rows.
            AppRun.fragment(search, SearchCompanyFragment.class).onRefresh();
            AppRun.until("the reloaded first page", () -> AppRun.rowsText(results).startsWith("Pagetest renamed"));
            assertEquals(50, AppRun.rows(results));
        } finally {
            // Removes the 55 businesses from the Store in finally, even when an assertion fails,
            // so that they stay out of later searches.
            synchronized (StubServer.store()) {
                for (Store.Company c : added) StubServer.store().companies.remove(c.id);
            }
        }
    }

    @Test
    public void aCategorySentToTheSearchTabIsSearched() {
        MainActivity main = AppRun.startMain("sara");
        // Delivers the intent to the running MainActivity as the app would, asking for the search
        // tab with category "13".
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(main, MainActivity.class)
                .putExtra("change_tab", "search").putExtra("cat_id", "13").putExtra("cat", "Seafood"));
        AppRun.settle();
        // The search tab's tag is "recent".
        assertEquals("recent", main.getTabHost().getCurrentTabTag());
        ListView results = results(AppRun.tab(main, "recent"));
        AppRun.until("seafood places", () -> AppRun.rowsText(results).contains("Muharraq Fish House"));
        assertFalse(AppRun.rowsText(results).contains("Gulf Grill"));
        // The category search shows the category's name as the list's first row.
        assertEquals("Seafood\n", AppRun.text(results.getAdapter().getView(0, null, results)));
    }

    @Test
    public void theMapShowsTheResults() {
        MainSearchActivity search = BizRun.searchTab("sara");
        AppRun.row(results(search), "Gulf Grill House");
        // This button opens the results map and marks it as opened from the main search.
        search.findViewById(R.id.search_edit_text_button).performClick();
        Intent intent = AppRun.next();
        assertEquals("main_search", intent.getStringExtra("source"));
        SearchCompanyMapActivity map = AppRun.start(intent);
        assertEquals(search.getString(R.string.title_activity_search_biz_map) + "\n", AppRun.text(map.findViewById(R.id.action_bar_textview_title)));
        MapView view = map.findViewById(R.id.mapview);
        // The map draws a marker for each business in the results that DataResult holds for the
        // app.
        AppRun.until("a marker for each business", () -> BizRun.markers(view).size() == DataResult.getInstance().getCompanyData().size());
    }

    @Test
    public void hashtagsTopSearchAndTheirPosts() {
        MainSearchActivity search = BizRun.searchTab("sara");
        // Tab 1 is the hashtags tab.
        BizRun.tab(search, 1);
        ListView tags = AppRun.fragment(search, SearchHashtagsFragment.class).getView().findViewById(R.id.listview_result);
        // With the bar empty, the tab lists the top hashtags.
        AppRun.until("top hashtags", () -> AppRun.rowsText(tags).contains("#manama"));
        ((EditText) search.findViewById(R.id.row_search_edit_text)).setText("bur");
        // Typing replaces the top list with matches, so the wait ends once a top-list tag is gone.
        AppRun.until("hashtags found", () -> !AppRun.rowsText(tags).contains("#manama"));
        assertTrue(AppRun.rowsText(tags).startsWith("#burger"));

        AppRun.row(tags, 0).performClick();
        Intent intent = AppRun.next();
        assertEquals("#burger", intent.getStringExtra("hashtag"));
        HashtagsActivity posts = AppRun.start(intent);
        ListView grid = posts.findViewById(R.id.listview_top);
        AppRun.until("the posts grid", () -> AppRun.rowsText(grid).contains("The grilled chicken burger is the best"));
        // Rows are read from the adapter, but tapping needs a view laid out on screen.
        AppRun.until("a tile laid out", () -> grid.getChildCount() > 0);
        // The first tile of the first grid row opens that post on its own screen.
        AppRun.tapOn(((ViewGroup) grid.getChildAt(0)).getChildAt(0));
        AppRun.started(SingleListViewActivity.class);
    }

    @Test
    public void peopleSuggestedFoundOpenedFollowedAndUnfollowed() {
        AppRun.serve();
        // A member made before the screen opens, so that the people search can find them.
        Store.Member newcomer = AppRun.newMember("newcomer");
        MainSearchActivity search = BizRun.searchTab("sara");
        Store.Member sara = StubServer.store().byUsername("sara");
        BizRun.tab(search, 2);
        ListView people = AppRun.fragment(search, SearchUsersFragment.class).getView().findViewById(R.id.listview_result);
        // Before anything is typed, the people tab lists suggested members.
        AppRun.until("suggested people", () -> AppRun.rowsText(people).contains("admin"));
        assertFalse(AppRun.rowsText(people).contains("omar"));

        ((EditText) search.findViewById(R.id.row_search_edit_text)).setText("newcom");
        AppRun.until("people found", () -> AppRun.rows(people) == 1 && AppRun.rowsText(people).contains("newcomer"));
        View row = AppRun.row(people, 0);
        // The follow button toggles: the first click follows and the second unfollows, each
        // checked in the Store.
        row.findViewById(R.id.follow).performClick();
        AppRun.until("followed", () -> StubServer.store().follows(sara.id, newcomer.id));
        // Lets the app finish handling the follow before the same button is clicked again.
        AppRun.settle();
        row.findViewById(R.id.follow).performClick();
        AppRun.until("unfollowed", () -> !StubServer.store().follows(sara.id, newcomer.id));

        row.performClick();
        Intent profile = AppRun.started(UserProfileActivity.class);
        assertEquals(newcomer.id, profile.getStringExtra("member_id"));
        assertEquals(newcomer.uniq, profile.getStringExtra("member_uniqid"));
    }

    @Test
    public void aMissingBusinessCanBeSuggested() {
        MainSearchActivity search = BizRun.searchTab("sara");
        EditText bar = search.findViewById(R.id.row_search_edit_text);
        // A name no business has, so the search finds nothing and shows the empty state.
        bar.setText("Qwxz Bakery");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View page = AppRun.fragment(search, SearchCompanyFragment.class).getView();
        // The empty state's second button offers to add the business searched for.
        View suggest = page.findViewById(R.id.empty_state_view_button_2);
        AppRun.until("nothing found", suggest::isShown);
        suggest.performClick();
        Intent add = AppRun.started(AddCompanyActivity.class);
        assertEquals("Qwxz Bakery", add.getStringExtra("coName"));
        assertEquals("main", add.getStringExtra("source"));
    }
}
