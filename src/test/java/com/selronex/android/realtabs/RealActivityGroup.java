package com.selronex.android.realtabs;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;


/** Replaces ShadowActivityGroup (whose getCurrentActivity() returns a test-set field, not the LocalActivityManager's). */
@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ChildAwareShadowActivity {}
