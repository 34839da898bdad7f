package com.selronex.android.realtabs;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Replaces ShadowTabHost.ShadowTabSpec: real TabSpec.setIndicator/setContent (IntentContentStrategy). */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {}
