/*
 * Shows the cropped image from the app-private file myImage in a GPU image view with a sharpen
 * filter. Holding a finger on it shows the image without that filter. Next saves the shown result
 * as a timestamped JPEG among the device pictures. Saving is asynchronous: saveImage starts it,
 * and the library calls onPictureSaved with a content URI. That URI becomes a file path, which
 * goes either to the company list through shared preferences or to the multi-photo post screen,
 * depending on whether both comp_id and uniqid are "0". The two static helpers decode a file at a
 * power-of-two reduced size.
 */
package com.selronex.android.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.selronex.android.AddPhotoCompanyListActivity;
import com.selronex.android.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class FiltersActivity extends Activity implements View.OnClickListener, GPUImageView.OnPictureSavedListener{

    private Context context;
    private GPUImage gpuImage;
    private RadioGroup tabsRadioGroup;
    private GPUImageView mGPUImageView;
    private ProgressDialog mProgressDialog;
    private Bitmap image, thumb;
    private GPUImageFilter currentfilter;
    private GPUImageFilter mFilter;

    private String comp_id, uniqID, filePath;
    private ImageView button_back, button_next;
    private Drawable drawable;
    private List<GPUImageFilter> filtersList = new ArrayList<GPUImageFilter>();
    /**
     * Radio button ids of the filter choices, in the order they are added here.
     */
    private List<Integer> radioList = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_filters);
        // Base context used below to build the thumbnail GPUImage.
        context = getBaseContext();

        radioList.add(R.id.filter_normal);
        radioList.add(R.id.filter_amaro);
        radioList.add(R.id.filter_brannan);
        radioList.add(R.id.filter_earlybird);
        radioList.add(R.id.filter_hefe);
        radioList.add(R.id.filter_hudson);
        radioList.add(R.id.filter_inkwell);
        radioList.add(R.id.filter_lomo);
        radioList.add(R.id.filter_lord_kelvin);
        radioList.add(R.id.filter_nashville);
        radioList.add(R.id.filter_rise);
        radioList.add(R.id.filter_sepia);
        radioList.add(R.id.filter_sierra);
        radioList.add(R.id.filter_sutro);
        radioList.add(R.id.filter_toaster);
        radioList.add(R.id.filter_valencia);
        radioList.add(R.id.filter_walden);
        radioList.add(R.id.filter_xproll);

        // Both ids are read with no default, and onPictureSaved calls equals on them, so the
        // starting intent must supply both.
        comp_id = getIntent().getStringExtra("comp_id");
        uniqID = getIntent().getStringExtra("uniqid");

        mProgressDialog  = new ProgressDialog(FiltersActivity.this);
        mProgressDialog.setMessage("Processing...");
        mProgressDialog.setIndeterminate(false);

        button_next=(ImageView)findViewById(R.id.button_next);
        button_back=(ImageView)findViewById(R.id.button_back);

        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the asynchronous save; the result arrives in onPictureSaved.
                saveImage();
            }
        });

        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FiltersActivity.this.finish();
            }
        });

        mGPUImageView = (GPUImageView) findViewById(R.id.gpuimage);
        tabsRadioGroup = (RadioGroup) findViewById(R.id.tabs_rg);

        // The "source" extra must be present. Only "croped" loads an image into the view; any
        // other value just records the path and leaves the view without an image.
        if (getIntent().getStringExtra("source").equals("croped")) {
            try {
                // Reads the private file myImage, the default name that
                // CropActivity.createImageFromBitmap writes to.
                InputStream in = openFileInput("myImage");
                try {
                    image = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                mGPUImageView.setImage(image);
                // A filter is set at once, so the first touch-down below has a current filter to
                // store and later restore.
                mGPUImageView.setFilter(new GPUImageSharpenFilter(0.05f));
                gpuImage = new GPUImage(context);
                // A separate GPUImage gets a 100x100 copy, stretched to a square whatever the
                // source proportions.
                thumb = Bitmap.createScaledBitmap(image, 100, 100, true);
                gpuImage.setImage(thumb);
            } catch (Exception e) {
                // On failure the view keeps no image and thumb stays null; the screen still opens.
                e.printStackTrace();
            }
        } else {
            filePath = getIntent().getStringExtra("path");
        }
        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event){

                // On press the current filter is kept and replaced by a plain GPUImageFilter,
                // which leaves the image unchanged, so the user sees it without effects. On
                // release the kept filter is put back. Returning true keeps this view getting the
                // later events of the touch, including the release.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    currentfilter = mGPUImageView.getFilter();
                    mFilter = new GPUImageFilter();
                    mGPUImageView.setFilter(mFilter);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    if(currentfilter != null) {
                        mGPUImageView.setFilter(currentfilter);
                    }
                    Log.i("Relative", "No Touch");
                }
                return true;
            }
        });
      }

    @Override
    public void onPictureSaved(Uri uri) {
        button_next.setEnabled(true);
        // hide keeps the dialog object for reuse, unlike dismiss.
        mProgressDialog.hide();
        String path = getRealPathFromURI(uri);

        // Both ids equal to "0" store the saved path under add_photo_path in the userIDS
        // preferences, then open the company list. Any other pair opens the post screen instead,
        // e.g. comp_id "0" with uniqid "5".
        if(comp_id.equals("0") && uniqID.equals("0")){

            SharedPreferences userIDS  = getSharedPreferences("userIDS", MODE_PRIVATE);
            SharedPreferences.Editor editor = userIDS.edit();
            editor.putString("add_photo_path", path);
            editor.apply();

            Intent intent = new Intent(FiltersActivity.this, AddPhotoCompanyListActivity.class);
            intent.putExtra("source", "add_photo_gallery");
            startActivity(intent);
        }
        else{
            // The post screen gets the one saved photo and empty company name and location.
            Intent intent = new Intent(FiltersActivity.this, MultiplePostPhotoActivity.class);
            intent.putExtra("photos", new ArrayList<String>(Collections.singletonList(path)));
            intent.putExtra("comp_id", comp_id);
            intent.putExtra("uniqid", uniqID);
            intent.putExtra("coName", "");
            intent.putExtra("location", "");
            startActivity(intent);
        }
    }

    /**
     * Looks the URI up through the content resolver and returns the DATA column of the first row.
     * When the resolver gives no cursor, the URI's own path is used. The query is expected to
     * return at least one row.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String result;
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            result = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = cursor.getString(idx);
            cursor.close();
        }
        return result;
    }

    private void saveImage(){

        // The millisecond time as the name gives each save its own file unless two fall in the
        // same millisecond; the library saves in the background and reports to this activity's
        // onPictureSaved.
        String fileName = System.currentTimeMillis() + ".jpg";
        mGPUImageView.saveToPictures("Selronex", fileName, FiltersActivity.this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) { }
    }

    /**
     * Worked example: a 4000x3000 image with a requested 1000x1000 gives halves of 1500 and 2000.
     * At 1, both 1500 and 2000 are above 1000, so it doubles to 2. At 2, 750 is not above 1000, so
     * the loop stops and 2 is returned. An image already within the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight&& (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromFile(String fileName, int reqWidth,int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        // Calculate inSampleSize

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Reset so the second decode returns pixels, now subsampled; e.g. inSampleSize 2 decodes a
        // 4000x3000 file as 2000x1500.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(fileName, options);
    }
}
