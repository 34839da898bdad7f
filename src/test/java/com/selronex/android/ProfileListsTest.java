package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.UserProfileActivity;
import com.selronex.android.tabs.TabGroupActivity;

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
        MainActivity main = BizRun.startMain(member);
        main.findViewById(R.id.tab_profile).performClick();
        AppRun.settle();
        UserProfileActivity profile = (UserProfileActivity) ((TabGroupActivity) main.getLocalActivityManager()
                .getActivity("profile")).getCurrentActivity();
        BizRun.until("the profile", () -> profile.findViewById(button).isShown());
        profile.findViewById(button).performClick();
        return BizRun.next();
    }

    @Test
    public void theBusinessesAMemberAddedAreListed() {
        Store.Member m = BizRun.newMember("g2owner");
        synchronized (StubServer.store()) {
            Store.Company c = StubServer.store().company("5", "");
            Store.Company mine = new Store.Company();
            mine.id = StubServer.store().nextId();
            mine.uniq = Store.uniq();
            mine.name = "G2 Owner Tailors";
            mine.area = mine.address = "Adliya";
            mine.tel = "+97333000099";
            mine.image = c.image;
            mine.lat = 26.21;
            mine.lng = 50.59;
            mine.cats.add("2");
            mine.addedBy = m.id;
            mine.created = Store.now();
            StubServer.store().companies.put(mine.id, mine);
        }
        Intent intent = fromProfile(m.username, R.id.added_biz_button);
        assertEquals(AddedCompanyListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(m.id, intent.getStringExtra("member_id"));
        AddedCompanyListActivity added = BizRun.start(AddedCompanyListActivity.class, intent);
        ListView list = added.findViewById(R.id.listview_top);
        AppRun.until("the added businesses", () -> BizRun.rows(list) == 1);
        assertTrue(BizRun.rowsText(list).startsWith("G2 Owner Tailors"));
        BizRun.row(list, 0).performClick();
        assertEquals(CompanyActivity.class.getName(), BizRun.next().getComponent().getClassName());

        View add = added.findViewById(R.id.action_button);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        assertEquals(AddCompanyActivity.class.getName(), BizRun.next().getComponent().getClassName());
    }

    @Test
    public void theBusinessesAMemberBookmarkedAreListed() {
        Store.Member m = BizRun.newMember("g2keeper");
        synchronized (StubServer.store()) {
            StubServer.store().bookmarks.put(m.id, new LinkedHashSet<>(java.util.Arrays.asList("6", "8")));
        }
        Intent intent = fromProfile(m.username, R.id.bookmarked_button);
        assertEquals(BookmarkActivity.class.getName(), intent.getComponent().getClassName());
        BookmarkActivity bookmarks = BizRun.start(BookmarkActivity.class, intent);
        ListView list = bookmarks.findViewById(R.id.listview_top);
        AppRun.until("the bookmarks", () -> BizRun.rows(list) == 2);
        assertTrue(BizRun.rowsText(list).startsWith("Muharraq Fish House"));
        assertTrue(BizRun.rowsText(list).contains("Rose Spa"));
        assertFalse(BizRun.rowsText(list).contains("Gulf Grill"));
        BizRun.row(list, 0).performClick();
        Intent profile = BizRun.next();
        assertEquals(CompanyActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("8", profile.getStringExtra("comp_id"));
    }
}
