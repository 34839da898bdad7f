/*
 * Stand-in for android-maps-utils' IconGenerator (Google Maps utilities, which need Play
 * services' map renderer): makes a marker image by drawing a view into a Bitmap. makeIcon puts
 * its text into the first TextView of the content view (a plain TextView when none was set),
 * measures and lays the view out at its wanted size, and draws it.
 */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IconGenerator {
    private final Context context;
    private View contentView;

    public IconGenerator(Context context) {
        this.context = context;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public Bitmap makeIcon(CharSequence text) {
        if (contentView == null) {
            contentView = new TextView(context);
        }
        TextView textView = firstTextView(contentView);
        if (textView != null) {
            textView.setText(text);
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(unspecified, unspecified);
        int width = Math.max(1, contentView.getMeasuredWidth());
        int height = Math.max(1, contentView.getMeasuredHeight());
        contentView.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        contentView.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static TextView firstTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = firstTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
