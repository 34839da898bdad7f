/*
 * Stand-in for GPUImage's GPUImageSharpenFilter (an OpenGL renderer these machines lack). It keeps
 * its sharpness; the image is left unchanged (see GPUImageFilter).
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSharpenFilter extends GPUImageFilter {
    private final float sharpness;

    public GPUImageSharpenFilter(float sharpness) {
        this.sharpness = sharpness;
    }
}
