/*
 * Crops a photo picked from the gallery and checks that it reaches the multi-photo post screen. An
 * 80 by 60 JPEG is rotated once and sent on with the next button. The post screen must receive the
 * cropped file's path as a one-element "photos" list, along with the company id. The cropped file
 * must measure 60 by 80, which shows the rotation swapped width and height.
 */
package com.selronex.android.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;

import com.selronex.android.AppRun;
import com.selronex.android.PostRun;
import com.selronex.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropTest {

    @Test
    public void rotateAndCropAPickedPhotoThenPostIt() throws Exception {
        // writeJpeg is given 80 and 60, the width and height that the size checks below expect to
        // see swapped.
        String path = PostRun.writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg").getPath(), 80, 60).getPath();
        CropActivity crop = AppRun.start(AppRun.intent(CropActivity.class)
                .putExtra("path", path).putExtra("comp_id", "5").putExtra("uniqid", "u5").putExtra("source", "gallery"));
        crop.findViewById(R.id.rotate).performClick();
        crop.findViewById(R.id.button_next).performClick();
        // Cropping finishes asynchronously, so the test waits for an activity start rather than
        // asserting at once.
        AppRun.until("the crop", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent post = AppRun.started(MultiplePostPhotoActivity.class);
        // The cropped output is written to the app's files directory under the name myImage.
        File cropped = new File(crop.getFilesDir(), "myImage");
        assertEquals(new ArrayList<>(Collections.singletonList(cropped.getPath())), post.getSerializableExtra("photos"));
        assertEquals("5", post.getStringExtra("comp_id"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds fills in outWidth and outHeight without decoding the pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropped.getPath(), size);
        assertEquals(60, size.outWidth);
        assertEquals(80, size.outHeight);
    }
}
