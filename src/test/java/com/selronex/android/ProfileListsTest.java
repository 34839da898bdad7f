/*
 * Robolectric tests of the Profile tab's buttons for businesses the member added and bookmarked.
 * Each test first checks the Intent that the button starts, then starts that activity from the
 * Intent, waits for its list, checks the rows, and taps a row to see which business screen opens.
 */
package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.UserProfileActivity;

import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;
import stubserver.StubServer;

/** The businesses a member added and bookmarked, opened from the member's profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileListsTest {

    /** The member's own profile tab, and the Intent one of its buttons starts. */
    private static Intent fromProfile(String member, int button) {
        UserProfileActivity profile = AppRun.tab(AppRun.startMain(member), R.id.tab_profile, "profile");
        // The button is clicked only once it is shown; the Intent is returned without starting it,
        // so the test can check the component and extras first.
        AppRun.until("the profile", () -> profile.findViewById(button).isShown());
        profile.findViewById(button).performClick();
        return AppRun.next();
    }

    @Test
    public void theBusinessesAMemberAddedAreListed() {
        Store.Member m = AppRun.newMember("owner");
        Store.Company mine = AppRun.company("Adliya Tailors", 26.21, 50.59);
        synchronized (StubServer.store()) {
            // The company's categories are changed while holding the store's lock, as are the
            // other store writes here.
            mine.cats.add("2");
        }
        Intent intent = fromProfile(m.username, R.id.added_biz_button);
        assertEquals(AddedCompanyListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(m.id, intent.getStringExtra("member_id"));
        AddedCompanyListActivity added = AppRun.start(intent);
        View empty = added.findViewById(R.id.layout_empty_state);
        // The new company has no addedBy yet, so the member's list first comes back empty and the
        // empty state shows.
        AppRun.until("the empty state", () -> empty.getVisibility() == View.VISIBLE);
        synchronized (StubServer.store()) {
            // Setting addedBy to the member ties the company to them; onRefresh then reloads the
            // list, which should hold exactly that one row.
            mine.addedBy = m.id;
        }
        added.onRefresh();
        ListView list = added.findViewById(R.id.listview_top);
        AppRun.until("the added businesses", () -> AppRun.rows(list) == 1);
        assertEquals(View.GONE, empty.getVisibility());
        assertTrue(AppRun.rowsText(list).startsWith("Adliya Tailors"));
        AppRun.row(list, 0).performClick();
        AppRun.started(CompanyActivity.class);

        View add = added.findViewById(R.id.action_button);
        // The add button stays visible on the member's own list and opens AddCompanyActivity.
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        AppRun.started(AddCompanyActivity.class);
    }

    @Test
    public void theBusinessesAMemberBookmarkedAreListed() {
        Store.Member m = AppRun.newMember("keeper");
        synchronized (StubServer.store()) {
            // Bookmarks are kept per member as an ordered set of company ids, here "6" and then
            // "8".
            StubServer.store().bookmarks.put(m.id, new LinkedHashSet<>(java.util.Arrays.asList("6", "8")));
        }
        Intent intent = fromProfile(m.username, R.id.bookmarked_button);
        assertEquals(BookmarkActivity.class.getName(), intent.getComponent().getClassName());
        ListView list = AppRun.<BookmarkActivity>start(intent).findViewById(R.id.listview_top);
        AppRun.until("the bookmarks", () -> AppRun.rows(list) == 2);
        // The first row is company "8", as the tap below confirms, so the list order does not
        // follow the order in the set.
        assertTrue(AppRun.rowsText(list).startsWith("Muharraq Fish House"));
        assertTrue(AppRun.rowsText(list).contains("Rose Spa"));
        // A company that is not bookmarked must not appear in the list.
        assertFalse(AppRun.rowsText(list).contains("Gulf Grill"));
        AppRun.row(list, 0).performClick();
        assertEquals("8", AppRun.started(CompanyActivity.class).getStringExtra("comp_id"));
    }
}
