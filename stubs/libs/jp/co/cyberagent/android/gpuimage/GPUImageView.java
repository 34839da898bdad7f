/*
 * Stand-in for GPUImage's GPUImageView (an OpenGL image-filter renderer these machines lack): an
 * ImageView that shows the bitmap it is given. The filter is kept and returned by getFilter, but
 * the image is shown and saved unchanged. saveToPictures writes the bitmap as a JPEG to
 * Pictures/<folder>/<fileName> on a worker thread, has the media scanner add it, and hands the
 * listener the file's Uri on the main thread.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageView extends ImageView {

    public interface OnPictureSavedListener {
        void onPictureSaved(Uri uri);
    }

    private Bitmap bitmap;
    private GPUImageFilter filter;

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public void saveToPictures(final String folderName, final String fileName, final OnPictureSavedListener listener) {
        final Bitmap image = bitmap;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (image == null) {
                    return;
                }
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
                final File file = new File(folder, fileName);
                try {
                    folder.mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, null, null);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPictureSaved(Uri.fromFile(file));
                    }
                });
            }
        }).start();
    }
}
