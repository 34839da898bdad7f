/*
 * Stand-in for GPUImage's GPUImageFilter (an OpenGL image-filter renderer these machines lack).
 * A filter here only marks the chosen effect: the stand-in GPUImageView shows and saves the
 * bitmap unchanged, whatever the filter.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
}
