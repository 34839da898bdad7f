package com.selronex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.selronex.android.AccountRun;
import com.selronex.android.AddCompanyActivity;
import com.selronex.android.AddPhotoCompanyListActivity;
import com.selronex.android.AppRun;
import com.selronex.android.R;
import com.selronex.android.camera.MultiplePostPhotoActivity;
import com.selronex.android.qr.QRCameraActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FabMenuTest {

    private static Intent next(Class<?> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void pick(MainActivity main, int item) {
        main.findViewById(R.id.fab_action_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_reveal_layout).getVisibility());
        main.findViewById(item).performClick();
    }

    @Test
    public void eachMenuItemOpensItsScreen() throws Exception {
        AppRun.returningMember("sara");
        MainActivity main = AccountRun.startMain().get();
        pick(main, R.id.menu_item_qr_scan);
        Intent qr = next(QRCameraActivity.class);
        assertEquals(AppRun.LAT, qr.getDoubleExtra("lat", 0), 1e-6);
        assertEquals(AppRun.LNG, qr.getDoubleExtra("lng", 0), 1e-6);
        pick(main, R.id.menu_item_check_in);
        assertEquals("add_checkin", next(AddPhotoCompanyListActivity.class).getStringExtra("source_type"));
        pick(main, R.id.menu_item_write_review);
        assertEquals("add_review", next(AddPhotoCompanyListActivity.class).getStringExtra("source_type"));
        pick(main, R.id.menu_item_add_biz);
        next(AddCompanyActivity.class);

        pick(main, R.id.menu_item_upload_photo);
        ListView options = ((AlertDialog) AccountRun.dialog()).getListView();
        options.performItemClick(options.getChildAt(0), 0, 0); // use the camera
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf((Activity) main).receiveResult(camera, Activity.RESULT_OK, null);
        ArrayList<String> photos = next(MultiplePostPhotoActivity.class).getStringArrayListExtra("photos");
        assertEquals(photo.getPath(), photos.get(0));
    }

    @Test
    public void checkInWithoutLocationAsksForItFirst() {
        AppRun.returningMember("omar");
        MainActivity main = AccountRun.startMain().get();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        pick(main, R.id.menu_item_check_in);
        ((AlertDialog) AccountRun.dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf((Activity) main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("add_checkin_menu_button", next(AddPhotoCompanyListActivity.class).getStringExtra("source"));
    }
}
