package com.selronex.ui.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image as wide as its place, and as high as its aspect ratio (width / height) makes it, so
 * the row has its size before the picture has loaded.
 */
public class AspectRatioImageView extends ImageView {

    private float aspectRatio = 0;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, Math.round(width / aspectRatio));
        }
    }
}
