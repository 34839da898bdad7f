package com.selronex.android.realtabs;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's legacy ShadowTabHost (which fakes addTab/setCurrentTab and never
 * builds tab content) with "no overrides": every TabHost method runs the real framework code.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {}
