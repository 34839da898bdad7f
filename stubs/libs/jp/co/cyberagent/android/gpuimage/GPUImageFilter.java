/*
 * Stand-in for GPUImage's GPUImageFilter (an OpenGL image-filter renderer these machines lack).
 * A filter here is only a marker of the chosen effect: the stand-in GPUImageView and GPUImage
 * show and save the bitmap unchanged, whatever the filter.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
    public GPUImageFilter() {
    }
}
