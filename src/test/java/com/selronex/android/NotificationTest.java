package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.SingleItemActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;
import stubserver.StubServer;

/** The member's activity, their friends' activity and reveal-identity requests, from the Profile tab. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /** Starts the app as the member and opens the activities from the Profile tab's badge button. */
    private static NotificationActivity open(Store.Member m) {
        AppRun.returningMember(m.username);
        FeedRun.tab((MainActivity) AppRun.startMain(), R.id.tab_profile, "profile").findViewById(R.id.action_button_menu2).performClick();
        return (NotificationActivity) AppRun.startNext();
    }

    private static ListView list(NotificationActivity a, Class<? extends androidx.fragment.app.Fragment> cls) {
        return FeedRun.fragment(a, cls).getView().findViewById(R.id.listview_top);
    }

    @Test
    public void myActivityAndMyFriendsActivityShowWhatHappened() {
        AppRun.serve();
        Store s = StubServer.store();
        Store.Member me = FeedRun.member("me"), pal = FeedRun.member("pal");
        Store.Post mine = FeedRun.post(me.username, "1", null, "My burger");
        Store.Post omars = FeedRun.post("omar", "2", "Omar's cafe review", null);
        s.following(me.id).add(pal.id);
        s.event(pal.id, "like", me.id, mine.id, mine.compId);
        s.event(pal.id, "comment", omars.memberId, omars.id, omars.compId);
        NotificationActivity activities = open(me);
        ListView you = list(activities, MyLatestActivityFragment.class);
        AppRun.until("my activity", () -> FeedRun.rowWith(you, pal.username + " liked your photo") >= 0);
        ListView friends = list(activities, FriendsLatestActivityFragment.class);
        AppRun.until("friends' activity", () -> FeedRun.rowWith(friends, pal.username + " commented on omar's review") >= 0);

        FeedRun.row(you, FeedRun.rowWith(you, pal.username + " liked your photo")).performClick();
        Intent post = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SingleItemActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(mine.id, post.getStringExtra("revid"));
    }

    @Test
    public void revealIdentityRequestsAreAcceptedOrIgnored() {
        AppRun.serve();
        Store s = StubServer.store();
        Store.Member me = FeedRun.member("hidden"), first = FeedRun.member("curious"), second = FeedRun.member("nosy");
        Store.Post p = FeedRun.post(me.username, "3", "Who wrote this?", null);
        p.postType = "anonymous";
        p.privacy = "1";
        Store.RevealRequest a = request(first, me, p), b = request(second, me, p);
        NotificationActivity activities = open(me);
        ListView you = list(activities, MyLatestActivityFragment.class);
        View header = you.getAdapter().getView(0, null, you);
        AppRun.until("the request count", () -> header.isShown() && "2".equals(((TextView) header.findViewById(R.id.user_requests_count)).getText().toString()));
        header.performClick();
        RequestActivity requests = (RequestActivity) AppRun.startNext();
        ListView rows = requests.findViewById(R.id.listview_top);
        AppRun.until("the requests", () -> FeedRun.rows(rows) == 2);
        FeedRun.row(rows, FeedRun.rowWith(rows, first.username)).findViewById(R.id.row_requested_user_accept).performClick();
        AppRun.until("the acceptance", () -> a.status.equals("accepted"));
        FeedRun.row(rows, FeedRun.rowWith(rows, second.username)).findViewById(R.id.row_requested_user_ignore).performClick();
        AppRun.until("the refusal", () -> b.status.equals("rejected"));
        assertEquals(0, FeedRun.rows(rows));
    }

    private static Store.RevealRequest request(Store.Member from, Store.Member to, Store.Post p) {
        Store s = StubServer.store();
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
