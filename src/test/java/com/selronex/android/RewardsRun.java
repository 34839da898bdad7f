package com.selronex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.RuntimeEnvironment;

import stubserver.Store;
import stubserver.StubServer;

/** What the check-in, rewards, QR, orders and web-page tests share: a new member signed in, businesses with rewards, photos of QR codes. */
public final class RewardsRun {

    private static int n;
    /** The launcher the last signIn started. */
    public static Activity main;

    private RewardsRun() {
    }

    /** A new member, with the session the app keeps after a login, and the app started (so its statics are that member's). */
    public static Store.Member signIn() {
        AppRun.serve();
        Store.Member m = AppRun.newMember("member" + (++n));
        m.fname = "Lina";
        AppRun.returningMember(m.username);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userIDS", Context.MODE_PRIVATE);
        // The country the language screen chose on the device's first run.
        if (!prefs.contains("current_country_code")) prefs.edit().putString("current_country_code", "bh").commit();
        main = AppRun.startMain();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return m;
    }

    /** A new business with one reward, in the given country, at the given point. */
    public static Store.Company company(String name, String country, double lat, double lng, String reward, boolean isNew) {
        Store.Company c = AppRun.company(name, lat, lng);
        synchronized (StubServer.store()) {
            c.country = country;
            Store.Offer o = new Store.Offer();
            o.uid = Store.uniq();
            o.compId = c.id;
            o.title = reward;
            o.text = reward;
            o.details = reward + ", once a visit.";
            o.points = 20;
            o.value = "1.000";
            o.image = "offer.png";
            o.isNew = isNew;
            c.offers.add(o);
            return c;
        }
    }

    /** A check-in of the member at the business, earning points, as the server keeps it. */
    public static Store.CheckIn checkIn(Store.Member m, Store.Company c, int points) {
        Store.CheckIn x = AppRun.checkIn(m, c.id);
        synchronized (StubServer.store()) {
            x.points = points;
            StubServer.store().join(m.id, c.id);
            return x;
        }
    }

    /** The camera's part: a photo of a QR code holding text, handed back to the activity that asked. */
    public static void photographQr(Activity asker, String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) photo.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
        AppRun.photograph(asker, photo);
    }
}
