/*
 * Lets the user crop, rotate and pick an aspect ratio for the image file named by the "path"
 * extra, then saves the crop into app-private storage and moves on according to the "source"
 * extra. Cropping is asynchronous. The next button starts getCroppedImageAsync, and the crop view
 * calls back onCropImageComplete. That callback shrinks the bitmap to at most 1080 px wide and
 * writes it as a JPEG. It then returns a result (register), opens the company list
 * (gallery_share), sends a local broadcast (post_photo) or opens the multi-photo post screen. The
 * same source value also decides where back leads.
 */
package com.selronex.android.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selronex.android.AddPhotoCompanyListActivity;
import com.selronex.android.R;
import com.selronex.camera.CameraActivity;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The activity listens for its own crop view's results; the listener is set in onCreate and
 * cleared again in onDestroy.
 */
public class CropActivity extends Activity implements CropImageView.OnCropImageCompleteListener {

    /**
     * Static, so it outlives any one instance; onDestroy recycles it and sets it back to null.
     */
    public static Bitmap croppedImage;
    private Bitmap photo;
    private int rotation;
    private CropImageView cropImageView;
    private ImageView rotate;
    private ImageView button_back, button_next;
    /**
     * The optional extras default to empty strings so they can be compared and forwarded without
     * null checks; filePath and intentSource get no default.
     */
    private String filePath, intentSource, comp_id="", uniqID = "", image_name = "", coName = "", location = "";
    private ProgressDialog mProgressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fragment_crop);

        // One dialog is built up front and reused: shown while a crop runs, dismissed by the crop
        // callback, by back and in onDestroy.
        mProgressDialog  = new ProgressDialog(CropActivity.this);
        mProgressDialog.setMessage("Processing...");
        mProgressDialog.setIndeterminate(false);

        button_next=(ImageView)findViewById(R.id.button_next);
        button_back=(ImageView)findViewById(R.id.button_back);

        filePath = getIntent().getStringExtra("path");
        if(getIntent().hasExtra("comp_id")){
            comp_id = getIntent().getStringExtra("comp_id");
        }
        if(getIntent().hasExtra("uniqid")){
            uniqID = getIntent().getStringExtra("uniqid");
        }
        if(getIntent().getStringExtra("coName") != null){
            coName = getIntent().getStringExtra("coName");
        }
        if(getIntent().getStringExtra("location") != null){
            location = getIntent().getStringExtra("location");
        }
        if(getIntent().hasExtra("image_name")){
            image_name = getIntent().getStringExtra("image_name");
        }
        // The "source" extra is required: equals is called on it here and again in onBackPressed
        // and onCropImageComplete, so a missing extra throws a NullPointerException.
        intentSource = getIntent().getStringExtra("source");
        if(intentSource.equals("post_photo")){ button_next.setImageResource(R.drawable.check); }

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        Uri imageUri = Uri.parse("file://"+filePath);
        cropImageView.setImageUriAsync(imageUri);
        cropImageView.setAutoZoomEnabled(false);
        cropImageView.setOnCropImageCompleteListener(this);
        cropImageView.setAspectRatio(1, 1);

        // The order of this list is the contract with onItemSelected, which maps positions 0 to 4
        // to these labels; reordering one without the other shows a wrong ratio.
        final ArrayList<String> ratioArrayList = new ArrayList<String>();
        ratioArrayList.add("Free");
        ratioArrayList.add("1:1");
        ratioArrayList.add("4:3");
        ratioArrayList.add("16:9");
        ratioArrayList.add("9:16");

        Spinner spinner = (Spinner) findViewById(R.id.aspect_ratio_spinner);
        ArrayAdapter<String> mAdapter  = new ArrayAdapter<String>(CropActivity.this, R.layout.crop_spinner_layout,ratioArrayList){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = getLayoutInflater().inflate(R.layout.crop_spinner_layout, parent, false);
                TextView country = (TextView) view.findViewById(R.id.crop_spinner_text);
                country.setText(ratioArrayList.get(position));
                country.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                return view;
            }
        };
        // The open drop-down uses a different row layout from the closed spinner.
        mAdapter.setDropDownViewResource(R.layout.row_gallery_spinner_item);
        spinner.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 (Free) unlocks the crop frame; every other position locks it and sets
                // width to height, e.g. position 2 gives 4:3.
                if(i == 0) {
                    cropImageView.setFixedAspectRatio(false);
                }else if (i == 1){
                    cropImageView.setFixedAspectRatio(true);
                    cropImageView.setAspectRatio(1,1);
                }
                else if (i == 2){
                    cropImageView.setFixedAspectRatio(true);
                    cropImageView.setAspectRatio(4,3);
                }
                else if (i == 3){
                    cropImageView.setFixedAspectRatio(true);
                    cropImageView.setAspectRatio(16,9);
                }
                else if (i == 4){
                    cropImageView.setFixedAspectRatio(true);
                    cropImageView.setAspectRatio(9,16);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A ratio of "square" forces 1:1 and hides the spinner so no other ratio can be picked;
        // any other value leaves the spinner in control.
        if(getIntent().hasExtra("ratio")){
            if(getIntent().getStringExtra("ratio").equals("square")) {
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(1, 1);
                spinner.setVisibility(View.GONE);
            }
        }

            rotate = (ImageView) findViewById(R.id.rotate);
        rotation = 90;
        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap turns the image in the crop view by another 90 degrees, so four taps
                // bring it back to the start.
                cropImageView.rotateImage(90);
            }
        });

        //crop
        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressDialog.show();
                // The button stays disabled until onCropImageComplete enables it again, so a
                // second tap cannot start another crop while one is running.
                button_next.setEnabled(false);
                cropImageView.getCroppedImageAsync();
            }
        });

        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mProgressDialog.dismiss();
                onBackPressed();
            }
        });
    }

    /**
     * Shrinks to maxWidth with the same proportions, and only when the bitmap is wider than that.
     * Example: 2160x1620 with a maximum of 1080 gives a height of (1620/2160)*1080 = 810, so
     * 1080x810; a 1000x3000 bitmap comes back unchanged.
     */
    private Bitmap scaleBitmap(Bitmap mBitmap, int maxWidth, int maxHeight){

        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();

        if(width > maxWidth) {
            int newHeight = (int) (((float) height / width) * maxWidth);
            mBitmap = Bitmap.createScaledBitmap(mBitmap, maxWidth, newHeight, true);
        }
        return mBitmap;
    }

    /**
     * Returns a new bitmap turned by position degrees through a rotation Matrix, with filtering
     * on; a null bitmap is handed back as null.
     */
    private Bitmap post_rotate(Bitmap photo, int position){

        if (photo != null) {
            int width = photo.getWidth();
            int height = photo.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(position);
            return Bitmap.createBitmap(photo, 0, 0, width, height, matrix, true);
        }
        return photo;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into the app's private files, under image_name or
     * under myImage when no name was passed, and replaces any file of that name. The image is
     * encoded fully into memory, then written in one go. The try-with-resources closes the stream
     * even when the write fails. Returns the file name, or null if encoding or writing threw.
     */
    public String createImageFromBitmap(Bitmap bitmap) {
        String fileName;
        if(!image_name.equals("")){
            fileName = image_name;
        }else {
            fileName = "myImage";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            try (FileOutputStream fo = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                fo.write(bytes.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileName = null;
        }
        return fileName;
    }

    @Override
    public void onBackPressed() {
        mProgressDialog.dismiss();
        // For register the caller gets result code 6 with crop_action "back", the same code
        // onCropImageComplete sends with "crop", so the caller tells the two apart by that extra.
        // For camera a new camera screen opens with source "main" and this one finishes. Other
        // sources use the default back.
        if(intentSource.equals("register")){
            Intent intent = new Intent();
            intent.putExtra("crop_action", "back");
            setResult(6, intent);
            finish();
        }else if(intentSource.equals("camera")){
            Intent intent = new Intent(CropActivity.this, CameraActivity.class);
            intent.putExtra("comp_id", comp_id);
            intent.putExtra("uniqid", uniqID);
            intent.putExtra("source", "main");
            startActivity(intent);
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both bitmaps are released in one try, so if photo is null the exception also skips
        // croppedImage and is ignored; the listener and dialog cleanup sits in its own try so it
        // still runs.
        try {
            photo.recycle();
            photo = null;
            croppedImage.recycle();
            croppedImage = null;
        }catch (Exception e){ }
        try{
            if(cropImageView != null){
                cropImageView.setOnCropImageCompleteListener(null);
            }
            if (mProgressDialog!=null){
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        // The UI reset is posted to the main thread, and it is queued before the null check, so
        // the button and dialog are restored even when the crop gave no bitmap.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button_next.setEnabled(true);
                mProgressDialog.dismiss();
            }
        });
        Bitmap returnBitmap = result.getBitmap();
        if (returnBitmap == null) {
            return;
        }
        // Capped at 1080 px wide before saving; a bitmap already that narrow is kept as it is.
        returnBitmap = scaleBitmap(returnBitmap, 1080, 1080);
        createImageFromBitmap(returnBitmap);
        // register returns result code 6 with crop_action "crop" and finishes. gallery_share opens
        // the company list and leaves this screen on the back stack. post_photo tells receivers in
        // the same process through a local broadcast and finishes. Any other source opens the post
        // screen and passes the company name, location and ids through.
        if(intentSource.equals("register")){
            Intent intent = new Intent();
            intent.putExtra("crop_action", "crop");
            setResult(6, intent);
            finish();
        }else if(intentSource.equals("gallery_share")){
            Intent intent = new Intent(CropActivity.this, AddPhotoCompanyListActivity.class);
            intent.putExtra("source", "add_photo_gallery");
            intent.putExtra("source_type", "add_photo_gallery");
            startActivity(intent);
        }
        else if(intentSource.equals("post_photo")){
            Intent intent = new Intent("cropBroadcast");
            LocalBroadcastManager.getInstance(CropActivity.this).sendBroadcast(intent);
            finish();
        }
        else {
            // The private file written above is posted as a one-photo list.
            Intent intent = new Intent(CropActivity.this, MultiplePostPhotoActivity.class);
            intent.putExtra("photos", new ArrayList<String>(Collections.singletonList(getFilesDir().getAbsolutePath() + "/myImage")));
            intent.putExtra("coName", coName);
            intent.putExtra("location", location);
            intent.putExtra("comp_id", comp_id);
            intent.putExtra("uniqid", uniqID);
            startActivity(intent);
        }
    }
}
