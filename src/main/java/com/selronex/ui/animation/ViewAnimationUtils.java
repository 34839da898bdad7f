package com.selronex.ui.animation;

import android.animation.Animator;
import android.view.View;

/**
 * The circular reveal of a view, as the platform draws it.
 */
public class ViewAnimationUtils {

    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }
}
