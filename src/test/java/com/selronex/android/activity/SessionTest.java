/*
 * Robolectric tests of two things the main screen does at launch against the stub server: it
 * badges the profile tab with the number of unseen activity events, and it sends an app below the
 * server's minimum version to an update page. Each test seeds the shared Store before starting the
 * activity, because the activity reads the server as it starts. The second test changes a field on
 * that shared store and restores it in a finally block, so later tests in the same store are not
 * treated as outdated.
 */
package com.selronex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.selronex.android.AccountRun;
import com.selronex.android.AppRun;
import com.selronex.android.ForceUpdateActivity;
import com.selronex.android.PhotoFragment;
import com.selronex.android.PostedWebView;
import com.selronex.android.R;
import com.selronex.ui.BadgeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void theProfileTabShowsTheCountOfUnseenActivity() {
        AppRun.serve();
        Store.Member m = AppRun.newMember("badged");
        Store.Member omar = StubServer.store().byUsername("omar");
        // Two identical follow events are recorded for the new member, so the expected unseen
        // count is "2".
        StubServer.store().event(omar.id, "follow", m.id, null, null);
        StubServer.store().event(omar.id, "follow", m.id, null, null);
        MainActivity main = AppRun.startMain("badged");
        // The count arrives asynchronously, so the view is read only once the static total equals
        // "2"; asserting earlier would race the request.
        AppRun.until("counts", () -> "2".equals(MainActivity.totalActivities));

        CharSequence label = ((TextView) main.findViewById(R.id.tab_profile)).getText();
        assertTrue(label.toString().startsWith(AccountRun.text(R.string.title_activity_profile)));
        // The badge is an ImageSpan inside the Spanned tab label, and the first span's drawable
        // must be a BadgeDrawable.
        ImageSpan[] badge = ((Spanned) label).getSpans(0, label.length(), ImageSpan.class);
        assertTrue(badge[0].getDrawable() instanceof BadgeDrawable);
        // The number itself is checked on the badge view inside the profile tab, after switching
        // to that tab.
        TextView activities = AppRun.tab(main, R.id.tab_profile, "profile").findViewById(R.id.action_button_menu_badge2);
        assertEquals("2", activities.getText().toString());
    }

    @Test
    public void anOutdatedAppIsSentToTheUpdatePage() {
        AppRun.serve();
        Store store = StubServer.store();
        // The current minimum is kept so the finally block below can put it back even if the
        // launch throws.
        String minimum = store.minimumVersion;
        // A minimum of "2.0" must rank above the app's own version, or the launch below would not
        // redirect.
        store.minimumVersion = "2.0";
        Store.Member sara = AppRun.returningMember("sara");
        try {
            AppRun.startMain();
        } finally {
            store.minimumVersion = minimum;
        }
        ForceUpdateActivity update = AppRun.startNext();
        assertEquals(View.GONE, update.findViewById(R.id.action_button).getVisibility());
        WebView page = update.findViewById(R.id.webview);
        // The page URL is the app endpoint plus force_update.php, with from=app and the member's
        // id and uniq as the rm and rq query values.
        assertEquals(PhotoFragment.ENDPOINT_APP + "force_update.php?from=app&rm=" + sara.id + "&rq=" + sara.uniq,
                shadowOf(page).getLastLoadedUrl());

        // A market link tapped in the page must start an activity whose data string is exactly
        // that link.
        PostedWebView.tap(page, "market://details?id=com.selronex.android");
        assertEquals("market://details?id=com.selronex.android", AppRun.next().getDataString());
    }
}
