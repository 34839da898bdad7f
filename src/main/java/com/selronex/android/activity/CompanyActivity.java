/*
 * Shows one company's profile page and lets the user act on it. onCreate binds the views, builds
 * the admin, opening-hours and call dialogs and wires the click handlers, then getData posts the
 * company key to the server. Its success callback copies the JSON into the string fields, rebuilds
 * the movie strip and hands off to setUpData, which fills each section and hides the loading
 * overlay. Click handlers read those same fields when tapped, so most actions use whatever the
 * last successful load stored. Scrolling fades the action bar in, and pull-to-refresh repeats the
 * load.
 */
package com.selronex.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.selronex.android.CheckInsRewardsActivity;
import com.selronex.android.CompanyCheckInActivity;
import com.selronex.android.DataResult;
import com.selronex.android.GPSTracker;
import com.selronex.android.LoginActivity;
import com.selronex.android.OrderWebviewActivity;
import com.selronex.android.PhotoFragment;
import com.selronex.android.PostReviewActivity;
import com.selronex.android.PrivateMessageActivity;
import com.selronex.android.R;
import com.selronex.android.ServerConnection;
import com.selronex.android.SimpleWebviewActivity;
import com.selronex.android.SimpleWebviewCinemaActivity;
import com.selronex.android.SingleListViewActivity;
import com.selronex.android.Utils;
import com.selronex.android.camera.MultiplePostPhotoActivity;
import com.selronex.android.qr.QRCameraActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.ObservableScrollView;
import com.selronex.ui.OnScrollChangedCallback;
import com.selronex.ui.colorfilter.ColorFilterAlphaImageView;
import com.selronex.ui.imageview.CircularImageView;
import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.tangxiaolv.telegramgallery.GalleryActivity;
import com.tangxiaolv.telegramgallery.GalleryConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the shared click listener for many buttons, the pull-to-refresh listener and the scroll
 * callback, so onClick, onRefresh and onScroll below are reached through those registrations in
 * onCreate.
 */
public class CompanyActivity extends FragmentActivity implements
        OnClickListener, OnRefreshListener, OnScrollChangedCallback {

    private ListView info_listview, rewards_listview, listview_checkin;
    private Button scan_qr_button, back_to_home, add_content_button, add_photo_button, add_check_in_button;
    /**
     * Profile values as strings, filled by getData from the server response. They start as "" or
     * "0" so the equals checks in handlers and setUpData do not hit null before the first load.
     * Flags such as has_menu are compared against the literal strings "true" and "false", not
     * parsed as booleans.
     */
    private String comp_id = "", branch_uid = "", uniqID = "", coName = "", imageUrl = "", header_image = "", categories = "", location = "", tel = "", tel2 = "", coRating = "", lat = "", lng = "", noCheckIns = "0", noRev = "0", noPhoto = "0", total_post = "0", total_tips = "0", offer = "", special_offer = "", offer_text = "",
            offer_info = "", check_in_to_unlock_offer_text = "", share_text = "", country_code = "", address = "", private_message_position = "",
            private_message_active = "0", toady_opening_hours = "", toady_opening_day = "", is_open_now = "", menu_id = "", has_menu = "false", has_tips = "false", claimed = "", bookmarked = "", map_url = "", company_stats = "", more_photo_text = "", more_menu_text = "", has_review = "";
    private String has_selronex_menu = "", biz_closed = "",has_regular_checkin = "", has_movies = "", view_all_movies_act_title = "", view_all_movies_url = "";
    /**
     * Unlike the fields above this has no initial value and stays null until getData succeeds.
     * postCheckin_btn starts disabled and is enabled by setUpData only when this reads "true".
     */
    private String available_to_check_in;
    /**
     * Holds the revid of each photo shown in the four photo slots, in slot order. setUpData clears
     * and refills it on every load, and the photo slot taps only check that it is non-empty.
     */
    private ArrayList<String> photosId = new ArrayList<>();
    /**
     * Phone numbers backing the call dialog. The ArrayAdapter built in onCreate wraps this same
     * list, so numbers appended later by setUpData show up in the dialog without rebuilding it.
     * setUpData clears it only while a pull-to-refresh is running.
     */
    private List<String> numbers = new ArrayList<>();
    private JSONArray jsonarray1, jsonOpeningHoursArray, jsonRegularCheckin, menujsonarray;
    private JSONObject jsonobject, main_button_json;
    private TextView tv_coName, tv_categories, report_error_tv, based_on_rating_text, read_all_reviews,
            company_area, company_statistic_tv, view_all_earned, photo_count, checkin_count;
    private TextView company_closed_tag_tv, rewards_extra_info_text;
    private TextView open_now_tv, company_opening_hours_text,view_all_movies_tv;
    private TextView first_overflow_count, bookmark_tv, check_in_text_offer, menu_thumb_more, show_menu_button;
    private TextView no_internet_tv,movies_title_tv;
    private TextView add_review_tv, order_carriage_tv, order_talabat_tv, order_btn_title_tv, order_btn_subtitle_tv;
    private TextView reload_button;
    private TextView company_address;
    private ImageView item_1_image, item_2_image, item_3_image, item_4_image;
    private ImageView ratingImage, coImage, coBackground;
    private ImageView share_button;
    private CircularImageView company_address_map;
    private TextView rating_text_1, rating_text_2;
    private TextView review_text_1, review_text_2;
    private TextView review_duration_1, review_duration_2;
    private TextView review_username_1, review_username_2;
    private TextView review_count;
    private View rating_view_1, rating_view_2;
    private LinearLayout layout_checkin, menus_snippet, movies_container_ll, order_btn;
    private RelativeLayout company_more_info_button, special_offer_button, reviews_highlight_1, reviews_highlight_2;
    private LinearLayout bookmark_btn, reviews_container_ll, rewards_continaer_ll, checkin_container_ll, talabat_carriage_order_ll;
    private LinearLayout company_address_button, company_call_button, company_opening_hours_button, company_timing_ll, view_branches_btn, photos_container_ll, claim_biz_container;
    private ColorFilterAlphaImageView bookmark_icon, add_review_icon;
    /**
     * Created fresh for each location check and set back to null right after stopUsingGPS, so it
     * holds a tracker only during a check.
     */
    private GPSTracker gps;
    /**
     * dialog holds the admin actions, built once in onCreate. moreInfoDialog shows the opening
     * hours through alertList, whose adapter setUpData replaces on each load.
     */
    private AlertDialog dialog, moreInfoDialog;
    private ListView  alertList;
    private Uri fileUri;
    /**
     * The only type value for which getOutputMediaFile returns a file; any other value gets null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    private ProgressBar loadingProgressBar;
    private FrameLayout loadingProgressBarFl;
    private LinearLayout movies_snippet;
    private HorizontalScrollView horizontalScroll;

    /**
     * Row maps built from JSON arrays for the info list, the opening-hours dialog, the rewards
     * list and the regular check-ins list. Each is cleared before being refilled, so a reload
     * replaces rows instead of appending.
     */
    private ArrayList<HashMap<String, String>> info_arraylist, working_hours_arraylist, reward_arraylist, checkin_arraylist;
    private CompanyProfileRewardsAdapter rewardsAdapter;
    /**
     * Screen size in pixels, read once in onCreate; setupMovieItem uses size.x to size each movie
     * item.
     */
    private Point size;

    private Drawable mActionBarBackgroundDrawable;
    private ObservableScrollView scrollview;
    private View action_bar_header, mHeader, empty_post;
    /**
     * These two lists are index-aligned: entry i of menuContainer wraps the image view at entry i
     * of menuImageViewList, and setUpData relies on that when it shows menu thumbnail i.
     */
    private ArrayList<RelativeLayout> menuContainer;
    private ArrayList<ImageView> menuImageViewList, photosImageViewList;
    private ArrayList<CompanyMovieFragment> fragments;
    private MyPagerAdapter viewpageAdapter;

    private int mLastDampedScroll, mInitialStatusBarColor, mFinalStatusBarColor;
    private SwipeRefreshLayout swipeView;
    /**
     * One progress dialog shared by the bookmark and error-report flows; each flow dismisses it
     * from the UI thread when its request ends.
     */
    private ProgressDialog Asycdialog;

    /**
     * is_refreshing is set by onRefresh and tells setUpData to clear numbers before adding tel and
     * tel2 again. It and flag_loading are reset after each load, successful or not.
     */
    boolean flag_loading, all_loaded = false, is_refreshing = false;
    private int offset = 0;
    private int previousTotal = 0;
    private boolean loading = true;
    private boolean firsttime = true;
    /**
     * Labels of the admin dialog. The array index is the value of which in the dialog's click
     * handler. onCreate replaces it with a three-entry array for level "3" users to add the delete
     * option.
     */
    private String[] actions = {"Edit Company Profile", "Edit Company Logo"};
    private int selectedPosition = 0;

    /**
     * Request code of the camera intent, matched in onActivityResult. The gallery picker uses the
     * literal code 9 instead.
     */
    private int CAMERA_PIC_REQUEST = 99;

    private FloatingActionMenu floatingMenu;
    private FloatingActionButton menu_item_qr_scan;

    private boolean first_time = true;

    /**
     * Read once when the object is created; updateActionBarTransparency uses it to choose between
     * the pre-API-16 and current background setters.
     */
    int sdk = android.os.Build.VERSION.SDK_INT;

    private LinearLayout post_review_btn, post_photo_btn, postCheckin_btn;
    // talabat + carriage
    private RelativeLayout order_talabat_btn, order_carriage_btn;
    /**
     * Server-driven settings for the main action button and the two external order buttons: each
     * has a "true"/"false" flag, a label, and for the order buttons a package name plus the URL to
     * open in that package.
     */
    private String has_talabat_order = "", talabat_btn_text = "", scheme_talabat_package = "", scheme_talabat_url = "",
                   has_carriage_order = "", carriage_btn_text = "", scheme_carriage_package = "", scheme_carriage_url = "",
                   has_main_button = "";
    /**
     * Set from the server on each load; setUpData shows the branches button only when it reads
     * "true".
     */
    private String has_other_branches = "false";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output Uri saved in onSaveInstanceState. If the activity is
        // recreated while the camera app is open, onActivityResult still knows which file the
        // photo was written to.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("fileUri");
        }
        FacebookSdk.sdkInitialize(getApplicationContext());
        // hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Comes after requestWindowFeature because window features must be requested before any
        // content is added. Swapping the two calls makes the framework throw.
        setContentView(R.layout.layout_company_profile);

        // get the width of the device
        Display display = getWindowManager().getDefaultDisplay();
        size = new Point();
        // Fills size with the display width and height in pixels; only size.x is read later, as
        // the base width for movie items.
        display.getSize(size);

        // Called before getData so that a fresh non-zero location fix can be stored in
        // MainActivity.user_latitude and user_longitude, which the profile request then sends as
        // user_lat and user_lng.
        isUserGPSEnable();
        menujsonarray = new JSONArray();
        main_button_json = new JSONObject();

        ImageView backButton = findViewById(R.id.action_bar_button_back);
        ImageView rightLogo = findViewById(R.id.nav_logo);
        rightLogo.setVisibility(View.GONE);
        action_bar_textview_title = findViewById(R.id.action_bar_textview_title);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // get the reference of the header background
        coBackground = findViewById(R.id.company_profile_header);

        // get the reference of header
        mHeader = findViewById(R.id.fragment_company_profile_header);

        // get the reference of the action bar header
        action_bar_header = findViewById(R.id.action_bar_header);
        // mutate gives this view its own copy of the background's state, so the alpha changes made
        // while scrolling do not affect other views drawn from the same resource.
        mActionBarBackgroundDrawable = action_bar_header.getBackground().mutate();

        swipeView = findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);

        scrollview = findViewById(R.id.scrollview);
        // Registers the scroll callback. The call to onScroll just after applies the unscrolled
        // state at once: with t = 0 the ratio is 0, so the action bar background starts fully
        // transparent and the title hidden.
        scrollview.setOnScrollChangedCallback(this);

        onScroll(-1, 0);

        jsonarray1 = new JSONArray();
        jsonOpeningHoursArray = new JSONArray();

        loadingProgressBarFl = findViewById(R.id.loading_progress_fl);
        // The loading overlay stays visible until setUpData's delayed runnable hides it. It is not
        // hidden on a failed first load; only the spinner swaps for the reload controls.
        loadingProgressBarFl.setVisibility(View.VISIBLE);
        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        reload_button = findViewById(R.id.reload_button);
        no_internet_tv = findViewById(R.id.no_internet_tv);

        LinearLayout fragment_company_profile_header = findViewById(R.id.fragment_company_profile_header);

        Asycdialog = new ProgressDialog(this);

        /**
         * FIRST DIALOG - FOR ADMINS to edit the profile
         */
        LayoutInflater inflater = LayoutInflater.from(this);
        empty_post = inflater.inflate(R.layout.listview_empty, null);

        // Level "3" adds a third entry, so which == 2 can only be picked by those users. Levels
        // "2" and "3" both get the action button that opens this dialog.
        if (MainActivity.level.equals("3")) {
            actions = new String[]{"Edit Company Profile", "Edit Company Logo", "Delete Company Profile"};
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(CompanyActivity.this,
                android.R.layout.select_dialog_item, actions);

        AlertDialog.Builder builder = new AlertDialog.Builder(CompanyActivity.this, R.style.MyDialogTheme);
        builder.setTitle("Profile action");

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The URLs in each branch are built when the user taps, from the current comp_id,
                // so they use the id the server returned on the last load rather than the intent's
                // original value.
                if (which == 0) { // edit company profile
                    Intent intent = new Intent(CompanyActivity.this, SimpleWebviewActivity.class);
                    String url = PhotoFragment.ENDPOINT_APP + "company/action.php?userAction=form&comp_id=" + comp_id + "&rq=" + MainActivity.member_uniqID + "&k=" + MainActivity.key + "&lang=" + MainActivity.lang;
                    intent.putExtra("url", url);
                    intent.putExtra("action", "edit_company");
                    startActivity(intent);
                } else if (which == 1) { // edit company logo
                    Intent intent = new Intent(CompanyActivity.this, SimpleWebviewActivity.class);
                    String url = PhotoFragment.ENDPOINT_APP + "company/upload_company_logo.php?userAction=form&comp_id=" + comp_id + "&rq=" + MainActivity.member_uniqID + "&k=" + MainActivity.key + "&lang=" + MainActivity.lang;
                    intent.putExtra("url", url);
                    intent.putExtra("action", "edit_company");
                    startActivity(intent);
                } else if (which == 2) {
                    if (MainActivity.level.equals("3")) { // delete company profile
                        // Deletion asks for a second confirmation; only the positive button opens
                        // the delete URL, and the negative button just closes this dialog.
                        new AlertDialog.Builder(CompanyActivity.this, R.style.MyDialogTheme)
                                .setTitle(R.string.confirm_delete_title)
                                .setMessage(R.string.confirm_delete_company)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(CompanyActivity.this, SimpleWebviewActivity.class);
                                        String url = PhotoFragment.ENDPOINT_APP + "company/action.php?userAction=delete&comp_id=" + comp_id + "&rq=" + MainActivity.member_uniqID + "&k=" + MainActivity.key + "&lang=" + MainActivity.lang;
                                        intent.putExtra("url", url);
                                        intent.putExtra("action", "delete_company");
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.no, null).show();
                    }
                }
            }
        });
        dialog = builder.create();
        // Built once here and shown from the action button, so its entries reflect the user level
        // at creation time.
        dialog.setCanceledOnTouchOutside(true);

        /**
         * MORE INFO DIALOG
         */
        builder = new AlertDialog.Builder(CompanyActivity.this, R.style.MyDialogTheme);
        builder.setTitle(R.string.opening_hours);
        View layout_listview = inflater.inflate(R.layout.listview, null);
        builder.setView(layout_listview);
        moreInfoDialog = builder.create();
        moreInfoDialog.setCanceledOnTouchOutside(true);
        // The dialog is created before any data exists; setUpData later gives alertList an adapter
        // over working_hours_arraylist, and until then the dialog shows an empty list.
        alertList = layout_listview.findViewById(R.id.simple_listview);


        /**
         * CALL DIALOG
         */
        ArrayAdapter<String> adapter_call = new ArrayAdapter<>(CompanyActivity.this,
                android.R.layout.select_dialog_item, numbers);

        builder = new AlertDialog.Builder(CompanyActivity.this, R.style.MyDialogTheme);
        builder.setTitle(R.string.choose_a_number);

        builder.setAdapter(adapter_call, new DialogInterface.OnClickListener() {

            // Only the first two rows are handled: row 0 dials numbers.get(0) and row 1 dials
            // numbers.get(1). Any other row does nothing. Each dial also sends a "call" statistic.
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) { // first number
                    call(numbers.get(0));
                    // update statistic
                    updateStatistic("call");
                } else if (which == 1) { // second number
                    call(numbers.get(1));
                    // update statistic
                    updateStatistic("call");
                }
            }
        });
        final AlertDialog call_dialog = builder.create();
        call_dialog.setCanceledOnTouchOutside(true);


        if (MainActivity.level.equals("2") || MainActivity.level.equals("3")) {
            Button action_button = findViewById(R.id.actionbar_button);
            action_button.setVisibility(View.VISIBLE);
            action_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_more, 0, 0, 0);
            action_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show();
                }
            });
        }

        // uniqid is optional; without it uniqID stays "" until the server response fills it in.
        // comp_id is sent as "cd" in the first request.
        if (getIntent().hasExtra("uniqid")) {
            uniqID = getIntent().getStringExtra("uniqid");
        }

        comp_id = getIntent().getStringExtra("comp_id");
        coName = getIntent().getStringExtra("coName");
        action_bar_textview_title.setText(coName);
        // Logo URL from the intent; getData replaces it with the server's comp_image, which
        // setUpData then loads into coImage.
        imageUrl = getIntent().getStringExtra("image");

        coImage = fragment_company_profile_header.findViewById(R.id.single_company_image);
        ratingImage = findViewById(R.id.rating_view);

        tv_coName = fragment_company_profile_header.findViewById(R.id.company_name);
        tv_categories = fragment_company_profile_header.findViewById(R.id.company_categories);
        company_area = fragment_company_profile_header.findViewById(R.id.company_area);
        company_statistic_tv = fragment_company_profile_header.findViewById(R.id.company_statistic_tv);
        company_timing_ll = fragment_company_profile_header.findViewById(R.id.company_timing_ll);
        company_closed_tag_tv = fragment_company_profile_header.findViewById(R.id.company_closed_tag);
        // Hidden until setUpData learns whether the business is closed.
        company_closed_tag_tv.setVisibility(View.GONE);
        /**
         * POST PHOTO, POST REVIEW BUTTON & BOOKMARK
         */
        post_photo_btn = fragment_company_profile_header.findViewById(R.id.add_photo_btn);
        post_review_btn = fragment_company_profile_header.findViewById(R.id.add_review_btn);
        add_review_icon = fragment_company_profile_header.findViewById(R.id.add_review_icon);
        add_review_tv = fragment_company_profile_header.findViewById(R.id.add_review_tv);
        post_photo_btn.setOnClickListener(this);
        post_review_btn.setOnClickListener(this);
        postCheckin_btn = fragment_company_profile_header.findViewById(R.id.checkin_btn);

        // get the reference of the bookmark button
        bookmark_icon = fragment_company_profile_header.findViewById(R.id.bookmark_icon);
        bookmark_tv = fragment_company_profile_header.findViewById(R.id.bookmark_tv);
        // Lower-cases with a fixed English locale so the label does not change under
        // locale-specific casing rules, for example the Turkish dotless i.
        bookmark_tv.setText(getResources().getString(R.string.bookmark).toLowerCase(Locale.ENGLISH));
        bookmark_btn = fragment_company_profile_header.findViewById(R.id.bookmark_btn);
        bookmark_btn.setOnClickListener(this);

        // get the reference of opening hours button
        company_opening_hours_button = fragment_company_profile_header.findViewById(R.id.company_opening_hours_button);
        open_now_tv = fragment_company_profile_header.findViewById(R.id.open_now_tv);
        company_opening_hours_text = fragment_company_profile_header.findViewById(R.id.open_hours_tv);

        // get the reference of call button
        company_call_button = fragment_company_profile_header.findViewById(R.id.call_btn);
        // The call dialog opens only once at least one number has been loaded; before that, or
        // when the company has no numbers, a tap does nothing.
        company_call_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (numbers.size() > 0) {
                    call_dialog.show();
                }
            }
        });

        /**
         * DATASET
         */
        reward_arraylist = new ArrayList<>();

        rewards_continaer_ll = findViewById(R.id.layout_loyalty);
        rewards_listview = findViewById(R.id.rewards_listview);
        rewards_extra_info_text = findViewById(R.id.rewards_extra_info_text);
        // Turns off focus on the lists nested inside the page's scroll view; setUpData sizes each
        // of them to its content after loading.
        rewards_listview.setFocusable(false);

        view_all_earned = findViewById(R.id.view_all_earned);
        // Opens the rewards screen on its "myRewards" tab; no company data is passed along.
        view_all_earned.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CompanyActivity.this, CheckInsRewardsActivity.class);
                intent.putExtra("open_activity_tab", "myRewards");
                startActivity(intent);
            }
        });


        scan_qr_button = findViewById(R.id.scan_qr_button);
        scan_qr_button.setOnClickListener(this);

        /**
         * MOVIES
         */
        movies_snippet = findViewById(R.id.movies_snippet);
        // Hidden until a load reports has_movies as "true".
        movies_snippet.setVisibility(View.GONE);
        horizontalScroll = findViewById(R.id.horizontalScroll);
        movies_container_ll = findViewById(R.id.movies_container_ll);
        movies_title_tv = findViewById(R.id.movies_title_tv);
        view_all_movies_tv = findViewById(R.id.view_all_movies_tv);
        view_all_movies_tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CompanyActivity.this, SimpleWebviewCinemaActivity.class);
                // Reads the URL and title when tapped, so it uses the values stored by the last
                // successful load; before that both are "".
                intent.putExtra("url", view_all_movies_url);
                intent.putExtra("action", "webview");
                intent.putExtra("page_title", view_all_movies_act_title);
                startActivity(intent);
            }
        });
        /**
         * MENUS
         */
        menus_snippet = findViewById(R.id.menus_snippet);

        menuContainer = new ArrayList<>();
        menuImageViewList = new ArrayList<>();

        ImageView menu_thumb_1 = findViewById(R.id.menu_thumb_1);
        ImageView menu_thumb_2 = findViewById(R.id.menu_thumb_2);
        ImageView menu_thumb_3 = findViewById(R.id.menu_thumb_3);
        ImageView menu_thumb_4 = findViewById(R.id.menu_thumb_4);
        ImageView menu_thumb_5 = findViewById(R.id.menu_thumb_5);

        // The grey background acts as a placeholder behind each menu thumbnail until Glide loads
        // the image.
        menu_thumb_1.setBackgroundColor(getResources().getColor(R.color.grey_1));
        menu_thumb_2.setBackgroundColor(getResources().getColor(R.color.grey_1));
        menu_thumb_3.setBackgroundColor(getResources().getColor(R.color.grey_1));
        menu_thumb_4.setBackgroundColor(getResources().getColor(R.color.grey_1));
        menu_thumb_5.setBackgroundColor(getResources().getColor(R.color.grey_1));

        menuImageViewList.add(menu_thumb_1);
        menuImageViewList.add(menu_thumb_2);
        menuImageViewList.add(menu_thumb_3);
        menuImageViewList.add(menu_thumb_4);
        menuImageViewList.add(menu_thumb_5);

        RelativeLayout menu_thumb_1_container = findViewById(R.id.menu_thumb_1_container);
        RelativeLayout menu_thumb_2_container = findViewById(R.id.menu_thumb_2_container);
        RelativeLayout menu_thumb_3_container = findViewById(R.id.menu_thumb_3_container);
        RelativeLayout menu_thumb_4_container = findViewById(R.id.menu_thumb_4_container);
        RelativeLayout menu_thumb_5_container = findViewById(R.id.menu_thumb_5_container);

        // Added in the same order as the image views above, so menuContainer.get(i) and
        // menuImageViewList.get(i) always refer to the same thumbnail slot.
        menuContainer.add(menu_thumb_1_container);
        menuContainer.add(menu_thumb_2_container);
        menuContainer.add(menu_thumb_3_container);
        menuContainer.add(menu_thumb_4_container);
        menuContainer.add(menu_thumb_5_container);

        menu_thumb_more = findViewById(R.id.menu_thumb_more);

        back_to_home = findViewById(R.id.action_button);
        back_to_home.setVisibility(View.VISIBLE);
        back_to_home.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_home, 0, 0, 0);
        back_to_home.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CompanyActivity.this, MainActivity.class);
                intent.putExtra("action", "update_home");
                // CLEAR_TOP closes any activities that sit above an existing MainActivity in the
                // task, returning to it with the "update_home" action instead of stacking a new
                // home screen on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // get the reference of the share button
        share_button = findViewById(R.id.nav_check_in_button);
        share_button.setImageResource(R.drawable.feed_share);
        // Shares share_text as the last load stored it, with <br> already turned into line breaks;
        // before any load the text is "".
        share_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Selronex");
                sendIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                startActivity(Intent.createChooser(sendIntent, "Share Using"));
            }
        });

        order_btn = findViewById(R.id.order_btn);
        order_btn_title_tv = findViewById(R.id.order_btn_title);
        order_btn_subtitle_tv = findViewById(R.id.order_btn_subtitle);
        order_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until a load has set has_main_button to "true" and filled
                // main_button_json.
                if (has_main_button.equals("true")) {
                    try {
                        // type, url, webview_title and request_login are all required whatever the
                        // type; if any is missing getString throws, the catch below prints the
                        // message and the tap does nothing.
                        String type = main_button_json.getString("type");
                        String url = main_button_json.getString("url");
                        String webview_title = main_button_json.getString("webview_title");
                        boolean request_login = main_button_json.getString("request_login").equals("true");
                        // Guests are sent to login when request_login is "true", before any
                        // statistic is recorded for the tap.
                        if (request_login && Utils.isGuest()) {
                            Intent intent = new Intent(CompanyActivity.this, LoginActivity.class);
                            startActivity(intent);
                        } else {
                            // update statistic
                            updateStatistic("profile_button_"+type);
                            if (type.equals("order")) {
                                // check if guest
                                if (Utils.isGuest()) {
                                    Intent intent = new Intent(CompanyActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(CompanyActivity.this, OrderWebviewActivity.class);
                                    intent.putExtra("comp_id", comp_id);
                                    startActivity(intent);
                                }
                            } else if (type.equals("webview")) {
                                Intent intent = new Intent(CompanyActivity.this, SimpleWebviewActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("action", "webview");
                                intent.putExtra("page_title", webview_title);
                                // post_data is optional; only the literal string "true" adds the
                                // flag for the web view.
                                if (main_button_json.has("post_data") && main_button_json.getString("post_data").equals("true")) {
                                    intent.putExtra("post_data", "1");
                                }
                                startActivity(intent);
                            } else if (type.equals("browser")) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(browserIntent);
                            } else if (type.equals("call")) {
                                if (numbers.size() > 0) {
                                    call_dialog.show();
                                }
                            } else if (type.equals("scheme")) {
                                String my_package = main_button_json.getString("scheme_package");
                                String my_url = main_button_json.getString("url");
                                if (!my_package.equals("")) {
                                    if (getPackageManager().getLaunchIntentForPackage(my_package) != null) {
                                        try {
                                            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(my_url));
                                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(launchIntent);
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            // no app handles the url
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("http://play.google.com/store/apps/details?id=" + my_package)));
                                        }
                                    } else {
                                        try {
                                            // App is not installed
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=" + my_package)));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("http://play.google.com/store/apps/details?id=" + my_package)));
                                        }
                                    }
                                }
                            } else if (type.equals("private_message")) {
                                Intent intent = new Intent(CompanyActivity.this, PrivateMessageActivity.class);
                                // Opens a private message thread with the company, passing coName
                                // as the username, the fixed member_id "1" and the company's id
                                // and uniqID.
                                intent.putExtra("username", coName);
                                intent.putExtra("member_id", "1");
                                intent.putExtra("comp_id", comp_id);
                                intent.putExtra("uniqid", uniqID);
                                startActivity(intent);
                            }

                        }
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
        });

        /**
         * TALABAT + CARRIAGE ORDER
         */
        talabat_carriage_order_ll = findViewById(R.id.talabat_carriage_order_ll);
        // The whole row of order buttons stays hidden until setUpData sees at least one of the two
        // order flags set to "true".
        talabat_carriage_order_ll.setVisibility(View.GONE);
        order_talabat_btn = findViewById(R.id.order_talabat_btn);
        order_talabat_tv = findViewById(R.id.order_talabat_tv);

        order_carriage_btn = findViewById(R.id.order_carriage_btn);
        order_carriage_tv = findViewById(R.id.order_carriage_tv);

        order_talabat_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the statistic before checking the package, so it is sent even when the
                // package name is empty and nothing opens.
                updateStatistic("talabat_order");
                String my_package = scheme_talabat_package;
                if (!my_package.equals("")) {
                    // Same launch logic as the scheme main button: open the stored URL when the
                    // package is installed, else the market: URI, with the store web page as the
                    // last fallback.
                    if (getPackageManager().getLaunchIntentForPackage(my_package) != null) {
                        try {
                            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme_talabat_url));
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(launchIntent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            // no app handles the url
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + my_package)));
                        }
                    } else {
                        try {
                            // App is not installed
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + my_package)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + my_package)));
                        }
                    }
                }
            }
        });

        order_carriage_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The second order button follows the same flow as the first, using its own
                // statistic type, package and URL.
                updateStatistic("carriage_order");
                String my_package = scheme_carriage_package;
                if (!my_package.equals("")) {
                    if (getPackageManager().getLaunchIntentForPackage(my_package) != null) {
                        try {
                            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme_carriage_url));
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(launchIntent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            // no app handles the url
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + my_package)));
                        }
                    } else {
                        try {
                            // App is not installed
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + my_package)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + my_package)));
                        }
                    }
                }
            }
        });

        /**
         * PHOTOS
         */
        photos_container_ll = findViewById(R.id.photos_container_ll);

        FrameLayout item_1 = findViewById(R.id.item_1);
        FrameLayout item_2 = findViewById(R.id.item_2);
        FrameLayout item_3 = findViewById(R.id.item_3);
        FrameLayout item_4 = findViewById(R.id.item_4);


        // Slots 1 to 3 open the photo list at positions 0 to 2 once photos are loaded; slot 4
        // opens the full post list for the company instead.
        item_1.setOnClickListener(this);
        item_2.setOnClickListener(this);
        item_3.setOnClickListener(this);
        item_4.setOnClickListener(this);

        item_1_image = findViewById(R.id.item_1_image);
        item_2_image = findViewById(R.id.item_2_image);
        item_3_image = findViewById(R.id.item_3_image);
        item_4_image = findViewById(R.id.item_4_image);

        // Grey placeholder behind each photo slot until its image loads. setUpData hides all four
        // slots before showing the ones that have photos.
        item_1_image.setBackgroundColor(getResources().getColor(R.color.grey_2));
        item_2_image.setBackgroundColor(getResources().getColor(R.color.grey_2));
        item_3_image.setBackgroundColor(getResources().getColor(R.color.grey_2));
        item_4_image.setBackgroundColor(getResources().getColor(R.color.grey_2));

        first_overflow_count = findViewById(R.id.first_overflow_count);
        add_photo_button = findViewById(R.id.add_photo_button);
        add_photo_button.setOnClickListener(this);
        // Same slot order as photosId, so view i shows the photo whose revid is photosId.get(i).
        photosImageViewList = new ArrayList<>();
        photosImageViewList.add(item_1_image);
        photosImageViewList.add(item_2_image);
        photosImageViewList.add(item_3_image);
        photosImageViewList.add(item_4_image);


        /**
         * REVIEWS
         */
        reviews_container_ll = findViewById(R.id.reviews_container_ll);
        // Hidden until a load returns at least one review.
        reviews_container_ll.setVisibility(View.GONE);
        based_on_rating_text = findViewById(R.id.based_on_rating_text);

        read_all_reviews = findViewById(R.id.read_all_reviews);

        review_username_1 = findViewById(R.id.review_username_1);
        review_username_2 = findViewById(R.id.review_username_2);

        review_duration_1 = findViewById(R.id.review_duration_1);
        review_duration_2 = findViewById(R.id.review_duration_2);

        review_text_1 = findViewById(R.id.review_text_1);
        review_text_2 = findViewById(R.id.review_text_2);

        rating_text_1 = findViewById(R.id.rating_text_1);
        rating_text_2 = findViewById(R.id.rating_text_2);
        /* ---------------------------------- */

        reviews_highlight_1 = findViewById(R.id.reviews_highlight_1);
        reviews_highlight_2 = findViewById(R.id.reviews_highlight_2);
        // The two highlight cards open the review list at positions 0 and 1, matching the first
        // two reviews from the response.
        reviews_highlight_1.setOnClickListener(this);
        reviews_highlight_2.setOnClickListener(this);

        rating_view_1 = findViewById(R.id.rating_view_1);
        rating_view_2 = findViewById(R.id.rating_view_2);
        /* ---------------------------------- */

        add_content_button = findViewById(R.id.add_content_button);
        add_content_button.setOnClickListener(this);
        read_all_reviews.setOnClickListener(this);
        /* ---------------------------------- */

        /**
         * CHECK INS
         */
        layout_checkin = findViewById(R.id.layout_checkin);
        checkin_container_ll = findViewById(R.id.checkin_container_ll);
        add_check_in_button = findViewById(R.id.add_check_in_button);
        // The check-in paths registered with this listener all run the same login, same-day and
        // distance checks in onClick.
        add_check_in_button.setOnClickListener(this);
        listview_checkin = findViewById(R.id.listview_checkin);
        listview_checkin.setFocusable(false);
        jsonRegularCheckin = new JSONArray();
        checkin_arraylist = new ArrayList<>();



        // dataset
        working_hours_arraylist = new ArrayList<>();
        info_arraylist = new ArrayList<>();
        info_listview = findViewById(R.id.info_listview);
        info_listview.setFocusable(false);
        report_error_tv = findViewById(R.id.report_error_tv);

        view_branches_btn = findViewById(R.id.view_branches_btn);
        view_branches_btn.setOnClickListener(this);

        /**
         * REPORT ERROR DIALOG
         */
        report_error_tv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ReportErrorAlert();
            }
        });

        /**
         * MORE INFO
         */
        company_opening_hours_button.setOnClickListener(this);
        // Disabled until setUpData reads available_to_check_in, since the click path calls equals
        // on that field.
        postCheckin_btn.setEnabled(false);
        postCheckin_btn.setOnClickListener(this);

        /**
         * RELOAD
         */
        reload_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                reload_button.setVisibility(View.GONE);
                no_internet_tv.setVisibility(View.GONE);

                // Same network check as the initial load: with a connection the spinner shows and
                // getData runs, otherwise the reload controls come back with a toast.
                if (Utils.checkInternetConnection(CompanyActivity.this))
                    getData();
                else {
                    loadingProgressBar.setVisibility(View.GONE);
                    reload_button.setVisibility(View.VISIBLE);
                    no_internet_tv.setVisibility(View.VISIBLE);
                    Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The first load also sends a "view" statistic, only when online; the reload button and
        // pull-to-refresh load the data again without sending it.
        if (Utils.checkInternetConnection(CompanyActivity.this)) {
            loadingProgressBar.setVisibility(View.VISIBLE);
            reload_button.setVisibility(View.GONE);
            no_internet_tv.setVisibility(View.GONE);
            getData();
            updateStatistic("view");
        } else {
            loadingProgressBar.setVisibility(View.GONE);
            reload_button.setVisibility(View.VISIBLE);
            no_internet_tv.setVisibility(View.VISIBLE);
            Toast.makeText(CompanyActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRefresh() {
        swipeView.setRefreshing(true);
        if (Utils.checkInternetConnection(CompanyActivity.this)) {
            // offset goes back to 0 and is_refreshing is set, so setUpData clears the phone
            // numbers before adding them again. With no network the spinner is stopped at once.
            flag_loading = true;
            offset = 0;
            is_refreshing = true;
            getData();
        } else {
            swipeView.setRefreshing(false);
            Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending camera output Uri so onCreate can restore it if the activity is
        // recreated while the camera app is open.
        outState.putParcelable("fileUri", fileUri);
    }


    @Override
    public void onClick(View v) {
        // Dispatches every view that registered this activity as its listener, grouped by action;
        // several ids share one branch when they trigger the same action.
        switch (v.getId()) {

            case R.id.menu_item_qr_scan:
            case R.id.scan_qr_button:
                if (Utils.isGuest())
                    startActivity(new Intent(CompanyActivity.this, LoginActivity.class));
                else {
                    // QR scanning only starts when the company offer equals "1"; otherwise the tap
                    // does nothing. The scanner receives 0.0 for lat and lng, not the device
                    // location.
                    if (offer.equals("1")) {
                        Intent intent = new Intent(CompanyActivity.this, QRCameraActivity.class);
                        intent.putExtra("comp_name", coName);
                        intent.putExtra("comp_id", comp_id);
                        intent.putExtra("comp_image", imageUrl);
                        intent.putExtra("lat", 0.0);
                        intent.putExtra("lng", 0.0);
                        intent.putExtra("categories", categories);
                        intent.putExtra("offer", offer);
                        intent.putExtra("offer_text", offer_text);
                        intent.putExtra("offer_info", offer_info);
                        // hide the skip button
                        intent.putExtra("show_skip_button", false);
                        startActivity(intent);
                    }
                }
                break;

            case R.id.menu_item_check_in:
            case R.id.checkin_btn:
            case R.id.add_check_in_button:
                if (Utils.isGuest())
                    startActivity(new Intent(CompanyActivity.this, LoginActivity.class));
                else {
                    // The value "false" means the server reports a check-in already made today, so
                    // a toast is shown instead of a location check.
                    if (available_to_check_in.equals("false")) {
                        Toast.makeText(CompanyActivity.this, getResources().getString(R.string.you_checked_in_today), Toast.LENGTH_LONG).show();
                    } else {
                        gps = new GPSTracker(CompanyActivity.this);

                        // check if GPS enabled
                        if (gps.canGetLocation()) {

                            if (Utils.checkInternetConnection(CompanyActivity.this)) {
                                // A latitude of exactly 0 is taken as "no fix yet" and leads to
                                // the location dialog rather than a distance check.
                                if (gps.getLatitude() != 0) {
                                    // Compares the device fix with the company coordinates from
                                    // the last load. A distance below 1 opens the check-in screen
                                    // with the device coordinates; 1 or more shows the too-far
                                    // toast.
                                    double distance_from_this_company = Utils.distance(gps.getLatitude(), gps.getLongitude(), Double.parseDouble(lat), Double.parseDouble(lng));
                                    if (distance_from_this_company < 1)
                                    {
                                        Intent intent = new Intent(CompanyActivity.this, CompanyCheckInActivity.class);
                                        intent.putExtra("comp_name", coName);
                                        intent.putExtra("comp_id", comp_id);
                                        intent.putExtra("comp_image", imageUrl);
                                        intent.putExtra("lat", gps.getLatitude());
                                        intent.putExtra("lng", gps.getLongitude());
                                        intent.putExtra("categories", categories);
                                        intent.putExtra("location", location);
                                        intent.putExtra("offer", offer);
                                        intent.putExtra("offer_text", offer_text);
                                        intent.putExtra("offer_info", offer_info);
                                        startActivity(intent);
                                    } else
                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.far_away_to_checkin), Toast.LENGTH_SHORT).show();

                                } else
                                    openGPSSettings();
                            } else
                                Toast.makeText(CompanyActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();

                            // Both branches stop the tracker and drop the reference, so location
                            // updates are not kept running after the check.
                            gps.stopUsingGPS();
                            gps = null;
                        } else {
                            // can't get location
                            // GPS or Network is not enabled
                            // Ask user to enable GPS/network in settings
                            openGPSSettings();

                            gps.stopUsingGPS();
                            gps = null;
                        }
                    }
                }
                break;

            case R.id.menu_item_write_review:
            case R.id.add_review_btn:
            case R.id.add_content_button:
                if (Utils.isGuest())
                    startActivity(new Intent(CompanyActivity.this, LoginActivity.class));
                else {
                    Intent intent = new Intent(CompanyActivity.this, PostReviewActivity.class);
                    intent.putExtra("comp_id", comp_id);
                    intent.putExtra("uniqid", uniqID);
                    intent.putExtra("coName", coName);
                    intent.putExtra("action", "add_review");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;

            case R.id.menu_item_upload_photo:
            case R.id.add_photo_btn:
            case R.id.add_photo_button:
                if (Utils.isGuest())
                    startActivity(new Intent(CompanyActivity.this, LoginActivity.class));
                else {
                    showAddPhotoOption();
                }
                break;

            case R.id.bookmark_btn:
                if (Utils.isGuest())
                    startActivity(new Intent(CompanyActivity.this, LoginActivity.class));
                else {
                    if (Utils.checkInternetConnection(CompanyActivity.this)) {
                        // The button is restyled before the server answers. updateBookmark flips
                        // bookmarked on success, or repaints the button from the unchanged value
                        // if the request throws.
                        if (bookmarked.equals("true")) {
                            Asycdialog.setMessage(getResources().getString(R.string.removing_bookmark));
                            Asycdialog.show();

                            bookmark_tv.setTextColor(getResources().getColor(R.color.grey_medium));
                            bookmark_icon.setNormalColorFilter(getResources().getColor(R.color.grey_6));
                            bookmark_btn.setBackgroundColor(getResources().getColor(R.color.transparent));
                            bookmark_btn.setActivated(false);

                            updateBookmark("delete_bookmark");
                        } else {
                            Asycdialog.setMessage(getResources().getString(R.string.adding_bookmark));
                            Asycdialog.show();

                            bookmark_tv.setTextColor(getResources().getColor(R.color.white));
                            bookmark_icon.setNormalColorFilter(getResources().getColor(R.color.white));
                            bookmark_btn.setBackgroundColor(getResources().getColor(R.color.grey_6));
                            bookmark_btn.setActivated(true);

                            updateBookmark("add_bookmark");
                        }
                    } else
                        Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.company_opening_hours_button:
                moreInfoDialog.show();
                break;

            case R.id.item_1:
                // Only checks that some photo exists; the position passed on is the slot index, so
                // slot 3 with only one photo still asks for position 2.
                if (photosId.size() > 0) {
                    openExploreActivity("photo", 0);
                }
                break;
            case R.id.item_2:
                if (photosId.size() > 0) {
                    openExploreActivity("photo", 1);
                }
                break;
            case R.id.item_3:
                if (photosId.size() > 0) {
                    openExploreActivity("photo", 2);
                }
                break;
            case R.id.item_4:
                // The fourth slot opens the company's post screen directly, without checking
                // whether any photos were loaded.
                Intent intent = new Intent(CompanyActivity.this, CompanyPostActivity.class);
                intent.putExtra("comp_id", comp_id);
                intent.putExtra("uniqid", uniqID);
                intent.putExtra("coName", coName);
                startActivity(intent);
                break;
            case R.id.reviews_highlight_1:
                openExploreActivity("review", 0);
                break;
            case R.id.reviews_highlight_2:
                openExploreActivity("review", 1);
                break;
            case R.id.read_all_reviews:
                // Builds the same request as openExploreActivity("review", 0), with the reviews
                // title.
                Map<String, String> parameters = new HashMap<>();
                parameters.put(PhotoFragment.ACTION, "getCompanyProfile");
                parameters.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
                parameters.put(PhotoFragment.OFFSET, "0");
                parameters.put("post_type", "review");
                parameters.put("cd", comp_id);
                parameters.put("cu", uniqID);
                DataResult.getInstance().setData(null);
                DataResult.getInstance().setParameters(parameters);
                DataResult.getInstance().setInterface(null);
                Intent intent2 = new Intent(CompanyActivity.this, SingleListViewActivity.class);
                intent2.putExtra("source", "CompanyActivity");
                intent2.putExtra("title", getResources().getString(R.string.all_reviews_for_x, coName));
                intent2.putExtra("coName", coName);
                intent2.putExtra("position", 0);
                intent2.putExtra("offset", 0);
                intent2.putExtra("request_post", "1");
                startActivity(intent2);
                break;
            // Passes branch_uid from the last load so the branches screen can list the company's
            // other locations.
            case R.id.view_branches_btn:
                intent = new Intent(this, BranchesActivity.class);
                intent.putExtra("branch_uid", branch_uid);
                intent.putExtra("coName", coName);
                intent.putExtra("comp_id", comp_id);
                intent.putExtra("uniqid", uniqID);
                startActivity(intent);

                break;
        }
    }

    /**
     * Prepares a company post list of the given type, "photo" or "review", for
     * SingleListViewActivity: the request parameters go into the shared DataResult singleton with
     * its data and interface set to null, and position picks the item to start on.
     */
    private void openExploreActivity(String post_type, int position) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(PhotoFragment.ACTION, "getCompanyProfile");
        parameters.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        parameters.put(PhotoFragment.OFFSET, "0");
        parameters.put("post_type", post_type);
        parameters.put("cd", comp_id);
        parameters.put("cu", uniqID);

        // Clearing the data first leaves no earlier list in the singleton; the next screen gets
        // only the parameters built here.
        DataResult.getInstance().setData(null);

        DataResult.getInstance().setParameters(parameters);
        DataResult.getInstance().setInterface(null);
        Intent intent = new Intent(CompanyActivity.this, SingleListViewActivity.class);
        intent.putExtra("source", "CompanyActivity");
        if(post_type.equals("photo"))
            intent.putExtra("title", getResources().getString(R.string.all_photos_of, coName));
        else
            intent.putExtra("title", getResources().getString(R.string.all_reviews_for_x, coName));
        intent.putExtra("coName", coName);
        intent.putExtra("position", position);
        intent.putExtra("offset", 0);
        intent.putExtra("request_post", "1");
        startActivity(intent);
    }

    /**
     * Shows a dialog and does not open system settings itself. Its positive button retries the
     * check-in when fine location is granted, or requests the permission otherwise; the retry
     * after a grant happens in onRequestPermissionsResult.
     */
    private void openGPSSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CompanyActivity.this, R.style.MyDialogTheme);
        builder.setTitle(getResources().getString(R.string.enable_location));
        builder.setMessage(getResources().getString(R.string.location_permission_dialog_text));
        builder.setPositiveButton(getResources().getString(R.string.enable), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (checkLocationPermission()) {
                    gps = new GPSTracker(CompanyActivity.this);
                    // Checked in order: a usable fix, a non-zero latitude, then a distance below
                    // 1. The else-if separates "have a fix but too far" from "no fix at all" so
                    // each gets its own toast.
                    if (gps.canGetLocation() && gps.getLatitude() != 0 && Utils.distance(gps.getLatitude(), gps.getLongitude(), Double.parseDouble(lat), Double.parseDouble(lng)) < 1) {
                        Intent intent = new Intent(CompanyActivity.this, CompanyCheckInActivity.class);
                        intent.putExtra("comp_name", coName);
                        intent.putExtra("comp_id", comp_id);
                        intent.putExtra("comp_image", imageUrl);
                        intent.putExtra("lat", gps.getLatitude());
                        intent.putExtra("lng", gps.getLongitude());
                        intent.putExtra("categories", categories);
                        intent.putExtra("location", location);
                        intent.putExtra("offer", offer);
                        intent.putExtra("offer_text", offer_text);
                        intent.putExtra("offer_info", offer_info);
                        startActivity(intent);
                    } else if (gps.canGetLocation() && gps.getLatitude() != 0)
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.far_away_to_checkin), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(CompanyActivity.this, "Couldn't get location from gps", Toast.LENGTH_SHORT).show();
                    gps.stopUsingGPS();
                    gps = null;
                } else
                    requestLocationPermission();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Request code for the location permission; onRequestPermissionsResult matches it to resume
     * the check-in.
     */
    private static final int REQUEST_FINE_LOCATION = 1;

    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(
                this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
    }

    private boolean checkLocationPermission() {
        // True only when fine location is granted at this moment; the caller requests it
        // otherwise.
        return (
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request code is handled here. An empty grantResults means the request
        // was cancelled, and a denial does nothing. A grant runs the same fix and distance checks
        // as the location dialog.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gps = new GPSTracker(CompanyActivity.this);
                    // check if GPS enabled
                    if (gps.canGetLocation() && gps.getLatitude() != 0 && Utils.distance(gps.getLatitude(), gps.getLongitude(), Double.parseDouble(lat), Double.parseDouble(lng)) < 1) {
                        Intent intent = new Intent(CompanyActivity.this, CompanyCheckInActivity.class);
                        intent.putExtra("comp_name", coName);
                        intent.putExtra("comp_id", comp_id);
                        intent.putExtra("comp_image", imageUrl);
                        intent.putExtra("lat", gps.getLatitude());
                        intent.putExtra("lng", gps.getLongitude());
                        intent.putExtra("categories", categories);
                        intent.putExtra("location", location);
                        intent.putExtra("offer", offer);
                        intent.putExtra("offer_text", offer_text);
                        intent.putExtra("offer_info", offer_info);
                        startActivity(intent);
                    } else if (gps.canGetLocation() && gps.getLatitude() != 0)
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.far_away_to_checkin), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(CompanyActivity.this, "Couldn't get location from gps", Toast.LENGTH_SHORT).show();
                    gps.stopUsingGPS();
                    gps = null;
                }
            }
        }
    }

    /**
     * Offers two sources. Camera opens only with the camera permission granted, otherwise the
     * permission is requested. Gallery opens a multi-select picker of up to 10 images under
     * request code 9, which onActivityResult handles.
     */
    private void showAddPhotoOption() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(CompanyActivity.this, R.style.MyDialogTheme);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(CompanyActivity.this, android.R.layout.simple_list_item_1);
        arrayAdapter.add(getResources().getString(R.string.use_camera));
        arrayAdapter.add(getResources().getString(R.string.choose_photo_from_gallery));

        builder.setCancelable(true);

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) { // open the camera
                    if (checkCameraPermission())
                        openCamera();
                    else
                        requestCameraPermission();
                } else if (which == 1) {
                    GalleryConfig config = new GalleryConfig.Build()
                            .limitPickPhoto(10)
                            .singlePhoto(false)
                            .hintOfPick("Max 10 photos")
                            .filterMimeTypes(new String[]{"image/*"})
                            .build();
                    GalleryActivity.openActivity(CompanyActivity.this, 9, config);
                }

            }
        });
        AlertDialog builderAlert = builder.create();
        builderAlert.setCanceledOnTouchOutside(true);
        builderAlert.show();
    }

    /**
     * Request code used when asking for the camera permission.
     */
    private static final int REQUEST_CAMERA = 2;

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(
                this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    private boolean checkCameraPermission() {
        return (
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED);
    }

    private void openCamera() {
        // getOutputMediaFileUri can fail, for example when the picture directory cannot be
        // created; every exception here ends in the same "unable to open camera" toast.
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Stored in the field so onActivityResult, which receives no path from the camera,
            // knows where the photo was written.
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE, this); // create a file to save the image
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
            startActivityForResult(intent, CAMERA_PIC_REQUEST);
        } catch (ActivityNotFoundException anfe) {
            // display an error message
            String errorMessage = getResources().getString(R.string.unable_to_open_camera);
            Toast.makeText(CompanyActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            String errorMessage = getResources().getString(R.string.unable_to_open_camera);
            Toast.makeText(CompanyActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_PIC_REQUEST) {
            // Only a RESULT_OK result is forwarded; the single file path is sent to the
            // multi-photo upload screen in a one-element list, with the same "gallery" source
            // label the picker path uses.
            if (resultCode == RESULT_OK) {
                ArrayList<String> photos = new ArrayList<>();
                // if we are here, we are hearing back from the camera
                photos.add(fileUri.getPath());
                Intent intent = new Intent(CompanyActivity.this, MultiplePostPhotoActivity.class);
                intent.putExtra("photos", photos);
                intent.putExtra("comp_id", comp_id);
                intent.putExtra("uniqid", uniqID);
                intent.putExtra("coName", coName);
                intent.putExtra("location", location);
                intent.putExtra("source", "gallery");
                intent.putExtra("current", 0);
                startActivity(intent);
            }
        }

        // for the gallery
        if (requestCode == 9) {
            // data is null when the picker is closed without a choice, and nothing happens then.
            if(data != null) {
                if (data.hasExtra("PHOTOS")) {
                    List<String> imagePaths = (List<String>) data.getSerializableExtra("PHOTOS");
                    // The picked paths are copied into an ArrayList before being put as the
                    // "photos" extra, the same type the camera path sends.
                    ArrayList<String> photos = new ArrayList<>();
                    for (String path : imagePaths) {
                        photos.add(path);
                    }
                    Intent intent = new Intent(CompanyActivity.this, MultiplePostPhotoActivity.class);
                    intent.putExtra("photos", photos);
                    intent.putExtra("comp_id", comp_id);
                    intent.putExtra("uniqid", uniqID);
                    intent.putExtra("coName", coName);
                    intent.putExtra("location", location);
                    intent.putExtra("source", "gallery");
                    intent.putExtra("current", 0);
                    startActivity(intent);
                }
            }
        }
    }

    private boolean isUserGPSEnable() {
        // Stores the device position in MainActivity's shared fields only when both coordinates
        // are non-zero, otherwise the previous values stay. The tracker is stopped right after in
        // both branches.
        gps = new GPSTracker(CompanyActivity.this);
        if (gps.canGetLocation()) {
            if (gps.getLatitude() != 0 && gps.getLongitude() != 0) {
                MainActivity.user_latitude = gps.getLatitude();
                MainActivity.user_longitude = gps.getLongitude();
            }
            gps.stopUsingGPS();
            gps = null;
            return false;
        } else {
            gps.stopUsingGPS();
            gps = null;
            return false;
        }
    }

    /**
     * Posts the company key, the offset and the user's location to the profile endpoint. The
     * success callback copies the response into fields and calls setUpData; both failure paths
     * clear the refresh state.
     */
    private void getData() {
        String URL = PhotoFragment.ENDPOINT_APP + "get_company_profile_info.php";
        Map<String, String> parameters = new HashMap<>();
        parameters.put(PhotoFragment.ACTION, "getCompanyProfileInfo");
        parameters.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        // offset is 0 on the first load and after a pull-to-refresh.
        parameters.put(PhotoFragment.OFFSET, String.valueOf(offset));
        parameters.put("cd", comp_id);
        parameters.put("cu", uniqID);
        parameters.put("user_lat", String.valueOf(MainActivity.user_latitude));
        parameters.put("user_lng", String.valueOf(MainActivity.user_longitude));

        VolleyController.getInstance(this).makeRequest(URL, parameters, "company_info", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                try {

                jsonobject = result;
                // Each getString and getJSONArray here throws if its key is missing. Fields
                // assigned before the missing key keep their new values, the catch below stops the
                // spinner and clears the flags, and the exception is rethrown to the caller of
                // onSuccess.
                JSONArray reward_list = jsonobject.getJSONArray("rewards_list");

                // comp_id and uniqID are replaced with the server's values, so every later request
                // and intent from this page uses those.
                comp_id = jsonobject.getString("comp_id");
                uniqID = jsonobject.getString("uniqID");
                coName = jsonobject.getString("coName");
                branch_uid = jsonobject.getString("branch_uid");
                has_other_branches  = jsonobject.getString("has_other_branches");
                address = jsonobject.getString("address");

                // company_private_message_position is the only optional key in this block; every
                // other key must be present.
                if(jsonobject.has("company_private_message_position"))
                    private_message_position = jsonobject.getString("company_private_message_position");
                private_message_active = jsonobject.getString("private_message_active");

                share_text = jsonobject.getString("share_text");
                // Turns each <br> in the share text into the platform line separator, so the
                // shared message has real line breaks.
                share_text = share_text.replace("<br>", System.getProperty("line.separator"));
                location = jsonobject.getString("location");
                categories = jsonobject.getString("categories");
                tel = jsonobject.getString("tel");
                tel2 = jsonobject.getString("tel2");
                coRating = jsonobject.getString("rating");
                lat = jsonobject.getString("lat");
                lng = jsonobject.getString("lng");
                country_code = jsonobject.getString("country_code");
                available_to_check_in = jsonobject.getString("available_to_check_in");
                noCheckIns = jsonobject.getString("noCheckIns");
                noRev = jsonobject.getString("noRev");
                noPhoto = jsonobject.getString("noPhoto");
                total_post = jsonobject.getString("total_post");
                total_tips = jsonobject.getString("total_tips");
                company_stats = jsonobject.getString("company_stats");
                imageUrl = jsonobject.getString("comp_image");
                header_image = jsonobject.getString("header_image");
                offer = jsonobject.getString("offer");
                offer_text = jsonobject.getString("offer_text");
                offer_info = jsonobject.getString("offer_info");
                check_in_to_unlock_offer_text = jsonobject.getString("check_in_to_unlock_offer_text");
                special_offer = jsonobject.getString("special_offer");
                jsonarray1 = jsonobject.getJSONArray("more_info");
                jsonOpeningHoursArray = jsonobject.getJSONArray("working_hours");
                toady_opening_day = jsonobject.getString("toady_opening_day");
                toady_opening_hours = jsonobject.getString("toady_opening_hours");
                is_open_now = jsonobject.getString("is_open_now");
                // The short keys "hm" and "mid" fill has_menu and menu_id.
                has_menu = jsonobject.getString("hm");
                menu_id = jsonobject.getString("mid");
                claimed = jsonobject.getString("claimed");
                bookmarked = jsonobject.getString("bookmarked");
                map_url = jsonobject.getString("map_url");
                has_tips = jsonobject.getString("has_tips");
                more_photo_text = jsonobject.getString("more_photo_text");
                has_review = jsonobject.getString("has_review");

                has_selronex_menu = jsonobject.getString("has_selronex_menu");
                biz_closed = jsonobject.getString("biz_closed");
                more_menu_text = jsonobject.getString("more_menu_text");

                has_regular_checkin = jsonobject.getString("has_regular_checkin");
                jsonRegularCheckin = jsonobject.getJSONArray("regular_checkin");

                // talabat + carriage
                has_talabat_order = jsonobject.getString("has_talabat_order");
                talabat_btn_text = jsonobject.getString("talabat_btn_text");
                scheme_talabat_package = jsonobject.getString("scheme_talabat_package");
                scheme_talabat_url = jsonobject.getString("scheme_talabat_url");

                has_carriage_order = jsonobject.getString("has_carriage_order");
                carriage_btn_text = jsonobject.getString("carriage_btn_text");
                scheme_carriage_package = jsonobject.getString("scheme_carriage_package");
                scheme_carriage_url = jsonobject.getString("scheme_carriage_url");

                // main button
                has_main_button = jsonobject.getString("has_main_button");
                // main_button_info is read only when the flag is "true"; otherwise
                // main_button_json keeps its earlier value, starting as an empty object.
                if(has_main_button.equals("true"))
                    main_button_json = jsonobject.getJSONObject("main_button_info");

                has_movies = jsonobject.getString("has_movies");
                view_all_movies_act_title = jsonobject.getString("view_all_movies_act_title");
                view_all_movies_url = jsonobject.getString("view_all_movies_url");
                JSONArray movie_list = jsonobject.getJSONArray("movie_list");

                // On each load with movies the strip is cleared and rebuilt from movie_list.
                // movie_list is read even when has_movies is not "true", so the key must always be
                // present.
                if(has_movies.equals("true")) {
                    fragments = new ArrayList<>();
                    movies_snippet.setVisibility(View.VISIBLE);

                    movies_title_tv.setText(jsonobject.getString("movies_title"));
                    view_all_movies_tv.setText(jsonobject.getString("view_all_movies_text"));
                    try{movies_container_ll.removeAllViews();}catch (Exception e){}
                    for(int i = 0; i < movie_list.length(); i++){
                        setupMovieItem(movie_list.getJSONObject(i));
                    }
                    // get returns the raw JSON value, so this matches only the string "true", not
                    // a JSON boolean. The 100 ms delay lets the newly added items lay out before
                    // scrolling to the right end.
                    if(jsonobject.has("movies_rtl_scroll") && jsonobject.get("movies_rtl_scroll").equals("true")) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                horizontalScroll.fullScroll(View.FOCUS_RIGHT);
                            }
                        }, 100);
                    }
                }
                if (jsonobject != null && jsonobject.has("comp_id")) {
                    // reward_list was read at the top of this callback and is passed on so
                    // setUpData can build the rewards list.
                    setUpData(reward_list);
                } else {
                    loadingProgressBar.setVisibility(View.GONE);
                    reload_button.setVisibility(View.VISIBLE);
                    no_internet_tv.setVisibility(View.VISIBLE);
                }
                } catch (JSONException e) {
                    swipeView.setRefreshing(false);
                    flag_loading = false;
                    is_refreshing = false;
                    throw e;
                }
            }

            @Override
            public void onError(String error_code) throws Exception {
                swipeView.setRefreshing(false);
                flag_loading = false;
                is_refreshing = false;
                // Only the "no_network" error code shows a message. Any other code only stops the
                // refresh.
                if (error_code.equals("no_network")) {
                    if(has_main_button.equals("")) {
                        loadingProgressBar.setVisibility(View.GONE);
                        reload_button.setVisibility(View.VISIBLE);
                        no_internet_tv.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(CompanyActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Adds one movie card to the strip. The inflated item sits in a fixed-width frame, name and
     * poster are filled in, and tapping the poster opens the movie URL in the cinema web view. A
     * JSON error only prints a trace, and the card is still added with whatever was filled in
     * before the error.
     */
    private void setupMovieItem(final JSONObject movieJsonObject){
        FrameLayout item_container = new FrameLayout(CompanyActivity.this);
        // Each card is the screen width divided by 2.1; on a 1080 px wide screen that is 1080 /
        // 2.1 = 514 px after the int cast, just under half the width, so about two cards fit per
        // screen.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (size.x / 2.1), LinearLayout.LayoutParams.WRAP_CONTENT);
        item_container.setLayoutParams(params);
        item_container.setPadding(20, 0, 20, 0);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_company_profile_movie_item, null);

        final ImageView movie_poster_imageview = view.findViewById(R.id.movie_poster);
        final TextView movie_name_tv = view.findViewById(R.id.movie_name_tv);
        final TextView movie_rating_tv = view.findViewById(R.id.movie_rating_tv);
        final ImageView new_tag_imageview = view.findViewById(R.id.movie_new);

        item_container.addView(view);

        try {
            movie_name_tv.setText(movieJsonObject.getString("movie_name"));
            if(!movieJsonObject.getString("imdb_rate").equals("")) {
                movie_rating_tv.setVisibility(View.VISIBLE);
                movie_rating_tv.setText(movieJsonObject.getString("imdb_rate"));
            } else
                movie_rating_tv.setVisibility(View.INVISIBLE);
            // get returns the raw value, so only the string "true" shows the "new" tag.
            if(movieJsonObject.get("is_new").equals("true"))
                new_tag_imageview.setVisibility(View.VISIBLE);
            else
                new_tag_imageview.setVisibility(View.GONE);

            movie_poster_imageview.setBackgroundColor(getResources().getColor(R.color.grey_1));
            // A spinning ring serves as Glide's placeholder while the poster downloads, drawn over
            // the grey background set above.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
            circularProgressDrawable.setStrokeWidth(5f);
            circularProgressDrawable.setCenterRadius(30f);
            circularProgressDrawable.start();

            Glide.with(this)
                    .load(movieJsonObject.getString("poster"))
                    .placeholder(circularProgressDrawable)
                    .into(movie_poster_imageview);
            movie_poster_imageview.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(CompanyActivity.this, SimpleWebviewCinemaActivity.class);
                        intent.putExtra("url", movieJsonObject.getString("movie_url"));
                        intent.putExtra("action", "webview");
                        intent.putExtra("page_title", movieJsonObject.getString("movie_name"));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{movies_container_ll.addView(item_container);}catch (Exception e){}
    }

    /**
     * Moves the fields stored by getData onto the views, section by section, and builds the list
     * adapters. Everything runs in one try, so an exception part-way leaves later sections as they
     * were; the loading flags and the refresh spinner are still reset at the end.
     */
    private void setUpData(final JSONArray reward_list) {
        try {
            // Only "false" and "true" change the review button; any other value leaves its style
            // and text as they were.
            if (has_review.equals("false")) {
                add_review_icon.setNormalColorFilter(getResources().getColor(R.color.grey_6));

                add_review_tv.setTextColor(getResources().getColor(R.color.grey_6));
                post_review_btn.setBackgroundColor(getResources().getColor(R.color.transparent));
            } else if (has_review.equals("true")) {
                add_review_icon.setNormalColorFilter(getResources().getColor(R.color.white));

                add_review_tv.setTextColor(getResources().getColor(R.color.white));
                post_review_btn.setBackgroundColor(getResources().getColor(R.color.grey_6));

                add_review_tv.setText(getResources().getString(R.string.edit_review));
                add_content_button.setText(getResources().getString(R.string.edit_review).toUpperCase(Locale.ENGLISH));
            }

            // main button
            if(has_main_button.equals("true")) {
                order_btn.setVisibility(View.VISIBLE);
                order_btn_title_tv.setText(main_button_json.getString("title"));
                String subtitle = main_button_json.getString("subtitle");
                if(!subtitle.equals("")) {
                    order_btn_subtitle_tv.setVisibility(View.VISIBLE);
                    order_btn_subtitle_tv.setText(subtitle);
                }
                else
                    order_btn_subtitle_tv.setVisibility(View.GONE);
            } else
                order_btn.setVisibility(View.GONE);
            // talabat + carriage
            if(has_talabat_order.equals("true")) {
                talabat_carriage_order_ll.setVisibility(View.VISIBLE);
                order_talabat_btn.setVisibility(View.VISIBLE);
                order_talabat_tv.setText(talabat_btn_text);
            }
            if(has_carriage_order.equals("true")) {
                talabat_carriage_order_ll.setVisibility(View.VISIBLE);
                order_carriage_btn.setVisibility(View.VISIBLE);
                order_carriage_tv.setText(carriage_btn_text);
            }

            if(!has_talabat_order.equals("true") && !has_carriage_order.equals("true"))
                talabat_carriage_order_ll.setVisibility(View.GONE);

            // more info about the reg schedule
            if (biz_closed.equals("true")) {
                company_closed_tag_tv.setVisibility(View.VISIBLE);
                company_timing_ll.setVisibility(View.GONE);
            } else {
                company_closed_tag_tv.setVisibility(View.GONE);
                company_timing_ll.setVisibility(View.VISIBLE);
            }

            // selronex menu
            if (has_selronex_menu.equals("true")) {
                menus_snippet.setVisibility(View.VISIBLE);
                // menu_list is read only when has_selronex_menu is "true".
                menujsonarray = jsonobject.getJSONArray("menu_list");

                // hide all the containers and then show the unhided ones
                for (int i = 0; i < menuContainer.size(); i++)
                    menuContainer.get(i).setVisibility(View.GONE);
                // show only what is needed
                if (menujsonarray.length() > 0) {
                    // Only the first five entries get a slot; for example 3 entries fill slots 0
                    // to 2 and leave slots 3 and 4 hidden, and entries past the fifth are skipped.
                    // An empty list hides the whole menu section.
                    for (int i = 0; i < menujsonarray.length(); i++) {
                        if (i < menuImageViewList.size()) {
                            // Declared final inside the loop, so each slot's click listener keeps
                            // its own menu entry and opens that entry's URL.
                            final JSONObject jsonobject1 = menujsonarray.getJSONObject(i);
                            menuContainer.get(i).setVisibility(View.VISIBLE);
                            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                            circularProgressDrawable.setStrokeWidth(5f);
                            circularProgressDrawable.setCenterRadius(30f);
                            circularProgressDrawable.start();

                            Glide.with(this)
                                    .load(jsonobject1.getString("image"))
                                    .placeholder(circularProgressDrawable)
                                    .into(menuImageViewList.get(i));
                            menuContainer.get(i).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Intent intent = new Intent(CompanyActivity.this, SimpleWebviewActivity.class);
                                        intent.putExtra("url", jsonobject1.getString("url"));
                                        intent.putExtra("action", "company_menu");
                                        intent.putExtra("page_title", coName);
                                        startActivity(intent);
                                    }
                                    catch (Exception e){}
                                }
                            });

                        }
                    }
                } else
                    menus_snippet.setVisibility(View.GONE);
            } else
                menus_snippet.setVisibility(View.GONE);

            // reset the phone numbers on refresh
            if (is_refreshing) {
                // numbers is cleared only during a pull-to-refresh, just before tel and tel2 are
                // added again further down.
                numbers.clear();
            }
            // if has other branches, show the view all branches button
            if(has_other_branches.equals("true"))
                view_branches_btn.setVisibility(View.VISIBLE);
            else
                view_branches_btn.setVisibility(View.GONE);

            // offer "1" shows the rewards section; the reward rows themselves are built further
            // down under the same check.
            if (offer.equals("1")) {
                rewards_continaer_ll.setVisibility(View.VISIBLE);
            } else {
                rewards_continaer_ll.setVisibility(View.GONE);
            }

            // photos must be present in every response. All four slots are hidden and photosId
            // emptied before they are filled again, so slot i and photosId entry i stay in step.
            JSONArray jsonarray = jsonobject.getJSONArray("photos");
            photosId.clear();
            for (int i = 0; i < photosImageViewList.size(); i++)
                photosImageViewList.get(i).setVisibility(View.GONE);

            // more photos text
            if (more_photo_text.equals(""))
                first_overflow_count.setVisibility(View.GONE);
            else {
                first_overflow_count.setVisibility(View.VISIBLE);
                first_overflow_count.setText(more_photo_text);
            }

            // more menu text
            if (more_menu_text.equals(""))
                menu_thumb_more.setVisibility(View.GONE);
            else {
                menu_thumb_more.setVisibility(View.VISIBLE);
                menu_thumb_more.setText(more_menu_text);
            }

            // can_check_in is read straight from the response and controls the whole check-in
            // section.
            if (jsonobject.getString("can_check_in").equals("true")) {
                layout_checkin.setVisibility(View.VISIBLE);
            } else
                layout_checkin.setVisibility(View.GONE);

            if(has_regular_checkin.equals("true")) {
                if(jsonRegularCheckin.length() > 0){
                    checkin_container_ll.setVisibility(View.VISIBLE);

                    // arraylist
                    checkin_arraylist.clear();
                    for(int i = 0; i < jsonRegularCheckin.length(); i++){
                        HashMap<String, String> map =new HashMap<>();
                        // This local jsonobject shadows the field of the same name only inside the
                        // loop; the field still holds the full response used after the loop.
                        JSONObject jsonobject = jsonRegularCheckin.getJSONObject(i);
                        map.put("member_id", jsonobject.getString("member_id"));
                        map.put("member_uniqid", jsonobject.getString("member_uniqid"));
                        map.put("username", jsonobject.getString("username"));
                        map.put("display_name", jsonobject.getString("display_name"));
                        map.put("avatar", jsonobject.getString("avatar"));
                        map.put("rank", jsonobject.getString("rank"));
                        map.put("show_crown", jsonobject.getString("show_crown"));
                        checkin_arraylist.add(map);
                    }
                    // A new adapter is made for each load over the refilled list; this activity is
                    // passed as the Activity that starts the profile screen when a row is tapped.
                    RegularCheckInsAdapter adapterc = new RegularCheckInsAdapter(CompanyActivity.this, checkin_arraylist, CompanyActivity.this);
                    listview_checkin.setAdapter(adapterc);
                    adapterc.notifyDataSetChanged();
                    try {
                        // Posting to the list defers the height calculation until after the
                        // adapter change has been handled, when the rows can be measured.
                        listview_checkin.post(new Runnable() {
                            @Override
                            public void run() {
                                // Set listview height based on items which is called once population is finished.
                                Utils.setListViewHeightBasedOnItems(listview_checkin);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }else
                checkin_container_ll.setVisibility(View.GONE);

            // has photos
            if (jsonarray.length() > 0) {
                photos_container_ll.setVisibility(View.VISIBLE);

                // show only what is needed
                for (int i = 0; i < jsonarray.length(); i++) {
                    if (i < photosImageViewList.size()) {
                        // Each shown photo also records its revid, so photo taps can open the list
                        // at the matching position.
                        JSONObject jsonobjectc = jsonarray.getJSONObject(i);
                        photosImageViewList.get(i).setVisibility(View.VISIBLE);
                        Glide.with(CompanyActivity.this)
                                .load(jsonobjectc.getString("image"))
                                .into(photosImageViewList.get(i))
                        ;
                        photosId.add(jsonobjectc.getString("revid"));
                    }
                }

            } else
                photos_container_ll.setVisibility(View.GONE);

            JSONArray jsonreviews = jsonobject.getJSONArray("reviews");

            reviews_highlight_1.setVisibility(View.GONE);
            reviews_highlight_2.setVisibility(View.GONE);

            // Cleared first so a reload with no reviews does not keep the old "based on" text.
            based_on_rating_text.setText("");
            if (jsonreviews.length() > 0) {
                reviews_container_ll.setVisibility(View.VISIBLE);

                // Uses String.replace on "%s" rather than format, so noRev is inserted as text;
                // with noRev "12", each %s in the template becomes 12.
                based_on_rating_text.setText(getResources().getString(R.string.based_on_x_reviews).replace("%s", noRev));
                read_all_reviews.setVisibility(View.VISIBLE);
                read_all_reviews.setText(getResources().getString(R.string.read_all_reviews).replace("%s", noRev));

                for (int i = 0; i < jsonreviews.length(); i++) {
                    JSONObject jsonobjectr = jsonreviews.getJSONObject(i);
                    String username = jsonobjectr.getString("username");
                    String rating = jsonobjectr.getString("rating");
                    String review = jsonobjectr.getString("review");
                    String duration = jsonobjectr.getString("duration");
                    String rating_text = "";

                    // rating_text is optional; a review without it shows an empty rating label.
                    if (jsonobjectr.has("rating_text"))
                        rating_text = jsonobjectr.getString("rating_text");

                    // Only the first two reviews are shown, in the two highlight cards; any
                    // further entries in the array are read but not displayed.
                    if (i == 0) {
                        reviews_highlight_1.setVisibility(View.VISIBLE);
                        rating_view_1.setBackgroundResource(Utils.getRatingBarId(rating));
                        review_text_1.setText(review);
                        review_username_1.setText(username);
                        review_duration_1.setText(duration);
                        rating_text_1.setText(rating_text);
                    } else if (i == 1) {
                        reviews_highlight_2.setVisibility(View.VISIBLE);
                        rating_view_2.setBackgroundResource(Utils.getRatingBarId(rating));
                        review_text_2.setText(review);
                        review_username_2.setText(username);
                        review_duration_2.setText(duration);
                        rating_text_2.setText(rating_text);
                    }
                }
            } else {
                read_all_reviews.setVisibility(View.GONE);
                reviews_container_ll.setVisibility(View.GONE);
            }

            // Rows with empty text are skipped. address rows also need lat, lng and map_url, and
            // working_hours rows need is_open_now, coName and working_hours; a missing key throws
            // and ends setUpData early.
            info_arraylist.clear();
            for (int i = 0; i < jsonarray1.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject jsonobject1_inner = jsonarray1.getJSONObject(i);

                String text = jsonobject1_inner.getString("text");
                if (!text.equals("")) {
                    map.put("comp_id", comp_id);
                    map.put("label", jsonobject1_inner.getString("label"));
                    map.put("text", jsonobject1_inner.getString("text"));
                    map.put("type", jsonobject1_inner.getString("type"));
                    if(jsonobject1_inner.has("isBold"))
                        map.put("isBold", jsonobject1_inner.getString("isBold"));

                    if(jsonobject1_inner.getString("type").equals("address")) {
                        map.put("lat", jsonobject1_inner.getString("lat"));
                        map.put("lng", jsonobject1_inner.getString("lng"));
                        map.put("map_url", jsonobject1_inner.getString("map_url"));
                    }
                    if(jsonobject1_inner.getString("type").equals("working_hours")) {
                        map.put("is_open_now", jsonobject1_inner.getString("is_open_now"));
                        map.put("coName", jsonobject1_inner.getString("coName"));
                        map.put("working_hours", jsonobject1_inner.getString("working_hours"));
                    }
                    info_arraylist.add(map);
                }
            }
            final CompanyInfoAdapter adapter1 = new CompanyInfoAdapter(CompanyActivity.this, info_arraylist, CompanyActivity.this);
            info_listview.setAdapter(adapter1);
            adapter1.notifyDataSetChanged();

            // resize the info list once its items are laid out
            try {
                Handler handler = new Handler();
                // The info list is resized 600 ms later, after its rows have had time to lay out;
                // any error in the resize is ignored.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Utils.setListViewHeightBasedOnItems(info_listview);
                        } catch (Exception E) {
                        }
                    }
                }, 600);
            } catch (Exception e) {
            }

            // Uses the same row mapping as the info list, but fills the opening-hours dialog's
            // list; empty-text rows are skipped here too.
            working_hours_arraylist.clear();
            for (int i = 0; i < jsonOpeningHoursArray.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject jsonobject1_inner = jsonOpeningHoursArray.getJSONObject(i);

                String text = jsonobject1_inner.getString("text");
                if (!text.equals("")) {
                    map.put("comp_id", comp_id);
                    map.put("label", jsonobject1_inner.getString("label"));
                    map.put("text", jsonobject1_inner.getString("text"));
                    map.put("type", jsonobject1_inner.getString("type"));
                    if(jsonobject1_inner.has("isBold"))
                        map.put("isBold", jsonobject1_inner.getString("isBold"));

                    if(jsonobject1_inner.getString("type").equals("address")) {
                        map.put("lat", jsonobject1_inner.getString("lat"));
                        map.put("lng", jsonobject1_inner.getString("lng"));
                        map.put("map_url", jsonobject1_inner.getString("map_url"));
                    }
                    if(jsonobject1_inner.getString("type").equals("working_hours")) {
                        map.put("is_open_now", jsonobject1_inner.getString("is_open_now"));
                        map.put("coName", jsonobject1_inner.getString("coName"));
                        map.put("working_hours", jsonobject1_inner.getString("working_hours"));
                    }
                    working_hours_arraylist.add(map);
                }
            }
            final CompanyInfoAdapter adapter2 = new CompanyInfoAdapter(CompanyActivity.this, working_hours_arraylist, CompanyActivity.this);
            alertList.setAdapter(adapter2);
            adapter2.notifyDataSetChanged();

            // Rewards are rebuilt only when offer is "1"; otherwise the previous rows and adapter
            // are left in place, inside the hidden section.
            if (offer.equals("1")) {
                reward_arraylist.clear();
                for (int i = 0; i < reward_list.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    JSONObject jsonobject1 = reward_list.getJSONObject(i);
                    map.put("comp_id", jsonobject1.getString("comp_id"));
                    map.put("coName", jsonobject1.getString("coName"));
                    // The reward row uses the lower-case key "uniqid" for the JSON's "uniqID".
                    map.put("uniqid", jsonobject1.getString("uniqID"));
                    map.put("comp_image", jsonobject1.getString("comp_image"));
                    map.put("offer", jsonobject1.getString("offer"));
                    map.put("offer_uid", jsonobject1.getString("offer_uid"));
                    map.put("offer_item_text", jsonobject1.getString("offer_item_text"));
                    map.put("offer_points_required_text", jsonobject1.getString("offer_points_required_text"));
                    map.put("offer_scan_required", jsonobject1.getString("offer_scan_required"));
                    map.put("my_total_remaining_points", jsonobject1.getString("my_total_remaining_points"));
                    map.put("offer_remaining_points", jsonobject1.getString("offer_remaining_points"));
                    map.put("offer_remaining_points_message", jsonobject1.getString("offer_remaining_points_message"));
                    map.put("show_reward_button", jsonobject1.getString("show_reward_button"));
                    map.put("b_ac_id", jsonobject1.getString("b_ac_id"));
                    map.put("redeem", jsonobject1.getString("redeem"));
                    map.put("reward", jsonobject1.getString("reward"));
                    reward_arraylist.add(map);
                }
                rewardsAdapter = new CompanyProfileRewardsAdapter(CompanyActivity.this, reward_arraylist, CompanyActivity.this);
                rewards_listview.setAdapter(rewardsAdapter);
                rewardsAdapter.notifyDataSetChanged();
            }


            try {
                Handler handler = new Handler();
                // After 500 ms the rewards list is resized and the loading overlay hidden. Both
                // the normal and the exception path hide the overlay, so a failed resize still
                // reveals the profile.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Utils.setListViewHeightBasedOnItems(rewards_listview);
                            loadingProgressBarFl.setVisibility(View.GONE);
                            loadingProgressBar.setVisibility(View.GONE);
                            reload_button.setVisibility(View.GONE);
                            no_internet_tv.setVisibility(View.GONE);
                        } catch (Exception E) {
                            loadingProgressBarFl.setVisibility(View.GONE);
                            loadingProgressBar.setVisibility(View.GONE);
                            reload_button.setVisibility(View.GONE);
                            no_internet_tv.setVisibility(View.GONE);
                        }
                    }
                }, 500);
            } catch (Exception e) {
            }

            if (!private_message_active.equals("1") && first_time) {
                first_time = false;
            }

            // Today's hours appear only when both the day and the hours text are non-empty;
            // is_open_now "true" selects the green "open now" label, any other value the red
            // "closed now" one.
            if (!toady_opening_day.equals("") && !toady_opening_hours.equals("")) {
                company_opening_hours_button.setVisibility(View.VISIBLE);

                company_opening_hours_text.setText(toady_opening_hours);

                if (is_open_now.equals("true")) {
                    open_now_tv.setText(getResources().getString(R.string.open_now));
                    open_now_tv.setTextColor(getResources().getColor(R.color.green_5));
                } else {
                    open_now_tv.setText(getResources().getString(R.string.closed_now));
                    open_now_tv.setTextColor(getResources().getColor(R.color.red_link));
                }
            } else {
                company_opening_hours_button.setVisibility(View.GONE);
            }

            // SET BOOKMARK
            if (bookmarked.equals("true")) {
                bookmark_btn.setActivated(true);

                bookmark_tv.setTextColor(getResources().getColor(R.color.white));
                bookmark_icon.setNormalColorFilter(getResources().getColor(R.color.white));
                bookmark_btn.setBackgroundColor(getResources().getColor(R.color.grey_6));
            } else {
                bookmark_btn.setActivated(false);

                bookmark_tv.setTextColor(getResources().getColor(R.color.grey_6));
                bookmark_icon.setNormalColorFilter(getResources().getColor(R.color.grey_6));
                bookmark_btn.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            share_button.setVisibility(View.VISIBLE);

            // Only "false" and "true" change the check-in button; any other value keeps its
            // current enabled state.
            if (available_to_check_in.equals("false"))
                postCheckin_btn.setEnabled(false);
            else if (available_to_check_in.equals("true"))
                postCheckin_btn.setEnabled(true);

            tv_coName.setText(coName);
            company_statistic_tv.setText(company_stats);

            Glide.with(this)
                    .load(imageUrl)
                    .into(coImage);

            // With no header image the header gets a plain purple background; otherwise grey shows
            // until Glide draws the image over it.
            if(header_image.equals(""))
                coBackground.setBackgroundColor(getResources().getColor(R.color.purple_3));
            else {
                coBackground.setBackgroundColor(getResources().getColor(R.color.grey_6));
                Glide.with(this)
                        .load(header_image)
                        .into(coBackground);
            }
            tv_categories.setText(categories);

            if (!location.equals("")) {
                company_area.setText(location);
                company_area.setVisibility(View.VISIBLE);
            } else
                company_area.setVisibility(View.GONE);

            // tel and tel2 are appended only when non-empty; the call dialog's adapter reads this
            // same list.
            if (!tel.equals(""))
                numbers.add(tel);
            if (!tel2.equals(""))
                numbers.add(tel2);

            if (numbers.size() > 0) {
                company_call_button.setVisibility(View.VISIBLE);
            } else {
                company_call_button.setVisibility(View.GONE);
            }

            if (!lat.equals("") && lat != null) {
                // A latitude that parses to zero, such as "0" or "0.0", hides the check-in button,
                // since no distance can be checked against it.
                if (Double.parseDouble(lat) == 0.0) {
                    postCheckin_btn.setVisibility(View.GONE);
                }
            }

            ratingImage.setImageResource(getRatingId(coRating));

            // Reached only when every step above succeeded; the catch below resets the same flags
            // on failure.
            firsttime = false;
            flag_loading = false;
            is_refreshing = false;
            loading = true;
        } catch (Exception e) {
            e.printStackTrace();
            flag_loading = false;
            is_refreshing = false;
            loading = true;
        }
        // Runs after both the success path and the caught-exception path, so the pull-to-refresh
        // spinner stops either way.
        swipeView.setRefreshing(false);
    }


    private void call(String tel) {
        // ACTION_DIAL opens the dialer with the number filled in and lets the user place the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
    }

    /**
     * Matches the rating string exactly against the half steps "0.0" to "5.0"; for example "3.5"
     * gives rating_circle_3_h, while "3", "3.50" or "0.5" all fall back to rating_circle_0. The
     * argument must not be null.
     */
    public static int getRatingId(String coRating) {
        if (coRating.equals("0.0")) {
            return R.drawable.rating_circle_0;
        } else if (coRating.equals("1.0")) {
            return R.drawable.rating_circle_1;
        } else if (coRating.equals("1.5")) {
            return R.drawable.rating_circle_1_h;
        } else if (coRating.equals("2.0")) {
            return R.drawable.rating_circle_2;
        } else if (coRating.equals("2.5")) {
            return R.drawable.rating_circle_2_h;
        } else if (coRating.equals("3.0")) {
            return R.drawable.rating_circle_3;
        } else if (coRating.equals("3.5")) {
            return R.drawable.rating_circle_3_h;
        } else if (coRating.equals("4.0")) {
            return R.drawable.rating_circle_4;
        } else if (coRating.equals("4.5")) {
            return R.drawable.rating_circle_4_h;
        } else if (coRating.equals("5.0")) {
            return R.drawable.rating_circle_5;
        } else {
            return R.drawable.rating_circle_0;
        }
    }

    public static Uri getOutputMediaFileUri(int type, Activity activity) {
        // If getOutputMediaFile returns null, Uri.fromFile throws NullPointerException; openCamera
        // catches it and shows its error toast.
        return Uri.fromFile(getOutputMediaFile(type, activity));
    }

    public static File getOutputMediaFile(int type, Activity activity) {
        // The target folder is a subfolder of the shared public Pictures directory; it is created
        // on first use, and a failure to create it makes this method return null.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Selronex");
        // create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("MyCameraApp", "failed to create directory");
            return null;
        }
        // The name is IMG_ plus the year, month, day, an underscore, then hours, minutes and
        // seconds, so names differ only to the second.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == MEDIA_TYPE_IMAGE) {
            return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }
        return null;
    }

    /**
     * Broadcasts a media scanner request for the given file Uri so the saved picture is indexed
     * and shows up in gallery apps.
     */
    public static void galleryAddPic(Uri contentUri, Activity activity) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        activity.sendBroadcast(mediaScanIntent);
    }

    /**
     * view pager
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public float getPageWidth(int position) {
            return 0.45f;
        }
    }

    /**
     * Sends a usage event for this company in the background; the type is for example "view",
     * "call", an order-button type or "profile_button_" plus the main button type. The result is
     * only printed and errors are ignored, so no flow waits on it.
     */
    private void updateStatistic(final String type) {
        String URL = PhotoFragment.ENDPOINT_APP + "statistic_view_history.php";
        Map<String, String> parameters = new HashMap<>();
        parameters.put(PhotoFragment.ACTION, "update_view");
        parameters.put("comp_id", comp_id);
        parameters.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        parameters.put("type", type);
        parameters.put("email", MainActivity.email);
        parameters.put("lang", MainActivity.lang);
        parameters.put("k", MainActivity.key);

        VolleyController.getInstance(this).makeRequest(URL, parameters, "update_statistic", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                System.out.println(result);
            }

            @Override
            public void onError(String error_code) throws Exception {
            }
        });
    }

    /**
     * Runs the bookmark request on a new thread because ServerConnection.sendPostRequest blocks;
     * the UI changes go through runOnUiThread. Any response that returns without throwing counts
     * as success, and its content is not read.
     */
    private void updateBookmark(final String action) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Map<String, String> parameters = new HashMap<>();
                    String URL = PhotoFragment.ENDPOINT_APP + "bookmark_action.php";
                    parameters.put(PhotoFragment.ACTION, action);
                    parameters.put("cd", comp_id);
                    parameters.put("cu", uniqID);
                    parameters.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
                    parameters.put("k", MainActivity.key);
                    parameters.put("email", MainActivity.email);
                    parameters.put("lang", MainActivity.lang);

                    new BasicResponseHandler();
                    ServerConnection.sendPostRequest(URL, parameters);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Asycdialog.dismiss();
                            // Toggles the stored state to match the optimistic style already
                            // applied in onClick: "true" becomes "false", any other value becomes
                            // "true".
                            if (bookmarked.equals("true"))
                                bookmarked = "false";
                            else
                                bookmarked = "true";
                        }
                    });
                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Asycdialog.dismiss();
                            // On failure bookmarked is unchanged, so the button is repainted to
                            // its look from before the tap, undoing the optimistic restyle.
                            boolean isBookmarked = bookmarked.equals("true");
                            bookmark_btn.setActivated(isBookmarked);
                            bookmark_tv.setTextColor(getResources().getColor(isBookmarked ? R.color.white : R.color.grey_6));
                            bookmark_icon.setNormalColorFilter(getResources().getColor(isBookmarked ? R.color.white : R.color.grey_6));
                            bookmark_btn.setBackgroundColor(getResources().getColor(isBookmarked ? R.color.grey_6 : R.color.transparent));
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Builds a report dialog around a multi-line text box. Send trims the text, ignores an empty
     * message, checks the network, shows the progress dialog and runs ReportError on a new thread.
     */
    private void ReportErrorAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        alert.setTitle(R.string.report_error);
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setGravity(Gravity.CENTER_HORIZONTAL);
        final EditText input = new EditText(this);
        input.setGravity(Gravity.TOP);
        // The multi-line IME flag together with IME_FLAG_NO_ENTER_ACTION makes the Enter key
        // insert a new line instead of triggering an editor action.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        input.setSingleLine(false);
        lay.setPadding(10, 10, 10, 10);
        input.setHint(getResources().getString(R.string.report_error_message));
        // The field is empty here, so this puts the cursor at position 0.
        input.setSelection(input.getText().length());
        input.setMinLines(7);
        lay.addView(input);
        alert.setView(lay);
        alert.setPositiveButton(R.string.send,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.hideKeyboard(CompanyActivity.this);
                        final String status_text = input.getText().toString().trim();
                        if (!status_text.equals("")) {
                            if (Utils.checkInternetConnection(CompanyActivity.this)) {
                                Asycdialog.show();
                                new Thread(new Runnable() {
                                    public void run() {
                                        ReportError(status_text);
                                    }
                                }).start();
                            } else
                                Toast.makeText(CompanyActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.hideKeyboard(CompanyActivity.this);
                    }
                });
        alert.show();
    }

    /**
     * Runs on a background thread and blocks on the POST. A "success" status shows the server
     * message as a toast, any other status shows it in an alert, and an exception only hides the
     * keyboard and the progress dialog; each UI change goes through runOnUiThread.
     */
    private void ReportError(final String status_text) {
        try {
            Map<String, String> parameters = new HashMap<>();
            String URL = PhotoFragment.ENDPOINT_APP + "report_error_action.php";
            parameters.put(PhotoFragment.ACTION, "report");
            parameters.put("message", status_text);
            parameters.put(PhotoFragment.MEMBERIDRX, MainActivity.member_id);
            parameters.put("comp_id", comp_id);
            // The guest state is sent as the string "true" or "false".
            parameters.put("is_guest", MainActivity.guest ? "true" : "false");
            parameters.put("k", MainActivity.key);
            parameters.put("email", MainActivity.email);
            parameters.put("lang", MainActivity.lang);

            parameters.put("k", MainActivity.key);
            new BasicResponseHandler();
            final JSONObject responseObjectPost = ServerConnection.sendPostRequest(URL, parameters);
            String status = responseObjectPost.getString("status");
            if (status.equals("success")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Utils.hideKeyboard(CompanyActivity.this);
                        Asycdialog.dismiss();
                        try {
                            Toast.makeText(getApplicationContext(), responseObjectPost.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // the request's status is error
                runOnUiThread(new Runnable() {
                    public void run() {
                        Utils.hideKeyboard(CompanyActivity.this);
                        Asycdialog.dismiss();

                        try {
                            showAlert(getResources().getString(R.string.report_error), responseObjectPost.getString("message"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            // the request went wrong
            runOnUiThread(new Runnable() {
                public void run() {
                    Utils.hideKeyboard(CompanyActivity.this);
                    Asycdialog.dismiss();
                }
            });
        }
    }

    private void showAlert(String title, String message) {
        // Skips the dialog while the activity is finishing, since showing a dialog on a closing
        // window fails. The dialog cannot be cancelled and its only button just closes it.
        if (!isFinishing()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

            dialogBuilder.setTitle(title);
            dialogBuilder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.report_error), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = dialogBuilder.create();
            alert.show();
        }
    }

    @Override
    public void onScroll(int l, int t) {
        // maxScroll is the header height minus the action bar height; the scroll offset t is
        // clamped to 0..maxScroll and divided by it. With a 600 px header and a 150 px bar,
        // maxScroll is 450, so t = 225 gives 0.5 and t = 900 gives 1.0. A non-positive t or
        // maxScroll gives 0.
        int maxScroll = coBackground.getHeight() - action_bar_header.getHeight();
        float ratio = 0;
        float b = (t > 0 && maxScroll > 0) ? (float) Math.min(Math.max(t, 0), maxScroll)
                / maxScroll : 0;
        ratio = b;

        updateActionBarTransparency(ratio);
    }

    private TextView action_bar_textview_title;

    private void updateActionBarTransparency(float scrollRatio) {
        // The ratio becomes a 0..255 alpha for the bar background; for example 0.5 gives (int)
        // 127.5 = 127.
        int newAlpha = (int) (scrollRatio * 255);

        mActionBarBackgroundDrawable.setAlpha(newAlpha);

        // The title appears once the alpha passes 180, that is a ratio of at least 181 / 255. With
        // maxScroll 450 that first happens at t = 320, since 320 / 450 × 255 = 181.3, while t =
        // 319 gives 180.
        if(newAlpha > 180) {
            action_bar_textview_title.setTranslationY(0);
            action_bar_textview_title.setAlpha(newAlpha);
        } else {
            action_bar_textview_title.setTranslationY(15);
            action_bar_textview_title.setAlpha(0);
        }

        // setBackground exists only from API 16, so older devices use the older
        // setBackgroundDrawable call.
        if (sdk < 16) {
            action_bar_header.setBackgroundDrawable(mActionBarBackgroundDrawable);
        } else {
            setBackgroundBar();
        }
    }

    /**
     * The NewApi warning is suppressed because this method is reached only when sdk is 16 or
     * higher.
     */
    @SuppressLint("NewApi")
    private void setBackgroundBar() {
        action_bar_header.setBackground(mActionBarBackgroundDrawable);
    }

    private void updateParallaxEffect(int scrollPosition) {
        int newDampedScroll = (int) (scrollPosition * 0.5f);
        int dp = mLastDampedScroll - newDampedScroll;

        mHeader.offsetTopAndBottom(-dp);
        mLastDampedScroll = newDampedScroll;
    }

    private int interpolate(int color1, int color2, float amount) {

        return (int) (color1 * amount + color2 * (1 - amount));
    }

    private void updateStatusBarColor(float ratio) {
    }

    /**
     * Rows for the regular check-ins list: getView inflates a fresh row for each position without
     * reusing convertView, shows name, avatar, rank and an optional crown, and opens the member's
     * profile on tap. getItem and getItemId return fixed placeholders.
     */
    public class RegularCheckInsAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        ArrayList<HashMap<String, String>> data;
        /**
         * Shared across all rows and overwritten by each getView call, so a click handler cannot
         * rely on it and reloads its own row's map.
         */
        HashMap<String, String> resultp = new HashMap<>();
        Activity act;
        RelativeLayout photoContainer;

        public RegularCheckInsAdapter(Context a, ArrayList<HashMap<String, String>> d, Activity ad) {
            context = a;
            act = ad;
            data = d;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.listview_user_item_small, parent, false);
            vi.setBackgroundResource(R.drawable.bg_simple_row);
            resultp = data.get(position);

            View row_divider = vi.findViewById(R.id.row_divider);
            // The last row hides its divider; with 3 rows, only position 2 does.
            if(data.size() -1 == position)
                row_divider.setVisibility(View.GONE);
            else
                row_divider.setVisibility(View.VISIBLE);

            TextView name_user = vi.findViewById(R.id.username);
            ImageView user_follow_image = vi.findViewById(R.id.user_image);
            ImageView crown_image = vi.findViewById(R.id.crown);

            TextView username_info_label = vi.findViewById(R.id.row_username_info);
            username_info_label.setVisibility(View.GONE);
            name_user.setText(resultp.get(PhotoFragment.DISPLAYNAME));

            // show_crown must be present in each map; only the string "true" shows the crown.
            if (resultp.get("show_crown").equals("true"))
                crown_image.setVisibility(View.VISIBLE);
            else
                crown_image.setVisibility(View.GONE);

            TextView rank_tv = vi.findViewById(R.id.right_tv);
            rank_tv.setVisibility(View.VISIBLE);
            // The rank text is shown as given in the right-hand label.
            rank_tv.setText(resultp.get("rank"));

            Glide.with(CompanyActivity.this)
                    .load(resultp.get(PhotoFragment.AVATAR))
                    .into(user_follow_image)
            ;

            vi.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reloads the map for this row's captured position, since resultp may hold
                    // another row's data by the time of the tap.
                    resultp = data.get(position);
                    // Rows with an empty member id do not open a profile.
                    if(!resultp.get(PhotoFragment.MEMBERID).equals("")) {
                        Intent intent = new Intent(context, UserProfileActivity.class);
                        intent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
                        intent.putExtra("member_uniqid", resultp.get(PhotoFragment.MEMBER_UNIQID));
                        intent.putExtra("username", resultp.get(PhotoFragment.USERNAME));
                        act.startActivity(intent);
                    }
                }
            });
            return vi;
        }
    }

}
