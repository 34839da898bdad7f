/*
 * Forwards each scroll of this view to at most one callback: after the platform handles the
 * scroll, onScrollChanged passes the new horizontal and vertical offsets to whatever
 * setOnScrollChangedCallback stored last.
 */
package com.selronex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a callback each time it scrolls.
 */
public class ObservableScrollView extends ScrollView {

    private OnScrollChangedCallback callback;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first, so its own scroll handling is done before the callback hears
        // of it; with no callback set, the scroll is simply not reported.
        super.onScrollChanged(l, t, oldl, oldt);
        if (callback != null) {
            callback.onScroll(l, t);
        }
    }
}
