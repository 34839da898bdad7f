package com.selronex.ui;

/**
 * Told the new scroll position of an ObservableScrollView.
 */
public interface OnScrollChangedCallback {
    void onScroll(int l, int t);
}
