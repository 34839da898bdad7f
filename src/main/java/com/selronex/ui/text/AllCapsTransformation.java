package com.selronex.ui.text;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

/**
 * Shows a view's text in capitals, in the locale of the context it was built with.
 */
public class AllCapsTransformation implements TransformationMethod {

  private final Locale locale;

  public AllCapsTransformation(Context context) {
    locale = context.getResources().getConfiguration().locale;
  }

  @Override
  public CharSequence getTransformation(CharSequence source, View view) {
    return source == null ? null : source.toString().toUpperCase(locale);
  }

  @Override
  public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
  }
}
