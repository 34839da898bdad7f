package com.selronex.android;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.TabLatestActivity;
import com.selronex.android.tabs.TabGroupActivity;

import org.robolectric.Shadows;

import java.time.Duration;

import stubserver.StubServer;
import stubserver.Store;

/** Helpers of the feed, post, profile and message tests. */
public final class FeedRun {

    private FeedRun() {
    }

    /** Taps a tab's RadioButton and returns the tab's current screen. */
    public static Activity tab(MainActivity main, int radio, String tag) {
        main.findViewById(radio).performClick();
        AppRun.settle();
        return ((TabGroupActivity) main.getLocalActivityManager().getActivity(tag)).getCurrentActivity();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return (T) f;
        return null;
    }

    /** The rows of a list, without its headers and footers. */
    public static int rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a == null ? 0 : a.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The view of a row as the list's adapter makes it. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
    }

    /** The row showing a text, or -1. */
    public static int rowWith(ListView list, String text) {
        for (int i = 0; i < rows(list); i++) if (text(row(list, i)).contains(text)) return i;
        return -1;
    }

    /** The text of the visible TextViews under a view, attached or not, one per line. */
    public static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        String out = view instanceof TextView && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + "\n" : "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out += text(((ViewGroup) view).getChildAt(i));
        return out;
    }

    /** Starts the app as the member, opens the Feed tab and returns the recent feed's row showing text. */
    public static View feedRow(String member, String text) {
        AppRun.returningMember(member);
        TabLatestActivity feed = (TabLatestActivity) tab((MainActivity) AppRun.startMain(), R.id.tab_activity, "latest");
        ListView list = fragment(feed, RecentPostFragment.class).getView().findViewById(R.id.listview);
        AppRun.until("the row of " + text, () -> rowWith(list, text) >= 0);
        return row(list, rowWith(list, text));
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
        tap(view, 5, 5);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A finger's tap at (x, y) on a view. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A new member on the server, with a username no other test uses. */
    public static Store.Member member(String name) {
        Store s = StubServer.store();
        synchronized (s) {
            String username = name + s.nextId();
            return s.newMember(username + "@mail.example", username, "pass1234");
        }
    }

    /** A new post on the server: a review when text is long, else a photo with that caption. */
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

    /** A check-in of a member at a business on the server. */
    public static Store.CheckIn checkIn(Store.Member m, String compId) {
        Store s = StubServer.store();
        synchronized (s) {
            Store.CheckIn c = new Store.CheckIn();
            c.id = s.nextId();
            c.memberId = m.id;
            c.compId = compId;
            c.comment = "";
            c.qr = "";
            c.created = Store.now();
            s.checkIns.add(c);
            return c;
        }
    }
}
