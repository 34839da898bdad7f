/*
 * Stand-in for GPUImage's GPUImage (an OpenGL image-filter renderer these machines lack). Nothing
 * is rendered, so the image it is given is not kept.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
    }
}
