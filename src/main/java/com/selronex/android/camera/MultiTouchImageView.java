/*
 * Makes an image view movable by touch. One finger drags it, and two fingers either pinch to scale
 * it or turn to rotate it, through the view's translation, scale and rotation properties. onTouch
 * runs a small state machine in mode (none, drag, zoom) together with the flags isOutSide and
 * isZoomAndRotate. On every two-finger move, isRotate compares both fingers' travel since the
 * second finger went down to choose rotation over pinch. The class handles touches only when set
 * as a view's touch listener, since it implements View.OnTouchListener instead of overriding
 * onTouchEvent.
 */
package com.selronex.android.camera;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class MultiTouchImageView extends ImageView implements View.OnTouchListener {

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    public static int framePos;
    public static String fileNAME;
    /**
     * Finger positions in the order x0, x1, y0, y1, taken when the second finger goes down and
     * left unchanged during the gesture; null outside a two-finger gesture.
     */
    float[] lastEvent = null;
    float startRotation = 0f ;
    float newRot = 0;
    private int mode = NONE;
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Finger spacing at the previous scale step, so each move scales by the change since then
     * rather than since the start.
     */
    float oldDist = 1f;
    /**
     * True from the first two-finger move until the last finger lifts; drag moves are skipped
     * while it is set.
     */
    private boolean isZoomAndRotate;
    /**
     * Set on the last finger up or an outside touch and cleared on the next first-finger press;
     * while set, moves are ignored.
     */
    private boolean isOutSide;
    public MultiTouchImageView(Context context) {
        super(context);
    }
    public MultiTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MultiTouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        // Each touch raises this view above its siblings in the parent's drawing order.
        bringToFront();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY());
                isOutSide = false;
                mode = DRAG;
                lastEvent = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Below 10 px the spacing is too small to divide by reliably, so zoom mode is not
                // entered. The finger positions and start angle are still captured either way.
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    midPoint(mid, event);
                    mode = ZOOM;
                }

                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                startRotation = rotation(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the gesture without going back to drag, so the finger
                // left down does nothing until all fingers lift and a new press starts.
                mode = NONE;
                lastEvent = null;
                break;
            case MotionEvent.ACTION_UP:

                isZoomAndRotate = false;
                isOutSide = true;
                mode = NONE;
                lastEvent = null;
                mode = NONE;
                lastEvent  = null;
                break;
            case MotionEvent.ACTION_OUTSIDE:

                isOutSide = true;
                mode = NONE;
                lastEvent = null;
                mode = NONE;
                lastEvent  = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // getX is in the view's own coordinates, which move with the translation. After
                // each step the finger is therefore back near start, and the difference is only
                // the latest move; e.g. start x 50 and a move to 58 shift the view 8 px right.
                if (!isOutSide) {
                    if (mode == DRAG && !isZoomAndRotate) {
                        isZoomAndRotate = false;
                        float x = event.getX() - start.x;
                        float y = event.getY() - start.y;
                        setTranslationX(x + getTranslationX());
                        setTranslationY(y + getTranslationY());
                    } else if (mode == ZOOM) {
                        // Only exactly two fingers are handled; with a third finger down, zoom
                        // moves are ignored.
                        if (event.getPointerCount() == 2) {
                            isZoomAndRotate = true;
                            if (!isRotate(event)) {
                                float newDist = spacing(event);
                                if (newDist > 10f) {
                                    // Example: spacing going from 100 to 120 at scale 1.5 gives
                                    // 1.8. The same factor goes to both axes, so the image keeps
                                    // its proportions.
                                    float scale = (newDist / oldDist) * getScaleX();
                                    setScaleX(scale);
                                    setScaleY(scale);
                                    oldDist = newDist;
                                }
                            } else {
                                newRot = rotation(event);
                                // Adds the change in the angle of the line between the fingers
                                // since the previous move.
                                setRotation(getRotation() + (newRot - startRotation));
                                startRotation = newRot;
                            }
                        }
                    }
                }
                break;
        }
        new GestureDetector(new MyGestureDectore());

        return true;
    }

    private class MyGestureDectore extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            MultiTouchImageView.this.bringToFront();

            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }
    /**
     * Angle in degrees, from -180 to 180, of the line from finger 1 to finger 0, found with atan2.
     */
    private float rotation(MotionEvent event) {

        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }
    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Counts the gesture as a rotation when the two fingers moved at least 2 px in opposite
     * directions along their dominant axis, across the line between them; moving apart or together
     * along that line is a pinch. Example: with one finger above the other, dx0 = 5 and dx1 = -4
     * with smaller vertical moves returns true. lastEvent must already be set by the second finger
     * going down.
     */
    private boolean isRotate(MotionEvent event) {
        int left = 2;
        int right = -2;
        // Each finger's move is measured from where it was when the second finger went down, not
        // from the previous move, and is cut to whole pixels.
        int dx0 = (int) (event.getX(0) - lastEvent[0]);
        int dy0 = (int) (event.getY(0) - lastEvent[2]);
        int dx1 = (int) (event.getX(1) - lastEvent[1]);
        int dy1 = (int) (event.getY(1) - lastEvent[3]);
        Log.d("dx1 ", dx0 + "");
        Log.d("dx2 ", dx1 + "");
        Log.d("dy1 ", dy0 + "");
        Log.d("dy2 ", dy1 + "");
        boolean fingersSideBySide = Math.abs(lastEvent[0] - lastEvent[1]) > Math.abs(lastEvent[2] - lastEvent[3]);
        if (Math.abs(dx0) > Math.abs(dy0) && Math.abs(dx1) > Math.abs(dy1)) {
            if (fingersSideBySide) {
                return false;
            }
            if (dx0 >= left && dx1 <= right) {
                Log.d("first pointer ", "right");
                return true;
            } else if (dx0 <= right && dx1 >= left) {
                Log.d("first pointer ", "left");
                return true;
            }
        } else {
            if (!fingersSideBySide) {
                return false;
            }
            if (dy0 >= left && dy1 <= right) {
                Log.d("seccond pointer ", "top");
                return true;
            } else if (dy0 <= right && dy1 >= left) {
                Log.d("second pointer ", "bottom");
                return true;
            }
        }
        return false;
    }

}
