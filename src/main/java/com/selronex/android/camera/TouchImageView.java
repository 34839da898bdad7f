/*
 * Holds one matrix as the whole picture transform. fit() resets it to the centred whole picture
 * when the drawable or the view size changes, pinches scale it about the fingers, and one-finger
 * drags translate it. After each scale or drag, keepInside() shifts it back into place. zoom
 * mirrors the matrix scale relative to the fitted one, so fit() resets both together.
 */
package com.selronex.android.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a picture fitted inside the view; two fingers zoom it in (up to four times) and one finger
 * moves the zoomed picture, never past its edges.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * Scale relative to the fitted picture; onScale keeps it between 1 and MAX_ZOOM.
     */
    private float zoom = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so zoom stays in range: at zoom 3 a raw factor 2 becomes 4/3,
                // giving 4; at zoom 1.5 a raw 0.5 becomes 2/3, giving 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /** Back to the whole picture, centred. */
    private void fit() {
        Drawable drawable = getDrawable();
        // With attrs, the ImageView constructor can call setImageDrawable before field
        // initialisers run, so matrix may still be null. A zero size means the view is not yet
        // laid out, and onSizeChanged calls this again.
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        zoom = 1f;
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // There is no pan during a pinch or with several fingers down. The last position
                // still updates below, so the picture does not jump when one finger stays.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInside();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen moves the picture from where it is now.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
        }
        return true;
    }

    /** Centres a picture side smaller than the view, and keeps a larger one over the whole view. */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        // A side no larger than the view is centred; a larger one is pushed until no gap shows.
        // With a view width of 1000, edges 100 and 2100 give dx -100, and edges -1500 and 500 give
        // dx 500.
        float dx = bounds.width() <= getWidth() ? (getWidth() - bounds.width()) / 2 - bounds.left
                : Math.min(0, -bounds.left) + Math.max(0, getWidth() - bounds.right);
        float dy = bounds.height() <= getHeight() ? (getHeight() - bounds.height()) / 2 - bounds.top
                : Math.min(0, -bounds.top) + Math.max(0, getHeight() - bounds.bottom);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
