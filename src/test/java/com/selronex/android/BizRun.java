package com.selronex.android;

import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Helpers of the search, category and business tests: the Search tab, a business's profile, a map's markers. */
public final class BizRun {

    private BizRun() {
    }

    /** Starts the app for a returning member (or a guest when null) and opens the Search tab. */
    public static MainSearchActivity searchTab(String member) {
        MainActivity main = AppRun.startMain(member);
        return AppRun.tab(main, R.id.tab_all, "recent");
    }

    /** Starts the app for a returning member (or a guest when null) and opens a business's profile as the lists do. */
    public static CompanyActivity profile(String member, String compId) {
        AppRun.startMain(member);
        return AppRun.business(StubServer.store().companies.get(compId));
    }

    /** Taps a tab of the Search tab's strip (0 businesses, 1 tags, 2 people). */
    public static void tab(MainSearchActivity search, int position) {
        ((ViewGroup) ((ViewGroup) search.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(position).performClick();
        AppRun.settle();
    }

    /** The markers a map view shows (its map keeps them). */
    @SuppressWarnings("unchecked")
    public static List<Marker> markers(MapView view) {
        try {
            GoogleMap map = AppRun.map(view);
            Method markers = GoogleMap.class.getDeclaredMethod("markers");
            markers.setAccessible(true);
            return new ArrayList<>(((Map<Marker, ?>) markers.invoke(map)).keySet());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
