/*
 * Covers member profiles: the own profile in MainActivity's Profile tab, and another member's
 * profile opened from a post or by intent. ownProfile seeds one member with two photos, one
 * review, one check-in and one bookmark. It opens the tab and waits for the photo counter to read
 * "2" before returning, and callers then read the other counters at once. Other tests set follow
 * relations in the Store directly, or use Outage.next so that a server call fails and retry or
 * refresh must load the data.
 */
package com.selronex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selronex.android.AppRun;
import com.selronex.android.CheckInsRewardsActivity;
import com.selronex.android.FeedRun;
import com.selronex.android.FriendsCheckInsActivity;
import com.selronex.android.PrivateMessageActivity;
import com.selronex.android.R;
import com.selronex.android.SimpleWebviewActivity;
import com.selronex.android.SingleListViewActivity;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;

import stubserver.Outage;
import stubserver.Store;
import stubserver.StubServer;

/** A member's profile: their own in the Profile tab, and another's opened from a post. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A member with two photos, a review, a check-in and a bookmark, in the Profile tab. */
    private static UserProfileActivity ownProfile(Store.Member m) {
        Store s = StubServer.store();
        FeedRun.post(m.username, "1", null, "First photo");
        FeedRun.post(m.username, "2", null, "Second photo");
        FeedRun.post(m.username, "3", "My only review, of Seef", null);
        AppRun.checkIn(m, "4");
        // Bookmarks are a per-member LinkedHashSet created on first use. Adding company "5" is
        // what makes bookmarked_total read "1".
        s.bookmarks.computeIfAbsent(m.id, k -> new LinkedHashSet<>()).add("5");
        UserProfileActivity profile = AppRun.tab(AppRun.startMain(m.username), R.id.tab_profile, "profile");
        AppRun.until("the counters", () -> "2".equals(text(profile, R.id.photos_total)));
        return profile;
    }

    @Test
    public void theOwnProfileTabShowsTheCountersLevelAndSavingAndHandsOverToTheirPages() {
        Store s = StubServer.store();
        Store.Member m = AppRun.newMember("owner");
        UserProfileActivity profile = ownProfile(m);
        assertEquals("1", text(profile, R.id.reviews_total));
        assertEquals("1", text(profile, R.id.been_there_total));
        assertEquals("1", text(profile, R.id.bookmarked_total));
        assertEquals(s.scoreTitle(m.id) + " " + s.scoreLevel(m.id), text(profile, R.id.user_level_tv));
        assertEquals(s.saving(m.id), text(profile, R.id.wallet_tv));

        profile.findViewById(R.id.collected_point_button).performClick();
        assertEquals("myRewards", AppRun.started(CheckInsRewardsActivity.class).getStringExtra("open_activity_tab"));
        // Each of the three buttons opens SimpleWebviewActivity, and each URL must carry the
        // member's uniq as uid.
        for (int button : new int[]{R.id.user_level_rl, R.id.user_wallet_rl, R.id.order_history_button}) {
            profile.findViewById(button).performClick();
            assertTrue(AppRun.started(SimpleWebviewActivity.class).getStringExtra("url").contains("uid=" + m.uniq));
        }
    }

    @Test
    public void theOwnPhotosReviewsAndCheckInsListTheirItems() {
        UserProfileActivity profile = ownProfile(AppRun.newMember("lister"));
        profile.findViewById(R.id.photos_button).performClick();
        Activity photos = AppRun.startNext();
        ListView grid = photos.findViewById(R.id.listview_top);
        // Two photos are expected to fill a single grid row. Child 1 of that row becoming visible
        // shows that the second cell is filled.
        AppRun.until("the photo grid", () -> AppRun.rows(grid) == 1 && ((ViewGroup) AppRun.row(grid, 0)).getChildAt(1).getVisibility() == View.VISIBLE);
        ((ViewGroup) AppRun.row(grid, 0)).getChildAt(0).performClick();
        // Tapping the first cell opens the photos as a list of posts, with "First photo" at row 1
        // behind the later "Second photo".
        ListView list = AppRun.<SingleListViewActivity>startNext().findViewById(R.id.listview);
        AppRun.until("the photos as posts", () -> AppRun.rowWith(list, "First photo") == 1);

        profile.findViewById(R.id.reviews_button).performClick();
        ListView reviews = AppRun.startNext().findViewById(R.id.listview_top);
        AppRun.until("the review", () -> AppRun.rowWith(reviews, "My only review, of Seef") == 0);

        profile.findViewById(R.id.been_there_button).performClick();
        ListView checkIns = AppRun.startNext().findViewById(R.id.listview_top);
        AppRun.until("the check-in", () -> AppRun.rowWith(checkIns, StubServer.store().companies.get("4").name) == 0);
    }

    @Test
    public void aProfileAndACheckInListTheServerFailsToSendLoadOnATry() {
        Store.Member m = AppRun.newMember("unlucky");
        AppRun.checkIn(m, "4");
        MainActivity main = AppRun.startMain(m.username);
        // Outage.next is set for get_user_profile_info.php before the tab opens, so the first
        // profile load meets it. A retry button inside statefulView is then expected to appear.
        Outage.next("get_user_profile_info.php");
        UserProfileActivity profile = AppRun.tab(main, R.id.tab_profile, "profile");
        Button retry = AppRun.first(profile.findViewById(R.id.statefulView), Button.class);
        AppRun.until("the retry", retry::isShown);
        retry.performClick();
        AppRun.until("the counters", () -> "1".equals(text(profile, R.id.been_there_total)));

        // After the check-ins request fails, the loading view goes away. Calling onRefresh on
        // UserCheckInFragment is the second try, and it must fill the list.
        Outage.next("get_my_checkins.php");
        profile.findViewById(R.id.been_there_button).performClick();
        FragmentActivity checkIns = AppRun.startNext();
        View loading = checkIns.findViewById(R.id.statefulView);
        AppRun.until("the loading view gone", () -> loading.getVisibility() == View.GONE);
        AppRun.fragment(checkIns, UserCheckInFragment.class).onRefresh();
        AppRun.row((ListView) checkIns.findViewById(R.id.listview_top), StubServer.store().companies.get("4").name);
    }

    @Test
    public void theFriendsFollowersAndFollowingListsShowTheirMembers() {
        Store.Member m = AppRun.newMember("social"), fan = AppRun.newMember("fan"), idol = AppRun.newMember("idol");
        Store s = StubServer.store();
        // fan follows m, m follows idol, and m and omar follow each other. followers_total is
        // therefore 2 (fan and omar), friends shows omar, followers shows fan and following shows
        // idol.
        s.following(fan.id).add(m.id);
        s.following(m.id).add(idol.id);
        s.following(m.id).add(s.byUsername("omar").id);
        s.following(s.byUsername("omar").id).add(m.id);
        UserProfileActivity profile = AppRun.tab(AppRun.startMain(m.username), R.id.tab_profile, "profile");
        AppRun.until("the counters", () -> "2".equals(text(profile, R.id.followers_total)));
        // Each entry pairs a button id, stored as a string and parsed back, with a username that
        // must appear in the list that button opens.
        String[][] lists = {{"" + R.id.friends_button, "omar"}, {"" + R.id.followers_button, fan.username},
                {"" + R.id.following_button, idol.username}};
        for (String[] l : lists) {
            profile.findViewById(Integer.parseInt(l[0])).performClick();
            ListView list = AppRun.startNext().findViewById(R.id.listview_top);
            // rowWith gives -1 when no row holds the text, as the -1 assertions elsewhere show, so
            // a result of zero or more means the name is listed.
            AppRun.until("the list with " + l[1], () -> AppRun.rowWith(list, l[1]) >= 0);
        }
    }

    @Test
    public void anotherMembersProfileFollowsAndUnfollows() {
        Store.Member author = AppRun.newMember("author");
        FeedRun.post(author.username, "1", "A review by someone sara does not follow", null);
        FeedRun.feedRow("sara", "A review by someone sara does not follow").findViewById(R.id.userHeader).performClick();
        UserProfileActivity profile = AppRun.startNext();
        AppRun.until("the profile", () -> text(profile, R.id.action_bar_textview_title).equals("@" + author.username));
        Store s = StubServer.store();
        String sara = s.byUsername("sara").id;
        profile.findViewById(R.id.follow).performClick();
        // The condition also waits for the follow button to be enabled again, so the second click
        // is not made on a disabled button.
        AppRun.until("the follow", () -> s.follows(sara, author.id) && profile.findViewById(R.id.follow).isEnabled());
        profile.findViewById(R.id.follow).performClick();
        AppRun.until("the unfollow", () -> !s.follows(sara, author.id));
    }

    @Test
    public void aFriendsProfileOpensThePrivateChatAndTheirCheckIns() {
        AppRun.startMain("sara");
        Store.Member omar = StubServer.store().byUsername("omar");
        // The profile is opened by intent with id, uniq and username extras. Visibility of
        // user_friends is what marks omar as sara's friend on this screen.
        UserProfileActivity profile = AppRun.start(AppRun.intent(UserProfileActivity.class)
                .putExtra("member_id", omar.id).putExtra("member_uniqid", omar.uniq).putExtra("username", omar.username));
        AppRun.until("the friend's profile", () -> profile.findViewById(R.id.user_friends).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.private_chat).performClick();
        assertEquals(omar.id, AppRun.started(PrivateMessageActivity.class).getStringExtra("member_id"));
        profile.findViewById(R.id.been_there_button).performClick();
        assertEquals(omar.id, AppRun.started(FriendsCheckInsActivity.class).getStringExtra("member_id"));
    }
}
