package com.selronex.ui.colorfilter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An icon tinted with one colour normally and another while pressed; shown at half opacity while
 * disabled. With no colour set the icon keeps its own colours.
 */
public class ColorFilterAlphaImageView extends ImageView {

    private Integer normalColor;
    private Integer activeColor;

    public ColorFilterAlphaImageView(Context context) {
        super(context);
    }

    public ColorFilterAlphaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNormalColorFilter(int color) {
        normalColor = color;
        applyState();
    }

    public void setActiveColorFilter(int color) {
        activeColor = color;
        applyState();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyState();
    }

    private void applyState() {
        Integer color = isPressed() && activeColor != null ? activeColor : normalColor;
        if (color == null) {
            clearColorFilter();
        } else {
            setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        setImageAlpha(isEnabled() ? 255 : 128);
    }
}
