/*
 * Tests scanning a business's QR code from three places: a business page, the main screen's free
 * scan, and a reward link in the rewards page. Each test creates a company with a code through
 * RewardsRun.company and signs a member in. It then feeds QRCameraActivity that code with
 * photographQr. Each checks the screen that follows and what the stub store recorded as a
 * check-in, a redemption or a points balance.
 */
package com.selronex.android.qr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selronex.android.AppRun;
import com.selronex.android.CheckInsCertificateAwardActivity;
import com.selronex.android.CheckInsRewardsActivity;
import com.selronex.android.CompanyCheckInActivity;
import com.selronex.android.PostedWebView;
import com.selronex.android.R;
import com.selronex.android.RewardsRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    @Test
    public void scanningABusinessCodeChecksInWithIt() throws Exception {
        // The company is placed 0.005 degrees of latitude away from the device position used in
        // tests.
        Store.Company c = RewardsRun.company("Budaiya Burgers", "bh", AppRun.LAT + 0.005, AppRun.LNG, "Free fries", false);
        Store.Member m = RewardsRun.signIn();
        AppRun.business(c).findViewById(R.id.scan_qr_button).performClick();
        QRCameraActivity scanner = AppRun.startNext();
        // When the scanner is opened from a business page, its skip button must be hidden.
        assertEquals(View.GONE, scanner.findViewById(R.id.qr_skip_button).getVisibility());
        RewardsRun.photographQr(scanner, c.qr);
        CompanyCheckInActivity checkIn = AppRun.startNext();
        assertEquals(c.qr, checkIn.getIntent().getStringExtra("qr_code"));
        assertEquals(checkIn.getString(R.string.scan), ((TextView) checkIn.findViewById(R.id.action_bar_textview_title)).getText().toString());
        checkIn.findViewById(R.id.action_button_warp).performClick();
        // The scan's success is seen through the toast text, which appears after the server call
        // completes.
        AppRun.until("the scan", () -> checkIn.getString(R.string.scan_successful).equals(ShadowToast.getTextOfLatestToast()));
        Store.CheckIn x = StubServer.store().checkIns.get(StubServer.store().checkIns.size() - 1);
        // The newest check-in's member, company and code are joined into one string, so a mismatch
        // shows all three at once.
        assertEquals(m.id + " " + c.id + " " + c.qr, x.memberId + " " + x.compId + " " + x.qr);
    }

    @Test
    public void aFreeScanFindsTheBusinessOfTheCode() throws Exception {
        Store.Company c = RewardsRun.company("Riffa Rolls", "bh", 26.13, 50.55, "Free roll", false);
        RewardsRun.signIn();
        AppRun.find(RewardsRun.main.getWindow().getDecorView(), R.id.menu_item_qr_scan).performClick();
        QRCameraActivity scanner = AppRun.startNext();
        // The free scan passes the device's position to the scanner as lat and lng extras.
        assertEquals(AppRun.LAT, scanner.getIntent().getDoubleExtra("lat", 0), 1e-9);
        assertEquals(AppRun.LNG, scanner.getIntent().getDoubleExtra("lng", 0), 1e-9);
        RewardsRun.photographQr(scanner, c.qr);
        Intent checkIn = AppRun.started(CompanyCheckInActivity.class);
        assertEquals(c.id, checkIn.getStringExtra("comp_id"));
        assertEquals(c.name, checkIn.getStringExtra("comp_name"));
        // The offer extra is "1" for this company.
        assertEquals("1", checkIn.getStringExtra("offer"));
        assertEquals(c.qr, checkIn.getStringExtra("qr_code"));
    }

    @Test
    public void aRewardScanRedeemsTheReward() throws Exception {
        Store.Company c = RewardsRun.company("Isa Town Ices", "bh", AppRun.LAT - 0.005, AppRun.LNG, "Free cone", false);
        Store.Member m = RewardsRun.signIn();
        RewardsRun.checkIn(m, c, 30);
        Store.Offer o = c.offers.get(0);
        CheckInsRewardsActivity hub = AppRun.start(AppRun.intent(CheckInsRewardsActivity.class).putExtra("open_activity_tab", "myRewards"));
        android.webkit.WebView page = hub.findViewById(R.id.webview);
        // The reward link carries the company id, the member's club id at that company, the offer
        // uid, the URL-encoded item name and a quantity of 1.
        PostedWebView.tap(page, "selronex://reward_scan?cd=" + c.id + "&b_ac_id="
                + StubServer.store().club(m.id, c.id).id + "&offer_uid=" + o.uid + "&offer_item=Free%20cone&quantity=1");
        // The link asks for confirmation before the scanner opens.
        AppRun.confirm();
        QRCameraActivity scanner = AppRun.startNext();
        RewardsRun.photographQr(scanner, c.qr);
        AppRun.until("the reward", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent award = AppRun.started(CheckInsCertificateAwardActivity.class);
        assertEquals("Free cone", award.getStringExtra("offer_item_reward"));
        Store.Redemption r = StubServer.store().redemptions.get(StubServer.store().redemptions.size() - 1);
        // The award screen gets the uid of the newest redemption in the store.
        assertEquals(r.uid, award.getStringExtra("redemption_uid"));
        // After the redemption, the store holds 10 points for this member at this company.
        assertEquals(10, StubServer.store().points(m.id, c.id));
    }
}
