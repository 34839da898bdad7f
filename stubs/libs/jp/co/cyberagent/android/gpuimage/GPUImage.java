/*
 * Stand-in for GPUImage's GPUImage (an OpenGL image-filter renderer these machines lack). It only
 * keeps the bitmap it is given; filters leave images unchanged (see GPUImageFilter).
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    private Bitmap bitmap;

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
