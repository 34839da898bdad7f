/*
 * onDraw fits the largest square inside the padding and centres it. It draws the full background
 * ring and then an arc for progress on top; the setters only store a value and redraw.
 */
package com.selronex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to max.
 */
public class CircularProgressBar extends View {

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = 0;
    private int max = 100;

    public CircularProgressBar(Context context) {
        super(context);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Both rings are 4 dp wide.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(stroke);
        bgPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.GRAY);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setBgColor(int color) {
        bgPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = bgPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        // Insetting by half the stroke keeps the ring inside the square. In a 200 by 100 view with
        // no padding and an 8-pixel stroke, the square is 100 wide at left 50, and the oval is 54,
        // 4, 146, 96.
        oval.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawOval(oval, bgPaint);
        // -90 starts at twelve o'clock and a positive sweep runs clockwise. Progress 30 of 120
        // sweeps 90 degrees, progress above max draws a full ring, and a max of 0 or less draws
        // only the background.
        if (max > 0) {
            canvas.drawArc(oval, -90, 360f * Math.min(progress, max) / max, false, progressPaint);
        }
    }
}
