/*
 * Stand-in for android-maps-utils' IconGenerator (Google Maps utilities, which need Play
 * services' map renderer): makes a marker image by laying out the content view at its wanted size
 * and drawing it into a Bitmap. The app's content view has no text view, so makeIcon's text is
 * not drawn.
 */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class IconGenerator {
    private View contentView;

    public IconGenerator(Context context) {
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public Bitmap makeIcon(CharSequence text) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(unspecified, unspecified);
        int width = Math.max(1, contentView.getMeasuredWidth());
        int height = Math.max(1, contentView.getMeasuredHeight());
        contentView.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        contentView.draw(new Canvas(bitmap));
        return bitmap;
    }
}
