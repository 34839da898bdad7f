package com.selronex.ui;

import android.widget.AbsListView;

/**
 * A screen with a header shared by the lists of its tabs: told how each tab's list scrolls, and
 * asks a tab to line its list up with the header.
 */
public interface ScrollTabHolder {

    void adjustScroll(int scrollHeight);

    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition);
}
