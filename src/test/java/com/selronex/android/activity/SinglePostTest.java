/*
 * Tests of the single post screen, the full-screen image viewer and the likers list, each started
 * directly by intent with the post's id or image. Every test creates its post in the stub store
 * through FeedRun, and most sign a member in with AppRun.startMain, whose store id is then used to
 * check likes and follows. Server side effects are checked by polling the shared Store rather than
 * the views. Outage arms a one-off failure of a named endpoint, which lets a test drive the
 * failed-load and retry paths.
 */
package com.selronex.android.activity;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.AppRun;
import com.selronex.android.FeedRun;
import com.selronex.android.R;
import com.selronex.android.SingleImageViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Outage;
import stubserver.Store;
import stubserver.StubServer;

/** A single post, the full-screen image and a post's likers, started as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class SinglePostTest {

    @Test
    public void aSinglePostLoadsByItsIdAndItsLikeIconReachesTheServer() {
        // The post gets a caption and no image; that caption is how its row is found in the list.
        Store.Post p = FeedRun.post("omar", "3", "A single review of Seef", null);
        AppRun.startMain("sara");
        SingleItemActivity single = AppRun.start(AppRun.intent(SingleItemActivity.class).putExtra("revid", p.id));
        ListView list = single.findViewById(R.id.listview_top);
        // rowWith returns the row's index, so 0 means the post is the first and only row.
        AppRun.until("the post", () -> AppRun.rowWith(list, "A single review of Seef") == 0);
        // The first click on the feed image must add the member's id to the post's likes in the
        // store.
        AppRun.row(list, 0).findViewById(R.id.feed_image).performClick();
        AppRun.until("the like", () -> p.likes.contains(StubServer.store().byUsername("sara").id));
        AppRun.row(list, 0).findViewById(R.id.feed_image).performClick();
        // The second click must remove it; no other liker was added, so the likes become empty.
        AppRun.until("the unlike", () -> p.likes.isEmpty());
    }

    @Test
    public void aDeletedPostShowsTheEmptyState() {
        Store.Post p = FeedRun.post("omar", "3", "Soon gone", null);
        // The post is removed from the store before the screen starts, so the lookup by its id
        // finds nothing and the empty state with the no_posts_null text must show.
        StubServer.store().posts.remove(p.id);
        AppRun.startMain("sara");
        SingleItemActivity single = AppRun.start(AppRun.intent(SingleItemActivity.class).putExtra("revid", p.id));
        View empty = single.findViewById(R.id.layout_empty_state);
        AppRun.until("the empty state", () -> empty.getVisibility() == View.VISIBLE);
        assertTrue(AppRun.text(empty).contains(single.getString(R.string.no_posts_null)));
    }

    @Test
    public void aPostTheServerFailsToSendLoadsOnAPull() {
        Store.Post p = FeedRun.post("omar", "3", "Second time lucky", null);
        AppRun.startMain("sara");
        // The first request to get_single_post.php fails, so the loading view must still go away
        // rather than stay up.
        Outage.next("get_single_post.php");
        SingleItemActivity single = AppRun.start(AppRun.intent(SingleItemActivity.class).putExtra("revid", p.id));
        View loading = single.findViewById(R.id.statefulView);
        AppRun.until("the loading view gone", () -> loading.getVisibility() == View.GONE);
        SwipeRefreshLayout swipe = single.findViewById(R.id.swipe_view);
        // A second armed failure makes the first pull fail too; the spinner must stop afterwards.
        Outage.next("get_single_post.php");
        single.onRefresh();
        AppRun.until("the spinner stopped", () -> !swipe.isRefreshing());
        // No failure is armed for this third request, so the pull must load the post and its row
        // be found by caption.
        single.onRefresh();
        AppRun.row((ListView) single.findViewById(R.id.listview_top), "Second time lucky");
    }

    @Test
    public void theFullScreenImageShowsThePhoto() {
        AppRun.serve();
        Store.Post p = FeedRun.post("omar", "3", null, "Full screen");
        // The viewer gets only the post's image URL, passed as the image_large extra.
        SingleImageViewerActivity viewer = AppRun.start(AppRun.intent(SingleImageViewerActivity.class).putExtra("image_large", p.image));
        ImageView image = viewer.findViewById(R.id.single_image_view);
        // A CircularProgressDrawable is the loading placeholder, so the photo counts as shown only
        // when a drawable is set and it is not that placeholder.
        AppRun.until("the photo", () -> image.getDrawable() != null && !(image.getDrawable() instanceof CircularProgressDrawable));
    }

    @Test
    public void theLikersListShowsWhoLikedAndFollowsThem() {
        Store.Post p = FeedRun.post("omar", "3", "Liked by a new member", null);
        Store s = StubServer.store();
        // A newly created member is added straight to the post's likes, so the likers list has
        // exactly one row.
        Store.Member liker = AppRun.newMember("liker");
        String sara = s.byUsername("sara").id;
        p.likes.add(liker.id);
        AppRun.startMain("sara");
        // The action extra "getLikers" selects the likers listing for the post given by revid.
        LikersActivity likers = AppRun.start(AppRun.intent(LikersActivity.class).putExtra("revid", p.id).putExtra("action", "getLikers"));
        ListView list = likers.findViewById(R.id.likers_list);
        AppRun.until("the likers", () -> AppRun.rowWith(list, liker.username) == 0);
        // The follow button on that row must record, in the store, a follow from the signed-in
        // member to the liker.
        AppRun.row(list, 0).findViewById(R.id.follow).performClick();
        AppRun.until("the follow", () -> s.follows(sara, liker.id));
    }
}
