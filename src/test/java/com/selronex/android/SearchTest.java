package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.UserProfileActivity;
import com.selronex.android.bizmap.SearchCompanyMapActivity;
import com.selronex.android.tabs.TabGroupActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static ListView results(MainSearchActivity search) {
        return BizRun.page(search, SearchCompanyFragment.class).getView().findViewById(R.id.listview_result);
    }

    private static int rowOf(ListView list, String text) {
        String[] rows = BizRun.rowsText(list).split("\n");
        for (int i = 0; i < rows.length; i++) if (rows[i].contains(text)) return i;
        return -1;
    }

    @Test
    public void typeAheadOpensABusinessOrSearchesItsCategory() {
        MainSearchActivity search = BizRun.searchTab("sara");
        ListView suggestions = search.findViewById(R.id.listview_autocomplete);
        ((EditText) search.findViewById(R.id.row_search_edit_text)).setText("caf");
        AppRun.until("suggestions", () -> BizRun.rows(suggestions) == 3);
        assertEquals("Cafes\nRestaurants\nCategory\n", BizRun.text(BizRun.row(suggestions, 0)));

        BizRun.row(suggestions, 1).performClick();
        Intent profile = BizRun.next();
        assertEquals(CompanyActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", profile.getStringExtra("comp_id"));
        assertEquals("Pearl Cafe", profile.getStringExtra("coName"));
        assertTrue(profile.getStringExtra("image").endsWith("logo_orange.png"));

        BizRun.row(suggestions, 0).performClick();
        ListView results = results(search);
        AppRun.until("the category's businesses", () -> BizRun.rowsText(results).contains("Pearl Cafe Seef"));
        assertFalse(BizRun.rowsText(results).contains("Gulf Grill"));
        assertEquals("Cafes", ((EditText) search.findViewById(R.id.row_search_edit_text)).getText().toString());
    }

    @Test
    public void anEmptyTermListsTheNewBusinesses() {
        MainSearchActivity search = BizRun.searchTab(null);
        ListView results = results(search);
        AppRun.until("new businesses", () -> rowOf(results, "Muharraq Fish House") >= 0);
        assertEquals("New on Selronex\n", BizRun.text(results.getAdapter().getView(0, null, results)));

        BizRun.row(results, rowOf(results, "Muharraq Fish House")).performClick();
        Intent profile = BizRun.next();
        assertEquals(CompanyActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("8", profile.getStringExtra("comp_id"));
        assertEquals("c8fishhouse", profile.getStringExtra("uniqid"));
        assertTrue(profile.getStringExtra("image").endsWith("logo_blue.png"));
    }

    private static Store.Company business(String name, int i) {
        Store s = StubServer.store();
        synchronized (s) {
            Store.Company c = new Store.Company();
            c.id = s.nextId();
            c.uniq = Store.uniq();
            c.name = name;
            c.area = c.address = c.tel = c.image = "";
            c.lat = 10 + i * 0.01;
            c.lng = 60;
            c.created = i;
            c.approved = false;
            s.companies.put(c.id, c);
            return c;
        }
    }

    @Test
    public void aSearchPagesByFiftyAndPullToRefreshReloadsIt() {
        List<Store.Company> added = new ArrayList<>();
        try {
            for (int i = 0; i < 55; i++) added.add(business("Pagetest " + i, i));
            MainSearchActivity search = BizRun.searchTab("sara");
            EditText bar = search.findViewById(R.id.row_search_edit_text);
            bar.setText("pagetest");
            bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            ListView results = results(search);
            AppRun.until("the first page", () -> BizRun.rows(results) == 50);
            assertTrue(BizRun.rowsText(results).startsWith("Pagetest 54"));
            results.setSelection(49);
            AppRun.until("the second page", () -> BizRun.rows(results) == 55);

            added.get(54).name = "Pagetest renamed";
            results.setSelection(0);
            AppRun.settle();
            BizRun.page(search, SearchCompanyFragment.class).onRefresh();
            AppRun.until("the reloaded first page", () -> BizRun.rowsText(results).startsWith("Pagetest renamed"));
            assertEquals(50, BizRun.rows(results));
        } finally {
            synchronized (StubServer.store()) {
                for (Store.Company c : added) StubServer.store().companies.remove(c.id);
            }
        }
    }

    @Test
    public void aCategorySentToTheSearchTabIsSearched() {
        AppRun.serve();
        AppRun.returningMember("sara");
        MainActivity main = (MainActivity) AppRun.startMain();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(main, MainActivity.class)
                .putExtra("change_tab", "search").putExtra("cat_id", "13").putExtra("cat", "Seafood"));
        AppRun.settle();
        assertEquals("recent", main.getTabHost().getCurrentTabTag());
        MainSearchActivity search = (MainSearchActivity) ((TabGroupActivity) main.getLocalActivityManager()
                .getActivity("recent")).getCurrentActivity();
        ListView results = results(search);
        AppRun.until("seafood places", () -> BizRun.rowsText(results).contains("Muharraq Fish House"));
        assertFalse(BizRun.rowsText(results).contains("Gulf Grill"));
        assertEquals("Seafood\n", BizRun.text(results.getAdapter().getView(0, null, results)));
    }

    @Test
    public void theMapShowsTheResultsAndOpensOne() throws Exception {
        MainSearchActivity search = BizRun.searchTab("sara");
        ListView results = results(search);
        AppRun.until("new businesses", () -> rowOf(results, "Gulf Grill House") >= 0);
        search.findViewById(R.id.search_edit_text_button).performClick();
        Intent intent = BizRun.next();
        assertEquals("main_search", intent.getStringExtra("source"));
        SearchCompanyMapActivity map = BizRun.start(SearchCompanyMapActivity.class, intent);
        assertEquals(search.getString(R.string.title_activity_search_biz_map), BizRun.text(map.findViewById(R.id.action_bar_textview_title)).trim());
        MapView view = map.findViewById(R.id.mapview);
        AppRun.until("a marker for each business", () -> {
            try {
                return BizRun.markers(view).size() == DataResult.getInstance().getCompanyData().size();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Marker grill = null;
        for (Marker m : BizRun.markers(view)) if (m.getPosition().latitude == 26.2250) grill = m;
        BizRun.tap(view, grill);
        Intent profile = BizRun.next();
        assertEquals(CompanyActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("1", profile.getStringExtra("comp_id"));
        assertEquals("c1gulfgrill", profile.getStringExtra("uniqid"));
        assertTrue(profile.getStringExtra("image").endsWith("logo_red.png"));
    }

    @Test
    public void hashtagsTopSearchAndTheirPosts() {
        MainSearchActivity search = BizRun.searchTab("sara");
        BizRun.tab(search, 1);
        ListView tags = BizRun.page(search, SearchHashtagsFragment.class).getView().findViewById(R.id.listview_result);
        AppRun.until("top hashtags", () -> BizRun.rowsText(tags).contains("#manama"));
        ((EditText) search.findViewById(R.id.row_search_edit_text)).setText("bur");
        AppRun.until("hashtags found", () -> !BizRun.rowsText(tags).contains("#manama"));
        assertTrue(BizRun.rowsText(tags).startsWith("#burger"));

        BizRun.row(tags, 0).performClick();
        Intent intent = BizRun.next();
        assertEquals("#burger", intent.getStringExtra("hashtag"));
        HashtagsActivity posts = BizRun.start(HashtagsActivity.class, intent);
        ListView grid = posts.findViewById(R.id.listview_top);
        AppRun.until("the posts grid", () -> BizRun.rowsText(grid).contains("The grilled chicken burger is the best"));
    }

    @Test
    public void peopleSuggestedFoundOpenedFollowedAndUnfollowed() {
        Store.Member newcomer;
        synchronized (StubServer.store()) {
            newcomer = StubServer.store().newMember("g2newcomer@mail.example", "g2newcomer", "newcomer1");
        }
        MainSearchActivity search = BizRun.searchTab("sara");
        Store.Member sara = StubServer.store().byUsername("sara");
        BizRun.tab(search, 2);
        ListView people = BizRun.page(search, SearchUsersFragment.class).getView().findViewById(R.id.listview_result);
        AppRun.until("suggested people", () -> BizRun.rowsText(people).contains("admin"));
        assertFalse(BizRun.rowsText(people).contains("omar"));

        ((EditText) search.findViewById(R.id.row_search_edit_text)).setText("g2newc");
        AppRun.until("people found", () -> BizRun.rows(people) == 1 && BizRun.rowsText(people).contains("g2newcomer"));
        View row = BizRun.row(people, 0);
        row.findViewById(R.id.follow).performClick();
        AppRun.until("followed", () -> StubServer.store().follows(sara.id, newcomer.id));
        AppRun.settle();
        row.findViewById(R.id.follow).performClick();
        AppRun.until("unfollowed", () -> !StubServer.store().follows(sara.id, newcomer.id));

        row.performClick();
        Intent profile = BizRun.next();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(newcomer.id, profile.getStringExtra("member_id"));
        assertEquals(newcomer.uniq, profile.getStringExtra("member_uniqid"));
    }

    @Test
    public void aMissingBusinessCanBeSuggested() {
        MainSearchActivity search = BizRun.searchTab("sara");
        EditText bar = search.findViewById(R.id.row_search_edit_text);
        bar.setText("Qwxz Bakery");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View page = BizRun.page(search, SearchCompanyFragment.class).getView();
        View suggest = page.findViewById(R.id.empty_state_view_button_2);
        AppRun.until("nothing found", suggest::isShown);
        suggest.performClick();
        Intent add = BizRun.next();
        assertEquals(AddCompanyActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("Qwxz Bakery", add.getStringExtra("coName"));
        assertEquals("main", add.getStringExtra("source"));
    }
}
