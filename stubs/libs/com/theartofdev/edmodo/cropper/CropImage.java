/*
 * Replacement for Android-Image-Cropper's CropImage (that library is served only against the old
 * support library): the request and error result codes of its crop screen and the reading of that
 * screen's result. The app never starts that screen (it crops in its own CropActivity with
 * CropImageView); a result intent here carries the cropped image's Uri as its data and a failure
 * as the Serializable extra "CROP_IMAGE_EXTRA_ERROR".
 */
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    private CropImage() {
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult(data.getData(), (Exception) data.getSerializableExtra("CROP_IMAGE_EXTRA_ERROR"));
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
