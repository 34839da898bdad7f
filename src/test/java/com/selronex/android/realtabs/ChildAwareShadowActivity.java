package com.selronex.android.realtabs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stock ShadowActivity answers getParent() from a field only a test sets (setParent), and its
 * finish() just sets mFinished, never calling mParent.finishFromChild(). For activities embedded
 * by a LocalActivityManager (Activity.attach(..., parent, ...) sets mParent), use the real code.
 * Top-level activities (mParent == null) keep Robolectric's behaviour.
 */
@Implements(Activity.class)
public class ChildAwareShadowActivity extends ShadowActivity {
  @RealObject private Activity real;

  @Implementation
  @Override
  protected Activity getParent() {
    Activity parent = ReflectionHelpers.getField(real, "mParent");
    return parent != null ? parent : super.getParent();
  }

  @Implementation
  @Override
  protected void finish() {
    if (ReflectionHelpers.getField(real, "mParent") != null) {
      reflector(ActivityDirect.class, real).finish(); // real: mParent.finishFromChild(this)
    } else {
      super.finish();
    }
  }

  @ForType(Activity.class)
  interface ActivityDirect {
    @Direct
    void finish();
  }
}
