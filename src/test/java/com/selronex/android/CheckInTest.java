/*
 * Exercises check-ins and rewards end to end against the stub server. The tests cover checking in
 * at a business and reading the certificate, and posting a gallery photo from the certificate.
 * They also cover the countdown shown to staff after a reward is redeemed, and a member's own
 * check-in list with its row actions. Each test builds its business and member through RewardsRun
 * and AppRun, then walks the screens by clicking and taking the next started activity. It then
 * checks both what is shown and what the Store recorded. Writes the test makes to the shared Store
 * are done while holding the Store's lock.
 */
package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selronex.android.camera.CropActivity;
import com.selronex.android.camera.MultiplePostPhotoActivity;
import com.selronex.android.camera.MultiplePostPhotoSubmitFragment;
import com.selronex.android.gallery.GalleryActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    @Test
    public void checkInAtABusinessThenSeeTheCertificate() {
        // The business sits 0.004 degrees of latitude from the test location, and its reward is
        // Free latte.
        Store.Company c = RewardsRun.company("Zinj Coffee", "bh", AppRun.LAT + 0.004, AppRun.LNG, "Free latte", false);
        Store.Member m = RewardsRun.signIn();
        AppRun.business(c).findViewById(R.id.checkin_btn).performClick();
        CompanyCheckInActivity checkIn = AppRun.startNext();
        assertEquals(c.name, ((TextView) checkIn.findViewById(R.id.coName)).getText().toString());
        AppRun.type(checkIn, R.id.checkin_comment_edit_text, "Great flat white");
        checkIn.findViewById(R.id.action_button_warp).performClick();
        // The certificate screen is started only after the check-in is sent, so the wait is on a
        // started activity showing up.
        AppRun.until("the certificate", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(checkIn.getString(R.string.check_in_successfull), ShadowToast.getTextOfLatestToast());
        // The newest check-in is the last entry of the Store's list. Its member, business, comment
        // and points are compared with what the screen sent.
        Store.CheckIn x = StubServer.store().checkIns.get(StubServer.store().checkIns.size() - 1);
        assertEquals(m.id + " " + c.id, x.memberId + " " + x.compId);
        assertEquals("Great flat white", x.comment);
        // A single check-in is recorded with 10 points, the same number the certificate shows.
        assertEquals(10, x.points);

        CheckInsCertificateActivity certificate = AppRun.startNext();
        String shown = AppRun.shownText(certificate.getWindow().getDecorView());
        // The whole shown text is passed as the failure message so a miss shows what the screen
        // held.
        assertTrue(shown, shown.contains(c.name) && shown.contains("Lina") && shown.contains("Free latte"));
        assertEquals("10", ((TextView) certificate.findViewById(R.id.points_tv)).getText().toString());
        // the member kept "share on Selronex" on: the scan report keeps the check-in shared
        AppRun.settle();
        assertTrue(x.share);
        certificate.findViewById(R.id.got_it_tv).performClick();
        // Got it leads on to the rewards screen for this business.
        Intent next = AppRun.next();
        assertEquals("CheckInsRewardsActivity", next.getStringExtra("open_activity"));
        assertEquals(c.id, next.getStringExtra("comp_id"));
    }

    @Test
    public void aGalleryPhotoAfterACheckInGoesToTheBusinessThePostShows() throws Exception {
        // One photo is placed in the Camera album, so the gallery grid ends with exactly one tile.
        PostRun.DevicePhotos.install().add("Camera", "kunafa.jpg");
        Store.Company c = RewardsRun.company("Seef Sweets", "bh", AppRun.LAT, AppRun.LNG + 0.004, "Free kunafa", false);
        Store.Member m = RewardsRun.signIn();
        AppRun.business(c).findViewById(R.id.checkin_btn).performClick();
        CompanyCheckInActivity checkIn = AppRun.startNext();
        checkIn.findViewById(R.id.action_button_warp).performClick();
        AppRun.until("the certificate", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        CheckInsCertificateActivity certificate = AppRun.startNext();
        certificate.findViewById(R.id.post_photo_btn).performClick();
        // The button opens a choice dialog, and its second item leads to the gallery.
        AppRun.pick(1);
        GalleryActivity gallery = AppRun.startNext();
        GridView grid = gallery.findViewById(R.id.sdcard);
        AppRun.until("the photo", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // The tile's view is built straight from the adapter and clicked, since the grid may not
        // have laid out its children.
        grid.getAdapter().getView(0, null, grid).performClick();
        CropActivity crop = AppRun.startNext();
        crop.findViewById(R.id.button_next).performClick();
        // The crop screen starts the post screen only after some delay, so the test waits for the
        // started activity.
        AppRun.until("the crop", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        MultiplePostPhotoActivity post = AppRun.startNext();
        post.findViewById(R.id.action_button_warp).performClick();
        AppRun.settle();
        View submit = AppRun.fragment(post, MultiplePostPhotoSubmitFragment.class).getView();
        // The submit fragment preselects the checked-in business, showing its name and then its
        // area.
        assertEquals(c.name + "\n" + c.area + "\n", AppRun.text(submit.findViewById(R.id.selected_businesse_container)));
        submit.findViewById(R.id.action_button_warp).performClick();
        AppRun.until("the upload", () -> PostRun.photoOf(m, "") != null);
        // The uploaded photo is filed under the business from the check-in.
        assertEquals(c.id, PostRun.photoOf(m, "").compId);
    }

    @Test
    public void aRedeemedRewardCountsDownForTheStaff() {
        Store.Company c = RewardsRun.company("Hidd Hummus", "bh", AppRun.LAT, AppRun.LNG - 0.004, "Free hummus", false);
        Store.Member m = RewardsRun.signIn();
        // A redemption is put straight into the Store so the award screen has a record to look up
        // by redemption_uid.
        Store.Redemption r = new Store.Redemption();
        synchronized (StubServer.store()) {
            r.uid = Store.uniq();
            r.memberId = m.id;
            r.compId = c.id;
            // The redemption points at the business's first offer.
            r.offerUid = c.offers.get(0).uid;
            r.points = 20;
            r.created = Store.now();
            StubServer.store().redemptions.add(r);
        }
        // the extras the QR scanner passes after redeeming
        CheckInsCertificateAwardActivity award = AppRun.start(AppRun.intent(CheckInsCertificateAwardActivity.class)
                .putExtra("comp_id", c.id).putExtra("uniqid", c.uniq).putExtra("redemption_uid", r.uid).putExtra("coName", c.name)
                .putExtra("comp_image", StubServer.store().url(c.image)).putExtra("categories", "").putExtra("location", c.area)
                .putExtra("offer_item_reward", "Free hummus").putExtra("offer_scan_required", "20")
                .putExtra("offer_scan_required_text", "20 points").putExtra("reward_date", "1 Jan 2025, 10:00"));
        String shown = AppRun.shownText(award.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Free hummus") && shown.contains("20 points") && shown.contains(c.area));
        // Opening the award screen marks the redemption as shown.
        assertTrue(r.shown);
        TextView left = award.findViewById(R.id.tv_time_remaining);
        // After 61 seconds the remaining time ends in " 58sec".
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(left.getText().toString(), left.getText().toString().endsWith(" 58sec"));
        // Another 60 seconds ends the countdown, and the screen moves on to the myRewards tab of
        // the rewards screen.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Intent next = AppRun.next();
        assertEquals("CheckInsRewardsActivity", next.getStringExtra("open_activity"));
        assertEquals("myRewards", next.getStringExtra("open_activity_tab"));
    }

    @Test
    public void aMembersCheckInsAndWhatARowOffers() {
        // Two businesses at separate coordinates give the list two distinct rows.
        Store.Company a = AppRun.company("Amwaj Grill", 26.29, 50.66);
        Store.Company b = AppRun.company("Budaiya Bakes", 26.2, 50.45);
        Store.Member m = RewardsRun.signIn();
        RewardsRun.checkIn(m, a, 0);
        // The check-in at b is kept so its removal from the Store can be checked.
        Store.CheckIn old = RewardsRun.checkIn(m, b, 0);
        // as the profile opens them after a check-in
        FriendsCheckInsActivity mine = AppRun.start(AppRun.intent(FriendsCheckInsActivity.class)
                .putExtra("member_id", m.id).putExtra("username", m.username).putExtra("fname", m.fname));
        ListView list = mine.findViewById(R.id.listview_top);
        // The list fills after a server answer, so the test waits until both rows are there.
        AppRun.until("check-ins", () -> list.getChildCount() >= 2);
        assertEquals(mine.getString(R.string.check_ins_by_x, m.fname), ((TextView) mine.findViewById(R.id.action_bar_textview_title)).getText());

        // Tapping the second row and choosing the first action opens business a's profile.
        list.getChildAt(1).performClick();
        AppRun.pick(0);
        assertEquals(a.id, AppRun.next().getStringExtra("comp_id"));

        AppRun.row(list, b.name).performClick();
        // The second action, once confirmed, deletes the check-in at b from the server and from
        // the list.
        AppRun.pick(1);
        AppRun.confirm();
        AppRun.until("deleted", () -> !StubServer.store().checkIns.contains(old));
        assertTrue(!AppRun.shownText(list).contains(b.name) && AppRun.shownText(list).contains(a.name));
    }
}
