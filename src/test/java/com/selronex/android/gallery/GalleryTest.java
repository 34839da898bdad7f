/*
 * Seeds the device with three photos in two folders and walks from the gallery to the crop screen.
 * The grid first shows all three photos, and the folder spinner lists three entries, with "Camera
 * (2)" at position 1. Choosing that folder narrows the grid to its two photos. Tapping one starts
 * CropActivity with its path, source "gallery" and the company id passed in.
 */
package com.selronex.android.gallery;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;
import android.widget.Spinner;

import com.selronex.android.AppRun;
import com.selronex.android.PostRun;
import com.selronex.android.R;
import com.selronex.android.camera.CropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void pickAPhotoFromAFolderToCrop() throws Exception {
        PostRun.DevicePhotos device = PostRun.DevicePhotos.install();
        device.add("Camera", "shop.jpg");
        device.add("Downloads", "menu.jpg");
        device.add("Camera", "dish.jpg");
        GalleryActivity gallery = AppRun.start(AppRun.intent(GalleryActivity.class).putExtra("comp_id", "5").putExtra("uniqid", "u5"));

        GridView grid = gallery.findViewById(R.id.sdcard);
        // The adapter is set asynchronously, so the test waits for one that holds all three
        // photos.
        AppRun.until("all photos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        Spinner folders = gallery.findViewById(R.id.galleryFolders);
        assertEquals(3, folders.getCount());
        // A folder entry reads as its name followed by its photo count in parentheses.
        assertEquals("Camera (2)", folders.getItemAtPosition(1));
        // A folder picked in the drop-down, as the spinner tells it (once; Robolectric's layout may tell it twice).
        folders.getOnItemSelectedListener().onItemSelected(folders, null, 1, 1);
        AppRun.until("the folder's photos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Position 1 of the Camera folder must be shop.jpg, as the path check below shows, so
        // dish.jpg is listed before it.
        grid.getAdapter().getView(1, null, grid).performClick();

        Intent crop = AppRun.started(CropActivity.class);
        assertEquals(device.pathOf("shop.jpg"), crop.getStringExtra("path"));
        assertEquals("gallery", crop.getStringExtra("source"));
        assertEquals("5", crop.getStringExtra("comp_id"));
    }
}
