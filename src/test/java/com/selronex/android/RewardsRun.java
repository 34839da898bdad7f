package com.selronex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selronex.android.activity.CompanyActivity;

import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;
import stubserver.StubServer;

/** What the check-in, rewards, QR, orders and web-page tests share: a new member signed in, businesses with rewards, screens started as the app starts them. */
public final class RewardsRun {

    private static int n;
    /** The launcher the last signIn started. */
    public static Activity main;

    private RewardsRun() {
    }

    /** A new member, with the session the app keeps after a login, and the app started (so its statics are that member's). */
    public static Store.Member signIn() {
        AppRun.serve();
        Store s = StubServer.store();
        Store.Member m;
        synchronized (s) {
            String name = "g5member" + (++n) + Store.uniq().substring(0, 4);
            m = s.newMember(name + "@mail.example", name, "pass1234");
            m.fname = "Lina";
        }
        AppRun.returningMember(m.username);
        SharedPreferences prefs = app().getSharedPreferences("userIDS", Context.MODE_PRIVATE);
        // The country the language screen chose on the device's first run.
        if (!prefs.contains("current_country_code")) prefs.edit().putString("current_country_code", "bh").commit();
        main = AppRun.startMain();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return m;
    }

    /** A new business with one reward, in the given country, at the given point. */
    public static Store.Company company(String name, String country, double lat, double lng, String reward, boolean isNew) {
        Store s = StubServer.store();
        synchronized (s) {
            Store.Company c = new Store.Company();
            c.id = s.nextId();
            c.uniq = Store.uniq();
            c.name = name;
            c.area = "Area " + c.id;
            c.address = "Road " + c.id;
            c.tel = "+97317000" + c.id;
            c.image = "logo_teal.png";
            c.country = country;
            c.lat = lat;
            c.lng = lng;
            c.qr = Store.qrCode(c);
            c.created = Store.now();
            if (reward != null) {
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
            }
            s.companies.put(c.id, c);
            return c;
        }
    }

    /** A check-in of the member at the business, earning points, as the server keeps it. */
    public static Store.CheckIn checkIn(Store.Member m, Store.Company c, int points) {
        Store s = StubServer.store();
        synchronized (s) {
            Store.CheckIn x = new Store.CheckIn();
            x.id = s.nextId();
            x.memberId = m.id;
            x.compId = c.id;
            x.comment = "";
            x.qr = "";
            x.points = points;
            x.created = Store.now();
            s.checkIns.add(x);
            s.join(m.id, c.id);
            return x;
        }
    }

    /** The business's page, opened as a reward row opens it, once its details are in. */
    public static CompanyActivity business(Store.Company c) {
        CompanyActivity page = start(intent(CompanyActivity.class).putExtra("uniqid", c.uniq).putExtra("comp_id", c.id)
                .putExtra("coName", c.name).putExtra("image", StubServer.store().url(c.image)));
        AppRun.until("the business", () -> AppRun.shownText(page.getWindow().getDecorView()).contains(c.area));
        return page;
    }

    /** The camera's part: a photo of a QR code holding text, written where the app asked, and handed back. */
    public static void photographQr(Activity asker, String text) throws Exception {
        Intent camera = shadowOf(asker).getNextStartedActivityForResult().intent;
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) photo.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
        try (FileOutputStream file = new FileOutputStream(out.getPath())) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        shadowOf(asker).receiveResult(camera, Activity.RESULT_OK, null);
        AppRun.settle();
    }

    /** Starts the screen as Android starts an activity the app asked for, and lets its requests come back. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T a = Robolectric.buildActivity(cls, intent).setup().get();
            AppRun.settle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A finger tap on the map just above the point (lat, lng), where its marker stands, with the map on (cLat, cLng) at zoom. */
    public static void tapMap(View map, double lat, double lng, double cLat, double cLng, int zoom) {
        double world = 256 * map.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
        float x = (float) (map.getWidth() / 2.0 + (lng - cLng) / 360 * world);
        float y = (float) (map.getHeight() / 2.0 + (mercator(lat) - mercator(cLat)) * world) - 10;
        long t = android.os.SystemClock.uptimeMillis();
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    private static double mercator(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** The shown row of the list whose view textId reads text, scrolling the list to it. */
    public static View row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            for (int j = 0; j < list.getChildCount(); j++) {
                TextView t = list.getChildAt(j).findViewById(textId);
                if (t != null && t.getText().toString().equals(text)) return list.getChildAt(j);
            }
        }
        throw new AssertionError("no row " + text);
    }
}
