/*
 * Lists the device's image folders in a spinner and shows the chosen folder's images in a
 * four-column grid. onCreate queries MediaStore once to build two parallel lists: display labels
 * with image counts for the spinner, and raw folder names indexed the same way. Each spinner
 * selection runs a LoadGalleryImages task that queries the matching images off the main thread and
 * hands the rows to a new GalleryAdapter. When a crop result comes back with RESULT_OK, the
 * cropped file is passed on to MultiplePostPhotoActivity.
 */
package com.selronex.android.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.selronex.android.R;
import com.selronex.android.camera.MultiplePostPhotoActivity;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class GalleryActivity extends Activity {

    /**
     * Column order matters: index 1, BUCKET_DISPLAY_NAME, is what onCreate reads with
     * cursor.getString(1).
     */
    private static final String[] PROJECTION_BUCKET = {MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA};
    private GridView sdcardImages;
    private ArrayList<HashMap<String, String>> arraylist;
    private GalleryAdapter galleryAdapter;
    private Display display;
    private int displayWidth;
    private Cursor cursorBackground;
    private Spinner galleryFolders;
    /**
     * Spinner labels such as "Camera (12)", kept index-aligned with foldersName so a selected
     * position can be mapped back to a plain folder name.
     */
    private List<String> folderArrayList;

    private String comp_id, uniqid;
    private ImageView button_back;
    /**
     * Plain folder names in spinner order, used both to skip names already seen and to turn a
     * spinner position into a query value.
     */
    private ArrayList<String> foldersName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);

        arraylist = new ArrayList<HashMap<String, String>>();
        comp_id = getIntent().getStringExtra("comp_id");
        uniqid = getIntent().getStringExtra("uniqid");

        galleryFolders = (Spinner) findViewById(R.id.galleryFolders);
        folderArrayList = new ArrayList<>();
        button_back = (ImageView) findViewById(R.id.button_back);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        // Each grid cell is a quarter of the screen width to match the four columns set in
        // setupViews, for example 1080 px gives 270 px squares.
        displayWidth = display.getWidth() / 4;

        foldersName = new ArrayList<>();
        // Index 0 of both lists is the pseudo-folder "Gallery", which LoadGalleryImages treats as
        // every image with no folder filter.
        foldersName.add("Gallery");
        folderArrayList.add("Gallery");

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION_BUCKET,
                    null,
                    null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");



            while (cursor.moveToNext()) {

                // Folders are keyed by display name, so only the first row with a given name adds
                // an entry, and the count query below covers every bucket that shares that name.
                if(!foldersName.contains(cursor.getString(1))) {
                    // Count the images in this bucket
                    String selectionMimeType = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?";
                    // Despite its name this array is the projection for the count query; only the
                    // row count is used.
                    String[] selectionArgsMimeType = {MediaStore.Images.ImageColumns.DATA,
                            MediaStore.Images.Media._ID};

                    Cursor tempCursor = getBaseContext().getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            selectionArgsMimeType,
                            selectionMimeType, new String[]{cursor.getString(1)},
                            MediaStore.Images.Media.DATE_TAKEN + " DESC");

                    folderArrayList.add(cursor.getString(1) + " (" + tempCursor.getCount() + ")");

                    foldersName.add(cursor.getString(1));
                    tempCursor.close();
                }
            }


        } finally {
            if (cursor != null) {
                cursor.close();
            }


            // Built in the finally block so the spinner is filled even if the folder query throws,
            // showing at least "Gallery".
            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_layout, folderArrayList);
            adapter.setDropDownViewResource(R.layout.row_gallery_spinner_item);
            galleryFolders.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        galleryFolders.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // The position indexes foldersName rather than the label list, so the query gets
                // the bare name without the count suffix.
                String folderName = foldersName.get(position);
                new LoadGalleryImages().execute(folderName);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The grid must be found here because the task's onPostExecute sets its adapter and runs
        // on the main thread only after onCreate returns.
        setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful crop opens MultiplePostPhotoActivity with the cropped file and the same
        // comp_id and uniqid this screen was started with.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();

                Intent intent = new Intent(getBaseContext(), MultiplePostPhotoActivity.class);
                // The cropped file is sent as a one-element list under "photos", with empty coName
                // and location.
                intent.putExtra("photos", new ArrayList<String>(Collections.singletonList(resultUri.getPath())));
                intent.putExtra("comp_id", comp_id);
                intent.putExtra("uniqid", uniqid);
                intent.putExtra("coName", "");
                intent.putExtra("location", "");

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    private void setupViews() {
        sdcardImages = (GridView) findViewById(R.id.sdcard);
        sdcardImages.setNumColumns(4);
        sdcardImages.setClipToPadding(false);
    }

    /**
     * Loads the image paths for one folder name on a background thread and binds them to the grid
     * on the main thread; every selection starts a new task and replaces the grid's adapter.
     */
    private class LoadGalleryImages extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... params) {

            ArrayList<HashMap<String, String>> ImageList = new ArrayList<>();

            // Reset so that onPostExecute appends to an empty list instead of the previous
            // folder's images.
            arraylist = new ArrayList<HashMap<String, String>>();


            String[] projection = {MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.Media._ID};
            String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
            int column_index_data;

            String folderName = params[0];

            System.out.println("folderName: "+params[0]);

            // An empty folder name is queried as "Download" instead.
            if (folderName.equals("")) {
                folderName = "Download";
            }

            String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?";


            // "Gallery" runs the query with no selection, so it returns every external image,
            // newest first.
            if (folderName.equals("Gallery")) {
                cursorBackground = getBaseContext().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        null, null,
                        sortOrder);

            } else {

                cursorBackground = getBaseContext().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection, new String[]{folderName},
                        sortOrder);

            }

            column_index_data = cursorBackground.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            int count = cursorBackground.getCount();

            // Only the "Gallery" label is refreshed here, with the full count, because onCreate
            // added it without one.
            if (folderName.equals("Gallery")) {
                folderArrayList.set(0, "Gallery" + " (" + count + ")");
            }


            for (int i = 0; i < count; i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                cursorBackground.moveToPosition(i);
                int dataColumnIndex = column_index_data;

                map.put("uri", cursorBackground.getString(dataColumnIndex).toString());
                map.put("path", "file://" + cursorBackground.getString(dataColumnIndex).toString());

                ImageList.add(map);
            }

            cursorBackground.close();

            return ImageList;
        }


        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> results) {


            // A fresh adapter is created for each load instead of notifying the old one, so the
            // grid always shows exactly the last selected folder.
            arraylist.addAll(results);


            galleryAdapter = new GalleryAdapter(getBaseContext(), arraylist, displayWidth, comp_id, uniqid, GalleryActivity.this);
            sdcardImages.setAdapter(galleryAdapter);

        }
    }

}
