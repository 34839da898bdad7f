/*
 * Robolectric tests for the business profile screen, CompanyActivity, opened through
 * BizRun.profile for a username (or null for a guest) and a business id from the stub server's
 * store. Each test taps a control, then checks the next intent, a dialog, a toast or the
 * server-side effect. Server effects are read back from the shared StubServer store: bookmarks,
 * check-ins, and report records that carry a type, comp_id and extra keys. Tests that edit store
 * records, and the report lookup, lock on the store object. Several tests also recreate an
 * activity part way through, to check that the flow still completes.
 */
package com.selronex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.selronex.android.AppRun;
import com.selronex.android.BizRun;
import com.selronex.android.CheckInsRewardsActivity;
import com.selronex.android.DataResult;
import com.selronex.android.LoginActivity;
import com.selronex.android.OrderWebviewActivity;
import com.selronex.android.PostReviewActivity;
import com.selronex.android.R;
import com.selronex.android.SimpleWebviewActivity;
import com.selronex.android.SimpleWebviewCinemaActivity;
import com.selronex.android.SingleListViewActivity;
import com.selronex.android.camera.MultiplePostPhotoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CompanyTest {

    /**
     * Returns the text AppRun.text collects from a view; the expected strings show each text piece
     * ending in a newline, such as "Gulf Grill House\n".
     */
    private static String shown(Activity screen, int id) {
        return AppRun.text(screen.findViewById(id));
    }

    /**
     * Scans the store's report list while holding the store's lock, the same lock the tests take
     * when they change store records, and matches on type, business id and one extra key. An empty
     * list, or a report missing a key (optString gives ""), gives false unless the expected value
     * is "".
     */
    private static boolean reported(String type, String compId, String key, String value) {
        synchronized (StubServer.store()) {
            for (JSONObject r : StubServer.store().reports)
                if (r.optString("type").equals(type) && r.optString("comp_id").equals(compId) && r.optString(key).equals(value))
                    return true;
        }
        return false;
    }

    /**
     * Statistics are reports of type "statistic" whose "what" names the event, for example "view",
     * "call", "direction" or "profile_button_order".
     */
    private static boolean statistic(String compId, String what) {
        return reported("statistic", compId, "what", what);
    }

    /**
     * Finds the info row by its label text, taps it, and lets the resulting work settle before the
     * caller reads AppRun.next().
     */
    private static void infoRow(CompanyActivity profile, String label) {
        AppRun.row((ListView) profile.findViewById(R.id.info_listview), label).performClick();
        AppRun.settle();
    }

    @Test
    public void theProfileShowsTheBusiness() {
        Store.Member reviewer = AppRun.newMember("reviewer");
        synchronized (StubServer.store()) {
            // A rating-4 review by another member is added before the profile opens, so it must
            // appear in the reviews block with its author, "just now", the label "Good" and its
            // text.
            Store.Post p = StubServer.store().newPost(reviewer.id, "4");
            p.review = "Lovely handmade pottery and friendly owners.";
            p.rating = 4;
        }
        CompanyActivity profile = BizRun.profile("sara", "4");
        assertEquals("Bab Al Bahrain Crafts\n", shown(profile, R.id.company_name));
        assertEquals("Gifts & Crafts\n", shown(profile, R.id.company_categories));
        assertEquals("Bab Al Bahrain\n", shown(profile, R.id.company_area));
        assertTrue(shown(profile, R.id.company_opening_hours_button).endsWith("\n09:00 - 21:00\n"));
        assertTrue(shown(profile, R.id.reviews_container_ll).contains("reviewer\njust now\nGood\nLovely handmade pottery"));
        assertTrue(shown(profile, R.id.info_listview).contains("Government Avenue, Manama"));
        // The rating image is checked by the drawable resource it was made from, rating_circle_4.
        assertEquals(R.drawable.rating_circle_4, shadowOf(((ImageView) profile.findViewById(R.id.rating_view)).getDrawable()).getCreatedFromResId());
        assertTrue(statistic("4", "view"));
    }

    @Test
    public void infoRowsMailBrowseCallDirectAndShowHours() {
        CompanyActivity profile = BizRun.profile("sara", "1");
        infoRow(profile, "E-mail");
        // The e-mail row starts a chooser, so the mailto intent is read from its EXTRA_INTENT and
        // not from the started intent itself.
        Intent mail = AppRun.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("hello@gulfgrill.example", mail.getData().getSchemeSpecificPart());
        infoRow(profile, "Website");
        assertEquals(Uri.parse("http://gulfgrill.example"), AppRun.next().getData());
        infoRow(profile, "Address");
        assertEquals(Uri.parse("geo:0,0?q=26.225,50.589"), AppRun.next().getData());
        AppRun.until("the direction statistic", () -> statistic("1", "direction"));

        infoRow(profile, "Phone");
        // A single phone number needs a confirmation dialog and then uses ACTION_CALL, unlike the
        // multi-number picker below, which dials.
        AppRun.confirm();
        Intent call = AppRun.next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+97317000001"), call.getData());
        AppRun.until("the call statistic", () -> statistic("1", "call"));

        infoRow(profile, "Opening hours");
        ListView hours = ShadowDialog.getLatestDialog().findViewById(R.id.simple_listview);
        // The hours dialog lists one row per weekday, so the count is 7.
        assertEquals(7, hours.getAdapter().getCount());
        assertTrue(AppRun.rowsText(hours).contains("Friday\n11:00 - 23:59"));
    }

    @Test
    public void callChoosesOneOfTheNumbers() {
        CompanyActivity profile = BizRun.profile("sara", "2");
        profile.findViewById(R.id.call_btn).performClick();
        // Business 2 has two numbers; picking index 1 must dial the second one, +97333000002, with
        // ACTION_DIAL.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        AppRun.pick(1);
        Intent dial = AppRun.next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+97333000002"), dial.getData());
        AppRun.until("the call statistic", () -> statistic("2", "call"));
    }

    @Test
    public void bookmarkAndUnbookmark() {
        Store.Member m = AppRun.newMember("bookmarker");
        CompanyActivity profile = BizRun.profile(m.username, "4");
        profile.findViewById(R.id.bookmark_btn).performClick();
        // The button's activated state is checked only after the store shows the bookmark, so the
        // UI reflects a finished request.
        AppRun.until("bookmarked", () -> StubServer.store().bookmarked(m.id, "4"));
        assertTrue(profile.findViewById(R.id.bookmark_btn).isActivated());
        // Settling before the second tap means the toggle starts from the bookmarked state and has
        // to send the removal.
        AppRun.settle();
        profile.findViewById(R.id.bookmark_btn).performClick();
        AppRun.until("unbookmarked", () -> !StubServer.store().bookmarked(m.id, "4"));
        assertFalse(profile.findViewById(R.id.bookmark_btn).isActivated());
    }

    @Test
    public void aCheckInIsRefusedFarAwayOrASecondTimeTheSameDay() {
        Store.Member m = AppRun.newMember("checker");
        CompanyActivity far = BizRun.profile(m.username, "3");
        far.findViewById(R.id.checkin_btn).performClick();
        // Business 3 is far from the test location, so the tap shows only a toast and starts no
        // activity (next() is null).
        assertEquals(far.getString(R.string.far_away_to_checkin), ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppRun.next());

        // After a check-in at business 1 today, the profile disables its check-in button, and the
        // other check-in button explains why instead of starting anything.
        AppRun.checkIn(m, "1");
        CompanyActivity again = BizRun.profile(m.username, "1");
        assertFalse(again.findViewById(R.id.checkin_btn).isEnabled());
        again.findViewById(R.id.add_check_in_button).performClick();
        assertEquals(again.getString(R.string.you_checked_in_today), ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppRun.next());
    }

    @Test
    public void guestsAreSentToLogInFirst() {
        // A null username opens the profile as a guest; each of these six buttons must then start
        // LoginActivity.
        CompanyActivity profile = BizRun.profile(null, "1");
        for (int id : new int[]{R.id.bookmark_btn, R.id.checkin_btn, R.id.scan_qr_button, R.id.add_review_btn, R.id.add_photo_btn, R.id.order_btn}) {
            profile.findViewById(id).performClick();
            AppRun.started(LoginActivity.class);
        }
    }

    @Test
    public void writeOrEditAReview() {
        CompanyActivity profile = BizRun.profile("sara", "1");
        // Sara already has a review of business 1, so the label reads edit, yet the intent action
        // stays "add_review".
        assertEquals(profile.getString(R.string.edit_review) + "\n", shown(profile, R.id.add_review_tv));
        profile.findViewById(R.id.add_review_btn).performClick();
        Intent review = AppRun.started(PostReviewActivity.class);
        assertEquals("1", review.getStringExtra("comp_id"));
        assertEquals("c1gulfgrill", review.getStringExtra("uniqid"));
        assertEquals("Gulf Grill House", review.getStringExtra("coName"));
        assertEquals("add_review", review.getStringExtra("action"));
    }

    @Test
    public void addPhotosFromTheCamera() throws Exception {
        CompanyActivity profile = BizRun.profile("sara", "1");
        profile.findViewById(R.id.add_photo_btn).performClick();
        // Choice 0 of the photo-source dialog leads to the camera, whose result file must reach
        // the post screen as a one-element list of paths.
        AppRun.pick(0);
        File shot = AppRun.photograph(profile, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Intent post = AppRun.started(MultiplePostPhotoActivity.class);
        assertEquals(new ArrayList<>(Collections.singletonList(shot.getPath())), post.getSerializableExtra("photos"));
        assertEquals("1", post.getStringExtra("comp_id"));
        assertEquals("c1gulfgrill", post.getStringExtra("uniqid"));
        assertEquals("Manama Souq", post.getStringExtra("location"));
    }

    @Test
    public void aPhotoTakenWhileTheProfileIsRecreatedIsStillPosted() throws Exception {
        CompanyActivity profile = BizRun.profile("sara", "1");
        profile.findViewById(R.id.add_photo_btn).performClick();
        AppRun.pick(0);
        // The profile is recreated while the camera is out, so the photo result reaches a new
        // instance, which must still forward it.
        AppRun.lastStarted.recreate();
        File shot = AppRun.photograph(AppRun.lastStarted.get(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertEquals(new ArrayList<>(Collections.singletonList(shot.getPath())),
                AppRun.started(MultiplePostPhotoActivity.class).getSerializableExtra("photos"));
    }

    @Test
    public void itsReviewsListSurvivesARecreation() {
        BizRun.profile("sara", "1").findViewById(R.id.read_all_reviews).performClick();
        // The reviews list is opened, recreated and then settled; it must show rows again.
        AppRun.start(AppRun.started(SingleListViewActivity.class));
        AppRun.lastStarted.recreate();
        AppRun.settle();
        assertTrue(AppRun.rows(AppRun.lastStarted.get().findViewById(R.id.listview)) > 0);
    }

    @Test
    public void itsPhotosAndReviewsOpen() {
        CompanyActivity profile = BizRun.profile("sara", "1");
        profile.findViewById(R.id.item_1).performClick();
        Intent photos = AppRun.started(SingleListViewActivity.class);
        assertEquals("CompanyActivity", photos.getStringExtra("source"));
        // The list screen reads its query from the DataResult singleton, so the request parameters
        // are checked there: post type and the business id under "cd".
        Map<String, String> params = DataResult.getInstance().getParameters();
        assertEquals("photo", params.get("post_type"));
        assertEquals("1", params.get("cd"));
        profile.findViewById(R.id.read_all_reviews).performClick();
        AppRun.started(SingleListViewActivity.class);
        assertEquals("review", DataResult.getInstance().getParameters().get("post_type"));

        profile.findViewById(R.id.item_4).performClick();
        ListView grid = AppRun.<CompanyPostActivity>start(AppRun.started(CompanyPostActivity.class)).findViewById(R.id.listview_top);
        // The test waits until the grid has data and more than one child, then taps the first view
        // of child 1.
        AppRun.until("the photos grid", () -> AppRun.rows(grid) >= 1 && grid.getChildCount() > 1);
        AppRun.tapOn(((ViewGroup) grid.getChildAt(1)).getChildAt(0));
        AppRun.started(SingleListViewActivity.class);
    }

    @Test
    public void menusAndMoviesOpenTheirPages() {
        CompanyActivity grill = BizRun.profile("sara", "1");
        grill.findViewById(R.id.menu_thumb_1_container).performClick();
        Intent menu = AppRun.started(SimpleWebviewActivity.class);
        assertEquals("company_menu", menu.getStringExtra("action"));
        // Menu thumbnail 1 opens its web page with page=1 for business 1.
        assertTrue(menu.getStringExtra("url").endsWith("web/menu?cd=1&page=1"));

        CompanyActivity hotel = BizRun.profile("sara", "7");
        ViewGroup cards = hotel.findViewById(R.id.movies_container_ll);
        assertEquals(2, cards.getChildCount());
        assertTrue(AppRun.text(cards).startsWith("The Pearl Diver\n7.8\n"));
        cards.getChildAt(0).findViewById(R.id.movie_poster).performClick();
        Intent film = AppRun.started(SimpleWebviewCinemaActivity.class);
        assertEquals("The Pearl Diver", film.getStringExtra("page_title"));
        // A poster opens the film's page with its movie id, and "view all" opens the same path
        // without it.
        assertTrue(film.getStringExtra("url").endsWith("web/movies?cd=7&movie=1"));
        hotel.findViewById(R.id.view_all_movies_tv).performClick();
        assertTrue(AppRun.started(SimpleWebviewCinemaActivity.class).getStringExtra("url").endsWith("web/movies?cd=7"));
    }

    @Test
    public void itsRewardsListed() {
        CompanyActivity profile = BizRun.profile("sara", "1");
        assertEquals("Free burger\n50 points\nFree soft drink\n20 points\n", AppRun.rowsText(profile.findViewById(R.id.rewards_listview)));
        profile.findViewById(R.id.view_all_earned).performClick();
        assertEquals("myRewards", AppRun.started(CheckInsRewardsActivity.class).getStringExtra("open_activity_tab"));
    }

    @Test
    public void regularVisitorsOpenTheirProfiles() {
        Store.Member regular = AppRun.newMember("regular");
        regular.fname = "Reg";
        regular.lname = "Ular";
        // Three check-ins are moved back 2, 3 and 4 days (172800000, 259200000 and 345600000 ms),
        // so they count as past visits and not today's; the member then appears as "Reg Ular" from
        // fname and lname.
        for (int i = 0; i < 3; i++) AppRun.checkIn(regular, "6").created -= 86400000L * (i + 2);
        ListView regulars = BizRun.profile("sara", "6").findViewById(R.id.listview_checkin);
        AppRun.row(regulars, "Reg Ular").performClick();
        Intent user = AppRun.started(UserProfileActivity.class);
        assertEquals(regular.id, user.getStringExtra("member_id"));
        assertEquals(regular.uniq, user.getStringExtra("member_uniqid"));
    }

    @Test
    public void theMainButtonOrdersOnline() {
        CompanyActivity profile = BizRun.profile("sara", "1");
        // Business 1's main button reads the online-order label and delivery time; tapping it
        // opens the order page and records a "profile_button_order" statistic.
        assertEquals("Order online\nDelivery in 40 minutes\n", shown(profile, R.id.order_btn));
        profile.findViewById(R.id.order_btn).performClick();
        assertEquals("1", AppRun.started(OrderWebviewActivity.class).getStringExtra("comp_id"));
        AppRun.until("the button statistic", () -> statistic("1", "profile_button_order"));
    }

    @Test
    public void deliveryAppsOrderFromTheirButtons() throws Exception {
        CompanyActivity profile = BizRun.profile("sara", "8");
        assertEquals("Order on Talabat\nOrder on Carriage\n", shown(profile, R.id.talabat_carriage_order_ll));
        profile.findViewById(R.id.order_talabat_btn).performClick();
        // No app is registered for the first delivery button's package, and it opens a market
        // details page.
        assertEquals(Uri.parse("market://details?id=com.example.talabat"), AppRun.next().getData());
        ComponentName carriage = new ComponentName("com.example.carriage", "com.example.carriage.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher activity is registered for the carriage package before its button is tapped;
        // the expected intent is then the order web address built from the business's uniq id.
        shadowOf(profile.getPackageManager()).addActivityIfNotPresent(carriage);
        shadowOf(profile.getPackageManager()).addIntentFilterForActivity(carriage, launcher);
        profile.findViewById(R.id.order_carriage_btn).performClick();
        assertEquals(Uri.parse("https://order.example/carriage/c8fishhouse"), AppRun.next().getData());
    }

    @Test
    public void shareSendsItsText() {
        CompanyActivity profile = BizRun.profile("sara", "1");
        profile.findViewById(R.id.nav_check_in_button).performClick();
        // The share intent is wrapped in a chooser; its text must start with the name and address
        // lines.
        Intent send = AppRun.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Gulf Grill House\nBuilding 120, Road 383, Manama\n"));
    }

    @Test
    public void reportAnError() {
        CompanyActivity profile = BizRun.profile("sara", "5");
        profile.findViewById(R.id.report_error_tv).performClick();
        // The report dialog's first EditText takes the message; after confirming, the report must
        // reach the store and a thanks toast must show.
        AppRun.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("The shop moved to Road 3202");
        AppRun.confirm();
        AppRun.until("the report", () -> reported("error_report", "5", "message", "The shop moved to Road 3202"));
        AppRun.until("the thanks", () -> "Thank you! We will check your report.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void adminPagesForLevelsTwoAndThree() {
        CompanyActivity profile = BizRun.profile("admin", "1");
        Store.Member admin = StubServer.store().byUsername("admin");
        profile.findViewById(R.id.actionbar_button).performClick();
        // For the "admin" member the action bar menu has 3 options: 0 edits, and 2 deletes after a
        // confirmation. Both open web pages whose URLs carry the member's uniq id and key.
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        AppRun.pick(0);
        Intent edit = AppRun.started(SimpleWebviewActivity.class);
        assertEquals("edit_company", edit.getStringExtra("action"));
        assertTrue(edit.getStringExtra("url").endsWith("app/company/action.php?userAction=form&comp_id=1&rq=" + admin.uniq + "&k=" + admin.key + "&lang=en"));
        profile.findViewById(R.id.actionbar_button).performClick();
        AppRun.pick(2);
        AppRun.confirm();
        Intent delete = AppRun.started(SimpleWebviewActivity.class);
        assertEquals("delete_company", delete.getStringExtra("action"));
        assertTrue(delete.getStringExtra("url").contains("company/action.php?userAction=delete&comp_id=1&"));

        Store.Member editor = AppRun.newMember("editor");
        synchronized (StubServer.store()) {
            // The level is changed under the store lock; a level "2" member sees only 2 options,
            // and option 1 is the logo upload page.
            editor.level = "2";
        }
        CompanyActivity edited = BizRun.profile(editor.username, "1");
        edited.findViewById(R.id.actionbar_button).performClick();
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        AppRun.pick(1);
        assertTrue(AppRun.started(SimpleWebviewActivity.class).getStringExtra("url").contains("company/upload_company_logo.php?userAction=form&comp_id=1&"));
    }

    @Test
    public void otherBranchesListedAndOpened() {
        CompanyActivity profile = BizRun.profile("sara", "2");
        profile.findViewById(R.id.view_branches_btn).performClick();
        Intent intent = AppRun.started(BranchesActivity.class);
        // Business 2 belongs to branch group "pearl"; its list must include the Seef branch and
        // leave out Hoora, and row 0 opens business 3.
        assertEquals("pearl", intent.getStringExtra("branch_uid"));
        ListView list = AppRun.<BranchesActivity>start(intent).findViewById(R.id.listview_top);
        AppRun.until("the branches", () -> AppRun.rowsText(list).contains("Pearl Cafe Seef"));
        assertFalse(AppRun.rowsText(list).contains("Pearl Cafe Hoora"));
        AppRun.row(list, 0).performClick();
        assertEquals("3", AppRun.started(CompanyActivity.class).getStringExtra("comp_id"));
    }
}
