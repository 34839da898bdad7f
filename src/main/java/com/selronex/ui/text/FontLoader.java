/*
 * Loads two typefaces from the app's assets on first request and keeps each in a static field, so
 * every later call for the same weight returns that one instance without reading the asset again.
 */
package com.selronex.ui.text;

import android.content.res.Resources;
import android.graphics.Typeface;

/**
 * Handles loading and caching of fonts.
 */
public final class FontLoader {

  private static Typeface lightFont;
  private static Typeface semiboldFont;

  public static Typeface loadLightFont(Resources resources) {
    if (lightFont == null) {
      lightFont = Typeface.createFromAsset(resources.getAssets(), "FreigSanProLig.otf");
    }
    return lightFont;
  }

  public static Typeface loadSemiboldFont(Resources resources) {
    if (semiboldFont == null) {
      semiboldFont = Typeface.createFromAsset(resources.getAssets(), "FreigSanProSem.otf");
    }
    return semiboldFont;
  }
}
