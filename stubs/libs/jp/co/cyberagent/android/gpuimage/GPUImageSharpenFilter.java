/*
 * Stand-in for GPUImage's GPUImageSharpenFilter (an OpenGL renderer these machines lack): the
 * image is left unchanged (see GPUImageFilter).
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSharpenFilter extends GPUImageFilter {

    public GPUImageSharpenFilter(float sharpness) {
    }
}
