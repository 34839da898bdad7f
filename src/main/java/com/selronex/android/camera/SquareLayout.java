/*
 * FrameLayout that measures itself as a square whose side is the smaller of the width and height
 * it is offered.
 */
package com.selronex.android.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareLayout extends FrameLayout {

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // With a ratio of 1, a 1080 by 720 offer clamps the width to 720. Otherwise the height is
        // set to the width, and both sizes are then passed down as EXACTLY.
        int maxWidth = (int) ((1) * height + 0.5);
        int maxHeight = (int) ((1) * width + 0.5);

        if (width > maxWidth) {
            width = maxWidth;
        } else {
            height = maxHeight;
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
