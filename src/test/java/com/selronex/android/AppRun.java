package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.selronex.android.activity.CompanyActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Runs the app here as a device would: stubs/server on a loopback port (the setting
 * "selronex.server" points the app at it), a location fix, the permissions the app asks for,
 * the main looper turning while the server's replies come back, and the screens' views and text.
 */
public final class AppRun {

    public static final double LAT = 26.2235, LNG = 50.5876;

    private AppRun() {
    }

    /** Starts stubs/server (once per run) and gives the device a fix and the app its permissions. */
    public static String serve() {
        String base = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        return base;
    }

    /** A device that has run the app before: the language chosen and the first guest screens seen. */
    public static void returningGuest() {
        prefs().edit().putString("lang", "en").putString("first_time_guest", "1").commit();
    }

    /**
     * A device where a seed member (sara, omar, admin) has logged in before: the session the app
     * keeps in "userIDS", which MainActivity checks again with the server when it starts.
     */
    public static Store.Member returningMember(String username) {
        Store.Member m = StubServer.store().byUsername(username);
        prefs().edit().putString("lang", "en").putString("first_time_guest", "1").putString("member_uniqID", m.uniq)
                .putString("member_id", m.id).putString("username", m.username).putString("email", m.email)
                .putString("k", m.key).commit();
        return m;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userIDS", Context.MODE_PRIVATE);
    }

    /** Starts the launcher (MainActivity) as Android does, and lets its first requests come back. */
    public static <T extends Activity> T startMain() {
        return AppRun.<T>launch().get();
    }

    /** Starts the launcher as startMain does, keeping its controller (to hand it new intents as Android does). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<T> main = Robolectric.buildActivity((Class<T>) activity(launch), launch).setup();
        settle();
        return main;
    }

    private static Class<?> activity(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The server running and the launcher started on the device of a member who has logged in
     * before (a returning guest for null); what the app starts on its own at the start is dropped.
     */
    public static <T extends Activity> T startMain(String member) {
        serve();
        if (member == null) returningGuest();
        else returningMember(member);
        T main = startMain();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    /** Turns the main looper until the condition holds (10 s at most). */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            pause(20);
        }
    }

    /** Turns the main looper for a while, so that requests already sent come back. */
    public static void settle() {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            pause(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The activity the app asked Android to start next, started as Android would (null when none). */
    public static <T extends Activity> T startNext() {
        Intent next = next();
        return next == null ? null : start(next);
    }

    /** The controller of the activity start last started, to recreate it as Android does on rotation. */
    public static ActivityController<? extends Activity> lastStarted;

    /** Starts the activity an Intent names, as Android does, and lets its first requests come back. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        ActivityController<T> started = Robolectric.buildActivity((Class<T>) activity(intent), intent).setup();
        lastStarted = started;
        settle();
        return started.get();
    }

    /** An Intent for one of the app's activities. */
    public static Intent intent(Class<? extends Activity> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /** The Intent the app asked Android to start next (null when none). */
    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The Intent the app asked Android to start next, which must be for that activity. */
    public static Intent started(Class<? extends Activity> cls) {
        Intent next = next();
        assertEquals(cls.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** The screen a tab of the launcher shows now ("home", "recent", "latest", "profile"). */
    @SuppressWarnings({"unchecked", "deprecation"})
    public static <T extends Activity> T tab(Activity main, String tag) {
        return (T) ((ActivityGroup) ((ActivityGroup) main).getLocalActivityManager().getActivity(tag)).getCurrentActivity();
    }

    /** Taps a tab's button (R.id.tab_home, tab_all, tab_activity, tab_profile) and returns the screen the tab shows. */
    public static <T extends Activity> T tab(Activity main, int button, String tag) {
        main.findViewById(button).performClick();
        settle();
        return tab(main, tag);
    }

    /** A business's profile, opened as the business lists open it, once it has loaded. */
    public static <T extends Activity> T business(Store.Company c) {
        T profile = start(intent(CompanyActivity.class).putExtra("uniqid", c.uniq)
                .putExtra("comp_id", c.id).putExtra("coName", c.name).putExtra("image", StubServer.store().url(c.image)));
        until("the profile", () -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // the profile shows its details after a delay
            return profile.findViewById(R.id.loading_progress_fl).getVisibility() == View.GONE;
        });
        return profile;
    }

    /** The fragment of that class an activity holds (null when none). */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    /** Types text into a field of the activity, in place of what it held. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The rows a list shows now, headers and footers left out. */
    public static int rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a == null ? 0 : a.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** A row as the list's adapter makes it (position counted without headers). */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    /** The first row whose text holds the given text, or -1. */
    public static int rowWith(ListView list, String text) {
        for (int i = 0; i < rows(list); i++) if (text(row(list, i)).contains(text)) return i;
        return -1;
    }

    /** The row whose text holds the given text, once the list shows it. */
    public static View row(ListView list, String text) {
        until("a row with " + text, () -> rowWith(list, text) >= 0);
        return row(list, rowWith(list, text));
    }

    /** The text of a list's rows, one row after the other. */
    public static String rowsText(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows(list); i++) out.append(text(row(list, i)));
        return out.toString();
    }

    /** The text of the visible TextViews under a view, attached to a window or not, one per line. */
    public static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        String out = view instanceof TextView && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + "\n" : "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out += text(((ViewGroup) view).getChildAt(i));
        return out;
    }

    /** The first view of a type under root (e.g. a dialog's text field or list). */
    public static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Picks an item of the list dialog shown last. */
    public static void pick(int position) {
        ListView list = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** Taps the positive button of the dialog shown last. */
    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
    }

    /** The message of the dialog shown last, "" when none is showing. */
    public static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** The camera's part: the picture, written where the app asked, handed back to the activity that asked; returns the file. */
    public static File photograph(Activity asker, Bitmap picture) throws Exception {
        Intent camera = shadowOf(asker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(asker).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
        return file;
    }

    /** A finger's tap at (x, y) on a view. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger's tap in the middle of a shown view, given to its window: what stands on top there gets it. */
    public static void tapOn(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        tap(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        settle();
    }

    /** The map a map view shows. */
    public static GoogleMap map(MapView view) {
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /** A tap on a map view just above the point (lat, lng), where a marker put there stands. */
    public static void tapMap(MapView view, double lat, double lng) {
        CameraPosition camera = map(view).getCameraPosition();
        double world = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        tap(view, (float) (view.getWidth() / 2.0 + (lng - camera.target.longitude) / 360 * world),
                (float) (view.getHeight() / 2.0 + (mercator(lat) - mercator(camera.target.latitude)) * world) - 10);
    }

    private static double mercator(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** A member made for one test (password: username + "1234"). */
    public static Store.Member newMember(String username) {
        Store s = StubServer.store();
        synchronized (s) {
            return s.newMember(username + "@mail.example", username, username + "1234");
        }
    }

    /** A new business in Bahrain at the point (lat, lng). */
    public static Store.Company company(String name, double lat, double lng) {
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
            c.lat = lat;
            c.lng = lng;
            c.qr = Store.qrCode(c);
            c.created = Store.now();
            s.companies.put(c.id, c);
            return c;
        }
    }

    /** A check-in of the member at a business, as the server keeps it. */
    public static Store.CheckIn checkIn(Store.Member m, String compId) {
        Store s = StubServer.store();
        synchronized (s) {
            Store.CheckIn c = new Store.CheckIn();
            c.id = s.nextId();
            c.memberId = m.id;
            c.compId = compId;
            c.comment = "";
            c.qr = "";
            c.created = Store.now();
            s.checkIns.add(c);
            return c;
        }
    }

    /** A view by id anywhere under root, inside the tab groups' embedded windows too. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, int id) {
        if (root.getId() == id) return (T) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id);
                if (found != null) return (T) found;
            }
        }
        return null;
    }

    /** The text of every shown TextView under root, one per line. */
    public static String shownText(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Saves what the activity shows as a PNG. */
    public static void snap(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Picks a suggestion of the field's drop-down, which puts it in the text as a tapped row does. */
    public static void pickSuggestion(AutoCompleteTextView field, String suggestion) {
        ReflectionHelpers.callInstanceMethod(AutoCompleteTextView.class, field, "replaceText",
                ReflectionHelpers.ClassParameter.from(CharSequence.class, suggestion));
    }
}
