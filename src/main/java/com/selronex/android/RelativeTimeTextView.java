package com.selronex.android;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows how long ago its reference time was ("5 min. ago") and keeps that up to date each minute
 * while it is on screen. Without a reference time it shows the text it is given.
 */
public class RelativeTimeTextView extends TextView {

    private long referenceTime = -1;

    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            updateText();
            postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
        }
    };

    public RelativeTimeTextView(Context context) {
        super(context);
    }

    public RelativeTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The time, in milliseconds since 1970, to count from. */
    public void setReferenceTime(long referenceTime) {
        this.referenceTime = referenceTime;
        removeCallbacks(updater);
        updateText();
        if (isAttachedToWindow()) {
            postDelayed(updater, DateUtils.MINUTE_IN_MILLIS);
        }
    }

    private void updateText() {
        long now = System.currentTimeMillis();
        setText(DateUtils.getRelativeTimeSpanString(Math.min(referenceTime, now), now,
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (referenceTime >= 0) {
            removeCallbacks(updater);
            postDelayed(updater, DateUtils.MINUTE_IN_MILLIS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(updater);
        super.onDetachedFromWindow();
    }
}
