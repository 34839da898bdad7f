/*
 * Drives the business list screen, AddPhotoCompanyListActivity, through four paths under
 * Robolectric. The paths are a check-in pick reached from the main screen's floating button, a
 * category list narrowed by a filter chip, a nearby list scoped by a suggested category, and an
 * empty search that offers to add the missing business. Each path ends by reading the extras of
 * the activity the final tap started, so the tests check what the list hands on. The open helper
 * signs a member in before starting the list with a caller's extras. The shown helper joins the
 * result rows' text for the checks.
 */
package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.selronex.android.activity.CompanyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusinessListTest {

    @Test
    public void checkInAtANearbyBusinessFromTheFab() {
        Activity main = AppRun.startMain("omar");
        main.findViewById(R.id.fab_action_button).performClick();
        main.findViewById(R.id.menu_item_check_in).performClick();
        // The check-in menu item opens the nearby list, which is taken as the next started
        // activity.
        AddPhotoCompanyListActivity nearby = AppRun.startNext();
        PostRun.row(nearby, "Gulf Grill House").performClick();

        Intent checkIn = AppRun.started(CompanyCheckInActivity.class);
        // In the stub data Gulf Grill House carries comp_id "1". The lat extra must equal
        // AppRun.LAT to within a millionth of a degree.
        assertEquals("1", checkIn.getStringExtra("comp_id"));
        assertEquals("Gulf Grill House", checkIn.getStringExtra("comp_name"));
        assertEquals(AppRun.LAT, checkIn.getDoubleExtra("lat", 0), 1e-6);
    }

    @Test
    public void browseACategoryNarrowedByAFilter() {
        // These extras are the ones home passes when it opens category 1 with source_type
        // home_cat.
        AddPhotoCompanyListActivity list = open(new Intent().putExtra("source", "main").putExtra("cat_id", "1")
                .putExtra("cat", "Restaurants").putExtra("source_type", "home_cat"));
        // Pearl Cafe must be listed before filtering, so its later absence proves the chip
        // narrowed the list.
        PostRun.row(list, "Pearl Cafe");
        ViewGroup chips = list.findViewById(R.id.horizontal_container);
        View seafood = null;
        // The chip whose text contains Seafood is found, and its first child gets the click. If no
        // chip matches, seafood stays null and the click throws.
        for (int i = 0; i < chips.getChildCount(); i++)
            if (AppRun.text(chips.getChildAt(i)).contains("Seafood")) seafood = ((ViewGroup) chips.getChildAt(i)).getChildAt(0);
        seafood.performClick();
        // Both halves are needed, because an empty list would also lack Pearl Cafe.
        AppRun.until("only seafood", () -> !shown(list).contains("Pearl Cafe") && shown(list).contains("Muharraq Fish House"));

        PostRun.row(list, "Muharraq Fish House").performClick();
        assertEquals("8", AppRun.started(CompanyActivity.class).getStringExtra("comp_id"));
    }

    @Test
    public void aSuggestedCategoryScopesTheSearch() {
        // A cat_id of "-2" with an empty name and home_nearby opens the nearby list without a
        // category.
        AddPhotoCompanyListActivity list = open(new Intent().putExtra("source", "main").putExtra("cat_id", "-2").putExtra("cat", "")
                .putExtra("source_type", "home_nearby"));
        ((EditText) list.findViewById(R.id.row_search_edit_text)).append("Caf");
        // Typing "Caf" fills the autocomplete list, and its Cafes row scopes the results.
        AppRun.row((ListView) list.findViewById(R.id.listview_autocomplete), "Cafes").performClick();
        AppRun.until("the cafes only", () -> shown(list).contains("Pearl Cafe Seef") && !shown(list).contains("Gulf Grill House"));
        // The newline after the name matches the row Pearl Cafe on its own, apart from Pearl Cafe
        // Seef.
        assertTrue(shown(list).contains("Pearl Cafe\n"));
    }

    @Test
    public void suggestABusinessMissingForAPost() {
        AddPhotoCompanyListActivity list = open(new Intent().putExtra("source", "post_photo_activity").putExtra("source_type", "post_photo"));
        EditText search = list.findViewById(R.id.row_search_edit_text);
        search.setText("Zaatar Bakery");
        // Firing the search editor action runs the query directly rather than through a
        // suggestion.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View suggest = list.findViewById(R.id.empty_state_view_button_2);
        // The second empty-state button appears only once the search has come back with nothing.
        AppRun.until("nothing found", suggest::isShown);
        suggest.performClick();

        Intent add = AppRun.started(AddCompanyActivity.class);
        assertEquals("Zaatar Bakery", add.getStringExtra("coName"));
        assertEquals("post_photo_activity", add.getStringExtra("source"));
    }

    /**
     * Signs "sara" in first so the list runs in a member session, then merges the given extras
     * into the start intent.
     */
    private static AddPhotoCompanyListActivity open(Intent extras) {
        AppRun.startMain("sara");
        return AppRun.start(AppRun.intent(AddPhotoCompanyListActivity.class).putExtras(extras));
    }

    private static String shown(Activity list) {
        return AppRun.rowsText((ListView) list.findViewById(R.id.listview_result));
    }
}
