/*
 * Robolectric tests of the check-ins and rewards hub, CheckInsRewardsActivity, and the screens it
 * opens. They cover paging, filter chips and pull-to-refresh of rewards, joining a business club,
 * opening a business, sharing an invitation code, the loyalty web page, the points history and the
 * rewards map. Each test seeds businesses with RewardsRun.company and signs a fresh member in with
 * RewardsRun.signIn. It then drives the views and checks both what they show and what the Store
 * holds. PostedWebView is installed as a shadow so that a page's posted URL and body can be read
 * and link taps simulated.
 */
package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.MapView;
import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MyPointsHistoryActivity;
import com.selronex.android.offermap.OfferMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.Outage;
import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedWebView.class)
public class RewardsTest {

    @Test
    public void availableRewardsPageFilterAndRefresh() {
        // Oman has only the rewards this test makes: 21 of them, one new.
        for (int i = 0; i < 21; i++) RewardsRun.company("Muscat shop " + i, "om", 23.58 + i * 0.001, 58.4, "Gift " + i, i == 7);
        AppRun.serve();
        // signIn writes a country only when none is stored, so this one stays in place for the
        // whole test.
        RuntimeEnvironment.getApplication().getSharedPreferences("userIDS", Context.MODE_PRIVATE).edit().putString("current_country_code", "om").commit();
        RewardsRun.signIn();
        CheckInsRewardsActivity hub = AppRun.start(AppRun.intent(CheckInsRewardsActivity.class));
        ListView list = hub.findViewById(R.id.listview_top);
        // A page holds 20 rewards, so 21 leave one for the second page.
        AppRun.until("first page", () -> AppRun.rows(list) == 20);

        // Selecting the last row scrolls to the list's end, and that asks for the next page.
        list.setSelection(list.getCount() - 1);
        AppRun.until("second page", () -> AppRun.rows(list) == 21);
        assertEquals(View.VISIBLE, list.findViewById(R.id.more_coming_tv).getVisibility());

        ViewGroup chips = hub.findViewById(R.id.horizontal_container);
        View newChip = null;
        // Each chip is a container whose first child is its label; the chip labelled "New" is the
        // one kept.
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView chip = (TextView) ((ViewGroup) chips.getChildAt(i)).getChildAt(0);
            if (chip.getText().toString().equals("New")) newChip = chip;
        }
        newChip.performClick();
        // Only one of the 21 rewards was made new, so the filtered list has one row.
        AppRun.until("new rewards only", () -> AppRun.rows(list) == 1);
        assertTrue(AppRun.shownText(list).contains("Gift 7"));

        // Added after the list loaded, so only a reload can show it; it is new, so it passes the
        // active filter.
        RewardsRun.company("Muscat bakery", "om", 23.6, 58.41, "Fresh bread", true);
        ((SwipeRefreshLayout.OnRefreshListener) hub.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        // The refresh keeps the "New" filter: the old new reward plus the bakery's make 2 rows.
        AppRun.until("refreshed", () -> AppRun.rows(list) == 2);
        assertTrue(AppRun.shownText(list).contains("Fresh bread"));
    }

    /**
     * Opens the hub and waits until at least one reward row has loaded.
     */
    private static ListView rewards() {
        CheckInsRewardsActivity hub = AppRun.start(AppRun.intent(CheckInsRewardsActivity.class));
        ListView list = hub.findViewById(R.id.listview_top);
        AppRun.until("rewards", () -> AppRun.rows(list) > 0);
        return list;
    }

    @Test
    public void joinABusinessClubFromItsReward() {
        Store.Company c = RewardsRun.company("Juffair Juice", "bh", AppRun.LAT + 0.001, AppRun.LNG, "Free juice", false);
        Store.Member m = RewardsRun.signIn();
        ListView list = rewards();
        View row = AppRun.row(list, c.name);
        // The member has not joined this business, so the row shows no points line yet.
        assertEquals(View.GONE, row.findViewById(R.id.points_collected).getVisibility());
        row.findViewById(R.id.join_button).performClick();
        AppRun.until("welcome", () -> AppRun.dialogMessage().startsWith("Welcome to Juffair Juice"));
        assertNotNull(StubServer.store().club(m.id, c.id));
        // The row is looked up again inside the wait because the list is redrawn after the join; a
        // new member starts at 0 points.
        AppRun.until("joined row", () -> ((TextView) AppRun.row(list, c.name).findViewById(R.id.points_collected)).getText().toString().equals("0 points collected"));
    }

    @Test
    public void aRewardOpensItsBusiness() {
        Store.Company c = RewardsRun.company("Adliya Bakery", "bh", AppRun.LAT + 0.002, AppRun.LNG, "Free bun", false);
        RewardsRun.signIn();
        AppRun.row(rewards(), c.name).performClick();
        Intent open = AppRun.started(CompanyActivity.class);
        assertEquals(c.id, open.getStringExtra("comp_id"));
        assertEquals(c.uniq, open.getStringExtra("uniqid"));
        // The image extra is the full URL the Store builds from the business's image name.
        assertEquals(StubServer.store().url(c.image), open.getStringExtra("image"));
    }

    @Test
    public void inviteFriendsForFreePoints() {
        Store.Company c = RewardsRun.company("Hoora Gym", "bh", AppRun.LAT + 0.003, AppRun.LNG, "Free day pass", false);
        Store.Member m = RewardsRun.signIn();
        synchronized (StubServer.store()) {
            // The member joins in the Store before the list loads, so the row offers the share
            // button, which only a member of the club gets here.
            StubServer.store().join(m.id, c.id);
        }
        View shareButton = AppRun.row(rewards(), c.name).findViewById(R.id.share_button);
        assertEquals(View.VISIBLE, shareButton.getVisibility());
        shareButton.performClick();
        ShareRewardActivity share = AppRun.startNext();
        TextView code = share.findViewById(R.id.invitation_code_tv);
        AppRun.until("invitation", () -> code.getText().length() > 0);
        // Invitation codes are kept in the Store under "memberId/companyId".
        assertEquals(StubServer.store().invitations.get(m.id + "/" + c.id), code.getText().toString());
        share.findViewById(R.id.copy_invitation_code_tv).performClick();
        ClipboardManager clip = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code.getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
        share.findViewById(R.id.invite_friend_btn).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // The invite button starts a chooser; the text to share is on the intent it wraps.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(code.getText().toString()));

        // Makes the next call to that endpoint fail, so the refresh below gets an error.
        Outage.next("invite_friends_offer.php");
        share.onRefresh();
        AppRun.until("the failure told", () -> share.getString(R.string.could_not_complete_your_request).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed refresh the code already shown stays on screen.
        assertEquals(StubServer.store().invitations.get(m.id + "/" + c.id), code.getText().toString());
    }

    @Test
    public void aRefusalThatComesAfterTheMemberLeftShowsNoDialog() {
        RewardsRun.signIn();
        // Created only, with a business the server does not know, and then finished before the
        // server's answer arrives.
        ShareRewardActivity share = Robolectric.buildActivity(ShareRewardActivity.class, AppRun.intent(ShareRewardActivity.class)
                .putExtra("offer_uid", "").putExtra("comp_id", "no-such-business").putExtra("coName", "Gone").putExtra("comp_image", "")).create().get();
        share.finish();
        // The progress view is hidden once the answer has been handled; no dialog may open for a
        // finished screen.
        AppRun.until("the answer", () -> share.findViewById(R.id.progress_container).getVisibility() == View.GONE);
        assertEquals("", AppRun.dialogMessage());
    }

    /** The hub on the member's loyalty page, as the profile's collected points button opens it. */
    private static WebView myPoints() {
        // "open_activity_tab" = "myRewards" makes the hub open on its loyalty web page.
        Intent points = AppRun.intent(CheckInsRewardsActivity.class).putExtra("open_activity_tab", "myRewards");
        return AppRun.start(points).findViewById(R.id.webview);
    }

    @Test
    public void myPointsPagePostsTheMembersIdentity() {
        Store.Member m = RewardsRun.signIn();
        WebView page = myPoints();
        // The page is posted: the member's identity goes in the body below, not in the URL.
        assertEquals("https://portal.example/web/reward/your_loyalty?lang=en", PostedWebView.of(page).postedUrl);
        // Body fields in order: uid, key, email, language, the country signIn stored, and the
        // location taken from AppRun.LAT and AppRun.LNG.
        assertEquals("uid=" + m.uniq + "&t=" + m.key + "&email=" + m.email + "&lang=en&country_code=bh&lat=" + AppRun.LAT + "&lng=" + AppRun.LNG,
                PostedWebView.of(page).postedData);
        // tap returns true when the app handles the link; "cd" becomes the business id "2" passed
        // to CompanyActivity.
        assertTrue(PostedWebView.tap(page, "selronex://biz?cd=2&cu=c2pearl"));
        assertEquals("2", AppRun.started(CompanyActivity.class).getStringExtra("comp_id"));
    }

    @Test
    public void pointsHistoryListsCheckInsAndOpensTheBusiness() {
        Store.Company c = RewardsRun.company("Sanabis Sweets", "bh", AppRun.LAT, AppRun.LNG + 0.001, "Free halwa", false);
        Store.Member m = RewardsRun.signIn();
        RewardsRun.checkIn(m, c, 10);
        PostedWebView.tap(myPoints(), "selronex://scan_history");
        MyPointsHistoryActivity history = AppRun.startNext();
        // Opened from the loyalty page, the history covers every business, shown by comp_id "all".
        assertEquals("all", history.getIntent().getStringExtra("comp_id"));
        ListView list = history.findViewById(R.id.likers_list);
        // The check-in of 10 points made above is listed with its points.
        AppRun.until("history", () -> AppRun.shownText(list).contains("+10 points for checking in"));
        AppRun.row(list, c.name).performClick();
        Intent biz = AppRun.next();
        assertEquals(c.id, biz.getStringExtra("comp_id"));
        assertEquals(StubServer.store().url(c.image), biz.getStringExtra("image"));
    }

    @Test
    public void anEmptyPointsHistorySaysSo() {
        RewardsRun.signIn();
        PostedWebView.tap(myPoints(), "selronex://scan_history");
        // A new member has no check-ins, so the history shows its empty state.
        View empty = AppRun.<MyPointsHistoryActivity>startNext().findViewById(R.id.layout_listview_empty);
        AppRun.until("the empty state", () -> empty.isShown());
        String shown = AppRun.shownText(empty);
        // The shown text is the failure message, so a wrong empty state shows what it said.
        assertTrue(shown, shown.contains("Nothing here yet\nNo points collected yet\n"));
    }

    @Test
    public void rewardsOnAMapOpenTheirBusiness() {
        // Set 0.02 away from the default location so that its marker is apart from the others.
        Store.Company c = RewardsRun.company("Tubli Tea", "bh", AppRun.LAT - 0.02, AppRun.LNG - 0.02, "Free tea", false);
        RewardsRun.signIn();
        CheckInsRewardsActivity hub = AppRun.start(AppRun.intent(CheckInsRewardsActivity.class));
        hub.findViewById(R.id.action_button).performClick();
        MapView map = AppRun.<OfferMapActivity>startNext().findViewById(R.id.mapview);
        // The tap is repeated inside the wait because the marker may not be placed yet; the loop
        // ends once any activity is waiting to start.
        AppRun.until("the marker", () -> {
            AppRun.tapMap(map, c.lat, c.lng);
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        assertEquals(c.id, AppRun.started(CompanyActivity.class).getStringExtra("comp_id"));
    }
}
