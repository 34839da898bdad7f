package com.selronex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.tabs.TabGroupActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Store;
import stubserver.StubServer;

/** Helpers of the search, category and business tests: the tabs' screens, list rows and their text. */
public final class BizRun {

    private BizRun() {
    }

    /** Starts the app for a returning member (or a guest when null) and opens the Search tab. */
    public static MainSearchActivity searchTab(String member) {
        MainActivity main = startMain(member);
        main.findViewById(R.id.tab_all).performClick();
        AppRun.settle();
        return (MainSearchActivity) ((TabGroupActivity) main.getLocalActivityManager().getActivity("recent")).getCurrentActivity();
    }

    /** Starts the app for a returning member (or a guest when null); what it started on its own is dropped. */
    public static MainActivity startMain(String member) {
        AppRun.serve();
        if (member == null) AppRun.returningGuest();
        else AppRun.returningMember(member);
        MainActivity main = (MainActivity) AppRun.startMain();
        while (next() != null) ;
        return main;
    }

    /** Starts the app and opens a business's profile as the business lists do (their row's extras). */
    public static CompanyActivity profile(String member, String compId) {
        startMain(member);
        Store.Company c = StubServer.store().companies.get(compId);
        CompanyActivity profile = start(CompanyActivity.class, new Intent(RuntimeEnvironment.getApplication(), CompanyActivity.class)
                .putExtra("uniqid", c.uniq).putExtra("comp_id", c.id).putExtra("coName", c.name)
                .putExtra("image", StubServer.store().url(c.image)));
        until("the profile", () -> profile.findViewById(R.id.loading_progress_fl).getVisibility() == View.GONE);
        return profile;
    }

    /**
     * AppRun.until with the device's clock running: the main looper's clock moves on 50 ms a turn,
     * so that work the app posts with a delay comes due.
     */
    public static void until(String what, java.util.function.BooleanSupplier condition) {
        AppRun.until(what, () -> {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** A member made for one test, who has logged in on this device before. */
    public static Store.Member newMember(String username) {
        synchronized (StubServer.store()) {
            StubServer.store().newMember(username + "@mail.example", username, username + "pw");
        }
        return AppRun.returningMember(username);
    }

    /** The fragment of a pager page of the Search tab (0 businesses, 1 tags, 2 people). */
    public static <T extends Fragment> T page(FragmentActivity search, Class<T> cls) {
        for (Fragment f : search.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    /** Taps a tab of the Search tab's strip (0 businesses, 1 tags, 2 people). */
    public static void tab(MainSearchActivity search, int position) {
        ((ViewGroup) ((ViewGroup) search.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(position).performClick();
        AppRun.settle();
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

    /** The text of every row of a list, one row a line. */
    public static String rowsText(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows(list); i++) out.append(text(row(list, i)).replace('\n', ' ')).append('\n');
        return out.toString();
    }

    /** The text of the visible TextViews under a view, attached to a window or not. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The activity the app asked to start next, as an Intent (null when none). */
    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts an activity with the Intent its caller built, and lets its first requests come back. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        AppRun.settle();
        return a;
    }

    /** The markers a map view shows (its stand-in map keeps them). */
    @SuppressWarnings("unchecked")
    public static java.util.List<Marker> markers(MapView view) throws Exception {
        return new java.util.ArrayList<>(((java.util.Map<Marker, ?>) call(map(view), "markers")).keySet());
    }

    /** A finger tap on a marker of a map view. */
    public static void tap(MapView view, Marker marker) throws Exception {
        RectF r = (RectF) call(map(view), "markerRect", marker);
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
    }

    /** Where a map view's camera is. */
    public static com.google.android.gms.maps.model.CameraPosition camera(MapView view) throws Exception {
        return ((com.google.android.gms.maps.GoogleMap) map(view)).getCameraPosition();
    }

    private static Object map(MapView view) throws Exception {
        java.lang.reflect.Field f = MapView.class.getDeclaredField("map");
        f.setAccessible(true);
        return f.get(view);
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }
}
