package com.selronex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.selronex.android.AppRun;
import com.selronex.android.FeedRun;
import com.selronex.android.R;
import com.selronex.android.SingleImageViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;
import stubserver.StubServer;

/** A single post, the full-screen image and a post's likers, started as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class SinglePostTest {

    private static <T extends android.app.Activity> T start(Class<T> cls, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        AppRun.settle();
        return activity;
    }

    @Test
    public void aSinglePostLoadsByItsIdAndItsLikeIconReachesTheServer() {
        AppRun.serve();
        Store.Post p = FeedRun.post("omar", "3", "A single review of Seef", null);
        AppRun.returningMember("sara");
        AppRun.startMain();
        SingleItemActivity single = start(SingleItemActivity.class, "revid", p.id);
        ListView list = single.findViewById(R.id.listview_top);
        AppRun.until("the post", () -> FeedRun.rowWith(list, "A single review of Seef") == 0);
        FeedRun.row(list, 0).findViewById(R.id.feed_image).performClick();
        AppRun.until("the like", () -> p.likes.contains(StubServer.store().byUsername("sara").id));
        FeedRun.row(list, 0).findViewById(R.id.feed_image).performClick();
        AppRun.until("the unlike", () -> p.likes.isEmpty());
    }

    @Test
    public void aDeletedPostShowsTheEmptyState() {
        AppRun.serve();
        Store.Post p = FeedRun.post("omar", "3", "Soon gone", null);
        StubServer.store().posts.remove(p.id);
        AppRun.returningMember("sara");
        AppRun.startMain();
        SingleItemActivity single = start(SingleItemActivity.class, "revid", p.id);
        View empty = single.findViewById(R.id.layout_empty_state);
        AppRun.until("the empty state", () -> empty.getVisibility() == View.VISIBLE);
        assertTrue(FeedRun.text(empty).contains(single.getString(R.string.no_posts_null)));
    }

    @Test
    public void theFullScreenImageShowsThePhoto() {
        AppRun.serve();
        Store.Post p = FeedRun.post("omar", "3", null, "Full screen");
        SingleImageViewerActivity viewer = start(SingleImageViewerActivity.class, "image_large", p.image);
        ImageView image = viewer.findViewById(R.id.single_image_view);
        AppRun.until("the photo", () -> image.getDrawable() != null && !(image.getDrawable() instanceof CircularProgressDrawable));
    }

    @Test
    public void theLikersListShowsWhoLikedAndFollowsThem() {
        AppRun.serve();
        Store.Post p = FeedRun.post("omar", "3", "Liked by a new member", null);
        Store s = StubServer.store();
        Store.Member liker = FeedRun.member("liker");
        String sara = s.byUsername("sara").id;
        p.likes.add(liker.id);
        AppRun.returningMember("sara");
        AppRun.startMain();
        LikersActivity likers = start(LikersActivity.class, "revid", p.id, "action", "getLikers");
        ListView list = likers.findViewById(R.id.likers_list);
        AppRun.until("the likers", () -> FeedRun.rowWith(list, liker.username) == 0);
        FeedRun.row(list, 0).findViewById(R.id.follow).performClick();
        AppRun.until("the follow", () -> s.follows(sara, liker.id));
    }
}
