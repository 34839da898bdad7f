/*
 * Replacement for Android-Image-Cropper's CropImageView (that library is served only against the
 * old support library): shows an image with a crop window and crops it for real with
 * android.graphics. The image is loaded from its Uri on a worker thread (scaled down by powers of
 * two to at most 2048 px a side). The crop window starts as the whole image, or as the largest
 * centred box of the aspect ratio when the ratio is fixed; a drag inside it moves it and a drag
 * from a corner resizes it (keeping a fixed ratio). rotateImage turns the image. The crop is made
 * on a worker thread and handed to the listener on the main thread (a null bitmap when no image
 * was loaded). No auto-zoom.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

public class CropImageView extends View {

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /**
     * Carries only the bitmap, and a crop with no image or an empty window gives a null bitmap
     * with no error, whereas the library's CropResult also offers getError and getUri.
     */
    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    private RectF crop;
    private boolean fixedAspectRatio;
    private int aspectX = 1, aspectY = 1;
    private OnCropImageCompleteListener listener;
    private int corner = -1;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A load that fails is only logged by decode and leaves bitmap null, so the view stays blank;
     * the library instead reports the error to its OnSetImageUriCompleteListener, which has no
     * counterpart here.
     */
    public void setImageUriAsync(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = decode(uri);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        bitmap = loaded;
                        resetCrop();
                    }
                });
            }
        }).start();
    }

    /**
     * Ignored, since this view never zooms; in the library, auto-zoom (when on) zooms in on a
     * small crop window and out again.
     */
    public void setAutoZoomEnabled(boolean enabled) {
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        aspectX = aspectRatioX;
        aspectY = aspectRatioY;
        fixedAspectRatio = true;
        resetCrop();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        resetCrop();
    }

    /**
     * The crop window goes back to its starting box after the turn, whereas the library turns the
     * current crop window along with the image.
     */
    public void rotateImage(int degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        resetCrop();
    }

    public void getCroppedImageAsync() {
        final Bitmap source = bitmap;
        final Rect rect = new Rect();
        if (crop != null) {
            crop.round(rect);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap cropped = source == null || rect.isEmpty() ? null
                        : Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCropImageComplete(CropImageView.this, new CropResult(cropped));
                        }
                    }
                });
            }
        }).start();
    }

    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = getContext().getContentResolver().openInputStream(uri);
            Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return decoded;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void resetCrop() {
        if (bitmap != null) {
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            if (fixedAspectRatio) {
                float ratio = (float) aspectX / aspectY;
                if (w / h > ratio) {
                    w = h * ratio;
                } else {
                    h = w / ratio;
                }
            }
            float left = (bitmap.getWidth() - w) / 2, top = (bitmap.getHeight() - h) / 2;
            crop = new RectF(left, top, left + w, top + h);
        }
        invalidate();
    }

    /** The image's scale and left/top offsets on the view (fit centre). */
    private float[] placement() {
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        return new float[]{scale, (getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || crop == null) {
            return;
        }
        float[] p = placement();
        RectF image = new RectF(p[1], p[2], p[1] + bitmap.getWidth() * p[0], p[2] + bitmap.getHeight() * p[0]);
        RectF window = new RectF(p[1] + crop.left * p[0], p[2] + crop.top * p[0],
                p[1] + crop.right * p[0], p[2] + crop.bottom * p[0]);
        canvas.drawBitmap(bitmap, null, image, paint);
        Paint shade = new Paint();
        shade.setColor(Color.argb(136, 0, 0, 0));
        canvas.drawRect(image.left, image.top, image.right, window.top, shade);
        canvas.drawRect(image.left, window.bottom, image.right, image.bottom, shade);
        canvas.drawRect(image.left, window.top, window.left, window.bottom, shade);
        canvas.drawRect(window.right, window.top, image.right, window.bottom, shade);
        shade.setColor(Color.WHITE);
        shade.setStyle(Paint.Style.STROKE);
        shade.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        canvas.drawRect(window, shade);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || crop == null) {
            return false;
        }
        float[] p = placement();
        float x = (event.getX() - p[1]) / p[0], y = (event.getY() - p[2]) / p[0];
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float reach = 24 * getResources().getDisplayMetrics().density / p[0];
            // Only the four corners can be grabbed to resize, and a touch anywhere else, inside
            // the window or not, drags the whole window; the library also lets a single side be
            // dragged.
            float[][] corners = {{crop.left, crop.top}, {crop.right, crop.top}, {crop.left, crop.bottom}, {crop.right, crop.bottom}};
            corner = -1;
            for (int i = 0; i < 4; i++) {
                if (Math.hypot(x - corners[i][0], y - corners[i][1]) < reach) {
                    corner = i;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (corner < 0) {
                float dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, x - lastX));
                float dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, y - lastY));
                crop.offset(dx, dy);
            } else {
                float ax = corner % 2 == 0 ? crop.right : crop.left, ay = corner < 2 ? crop.bottom : crop.top;
                float px = Math.max(0, Math.min(bitmap.getWidth(), x)), py = Math.max(0, Math.min(bitmap.getHeight(), y));
                float w = Math.max(32, Math.abs(px - ax)), h = Math.max(32, Math.abs(py - ay));
                if (fixedAspectRatio) {
                    float ratio = (float) aspectX / aspectY;
                    w = Math.min(w, h * ratio);
                    h = w / ratio;
                }
                float left = corner % 2 == 0 ? ax - w : ax, top = corner < 2 ? ay - h : ay;
                RectF resized = new RectF(left, top, left + w, top + h);
                if (resized.left >= 0 && resized.top >= 0 && resized.right <= bitmap.getWidth()
                        && resized.bottom <= bitmap.getHeight()) {
                    crop = resized;
                }
            }
            invalidate();
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
