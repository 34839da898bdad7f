/*
 * Shows a check-in certificate screen for one company: it reads company and offer details from the
 * launching Intent, parses the offer_info JSON into fields such as comp_id, uniqID and the company
 * coordinates, and fills an offer list from the offer_list JSON array through MultiOfferAdapter.
 * The button handlers later read these parsed fields and forward them as extras to the review,
 * gallery, camera, check-in and share screens. The check-in button is shown only when a location
 * fix puts the user within distance 1 of the company. The camera path stores its output Uri in
 * fileUri, which is saved across recreation and read back in onActivityResult. When the Intent
 * carries send_push and a non-empty hisid, onCreate reports the scan to the server.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.MultiOfferAdapter;
import com.selronex.android.camera.MultiplePostPhotoActivity;
import com.selronex.android.gallery.GalleryActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInsCertificateActivity extends Activity {
    private TextView action_bar_textview_title;
    private TextView username_tv, points_tv;
    private ImageView coImage;
    private TextView coName_tv;
    private TextView more_info_tv;
    private String coName = "";
    private String comp_image = "";
    private String categories = "";
    /**
     * Stays empty unless the Intent has a location extra; it is forwarded to the gallery, photo
     * and check-in screens.
     */
    private String location = "";
    private String offer_info = "";
    private String comp_id = "";
    private String uniqID = "";
    private String offer_uid = "";
    private String offer_item = "";
    private String more_info = "";
    /**
     * Request code that onActivityResult compares first, before the crop code, so if it ever
     * equalled CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE the crop branch would never run.
     */
    private int CAMERA_PIC_REQUEST = 9;
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Target file for the camera app's photo; it is saved in onSaveInstanceState and restored in
     * onCreate because the activity may be recreated while the camera is in front.
     */
    private Uri fileUri;
    private JSONObject json;
    /**
     * The pair "0","0" means the company has no known location and keeps check-in hidden; both are
     * overwritten from the lat and lng keys of offer_info.
     */
    private String comp_lat = "0";
    private String comp_lng = "0";
    /**
     * Created on demand and stopped and set back to null after each use, both in onCreate and in
     * every branch of openPostCheckIn.
     */
    private GPSTracker gps;
    private LinearLayout whats_next_container;
    private FrameLayout post_photo_btn, post_review_btn, post_checkin_btn, get_free_point_btn;
    private MultiOfferAdapter adapter;
    private ArrayList<HashMap<String, String>> arraylist;
    private ListView listview;
    private String offer_image = "";
    private TextView got_it_tv;
    private String hisid = "";
    private String qr_code = "";
    private String offer_list = "";
    /**
     * Copied from the send_push extra and sent to the server as the text "true" or "false" in
     * sendData.
     */
    private boolean send = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else so a camera result delivered after recreation still finds
        // the photo path.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("file_uri");
        }
        setContentView(R.layout.activity_checkin_certificate);
        action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setVisibility(View.GONE);
        ImageView action_bar_button_back = (ImageView) findViewById(R.id.action_bar_button_back);
        action_bar_button_back.setVisibility(View.GONE);
        more_info_tv = (TextView) findViewById(R.id.more_info_tv);
        Intent i = getIntent();
        // hisid and qr_code are only used by sendData; hisid left empty skips the server call at
        // the end of onCreate.
        if (getIntent().hasExtra("hisid")) {
            hisid = getIntent().getStringExtra("hisid");
        }
        if (getIntent().hasExtra("qr_code")) {
            qr_code = getIntent().getStringExtra("qr_code");
        }
        // This value is replaced by offer_info's comp_id whenever that key parses, so the extra
        // only matters when offer_info lacks it or fails to parse.
        if (getIntent().hasExtra("comp_id")) {
            comp_id = getIntent().getStringExtra("comp_id");
        }
        coName = i.getStringExtra("coName");
        comp_image = i.getStringExtra("comp_image");
        categories = i.getStringExtra("categories");
        if (getIntent().hasExtra("location")) {
            location = getIntent().getStringExtra("location");
        }
        offer_info = i.getStringExtra("offer_info");

        // Keys are read in order and the first missing key throws, leaving every later field at
        // its previous value; for example, offer_info without "lat" leaves comp_lat and comp_lng
        // at "0" and more_info empty, which keeps the check-in button hidden.
        try {
            json = new JSONObject(offer_info);
            comp_id = json.getString("comp_id");
            uniqID = json.getString("uniqID");
            offer_uid = json.getString("offer_uid");
            comp_lat = json.getString("lat");
            comp_lng = json.getString("lng");
            more_info = json.getString("more_info");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        more_info_tv.setText(more_info);
        arraylist = new ArrayList<HashMap<String, String>>();
        points_tv = (TextView) findViewById(R.id.points_tv);
        // Offers LIST
        listview = (ListView) findViewById(R.id.listview);
        listview.setFocusable(false);
        offer_list = getIntent().getStringExtra("offer_list");
        // A null or empty offer_list leaves the list with no adapter and points_tv with its layout
        // text.
        if (offer_list != null) {
            try {
                if (!offer_list.equals("")) {
                    JSONArray json_offer_listArr = new JSONArray(offer_list);
                    for (int i1 = 0; i1 < json_offer_listArr.length(); i1++) {
                        // One map per offer, keyed by the names handed to MultiOfferAdapter; the
                        // JSON key uniqID is stored under the lowercase key uniqid, and every
                        // entry is tagged with source "main".
                        HashMap<String, String> map = new HashMap<String, String>();
                        try {
                            JSONObject e = json_offer_listArr.getJSONObject(i1);
                            // Add each child node to HashMap key & value
                            map.put("source", "main");
                            map.put("comp_id", e.getString("comp_id"));
                            map.put("coName", e.getString("coName"));
                            map.put("uniqid", e.getString("uniqID"));
                            map.put("offer", e.getString("offer"));
                            map.put("offer_uid", e.getString("offer_uid"));
                            map.put("offer_item_text", e.getString("offer_item_text"));
                            map.put("offer_text", e.getString("offer_text"));
                            map.put("offer_details", e.getString("offer_details"));
                            map.put("offer_scan_required", e.getString("offer_scan_required"));
                            map.put("my_total_remaining_points", e.getString("my_total_remaining_points"));
                            map.put("offer_remaining_points", e.getString("offer_remaining_points"));
                            map.put("offer_remaining_points_message", e.getString("offer_remaining_points_message"));
                            map.put("show_reward_button", e.getString("show_reward_button"));
                            map.put("scan_btn_text", e.getString("scan_btn_text"));
                            map.put("b_ac_id", e.getString("b_ac_id"));
                            map.put("redeem", e.getString("redeem"));
                            map.put("reward", e.getString("reward"));
                        } catch (JSONException jSONException) {
                            // Rethrowing sends control to the outer catch, so a missing key in one
                            // element ends the loop there; earlier elements stay in arraylist but
                            // the adapter is not created.
                            throw jSONException;
                        }
                        // Set the JSON Objects into the array
                        arraylist.add(map);
                    }
                    // The "certificate" argument tells the adapter which screen it is used on.
                    adapter = new MultiOfferAdapter(this, arraylist, this, "certificate");
                    // Set the ListViewAdapter into ListView
                    listview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    // The total remaining points are taken from the first offer only, since every
                    // entry carries the member's own total.
                    if (!arraylist.isEmpty()) {
                        points_tv.setText(arraylist.get(0).get("my_total_remaining_points"));
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // RESIZE LISTVIEW based on Number of List Items
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.setListViewHeightBasedOnItems(listview);
                } catch (Exception e) {

                }
            }
        }, 600);
        coName_tv = (TextView) findViewById(R.id.coName_tv);
        coName_tv.setText(coName);
        coImage = (ImageView) findViewById(R.id.coImage);
        Glide.with(this)
                .load(comp_image)
                .into(coImage);
        // Set UserName on Page Header
        username_tv = (TextView) findViewById(R.id.username);
        // Title-cases the first name, e.g. "aNNa" becomes "Anna"; the empty check is needed
        // because substring(0, 1) throws on an empty string.
        String name = MainActivity.fname;
        if (!name.equals("")) {
            name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
        }
        username_tv.setText(name);

        whats_next_container = (LinearLayout) findViewById(R.id.whats_next_container);
        post_photo_btn = (FrameLayout) findViewById(R.id.post_photo_btn);
        post_review_btn = (FrameLayout) findViewById(R.id.post_review_btn);
        post_checkin_btn = (FrameLayout) findViewById(R.id.post_checkin_btn);
        get_free_point_btn = (FrameLayout) findViewById(R.id.get_free_point_btn);

        got_it_tv = (TextView) findViewById(R.id.got_it_tv);
        // Hidden first so that the only way it becomes visible is the near-enough branch below.
        post_checkin_btn.setVisibility(View.GONE);
        if (comp_lat.equals("0") && comp_lng.equals("0")) {
            post_checkin_btn.setVisibility(View.GONE);
        } else {
            gps = new GPSTracker(this);
            if (gps.canGetLocation()) {
                // A zero latitude or longitude is treated as no fix and leaves the button hidden.
                if ((gps.getLatitude() != 0) && (gps.getLongitude() != 0)) {
                    double distance;
                    distance = Utils.distance(gps.getLatitude(), gps.getLongitude(), Double.parseDouble(comp_lat), Double.parseDouble(comp_lng));
                    // Same threshold that openPostCheckIn uses to allow a check-in, in whatever
                    // unit Utils.distance returns.
                    if (distance < 1) {
                        post_checkin_btn.setVisibility(View.VISIBLE);
                    } else {
                        post_checkin_btn.setVisibility(View.GONE);
                    }
                }
            } else {
                post_checkin_btn.setVisibility(View.GONE);
            }
            // The tracker is used for a single reading here and released at once; openPostCheckIn
            // creates a fresh one on tap.
            gps.stopUsingGPS();
            gps = null;
        }
        // Title
        String share_company_title = getResources().getString(R.string.at) + " " + coName;

        if (!location.equals("")) {
        }
        // Brings MainActivity to the front, clearing the activities above it, and asks it to open
        // the myRewards tab of CheckInsRewardsActivity for this company.
        got_it_tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(CheckInsCertificateActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("open_activity", "CheckInsRewardsActivity");
                intent.putExtra("open_activity_tab", "myRewards");
                intent.putExtra("comp_id", comp_id);
                intent.putExtra("uniqid", uniqID);
                startActivity(intent);
            }
        });

        post_photo_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                openPostPhoto();
            }
        });
        post_review_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                openPostReview();
            }
        });
        post_checkin_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                openPostCheckIn();
            }
        });
        get_free_point_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                openInviteFriends();
            }
        });

        // The request is sent whenever the extra exists and hisid is set, even if send_push is
        // false; the flag only changes the send_push parameter.
        if (getIntent().hasExtra("send_push")) {
            send = getIntent().getBooleanExtra("send_push", false);
            if (!hisid.equals("")) {
                sendData();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore at the top of onCreate; without it the photo path would be lost
        // if the activity were recreated during capture.
        outState.putParcelable("file_uri", fileUri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the chosen language on each resume; a null MainActivity.lang throws inside the
        // try and is ignored, keeping the current locale.
        try {
            if (!MainActivity.lang.equals("")) {
                setLocale(MainActivity.lang);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Changes the shared Resources configuration and the JVM default Locale, so later string
     * lookups use lang; layout direction is set only on API 17 and above, where Configuration
     * supports it.
     */
    public void setLocale(String lang) {
        Locale locale = new Locale(lang);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
        }
        Locale.setDefault(locale);
        resources.updateConfiguration(configuration, displayMetrics);
    }

    private void openPostPhoto() {
        showAddPhotoOption();
    }

    /**
     * Opens the review screen in add mode; FLAG_ACTIVITY_NEW_TASK is set on the Intent.
     */
    private void openPostReview() {
        Intent postReviewIntent = new Intent(this, PostReviewActivity.class);
        postReviewIntent.putExtra("comp_id", comp_id);
        postReviewIntent.putExtra("uniqid", uniqID);
        postReviewIntent.putExtra("coName", coName);
        postReviewIntent.putExtra("action", "add_review");
        postReviewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(postReviewIntent);
    }

    /**
     * Repeats the distance check with a fresh fix at tap time, since the user may have moved after
     * onCreate; it ends in one of four outcomes (no company location, start check-in or too-far
     * toast, no fix, location disabled), and each one stops and clears the tracker.
     */
    private void openPostCheckIn() {
        // create class object
        gps = new GPSTracker(CheckInsCertificateActivity.this);
        // check if GPS enabled
        if (gps.canGetLocation()) {
            //  Company Location Not Available
            if (comp_lat.equals("0") && comp_lng.equals("0")) {
                // Reached only if the button was made visible, which onCreate does only with real
                // company coordinates, so this guards a direct call.
                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(CheckInsCertificateActivity.this, R.style.MyDialogTheme);
                myAlertDialog.setMessage(getResources().getString(R.string.company_location_not_available))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });
                final AlertDialog alertDialog = myAlertDialog.create();

                // Showing Alert Message
                alertDialog.show();
                // don't forget to stop the gps
                gps.stopUsingGPS();
                gps = null;
            } else {
                // Check if values not equal to 0
                if ((gps.getLatitude() != 0) && (gps.getLongitude() != 0)) {
                    double distance;
                    // Same test as onCreate: below 1 opens the check-in screen, otherwise a toast
                    // says the user is too far away.
                    distance = Utils.distance(gps.getLatitude(), gps.getLongitude(), Double.parseDouble(comp_lat), Double.parseDouble(comp_lng));
                    if (distance < 1) {
                        Intent intent = new Intent(CheckInsCertificateActivity.this, CompanyCheckInActivity.class);
                        intent.putExtra("comp_name", coName);
                        intent.putExtra("comp_id", comp_id);
                        intent.putExtra("comp_image", comp_image);
                        // Unlike the comp_lat and comp_lng strings, the user's own position is
                        // passed as doubles from the fresh fix.
                        intent.putExtra("lat", gps.getLatitude());
                        intent.putExtra("lng", gps.getLongitude());
                        intent.putExtra("categories", categories);
                        intent.putExtra("location", location);
                        // Check-ins started from here carry offer "0" with empty offer_text, plus
                        // the raw offer_info JSON.
                        intent.putExtra("offer", "0");
                        intent.putExtra("offer_text", "");
                        intent.putExtra("offer_info", offer_info);
                        startActivity(intent);
                    } else {
                        Toast.makeText(CheckInsCertificateActivity.this.getBaseContext(), getResources().getString(R.string.far_away_to_checkin), Toast.LENGTH_SHORT).show();
                    }
                    // don't forget to stop the gps
                    gps.stopUsingGPS();
                    gps = null;
                } else {
                    // Can't get user's current location
                    AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(CheckInsCertificateActivity.this, R.style.MyDialogTheme);
                    // Shown when the tracker reports it can get a location but returns a zero
                    // coordinate.
                    myAlertDialog.setMessage(getResources().getString(R.string.gps_disabled))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });
                    final AlertDialog alertDialog = myAlertDialog.create();
                    // Showing Alert Message
                    alertDialog.show();
                    // don't forget to stop the gps
                    gps.stopUsingGPS();
                    gps = null;
                }
            }
        } else {
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            gps.showSettingsAlert(CheckInsCertificateActivity.this);
            // don't forget to stop the gps
            gps.stopUsingGPS();
            // Also runs after the settings prompt, so the tracker is released whichever way the
            // user answers.
            gps = null;
        }

    }

    /**
     * Opens the share screen for this company's offer, identified by offer_uid from offer_info.
     */
    private void openInviteFriends() {
        Intent shareRewardIntent = new Intent(this, ShareRewardActivity.class);
        shareRewardIntent.putExtra("comp_id", comp_id);
        shareRewardIntent.putExtra("offer_uid", offer_uid);
        shareRewardIntent.putExtra("coName", coName);
        shareRewardIntent.putExtra("comp_image", comp_image);
        startActivity(shareRewardIntent);
    }

    private void showAddPhotoOption() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        // Item positions follow the add order, so position 0 is the camera and 1 is the gallery in
        // the click handler below.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        arrayAdapter.add(getResources().getString(R.string.use_camera));
        arrayAdapter.add(getResources().getString(R.string.choose_photo_from_gallery));

        builderSingle.setCancelable(true);
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) { // use camera
                    try {
                        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // fileUri is set before the camera starts because the camera result
                        // carries no path; onActivityResult reads the photo back from this field.
                        fileUri = Utils.getOutputMediaFileUri(MEDIA_TYPE_IMAGE, CheckInsCertificateActivity.this);
                        i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        startActivityForResult(i, CAMERA_PIC_REQUEST);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(CheckInsCertificateActivity.this, getResources().getString(R.string.unable_to_open_camera), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(CheckInsCertificateActivity.this, getResources().getString(R.string.unable_to_open_camera), Toast.LENGTH_SHORT).show();
                    }
                } else if (which == 1) { // Open gallery
                    Intent galleryIntent = new Intent(CheckInsCertificateActivity.this, GalleryActivity.class);
                    galleryIntent.putExtra("comp_id", comp_id);
                    galleryIntent.putExtra("uniqid", uniqID);
                    galleryIntent.putExtra("coName", coName);
                    galleryIntent.putExtra("location", location);
                    startActivity(galleryIntent);
                }
            }
        });
        final AlertDialog alertDialog = builderSingle.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful capture is added to the device gallery, then passed as a one-item photo
        // list with source "gallery" and current index 0.
        if (requestCode == CAMERA_PIC_REQUEST) { // Get Photo from Camera
            if (resultCode == RESULT_OK) {
                // Update Gallery
                Utils.galleryAddPic(fileUri, this);
                ArrayList<String> list = new ArrayList<String>();
                list.add(fileUri.getPath());
                Intent intent = new Intent(CheckInsCertificateActivity.this, MultiplePostPhotoActivity.class);
                intent.putExtra("photos", list);
                intent.putExtra("comp_id", comp_id);
                intent.putExtra("uniqid", uniqID);
                intent.putExtra("coName", coName);
                intent.putExtra("location", location);
                intent.putExtra("source", "gallery");
                intent.putExtra("current", 0);
                startActivity(intent);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) { // Get Photo from Crop Image Library
            // The library reads its result from data before resultCode is checked; only RESULT_OK
            // and the library's error code are handled, and other codes such as a cancel do
            // nothing.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                Intent intent = new Intent(this, MultiplePostPhotoActivity.class);
                intent.putExtra("photos", new ArrayList<String>(Collections.singletonList(resultUri.getPath())));
                intent.putExtra("comp_id", comp_id);
                intent.putExtra("uniqid", uniqID);
                intent.putExtra("coName", coName);
                intent.putExtra("location", location);
                startActivity(intent);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                // Errors are only printed; no message is shown to the user.
                System.out.println(error);
            }
        }
    }

    /**
     * Posts the scan details to qr_code_after_scan.php, sending the company id under the key "cd".
     */
    private void sendData() {
        String url = PhotoFragment.ENDPOINT_APP + "qr_code_after_scan.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "scan");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put("cd", comp_id);
        params.put("hisid", hisid);
        params.put("qr_code", qr_code);
        if (send) {
            params.put("send_push", "true");
        } else {
            params.put("send_push", "false");
        }

        // Both callbacks are empty, so the screen does not change whether the request succeeds or
        // fails.
        VolleyController.getInstance(this).makeRequest(url, params, "scan_qr_cer", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject resultObject) throws JSONException {

            }

            @Override
            public void onError(String result) throws Exception {

            }
        });
    }
}
