package com.selronex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;

import stubserver.Store;
import stubserver.StubServer;

/** Helpers of the posting tests (reviews, photos, the business lists). */
final class PostRun {

    private PostRun() {
    }

    /** The row of the list (the business list's results by default) that shows the text, once it has come. */
    static View row(Activity activity, String text) {
        return row((AdapterView<?>) activity.findViewById(R.id.listview_result), text);
    }

    static View row(AdapterView<?> list, String text) {
        View[] found = new View[1];
        AppRun.until("a row with " + text, () -> {
            Adapter adapter = list.getAdapter();
            if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View v = adapter.getView(i, null, (ViewGroup) list);
                if (texts(v).contains(text)) {
                    found[0] = v;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** All the text under the view, shown or not. */
    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View fragmentView(FragmentActivity activity, Class<? extends Fragment> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) return f.getView();
        fail("no " + cls.getSimpleName());
        return null;
    }

    /** The next started activity of that class (those started before it are passed over). */
    static Intent started(Class<? extends Activity> cls) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        fail("not started: " + cls.getSimpleName());
        return null;
    }

    static Store.Post reviewOf(Store.Member m, String compId) {
        Store s = StubServer.store();
        synchronized (s) {
            for (Store.Post p : s.posts.values())
                if (p.memberId.equals(m.id) && p.compId.equals(compId) && !p.review.isEmpty()) return p;
        }
        return null;
    }
}
