/*
 * Robolectric tests for the two web-view screens: the help page and the cinema page. With the
 * PostedWebView shadow, each test taps links inside the page and checks how each link scheme is
 * handled: the page loads it, an activity or view intent is started, or the screen closes. For the
 * cinema page the test checks the form data it POSTs and its JavaScript "Android" bridge. Both
 * tests sign in a rewards member first, because the URLs and post bodies carry that member's id,
 * key and email.
 */
package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedWebView.class)
public class WebPagesTest {

    @Test
    public void aHelpPageLoadsItsUrlAndFollowsTheAppsLinks() {
        Store.Member m = RewardsRun.signIn();
        AppRun.start(AppRun.intent(CheckInsRewardsActivity.class)).findViewById(R.id.actionbar_button).performClick();
        SimpleWebviewActivity help = AppRun.startNext();
        assertEquals(help.getString(R.string.how_it_works), ((TextView) help.findViewById(R.id.action_bar_textview_title)).getText().toString());
        WebView page = help.findViewById(R.id.webview);
        // The help URL carries the member's uniq id, key and email plus lang=en as query
        // parameters, in this order.
        assertEquals("https://loyalty-app.example/web/help/rewards?webview&uid=" + m.uniq + "&t=" + m.key + "&email=" + m.email + "&lang=en",
                shadowOf(page).getLastLoadedUrl());

        PostedWebView.tap(page, "selronex://inbox");
        AppRun.started(PrivateMessageListActivity.class);
        PostedWebView.tap(page, "selronex://points");
        Intent deepLink = AppRun.next();
        assertEquals(Intent.ACTION_VIEW + " selronex://points", deepLink.getAction() + " " + deepLink.getDataString());
        // An https link on the same help host stays in this web view, so it becomes the last
        // loaded URL and no intent is started.
        PostedWebView.tap(page, "https://loyalty-app.example/web/help/points");
        assertEquals("https://loyalty-app.example/web/help/points", shadowOf(page).getLastLoadedUrl());
        // The nested url parameter is percent-encoded in the link, but the started intent carries
        // it decoded; close_activity=1 is why the help screen must be finishing afterwards.
        PostedWebView.tap(page, "selronex://webview?activity_title=Points&url=https%3A%2F%2Floyalty-app.example%2Fweb%2Fhelp%2Fpoints&close_activity=1");
        Intent nested = AppRun.next();
        assertEquals("webview Points https://loyalty-app.example/web/help/points", nested.getStringExtra("action") + " "
                + nested.getStringExtra("page_title") + " " + nested.getStringExtra("url"));
        assertTrue(help.isFinishing());
    }

    @Test
    public void aCinemaPagePostsTheMemberAndSharesFromThePage() throws Exception {
        Store.Member m = RewardsRun.signIn();
        // as a business's movie poster opens it
        SimpleWebviewCinemaActivity cinema = AppRun.start(AppRun.intent(SimpleWebviewCinemaActivity.class)
                .putExtra("url", "https://cinema.example/movie/12").putExtra("action", "webview").putExtra("page_title", "Dune"));
        assertEquals("Dune", ((TextView) cinema.findViewById(R.id.action_bar_textview_title)).getText().toString());
        WebView page = cinema.findViewById(R.id.webview);
        // The cinema page is loaded with a POST, not a GET, so the URL and form body are read from
        // the shadow's record.
        assertEquals("https://cinema.example/movie/12", PostedWebView.of(page).postedUrl);
        // The body carries the member's uniq id, the language and the country code, here "bh".
        assertEquals("source=selronex_android&useruid=" + m.uniq + "&lang=en&country_code=bh", PostedWebView.of(page).postedData);

        // A ticket link carrying the BHCbuyTicket marker goes outside the web view, and the intent
        // data is the link with "&BHCbuyTicket" removed.
        PostedWebView.tap(page, "https://cinema.example/tickets?show=4&BHCbuyTicket");
        assertEquals("https://cinema.example/tickets?show=4", AppRun.next().getDataString());
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        // The test holds the bridge only as an Object, so showShare is called through reflection,
        // as page JavaScript would call it.
        bridge.getClass().getMethod("showShare", String.class).invoke(bridge, "Dune at 9 pm");
        Intent share = AppRun.next();
        assertEquals(Intent.ACTION_SEND + " Dune at 9 pm", share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
