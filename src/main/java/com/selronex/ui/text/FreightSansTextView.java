/*
 * Text view that sets its font and an all-caps transformation as it is built: each constructor
 * calls applyTypeface after the superclass has finished setting up. When
 * RegionChecks.isTurkeyOrEastEurope reports the locale's country, the system bold face replaces
 * the semibold asset font loaded through FontLoader.
 */
package com.selronex.ui.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FreightSansTextView extends TextView {

  private static AllCapsTransformation allCapsTransformation;

  public FreightSansTextView(Context context) {
    super(context);
    applyTypeface();
  }

  public FreightSansTextView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    applyTypeface();
  }

  public FreightSansTextView(Context context, AttributeSet attributeSet, int i) {
    super(context, attributeSet, i);
    applyTypeface();
  }

  private void applyTypeface() {
    if (RegionChecks.isTurkeyOrEastEurope(getContext())) {
      setTypeface(Typeface.DEFAULT_BOLD);
    } else {
      setTypeface(FontLoader.loadSemiboldFont(getResources()));
    }

    setTransformationMethod(getAllCapsTransformation());
  }

  /**
   * One transformation is created, with the first view's context, and shared by every later
   * instance through the static field.
   */
  private AllCapsTransformation getAllCapsTransformation() {
    if (allCapsTransformation == null) {
      allCapsTransformation = new AllCapsTransformation(getContext());
    }
    return allCapsTransformation;
  }
}
