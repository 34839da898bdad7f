/*
 * Checks how MainActivity routes selronex-scheme links and push-notification taps. Some cases run
 * while the app is already running, through newIntent on an ActivityController. Others start the
 * app with the link, through Robolectric.buildActivity. link builds an ACTION_VIEW intent from a
 * URI string, and push builds an explicit MainActivity intent whose extras come from alternating
 * key/value arguments. Each case checks the started activity's extras or the selected tab.
 */
package com.selronex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.selronex.android.AppRun;
import com.selronex.android.CategoriesActivity;
import com.selronex.android.LoginActivity;
import com.selronex.android.PhotoFragment;
import com.selronex.android.PrivateMessageListActivity;
import com.selronex.android.R;
import com.selronex.android.SimpleWebviewActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static Intent push(String... pairs) {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Arguments are read two at a time as key then value: push("a", "b", "c", "d") gives
        // extras a=b and c=d. An odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) tap.putExtra(pairs[i], pairs[i + 1]);
        return tap;
    }

    @Test
    public void selronexLinksOpenTheirScreens() {
        AppRun.serve();
        AppRun.returningGuest();
        ActivityController<MainActivity> main = AppRun.launch();
        // Any company will do, so the first one in the store's iteration order is used. Only its
        // id and uniq are checked, as "comp_id" and "uniqid".
        Store.Company c = StubServer.store().companies.values().iterator().next();
        main.newIntent(link("selronex://biz?cd=" + c.id + "&cu=" + c.uniq));
        Intent biz = AppRun.started(CompanyActivity.class);
        assertEquals(c.id, biz.getStringExtra("comp_id"));
        assertEquals(c.uniq, biz.getStringExtra("uniqid"));

        main.newIntent(link("selronex://user?username=omar"));
        assertEquals("omar", AppRun.started(UserProfileActivity.class).getStringExtra("username"));

        String page = PhotoFragment.ENDPOINT + "guidelines";
        // The page URL is encoded into the query. A link under PhotoFragment.ENDPOINT opens
        // SimpleWebviewActivity, with "activity_title" arriving as "page_title".
        main.newIntent(link("selronex://webview?activity_title=Rules&url=" + Uri.encode(page)));
        Intent web = AppRun.started(SimpleWebviewActivity.class);
        assertEquals(page, web.getStringExtra("url"));
        assertEquals("Rules", web.getStringExtra("page_title"));
        // The same link pointing outside the endpoint is expected to start nothing, so AppRun.next
        // must give null.
        main.newIntent(link("selronex://webview?activity_title=Rules&url=" + Uri.encode("https://outside.example/guidelines")));
        assertNull(AppRun.next());

        main.newIntent(link("selronex://level"));
        AppRun.started(LoginActivity.class); // a guest's statistics need a login

        main.newIntent(link("selronex://feed"));
        // "feed" switches the running activity to the "latest" tab rather than starting another
        // activity.
        assertEquals("latest", main.get().getTabHost().getCurrentTabTag());
    }

    @Test
    public void aLinkOrAPushTapThatStartsTheAppOpensItsScreen() {
        AppRun.serve();
        AppRun.returningMember("sara");
        Intent link = link("selronex://post?id=post1");
        // setup takes a fresh activity through its lifecycle with the link as its launch intent,
        // so routing on first start is checked apart from newIntent.
        Robolectric.buildActivity(MainActivity.class, link).setup();
        assertEquals("post1", AppRun.started(SingleItemActivity.class).getStringExtra("revuid"));

        // The post ids pass through the push tap unchanged as "revid" and "revuid".
        Robolectric.buildActivity(MainActivity.class, push("location", "post_activity", "push_type", "post_activity",
                "revid", "7", "revuid", "rev1")).setup();
        Intent post = AppRun.started(SingleItemActivity.class);
        assertEquals("7", post.getStringExtra("revid"));
        assertEquals("rev1", post.getStringExtra("revuid"));
    }

    @Test
    public void pushTapsOnTheRunningAppGoToTheirScreens() {
        AppRun.serve();
        Store.Member omar = AppRun.returningMember("omar");
        ActivityController<MainActivity> main = AppRun.launch();
        // A checkin_message push opens the member's profile on the "checkin" tab, carrying the
        // member id.
        main.newIntent(push("location", "tab_profile", "push_type", "checkin_message", "member_id", omar.id,
                "member_uniqID", omar.uniq, "username", "omar"));
        Intent checkins = AppRun.started(UserProfileActivity.class);
        assertEquals("checkin", checkins.getStringExtra("open_activity_tab"));
        assertEquals(omar.id, checkins.getStringExtra("member_id"));

        main.newIntent(push("location", "private_message", "push_type", "private_message", "member_id", omar.id));
        assertEquals(omar.id, AppRun.started(PrivateMessageListActivity.class).getStringExtra("member_id"));

        main.newIntent(push("location", "feed_activity", "push_type", "feed_activity"));
        assertEquals("latest", main.get().getTabHost().getCurrentTabTag());
        // tab_activity is a static field of MainActivity, so its checked state is read without
        // going through the activity instance.
        assertTrue(MainActivity.tab_activity.isChecked());
    }

    @Test
    public void aScreensHomeButtonSelectsTheHomeTab() {
        AppRun.serve();
        AppRun.returningMember("sara");
        ActivityController<MainActivity> main = AppRun.launch();
        AppRun.tab(main.get(), R.id.tab_activity, "latest");
        CategoriesActivity categories = AppRun.start(AppRun.intent(CategoriesActivity.class));
        categories.findViewById(R.id.action_button).performClick();
        // The categories screen's action button starts MainActivity. That intent is handed to the
        // running main activity through newIntent, which must switch it from "latest" back to
        // "home".
        main.newIntent(AppRun.started(MainActivity.class));
        assertEquals("home", main.get().getTabHost().getCurrentTabTag());
        assertTrue(MainActivity.tab_home.isChecked());
    }
}
