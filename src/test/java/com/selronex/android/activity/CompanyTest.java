package com.selronex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.selronex.android.AppRun;
import com.selronex.android.BizRun;
import com.selronex.android.CheckInsRewardsActivity;
import com.selronex.android.CompanyCheckInActivity;
import com.selronex.android.DataResult;
import com.selronex.android.LoginActivity;
import com.selronex.android.OrderWebviewActivity;
import com.selronex.android.PostReviewActivity;
import com.selronex.android.R;
import com.selronex.android.SimpleWebviewActivity;
import com.selronex.android.SimpleWebviewCinemaActivity;
import com.selronex.android.SingleListViewActivity;
import com.selronex.android.camera.MultiplePostPhotoActivity;
import com.selronex.android.qr.QRCameraActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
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

    private static String shown(Activity screen, int id) {
        return BizRun.text(screen.findViewById(id));
    }

    private static boolean reported(String type, String compId, String key, String value) {
        synchronized (StubServer.store()) {
            for (JSONObject r : StubServer.store().reports)
                if (r.optString("type").equals(type) && r.optString("comp_id").equals(compId) && r.optString(key).equals(value))
                    return true;
        }
        return false;
    }

    private static boolean statistic(String compId, String what) {
        return reported("statistic", compId, "what", what);
    }

    private static Intent started(Class<?> cls) {
        Intent i = BizRun.next();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Picks an item of the dialog shown last (a list dialog). */
    private static void pick(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppRun.settle();
    }

    /** Taps the positive button of the dialog shown last. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
    }

    private static void infoRow(CompanyActivity profile, String label) {
        ListView info = profile.findViewById(R.id.info_listview);
        for (int i = 0; i < info.getAdapter().getCount(); i++) {
            View row = info.getAdapter().getView(i, null, info);
            if (("\n" + BizRun.text(row)).contains("\n" + label + "\n")) {
                row.performClick();
                AppRun.settle();
                return;
            }
        }
        throw new AssertionError("no info row " + label);
    }

    @Test
    public void theProfileShowsTheBusiness() {
        Store.Member reviewer = BizRun.newMember("g2reviewer");
        synchronized (StubServer.store()) {
            Store.Post p = StubServer.store().newPost(reviewer.id, "4");
            p.review = "Lovely handmade pottery and friendly owners.";
            p.rating = 4;
        }
        CompanyActivity profile = BizRun.profile("sara", "4");
        assertEquals("Bab Al Bahrain Crafts\n", shown(profile, R.id.company_name));
        assertEquals("Gifts & Crafts\n", shown(profile, R.id.company_categories));
        assertEquals("Bab Al Bahrain\n", shown(profile, R.id.company_area));
        assertTrue(shown(profile, R.id.company_opening_hours_button).endsWith("\n09:00 - 21:00\n"));
        assertTrue(shown(profile, R.id.reviews_container_ll).contains("g2reviewer\njust now\nGood\nLovely handmade pottery"));
        assertTrue(shown(profile, R.id.info_listview).contains("Government Avenue, Manama"));
        assertEquals(R.drawable.rating_circle_4, shadowOf(((ImageView) profile.findViewById(R.id.rating_view)).getDrawable()).getCreatedFromResId());
        assertTrue(statistic("4", "view"));
    }

    @Test
    public void infoRowsMailBrowseCallDirectAndShowHours() {
        CompanyActivity profile = BizRun.profile("sara", "1");
        infoRow(profile, "E-mail");
        Intent mail = BizRun.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("hello@gulfgrill.example", mail.getData().getSchemeSpecificPart());
        infoRow(profile, "Website");
        assertEquals(Uri.parse("http://gulfgrill.example"), BizRun.next().getData());
        infoRow(profile, "Address");
        assertEquals(Uri.parse("geo:0,0?q=26.225,50.589"), BizRun.next().getData());
        AppRun.until("the direction statistic", () -> statistic("1", "direction"));

        infoRow(profile, "Phone");
        confirm();
        Intent call = BizRun.next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+97317000001"), call.getData());
        AppRun.until("the call statistic", () -> statistic("1", "call"));

        infoRow(profile, "Opening hours");
        ListView hours = ShadowDialog.getLatestDialog().findViewById(R.id.simple_listview);
        assertEquals(7, hours.getAdapter().getCount());
        assertTrue(BizRun.rowsText(hours).contains("Friday 11:00 - 23:59"));
    }

    @Test
    public void callChoosesOneOfTheNumbers() {
        CompanyActivity profile = BizRun.profile("sara", "2");
        profile.findViewById(R.id.call_btn).performClick();
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        pick(1);
        Intent dial = BizRun.next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+97333000002"), dial.getData());
        AppRun.until("the call statistic", () -> statistic("2", "call"));
    }

    @Test
    public void bookmarkAndUnbookmark() {
        Store.Member m = BizRun.newMember("g2bookmarker");
        CompanyActivity profile = BizRun.profile(m.username, "4");
        profile.findViewById(R.id.bookmark_btn).performClick();
        AppRun.until("bookmarked", () -> StubServer.store().bookmarked(m.id, "4"));
        assertTrue(profile.findViewById(R.id.bookmark_btn).isActivated());
        AppRun.settle();
        profile.findViewById(R.id.bookmark_btn).performClick();
        AppRun.until("unbookmarked", () -> !StubServer.store().bookmarked(m.id, "4"));
        assertFalse(profile.findViewById(R.id.bookmark_btn).isActivated());
    }

    @Test
    public void checkInWithinReachOnly() {
        Store.Member m = BizRun.newMember("g2checker");
        CompanyActivity near = BizRun.profile(m.username, "1");
        near.findViewById(R.id.checkin_btn).performClick();
        Intent checkIn = started(CompanyCheckInActivity.class);
        assertEquals("1", checkIn.getStringExtra("comp_id"));
        assertEquals("Gulf Grill House", checkIn.getStringExtra("comp_name"));
        assertEquals(AppRun.LAT, checkIn.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(AppRun.LNG, checkIn.getDoubleExtra("lng", 0), 1e-9);
        assertEquals("1", checkIn.getStringExtra("offer"));
        assertTrue(checkIn.getStringExtra("offer_info").contains("o1burger"));
        assertEquals("Manama Souq", checkIn.getStringExtra("location"));

        CompanyActivity far = BizRun.profile(m.username, "3");
        far.findViewById(R.id.checkin_btn).performClick();
        assertEquals(far.getString(R.string.far_away_to_checkin), ShadowToast.getTextOfLatestToast());
        assertEquals(null, BizRun.next());
    }

    @Test
    public void aSecondCheckInTheSameDayIsRefused() {
        Store.Member m = BizRun.newMember("g2twice");
        synchronized (StubServer.store()) {
            Store.CheckIn c = new Store.CheckIn();
            c.id = StubServer.store().nextId();
            c.memberId = m.id;
            c.compId = "1";
            c.created = Store.now();
            StubServer.store().checkIns.add(c);
        }
        CompanyActivity profile = BizRun.profile(m.username, "1");
        assertFalse(profile.findViewById(R.id.checkin_btn).isEnabled());
        profile.findViewById(R.id.add_check_in_button).performClick();
        assertEquals(profile.getString(R.string.you_checked_in_today), ShadowToast.getTextOfLatestToast());
        assertEquals(null, BizRun.next());
    }

    @Test
    public void guestsAreSentToLogInFirst() {
        CompanyActivity profile = BizRun.profile(null, "1");
        for (int id : new int[]{R.id.bookmark_btn, R.id.checkin_btn, R.id.scan_qr_button, R.id.add_review_btn, R.id.add_photo_btn, R.id.order_btn}) {
            profile.findViewById(id).performClick();
            started(LoginActivity.class);
        }
    }

    @Test
    public void scanQrForItsOffer() {
        CompanyActivity profile = BizRun.profile("sara", "1");
        profile.findViewById(R.id.scan_qr_button).performClick();
        Intent scan = started(QRCameraActivity.class);
        assertEquals("1", scan.getStringExtra("comp_id"));
        assertEquals("Gulf Grill House", scan.getStringExtra("comp_name"));
        assertEquals("A free classic burger", scan.getStringExtra("offer_text"));
        assertTrue(scan.getStringExtra("offer_info").contains("o1burger"));
        assertFalse(scan.getBooleanExtra("show_skip_button", true));
    }

    @Test
    public void writeOrEditAReview() {
        CompanyActivity profile = BizRun.profile("sara", "1");
        assertEquals(profile.getString(R.string.edit_review) + "\n", shown(profile, R.id.add_review_tv));
        profile.findViewById(R.id.add_review_btn).performClick();
        Intent review = started(PostReviewActivity.class);
        assertEquals("1", review.getStringExtra("comp_id"));
        assertEquals("c1gulfgrill", review.getStringExtra("uniqid"));
        assertEquals("Gulf Grill House", review.getStringExtra("coName"));
        assertEquals("add_review", review.getStringExtra("action"));
    }

    @Test
    public void addPhotosFromTheCamera() throws Exception {
        CompanyActivity profile = BizRun.profile("sara", "1");
        profile.findViewById(R.id.add_photo_btn).performClick();
        pick(0);
        Intent camera = BizRun.next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        Intent post = started(MultiplePostPhotoActivity.class);
        assertEquals(new ArrayList<>(java.util.Collections.singletonList(shot.getPath())), post.getSerializableExtra("photos"));
        assertEquals("1", post.getStringExtra("comp_id"));
        assertEquals("c1gulfgrill", post.getStringExtra("uniqid"));
        assertEquals("Manama Souq", post.getStringExtra("location"));
    }

    @Test
    public void itsPhotosAndReviewsOpen() {
        CompanyActivity profile = BizRun.profile("sara", "1");
        profile.findViewById(R.id.item_1).performClick();
        Intent photos = started(SingleListViewActivity.class);
        assertEquals("CompanyActivity", photos.getStringExtra("source"));
        Map<String, String> params = DataResult.getInstance().getParameters();
        assertEquals("photo", params.get("post_type"));
        assertEquals("1", params.get("cd"));
        profile.findViewById(R.id.read_all_reviews).performClick();
        started(SingleListViewActivity.class);
        assertEquals("review", DataResult.getInstance().getParameters().get("post_type"));

        profile.findViewById(R.id.item_4).performClick();
        CompanyPostActivity all = BizRun.start(CompanyPostActivity.class, started(CompanyPostActivity.class));
        ListView grid = all.findViewById(R.id.listview_top);
        AppRun.until("the photos grid", () -> BizRun.rows(grid) >= 1);
    }

    @Test
    public void menusAndMoviesOpenTheirPages() {
        CompanyActivity grill = BizRun.profile("sara", "1");
        grill.findViewById(R.id.menu_thumb_1_container).performClick();
        Intent menu = started(SimpleWebviewActivity.class);
        assertEquals("company_menu", menu.getStringExtra("action"));
        assertTrue(menu.getStringExtra("url").endsWith("web/menu?cd=1&page=1"));

        CompanyActivity hotel = BizRun.profile("sara", "7");
        ViewGroup cards = hotel.findViewById(R.id.movies_container_ll);
        assertEquals(2, cards.getChildCount());
        assertTrue(BizRun.text(cards).startsWith("The Pearl Diver\n7.8\n"));
        cards.getChildAt(0).findViewById(R.id.movie_poster).performClick();
        Intent film = started(SimpleWebviewCinemaActivity.class);
        assertEquals("The Pearl Diver", film.getStringExtra("page_title"));
        assertTrue(film.getStringExtra("url").endsWith("web/movies?cd=7&movie=1"));
        hotel.findViewById(R.id.view_all_movies_tv).performClick();
        assertTrue(started(SimpleWebviewCinemaActivity.class).getStringExtra("url").endsWith("web/movies?cd=7"));
    }

    @Test
    public void itsRewardsListed() {
        CompanyActivity profile = BizRun.profile("sara", "1");
        assertEquals("Free burger 50 points \nFree soft drink 20 points \n", BizRun.rowsText(profile.findViewById(R.id.rewards_listview)));
        profile.findViewById(R.id.view_all_earned).performClick();
        assertEquals("myRewards", started(CheckInsRewardsActivity.class).getStringExtra("open_activity_tab"));
    }

    @Test
    public void regularVisitorsOpenTheirProfiles() {
        Store.Member regular = BizRun.newMember("g2regular");
        synchronized (StubServer.store()) {
            regular.fname = "Reg";
            regular.lname = "Ular";
            for (int i = 0; i < 3; i++) {
                Store.CheckIn c = new Store.CheckIn();
                c.id = StubServer.store().nextId();
                c.memberId = regular.id;
                c.compId = "6";
                c.created = Store.now() - 86400000L * (i + 2);
                StubServer.store().checkIns.add(c);
            }
        }
        CompanyActivity profile = BizRun.profile("sara", "6");
        ListView regulars = profile.findViewById(R.id.listview_checkin);
        assertTrue(BizRun.rowsText(regulars).contains("Reg Ular"));
        String[] rows = BizRun.rowsText(regulars).split("\n");
        int i = 0;
        while (!rows[i].contains("Reg Ular")) i++;
        BizRun.row(regulars, i).performClick();
        Intent user = started(UserProfileActivity.class);
        assertEquals(regular.id, user.getStringExtra("member_id"));
        assertEquals(regular.uniq, user.getStringExtra("member_uniqid"));
    }

    @Test
    public void theMainButtonOrdersOnline() {
        CompanyActivity profile = BizRun.profile("sara", "1");
        assertEquals("Order online\nDelivery in 40 minutes\n", shown(profile, R.id.order_btn));
        profile.findViewById(R.id.order_btn).performClick();
        assertEquals("1", started(OrderWebviewActivity.class).getStringExtra("comp_id"));
        AppRun.until("the button statistic", () -> statistic("1", "profile_button_order"));
    }

    @Test
    public void shareSendsItsText() {
        CompanyActivity profile = BizRun.profile("sara", "1");
        profile.findViewById(R.id.nav_check_in_button).performClick();
        Intent send = BizRun.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Gulf Grill House\nBuilding 120, Road 383, Manama\n"));
    }

    @Test
    public void reportAnError() {
        CompanyActivity profile = BizRun.profile("sara", "5");
        profile.findViewById(R.id.report_error_tv).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        editText(d.getWindow().getDecorView()).setText("The shop moved to Road 3202");
        confirm();
        AppRun.until("the report", () -> reported("error_report", "5", "message", "The shop moved to Road 3202"));
        AppRun.until("the thanks", () -> "Thank you! We will check your report.".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    @Test
    public void adminPagesForLevelsTwoAndThree() {
        CompanyActivity profile = BizRun.profile("admin", "1");
        Store.Member admin = StubServer.store().byUsername("admin");
        profile.findViewById(R.id.actionbar_button).performClick();
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        pick(0);
        Intent edit = started(SimpleWebviewActivity.class);
        assertEquals("edit_company", edit.getStringExtra("action"));
        assertTrue(edit.getStringExtra("url").endsWith("app/company/action.php?userAction=form&comp_id=1&rq=" + admin.uniq + "&k=" + admin.key + "&lang=en"));
        profile.findViewById(R.id.actionbar_button).performClick();
        pick(2);
        confirm();
        Intent delete = started(SimpleWebviewActivity.class);
        assertEquals("delete_company", delete.getStringExtra("action"));
        assertTrue(delete.getStringExtra("url").contains("company/action.php?userAction=delete&comp_id=1&"));

        Store.Member editor = BizRun.newMember("g2editor");
        synchronized (StubServer.store()) {
            editor.level = "2";
        }
        CompanyActivity edited = BizRun.profile(editor.username, "1");
        edited.findViewById(R.id.actionbar_button).performClick();
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        pick(1);
        assertTrue(started(SimpleWebviewActivity.class).getStringExtra("url").contains("company/upload_company_logo.php?userAction=form&comp_id=1&"));
    }

    @Test
    public void otherBranchesListedAndOpened() {
        CompanyActivity profile = BizRun.profile("sara", "2");
        profile.findViewById(R.id.view_branches_btn).performClick();
        Intent intent = started(BranchesActivity.class);
        assertEquals("pearl", intent.getStringExtra("branch_uid"));
        BranchesActivity branches = BizRun.start(BranchesActivity.class, intent);
        ListView list = branches.findViewById(R.id.listview_top);
        AppRun.until("the branches", () -> BizRun.rowsText(list).contains("Pearl Cafe Seef"));
        assertFalse(BizRun.rowsText(list).contains("Pearl Cafe Hoora"));
        BizRun.row(list, 0).performClick();
        assertEquals("3", started(CompanyActivity.class).getStringExtra("comp_id"));
    }
}
