package com.selronex.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.selronex.android.R;
import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.camera.CropActivity;

/**
 * Takes a picture for a business with the system camera and hands it to CropActivity with source
 * "camera". Giving up that crop comes back here, so the picture is taken again. Cancelling the
 * camera closes this screen.
 */
public class CameraActivity extends Activity {

    private static final int CAMERA_PIC_REQUEST = 9;
    private Uri fileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            fileUri = CompanyActivity.getOutputMediaFileUri(CompanyActivity.MEDIA_TYPE_IMAGE, this);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, CAMERA_PIC_REQUEST);
        } catch (Exception e) {
            Toast.makeText(this, R.string.unable_to_open_camera, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAMERA_PIC_REQUEST && resultCode == RESULT_OK) {
            CompanyActivity.galleryAddPic(fileUri, this);
            Intent intent = new Intent(this, CropActivity.class);
            intent.putExtra("path", fileUri.getPath());
            intent.putExtra("comp_id", getIntent().getStringExtra("comp_id"));
            intent.putExtra("uniqid", getIntent().getStringExtra("uniqid"));
            intent.putExtra("source", "camera");
            startActivity(intent);
        }
        finish();
    }
}
