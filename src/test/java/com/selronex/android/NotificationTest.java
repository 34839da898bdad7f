/*
 * Robolectric tests of NotificationActivity, opened from the Profile tab's badge button. The tests
 * seed the Store with events (a like, a comment, reveal requests) and then read the lists of the
 * My and Friends activity fragments. They also tap rows and buttons to check which screen opens
 * and how each request's status changes in the store.
 */
package com.selronex.android;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selronex.android.activity.SingleItemActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;
import stubserver.StubServer;

/** The member's activity, their friends' activity and reveal-identity requests, from the Profile tab. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /** Starts the app as the member and opens the activities from the Profile tab's badge button. */
    private static NotificationActivity open(Store.Member m) {
        // The second menu button starts NotificationActivity, and startNext hands it back.
        AppRun.tab(AppRun.startMain(m.username), R.id.tab_profile, "profile").findViewById(R.id.action_button_menu2).performClick();
        return AppRun.startNext();
    }

    private static ListView list(NotificationActivity a, Class<? extends androidx.fragment.app.Fragment> cls) {
        // Each fragment keeps its own listview_top, so the fragment is first found by class within
        // the activity.
        return AppRun.fragment(a, cls).getView().findViewById(R.id.listview_top);
    }

    @Test
    public void myActivityAndMyFriendsActivityShowWhatHappened() {
        Store s = StubServer.store();
        Store.Member me = AppRun.newMember("me"), pal = AppRun.newMember("pal");
        Store.Post mine = FeedRun.post(me.username, "1", null, "My burger");
        Store.Post omars = FeedRun.post("omar", "2", "Omar's cafe review", null);
        // The member must follow pal for pal's events to count as friends' activity.
        s.following(me.id).add(pal.id);
        // A like on the member's own post should show in My activity as "<pal> liked your photo".
        s.event(pal.id, "like", me.id, mine.id, mine.compId);
        // A comment on another member's post should show only in Friends activity, naming that
        // post's author.
        s.event(pal.id, "comment", omars.memberId, omars.id, omars.compId);
        NotificationActivity activities = open(me);
        View liked = AppRun.row(list(activities, MyLatestActivityFragment.class), pal.username + " liked your photo");
        AppRun.row(list(activities, FriendsLatestActivityFragment.class), pal.username + " commented on omar's review");
        liked.performClick();
        // Tapping the like row opens the single item screen for the liked post, with the post id
        // passed as revid.
        assertEquals(mine.id, AppRun.started(SingleItemActivity.class).getStringExtra("revid"));
    }

    @Test
    public void revealIdentityRequestsAreAcceptedOrIgnored() {
        Store.Member me = AppRun.newMember("hidden"), first = AppRun.newMember("curious"), second = AppRun.newMember("nosy");
        Store.Post p = FeedRun.post(me.username, "3", "Who wrote this?", null);
        // The post is made anonymous, with privacy set to "1", before the requests point at it.
        p.postType = "anonymous";
        p.privacy = "1";
        Store.RevealRequest a = request(first, me, p), b = request(second, me, p);
        NotificationActivity activities = open(me);
        ListView you = list(activities, MyLatestActivityFragment.class);
        // The requests header is the adapter's view at position 0, fetched here as a view so its
        // count can be read.
        View header = you.getAdapter().getView(0, null, you);
        // The count reads "2" because two requests were seeded, one from each member.
        AppRun.until("the request count", () -> header.isShown() && "2".equals(((TextView) header.findViewById(R.id.user_requests_count)).getText().toString()));
        header.performClick();
        ListView rows = AppRun.<RequestActivity>startNext().findViewById(R.id.listview_top);
        AppRun.until("the requests", () -> AppRun.rows(rows) == 2);
        AppRun.row(rows, first.username).findViewById(R.id.row_requested_user_accept).performClick();
        AppRun.until("the acceptance", () -> a.status.equals("accepted"));
        AppRun.row(rows, second.username).findViewById(R.id.row_requested_user_ignore).performClick();
        AppRun.until("the refusal", () -> b.status.equals("rejected"));
        // After one request is accepted and the other ignored, no rows are left in the request
        // list.
        assertEquals(0, AppRun.rows(rows));
    }

    private static Store.RevealRequest request(Store.Member from, Store.Member to, Store.Post p) {
        Store s = StubServer.store();
        // Adds the request record and also logs a "request" event on the same post, so both the
        // header count and the activity feed can see it.
        synchronized (s) {
            Store.RevealRequest q = new Store.RevealRequest();
            q.id = s.nextId();
            q.from = from.id;
            q.to = to.id;
            q.revid = p.id;
            q.created = Store.now();
            s.requests.add(q);
            s.event(from.id, "request", to.id, p.id, p.compId);
            return q;
        }
    }
}
