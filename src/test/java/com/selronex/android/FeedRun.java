package com.selronex.android;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.selronex.android.activity.TabLatestActivity;

import org.robolectric.Shadows;

import java.time.Duration;

import stubserver.StubServer;
import stubserver.Store;

/** Helpers of the feed, post, profile and message tests. */
public final class FeedRun {

    private FeedRun() {
    }

    /** Starts the app as the member, opens the Feed tab and returns the recent feed's row showing text. */
    public static View feedRow(String member, String text) {
        TabLatestActivity feed = AppRun.tab(AppRun.startMain(member), R.id.tab_activity, "latest");
        return AppRun.row((ListView) AppRun.fragment(feed, RecentPostFragment.class).getView().findViewById(R.id.listview), text);
    }

    /** Two quick taps. */
    public static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 150}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, at + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        AppRun.settle();
    }

    /** One tap, confirmed once no second tap follows. */
    public static void singleTap(View view) {
        AppRun.tap(view, 5, 5);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A new post on the server: a review with that text, or else a photo with that caption. */
    public static Store.Post post(String username, String compId, String review, String caption) {
        Store s = StubServer.store();
        synchronized (s) {
            long newest = 0;
            for (Store.Post x : s.posts.values()) newest = Math.max(newest, x.created);
            Store.Post p = s.newPost(s.byUsername(username).id, compId);
            p.created = Math.max(p.created, newest + 1);
            if (review != null) {
                p.review = review;
                p.rating = 4;
            } else {
                p.caption = caption;
                p.image = s.url("photo_food.png");
                p.width = p.height = 100;
            }
            s.parseText(p, review != null ? review : caption);
            return p;
        }
    }

    /** A comment on a post on the server. */
    public static Store.Comment comment(Store.Post p, String username, String text) {
        Store s = StubServer.store();
        synchronized (s) {
            Store.Comment c = new Store.Comment();
            c.id = s.nextId();
            c.postId = p.id;
            c.memberId = s.byUsername(username).id;
            c.text = text;
            c.created = Store.now();
            p.comments.add(c);
            return c;
        }
    }
}
