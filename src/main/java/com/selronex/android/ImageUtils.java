package com.selronex.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * This holds the bitmap helpers, shared through one lazily created instance.
 */
public class ImageUtils {


    public static ImageUtils mInstant;

    public static ImageUtils getInstant() {

        if (mInstant == null)
            mInstant = new ImageUtils();
        return mInstant;
    }

    /**
     * Returns the image at most nwidth pixels wide and turned upright by its EXIF orientation, or
     * null if it cannot be decoded.
     */
    public Bitmap getCompressedBitmap(String imagePath,int nwidth) {


        Bitmap scaledBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // by setting this field as true, the actual bitmap pixels are not
        // loaded in the memory. Just the bounds are loaded. If
        // you try the use the bitmap here, you will get null.
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in. bmp is
        // reassigned below.
        Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);
        int actualWidth = options.outWidth;
        int imgRatio = 1;
        // The ratio is doubled for each halving, for example nwidth 500, width 4000 gives
        // 2000, 1000, 500, and a ratio of 8. The decoder then applies that as inSampleSize.
        while (actualWidth > nwidth * 2 - 10) {
            actualWidth /= 2;
            imgRatio *= 2;
        }

        // setting inSampleSize value allows to load a scaled down version of
        // the original image
        options.inSampleSize = imgRatio;
        // inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;
        // load the bitmap from its path
        bmp = BitmapFactory.decodeFile(imagePath, options);
        if (bmp != null) {
            actualWidth = bmp.getWidth();
            int actualHeight = bmp.getHeight();

            // create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            if (actualWidth > nwidth) {
                // Both axes use the same factor so the aspect ratio is kept. Images already
                // narrower than nwidth are not enlarged.
                matrix.postScale((float) nwidth / actualWidth,
                        (float) nwidth / actualWidth);
            }
            int orientation = getExifOrientation(imagePath);
            if (orientation != 0) {
                matrix.postRotate(orientation);
            }
            // create the scaled and rotated bitmap
            scaledBitmap = Bitmap.createBitmap(bmp, 0, 0, actualWidth,
                    actualHeight, matrix, true);

            // free the original when a new bitmap was created
            if (scaledBitmap != bmp) {
                // createBitmap can return the source itself when no transform applies. Recycling
                // in that case would free the bitmap being returned.
                bmp.recycle();

            }

        }else {
            return null;
        }

        return scaledBitmap;
    }

    /*
     * This method return 0 or any orientation value from ExifInterface like >
     * ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180,
     * ExifInterface.ORIENTATION_ROTATE_270
     */
    private int getExifOrientation(String filepath) {
        // An empty path, an unreadable file, a missing tag, or any orientation other than the
        // three rotations all give 0, meaning no rotation.
        int degree = 0;
        ExifInterface exif = null;
        if( filepath.equals("")){
            return 0;
        }
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException ex) {
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;

                    default:
                        break;
                }
            }
        }

        return degree;
    }



}
