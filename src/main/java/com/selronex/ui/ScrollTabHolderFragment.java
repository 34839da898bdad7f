package com.selronex.ui;

import androidx.fragment.app.Fragment;

/**
 * A tab under a shared header: it reports its list's scrolling to mScrollTabHolder.
 */
public abstract class ScrollTabHolderFragment extends Fragment implements ScrollTabHolder {

    protected ScrollTabHolder mScrollTabHolder;
}
