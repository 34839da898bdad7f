/*
 * The Builder collects the count, colour and text size. The constructor measures the text once and
 * fixes the bounds, which an ImageSpan uses as the badge's size in the line. draw() then fills
 * those bounds as a rounded shape and centres the count in it.
 */
package com.selronex.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

/**
 * A round badge with a count in it, to be put into a label as a span.
 */
public class BadgeDrawable extends Drawable {

    /** The one kind of badge the app draws: a count in a round badge. */
    private static final int TYPE_NUMBER = 1;

    private final int type;
    private final String text;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();

    private BadgeDrawable(Builder builder) {
        type = builder.type;
        // number defaults to 0, so a builder without number() shows "0".
        text = String.valueOf(builder.number);
        badgePaint.setColor(builder.badgeColor);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(builder.textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // The badge is 1.2 times the font's line height, and its width is at least that height, so
        // short counts give a circle. If the line height is 28 and "7" measures 13, the height is
        // 34 and the width is max(34, 13 + 17) = 34; "128" measuring 40 gives a pill 57 wide.
        int height = (int) Math.ceil((metrics.descent - metrics.ascent) * 1.2f);
        int width = Math.max(height, (int) Math.ceil(textPaint.measureText(text)) + height / 2);
        setBounds(0, 0, width, height);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // A radius of half the height makes the ends fully round.
        float radius = bounds.height() / 2f;
        canvas.drawRoundRect(new RectF(bounds), radius, radius, badgePaint);
        if (type == TYPE_NUMBER) {
            // textBounds is measured from the baseline, so subtracting its centre puts the middle
            // of the glyphs, not the baseline, at the badge's middle.
            canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - textBounds.exactCenterY(), textPaint);
        }
    }

    /** The badge as a span over one character, ready to be joined to a label. */
    public CharSequence toSpannable() {
        SpannableString spannable = new SpannableString(" ");
        // ALIGN_BASELINE sets the badge's bottom on the text baseline; EXCLUSIVE_EXCLUSIVE keeps
        // text typed next to the space from joining the span.
        spannable.setSpan(new ImageSpan(this, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Override
    public void setAlpha(int alpha) {
        badgePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        badgePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The round ends leave transparent corners.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int type = TYPE_NUMBER;
        private int number;
        private int badgeColor = Color.RED;
        private float textSize = 24;

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder number(int number) {
            this.number = number;
            return this;
        }

        public Builder badgeColor(int badgeColor) {
            this.badgeColor = badgeColor;
            return this;
        }

        public Builder textSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        public BadgeDrawable build() {
            return new BadgeDrawable(this);
        }
    }
}
