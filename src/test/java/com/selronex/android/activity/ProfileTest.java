package com.selronex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selronex.android.AddedCompanyListActivity;
import com.selronex.android.AppRun;
import com.selronex.android.BookmarkActivity;
import com.selronex.android.CheckInsRewardsActivity;
import com.selronex.android.FeedRun;
import com.selronex.android.FriendsCheckInsActivity;
import com.selronex.android.PrivateMessageActivity;
import com.selronex.android.R;
import com.selronex.android.SimpleWebviewActivity;
import com.selronex.android.SingleListViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashSet;

import stubserver.Store;
import stubserver.StubServer;

/** A member's profile: their own in the Profile tab, and another's opened from a post. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A new member with two photos, a review, a check-in and a bookmark, in the Profile tab. */
    private static UserProfileActivity ownProfile(Store.Member m) {
        Store s = StubServer.store();
        FeedRun.post(m.username, "1", null, "First photo");
        FeedRun.post(m.username, "2", null, "Second photo");
        FeedRun.post(m.username, "3", "My only review, of Seef", null);
        FeedRun.checkIn(m, "4");
        s.bookmarks.computeIfAbsent(m.id, k -> new LinkedHashSet<>()).add("5");
        AppRun.returningMember(m.username);
        UserProfileActivity profile = (UserProfileActivity) FeedRun.tab((MainActivity) AppRun.startMain(), R.id.tab_profile, "profile");
        AppRun.until("the counters", () -> "2".equals(text(profile, R.id.photos_total)));
        return profile;
    }

    @Test
    public void theOwnProfileTabShowsTheCountersLevelAndSavingAndHandsOverToTheirPages() {
        AppRun.serve();
        Store s = StubServer.store();
        Store.Member m = FeedRun.member("owner");
        UserProfileActivity profile = ownProfile(m);
        assertEquals("1", text(profile, R.id.reviews_total));
        assertEquals("1", text(profile, R.id.been_there_total));
        assertEquals("1", text(profile, R.id.bookmarked_total));
        assertEquals(s.scoreTitle(m.id) + " " + s.scoreLevel(m.id), text(profile, R.id.user_level_tv));
        assertEquals(s.saving(m.id), text(profile, R.id.wallet_tv));

        profile.findViewById(R.id.collected_point_button).performClick();
        Intent points = started();
        assertEquals(CheckInsRewardsActivity.class.getName(), points.getComponent().getClassName());
        assertEquals("myRewards", points.getStringExtra("open_activity_tab"));
        for (int button : new int[]{R.id.user_level_rl, R.id.user_wallet_rl, R.id.order_history_button}) {
            profile.findViewById(button).performClick();
            Intent page = started();
            assertEquals(SimpleWebviewActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("url").contains("uid=" + m.uniq));
        }
        profile.findViewById(R.id.added_biz_button).performClick();
        assertEquals(AddedCompanyListActivity.class.getName(), started().getComponent().getClassName());

        profile.findViewById(R.id.bookmarked_button).performClick();
        Activity bookmarks = AppRun.startNext();
        assertTrue(bookmarks instanceof BookmarkActivity);
        ListView list = bookmarks.findViewById(R.id.listview_top);
        AppRun.until("the bookmark", () -> FeedRun.rowWith(list, s.companies.get("5").name) == 0);
    }

    @Test
    public void theOwnPhotosReviewsAndCheckInsListTheirItems() {
        AppRun.serve();
        UserProfileActivity profile = ownProfile(FeedRun.member("lister"));
        profile.findViewById(R.id.photos_button).performClick();
        Activity photos = AppRun.startNext();
        ListView grid = photos.findViewById(R.id.listview_top);
        AppRun.until("the photo grid", () -> FeedRun.rows(grid) == 1 && ((ViewGroup) FeedRun.row(grid, 0)).getChildAt(1).getVisibility() == View.VISIBLE);
        ((ViewGroup) FeedRun.row(grid, 0)).getChildAt(0).performClick();
        SingleListViewActivity posts = (SingleListViewActivity) AppRun.startNext();
        ListView list = posts.findViewById(R.id.listview);
        AppRun.until("the photos as posts", () -> FeedRun.rowWith(list, "First photo") == 1);

        profile.findViewById(R.id.reviews_button).performClick();
        ListView reviews = AppRun.startNext().findViewById(R.id.listview_top);
        AppRun.until("the review", () -> FeedRun.rowWith(reviews, "My only review, of Seef") == 0);

        profile.findViewById(R.id.been_there_button).performClick();
        ListView checkIns = AppRun.startNext().findViewById(R.id.listview_top);
        AppRun.until("the check-in", () -> FeedRun.rowWith(checkIns, StubServer.store().companies.get("4").name) == 0);
    }

    @Test
    public void theFriendsFollowersAndFollowingListsShowTheirMembers() {
        AppRun.serve();
        Store.Member m = FeedRun.member("social"), fan = FeedRun.member("fan"), idol = FeedRun.member("idol");
        Store s = StubServer.store();
        s.following(fan.id).add(m.id);
        s.following(m.id).add(idol.id);
        s.following(m.id).add(s.byUsername("omar").id);
        s.following(s.byUsername("omar").id).add(m.id);
        AppRun.returningMember(m.username);
        UserProfileActivity profile = (UserProfileActivity) FeedRun.tab((MainActivity) AppRun.startMain(), R.id.tab_profile, "profile");
        AppRun.until("the counters", () -> "2".equals(text(profile, R.id.followers_total)));
        String[][] lists = {{"" + R.id.friends_button, "omar"}, {"" + R.id.followers_button, fan.username},
                {"" + R.id.following_button, idol.username}};
        for (String[] l : lists) {
            profile.findViewById(Integer.parseInt(l[0])).performClick();
            ListView list = AppRun.startNext().findViewById(R.id.listview_top);
            AppRun.until("the list with " + l[1], () -> FeedRun.rowWith(list, l[1]) >= 0);
        }
    }

    @Test
    public void anotherMembersProfileFollowsAndUnfollows() {
        AppRun.serve();
        Store.Member author = FeedRun.member("author");
        FeedRun.post(author.username, "1", "A review by someone sara does not follow", null);
        FeedRun.feedRow("sara", "A review by someone sara does not follow").findViewById(R.id.userHeader).performClick();
        UserProfileActivity profile = (UserProfileActivity) AppRun.startNext();
        AppRun.until("the profile", () -> text(profile, R.id.action_bar_textview_title).equals("@" + author.username));
        Store s = StubServer.store();
        String sara = s.byUsername("sara").id;
        profile.findViewById(R.id.follow).performClick();
        AppRun.until("the follow", () -> s.follows(sara, author.id) && profile.findViewById(R.id.follow).isEnabled());
        profile.findViewById(R.id.follow).performClick();
        AppRun.until("the unfollow", () -> !s.follows(sara, author.id));
    }

    @Test
    public void aFriendsProfileOpensThePrivateChatAndTheirCheckIns() {
        AppRun.serve();
        AppRun.returningMember("sara");
        AppRun.startMain();
        Store.Member omar = StubServer.store().byUsername("omar");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                .putExtra("member_id", omar.id).putExtra("member_uniqid", omar.uniq).putExtra("username", omar.username);
        UserProfileActivity profile = org.robolectric.Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        AppRun.until("the friend's profile", () -> profile.findViewById(R.id.user_friends).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.private_chat).performClick();
        Intent chat = started();
        assertEquals(PrivateMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(omar.id, chat.getStringExtra("member_id"));
        profile.findViewById(R.id.been_there_button).performClick();
        Intent checkIns = started();
        assertEquals(FriendsCheckInsActivity.class.getName(), checkIns.getComponent().getClassName());
        assertEquals(omar.id, checkIns.getStringExtra("member_id"));
    }
}
