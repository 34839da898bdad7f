/*
 * Lets the user pick a business from a paged list, then adds a photo to it, opens its profile or
 * returns it to the calling screen, depending on the "source" extra. onCreate reads the launch
 * intent and starts one of three loads: getNearBy (needs a location fix), getFilterList plus
 * getData for a category, or getUserHistoryBizList for two sources. Typing schedules searchSugg
 * 500 ms after the last keystroke and shows the suggestions in an overlay list; tapping a
 * suggestion either navigates or re-runs getData scoped to it. All loaders share the paging fields
 * offset and nearby_offset and the flags is_refreshing, flag_loading and all_loaded, which
 * onScroll reads to fetch the next page. The list with no query is kept in nearByArraylist so
 * clearing the search box can restore it without a request.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.bizmap.SearchCompanyMapActivity;
import com.selronex.android.camera.CropActivity;
import com.selronex.android.camera.MultiplePostPhotoActivity;
import com.selronex.android.gallery.GalleryActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.SearchEditText;
import com.selronex.ui.StatefulView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPhotoCompanyListActivity extends Activity {

    /**
     * Shown while more pages may still arrive; each response hides it and shows no_result_found
     * instead once a short page marks the list complete.
     */
    LinearLayout progress_container_load_more;
    private RelativeLayout listFooterView;
    /**
     * Set true when a page request starts and false when its response has been applied; onScroll
     * checks it, so reaching the bottom again while a page is in flight starts no second request.
     */
    private boolean flag_loading;
    /**
     * Becomes true when a page comes back shorter than the page size. It stops onScroll from
     * asking for more until a new search, chip toggle or retry sets it back to false.
     */
    private boolean all_loaded;
    private ListView searchResults;
    private FrameLayout listview_autocomplete_container;
    private ListView listview_autocomplete;
    LinearLayout searchingLoader;
    /**
     * Cleared for the duration of setText when a suggestion's title is written into the search
     * box, so afterTextChanged, which runs inside setText, schedules no new suggestion request for
     * that text.
     */
    private boolean doAutoCompleteSearch = true;
    /**
     * Debounces typing. onTextChanged cancels it on every change, and afterTextChanged then
     * creates a fresh Timer, because a cancelled Timer cannot take new tasks.
     */
    private Timer timer = new Timer();
    /**
     * Milliseconds between the last keystroke and the suggestion request. Typing "caf" with 200 ms
     * between keys cancels the task set for "c" and then the one for "ca", so only one request
     * goes out, for "caf", 500 ms after the "f".
     */
    private final long DELAY = 500;
    /**
     * Marks the next response as the first page of a new load. The response handler clears its
     * target list before appending and resets the flag, so later pages append instead of
     * replacing.
     */
    private boolean is_refreshing;
    private LinearLayout layout_empty_state;
    private Button empty_state_view_button_2;
    private TextView empty_state_view_title;
    private TextView empty_state_view_subtitle;
    private TextView no_result_found;
    private SearchEditText row_search_edit_text;
    /**
     * Paging offset for getData: 0 for a new search, and 50 is added after every response. On the
     * third page the server receives offset=100.
     */
    private int offset;
    /**
     * Paging offset for getNearBy and getUserHistoryBizList, which add 20 per response. getData
     * adds 50 to it when the query is empty, because that page is also stored as the no-query
     * list.
     */
    private int nearby_offset;
    /**
     * Last submitted query. Scroll loads send it again, or a single space when it is empty, which
     * matches the first category load.
     */
    private String searchTerm = "";
    private boolean all_nearby_loaded;
    private ListViewAdapter adapter;
    /**
     * Rows loaded with an empty search box, from the nearby, history or category endpoints.
     * afterTextChanged and the clear icon restore the list from it when the box is emptied.
     */
    private ArrayList<HashMap<String, String>> nearByArraylist;
    /**
     * Rows currently shown for a search. getData appends each page and clears the list first when
     * is_refreshing is set.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    /**
     * The page most recently parsed by getData; a new list is made on each response.
     */
    private ArrayList<HashMap<String, String>> responseList;
    /**
     * Search scope sent with getData and getFilterList. A tapped suggestion fills sugg_id, type
     * and type_id; a typed search clears them to empty strings.
     */
    private String sugg_id = "";
    private String type = "";
    private String type_id = "";
    /**
     * Category from the launch intent's cat_id extra, kept apart from type/type_id so that
     * clearing the query can restore it.
     */
    private String otype = "";
    private String otype_id = "";
    /**
     * Taken from the intent's "source" extra, and overwritten with "add_photo_gallery" when an
     * image is shared in. It is compared with equals throughout onCreate, so it must be non-null
     * by then.
     */
    private String source;
    /**
     * Sent to every endpoint as the "source" request parameter; "add_photo_gallery" also replaces
     * the section title.
     */
    private String source_type = "";
    private TextView action_bar_textview_title;
    private String comp_id;
    private String uniqID;
    /**
     * Request code for the camera intent, checked again in onActivityResult.
     */
    private int CAMERA_PIC_REQUEST = 9;
    /**
     * Header text above the list. It starts from the intent's section_title extra, and any
     * non-empty section_title in a response replaces it.
     */
    private String section_title = "";
    private TextView sectionTitleLabel;
    private AutoCompleteAdapter autoCompleteAdapter;
    private ArrayList<HashMap<String, String>> autoCompleteArray;
    private GPSTracker gps;
    private int sdk = android.os.Build.VERSION.SDK_INT;
    /**
     * Set when the user is sent to the system location settings. On the next onResume it makes the
     * screen read the location once and, if a fix exists, load nearby businesses.
     */
    private boolean handleGPSSettings = false;
    private HorizontalScrollView horizontal_scrollview;
    /**
     * filterData holds one entry per filter chip from getFilterList. filterItmes holds the tag
     * objects of the chips that are switched on; getData sends them as filter_list.
     */
    private ArrayList<HashMap<String, String>> filterData;
    private ArrayList<JSONObject> filterItmes;
    private View horizontal_wrapper_shadow;
    private LinearLayout horizontal_wrapper;
    private LinearLayout horizontal_container;
    /**
     * Overlay that shows the loading, no-network and no-GPS states; every list response calls hide
     * on it.
     */
    private StatefulView statefulView;
    /**
     * Spacer in the list header, shown only when getFilterList's response turns the section title
     * off.
     */
    private TextView top_space;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera state written by onSaveInstanceState, so a camera result that
        // arrives after the activity was recreated can still build the CropActivity intent.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("file_uri");
            comp_id = savedInstanceState.getString("comp_id");
            uniqID = savedInstanceState.getString("uniqID");
        }
        // requestWindowFeature has to be called before setContentView; the platform throws if a
        // feature is requested after the content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_photo_company_list);

        if (getIntent().hasExtra("source_type")) {
            source_type = getIntent().getStringExtra("source_type");
        }
        if (getIntent().hasExtra("section_title")) {
            section_title = getIntent().getStringExtra("section_title");
        }

        statefulView = (StatefulView) findViewById(R.id.statefulView);
        ImageView nav_logo = (ImageView) findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);
        LinearLayout header_search_wrapper = (LinearLayout) findViewById(R.id.search);
        header_search_wrapper.setVisibility(View.VISIBLE);
        action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setVisibility(View.GONE);
        action_bar_textview_title.setText("");

        // The shared-photo flow always uses this fixed title, whatever the section_title extra
        // held.
        if (source_type.equals("add_photo_gallery")) {
            section_title = getResources().getString(R.string.title_activity_add_photo_company_lsit);
        }


        row_search_edit_text = (SearchEditText) findViewById(R.id.row_search_edit_text);
        row_search_edit_text.setVisibility(View.VISIBLE);
        row_search_edit_text.setHint(getResources().getString(R.string.search_for_a_business));
        header_search_wrapper.requestFocus();
        listview_autocomplete_container = (FrameLayout) findViewById(R.id.listview_autocomplete_container);
        listview_autocomplete = (ListView) findViewById(R.id.listview_autocomplete);
        // Tapping the dimmed area around the suggestions closes them and the keyboard, then shows
        // the result list if either list has rows, or the empty state otherwise.
        listview_autocomplete_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getCurrentFocus();
                if (view != null) {
                    view.clearFocus();
                }
                Utils.hideKeyboard(AddPhotoCompanyListActivity.this);
                listview_autocomplete.setVisibility(View.GONE);
                listview_autocomplete_container.setVisibility(View.GONE);
                if (arraylist.size() > 0 || nearByArraylist.size() > 0) {
                    searchResults.setVisibility(View.VISIBLE);
                } else {
                    layout_empty_state.setVisibility(View.VISIBLE);
                }
            }
        });
        autoCompleteArray = new ArrayList<HashMap<String, String>>();
        autoCompleteAdapter = new AutoCompleteAdapter(this, autoCompleteArray, AddPhotoCompanyListActivity.this);
        source = getIntent().getStringExtra("source");
        Bundle extras = getIntent().getExtras();
        String action = getIntent().getAction();
        // A share from another app: a user with neither id stored gets a toast, this screen is
        // finished and the login screen starts. A shared stream is resolved to a file path and
        // stored as "add_photo_path", which a suggestion tap later passes to
        // MultiplePostPhotoActivity.
        if (Intent.ACTION_SEND.equals(action)) {

            SharedPreferences settings = getSharedPreferences("userIDS", Context.MODE_PRIVATE);

            final String member_id = settings.getString("member_id", "");
            final String member_uniqID = settings.getString("member_uniqID", "");
            if (member_id.equals("") && member_uniqID.equals("")) {
                Toast.makeText(this, getResources().getString(R.string.you_must_login_to_share), Toast.LENGTH_LONG).show();
                finish();
                Intent intent2 = new Intent(this, LoginActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
            }

            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                source = "add_photo_gallery";
                Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                String filePath = Utils.getPath(this, uri);

                SharedPreferences.Editor editor = settings.edit();
                editor.putString("add_photo_path", filePath);
                editor.apply();
            }
        }


        // The country code comes from MainActivity.countryCode when that is non-null, and from the
        // stored preference otherwise; the value of "k" is sent as the "k2" request parameter.
        SharedPreferences settings = getSharedPreferences("userIDS", Context.MODE_PRIVATE);
        countryCode = settings.getString("current_country_code", "");
        try {
            if (MainActivity.countryCode != null) {
                countryCode = MainActivity.countryCode;
            }
        } catch (Exception e) {

        }
        key = settings.getString("k", "");
        arraylist = new ArrayList<HashMap<String, String>>();
        nearByArraylist = new ArrayList<HashMap<String, String>>();
        filterData = new ArrayList<HashMap<String, String>>();
        filterItmes = new ArrayList<JSONObject>();

        searchResults = (ListView) findViewById(R.id.listview_result);
        horizontal_scrollview = (HorizontalScrollView) findViewById(R.id.horizontal_view);
        horizontal_wrapper_shadow = findViewById(R.id.horizontal_wrapper_shadow);
        horizontal_wrapper = (LinearLayout) findViewById(R.id.horizontal_wrapper);
        horizontal_container = (LinearLayout) findViewById(R.id.horizontal_container);
        layout_empty_state = (LinearLayout) findViewById(R.id.layout_empty_state);
        layout_empty_state.setVisibility(View.GONE);
        LayoutInflater inflaterfooter = getLayoutInflater();
        // The loading footer and the title header are added to the list once here. Every later
        // setAdapter call keeps them, so list positions count one header row and one footer row.
        listFooterView = (RelativeLayout) inflaterfooter.inflate(R.layout.base_list_item_loading_footer, null);
        searchResults.addFooterView(listFooterView);

        LayoutInflater section_title_view = getLayoutInflater();
        sectionTitleLabel = (TextView) section_title_view.inflate(R.layout.layout_title, null);

        LinearLayout layout_title = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_linearlayout, null);

        top_space = (TextView) getLayoutInflater().inflate(R.layout.search_result_top_space, null);
        top_space.setVisibility(View.GONE);

        layout_title.addView(top_space);
        layout_title.addView(sectionTitleLabel);

        // The header holds top_space above sectionTitleLabel, so the two can be shown or hidden
        // independently by getFilterList.
        searchResults.addHeaderView(layout_title);
        searchResults.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // lastInScreen is one past the last visible position. With firstVisibleItem 10,
                // visibleItemCount 6 and totalItemCount 16, lastInScreen is 16 >= 16, so the
                // footer is on screen and the next page is requested. A total of 0 means nothing
                // is attached yet.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen >= totalItemCount) && (totalItemCount != 0)) {

                    if (!Utils.checkInternetConnection(AddPhotoCompanyListActivity.this)) {
                        return;
                    }

                    // With is_refreshing false the coming page is appended. The loader chosen
                    // matches the one that filled the list: history for the two history sources
                    // with an empty box; nearby for type_id "-2" or for no category with an empty
                    // box; otherwise getData with the last term.
                    if (!is_refreshing && !flag_loading && !all_loaded) {
                        is_refreshing = false;
                        flag_loading = true;
                        if ((source.equals("add_review_menu_button") || source.equals("post_photo_activity"))
                                && row_search_edit_text.getText().toString().trim().equals("")
                        ) {
                            getUserHistoryBizList();
                        } else {
                            if (type_id.equals("-2")) {
                                getNearBy();
                            } else if (type_id.equals("") && row_search_edit_text.getText().toString().trim().equals("")) {
                                getNearBy();
                            } else {
                                if (!searchTerm.equals("")) {
                                    getData(searchTerm);
                                } else {
                                    getData(" ");
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });

        searchingLoader = (LinearLayout) findViewById(R.id.searchingLoader);
        // Padding is in raw pixels, not dp.
        searchingLoader.setPadding(10, 10, 0, 0);

        ImageView empty_state_view_image = (ImageView) layout_empty_state.findViewById(R.id.empty_state_view_image);
        empty_state_view_image.setImageResource(R.drawable.empty_state_result);
        empty_state_view_title = (TextView) layout_empty_state.findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(getResources().getString(R.string.no_result_found));
        empty_state_view_subtitle = (TextView) layout_empty_state.findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_subtitle.setText(getResources().getString(R.string.are_we_missing_something));
        empty_state_view_subtitle.setVisibility(View.VISIBLE);
        empty_state_view_button_2 = (Button) layout_empty_state.findViewById(R.id.empty_state_view_button_2);
        empty_state_view_button_2.setVisibility(View.VISIBLE);
        empty_state_view_button_2.setText(getResources().getString(R.string.suggest_business_to_add));

        progress_container_load_more = (LinearLayout) findViewById(R.id.progress_container_load_more);
        progress_container_load_more.setVisibility(View.VISIBLE);
        no_result_found = (TextView) findViewById(R.id.no_result_found);
        no_result_found.setVisibility(View.GONE);

        ImageView action_bar_button_back = (ImageView) findViewById(R.id.action_bar_button_back);
        action_bar_button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(AddPhotoCompanyListActivity.this);
                onBackPressed();
            }
        });

        Button search_edit_text_button = (Button) findViewById(R.id.search_edit_text_button);
        search_edit_text_button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_map, 0, 0);
        search_edit_text_button.setVisibility(View.VISIBLE);

        // The map button is hidden for the two sources that show the user's history list.
        if (source.equals("post_photo_activity") || source.equals("add_review_menu_button")) {
            search_edit_text_button.setVisibility(View.GONE);
        }

        search_edit_text_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map opens only after some list has been published to DataResult; its title
                // is the "cat" extra when present, or the screen's default title.
                if (DataResult.getInstance().getCompanyFilterData() != null) {
                    Intent intent = new Intent(AddPhotoCompanyListActivity.this, SearchCompanyMapActivity.class);
                    intent.putExtra("source", "cat");
                    if (getIntent().hasExtra("cat")) {
                        intent.putExtra("title", getIntent().getStringExtra("cat"));
                    } else {
                        intent.putExtra("title", getResources().getString(R.string.title_activity_add_photo_company_lsit));
                    }
                    startActivity(intent);
                }
            }
        });

        // A back key delivered through the IME only clears focus from the focused view;
        // onBackPressed handles the rest.
        row_search_edit_text.setKeyImeChangeListener(new SearchEditText.KeyImeChange() {
            @Override
            public void onKeyIme(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        view.clearFocus();
                    }
                }
            }
        });

        // getCompoundDrawables returns left, top, right and bottom in that order, so index 2 is
        // the clear icon on the right, which is tinted grey here.
        row_search_edit_text.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.grey_5), PorterDuff.Mode.MULTIPLY);
        row_search_edit_text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                // For Arabic on API 17 and up the clear icon is looked for at the left edge
                // (drawable 0), otherwise at the right edge (drawable 2). A touch released within
                // the icon's width of that edge empties the query and rebuilds the no-query list,
                // or shows the empty view when that list is empty.
                if (MainActivity.lang.equals("ar") && sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (event.getRawX() <= (row_search_edit_text.getLeft() + row_search_edit_text.getCompoundDrawables()[0].getBounds().width())) {
                            row_search_edit_text.setText("");
                            searchTerm = "";
                            statefulView.hide();
                            searchResults.setVisibility(View.GONE);
                            layout_empty_state.setVisibility(View.GONE);
                            searchingLoader.setVisibility(View.GONE);
                            listview_autocomplete.setVisibility(View.GONE);
                            listview_autocomplete_container.setVisibility(View.GONE);
                            if (nearByArraylist.size() > 0) {

                                no_result_found.setVisibility(View.GONE);
                                if (!all_nearby_loaded) {
                                    progress_container_load_more.setVisibility(View.VISIBLE);
                                } else {
                                    no_result_found.setVisibility(View.VISIBLE);
                                    progress_container_load_more.setVisibility(View.GONE);
                                }

                                searchResults.setVisibility(View.VISIBLE);
                                // Republishes the no-query list so the map button shows those
                                // rows.
                                DataResult.getInstance().setCompanyFilterData(nearByArraylist);
                                adapter = new ListViewAdapter(getBaseContext(), nearByArraylist, AddPhotoCompanyListActivity.this);
                                searchResults.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            } else {
                                showEmptyView();
                            }

                            // Returning false lets the EditText handle the same touch normally as
                            // well.
                            return false;
                        }
                    }
                } else {

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (event.getRawX() >= (row_search_edit_text.getRight() - row_search_edit_text.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            row_search_edit_text.setText("");
                            searchTerm = "";
                            statefulView.hide();
                            searchResults.setVisibility(View.GONE);
                            layout_empty_state.setVisibility(View.GONE);
                            searchingLoader.setVisibility(View.GONE);
                            listview_autocomplete.setVisibility(View.GONE);
                            listview_autocomplete_container.setVisibility(View.GONE);
                            if (nearByArraylist.size() > 0) {

                                no_result_found.setVisibility(View.GONE);
                                if (!all_nearby_loaded) {
                                    progress_container_load_more.setVisibility(View.VISIBLE);
                                } else {
                                    no_result_found.setVisibility(View.VISIBLE);
                                    progress_container_load_more.setVisibility(View.GONE);
                                }

                                searchResults.setVisibility(View.VISIBLE);
                                DataResult.getInstance().setCompanyFilterData(nearByArraylist);
                                adapter = new ListViewAdapter(getBaseContext(), nearByArraylist, AddPhotoCompanyListActivity.this);
                                searchResults.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            } else {
                                showEmptyView();
                            }

                        }
                    }
                }
                return false;
            }
        });

        row_search_edit_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs only for the keyboard's search action with non-blank text. The pending
                // debounce and any in-flight "search_sugg" requests are cancelled so that late
                // suggestions cannot cover the results. Paging is reset and the scope is cleared,
                // which makes this a free-text search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!row_search_edit_text.getText().toString().trim().equals("")) {
                        searchResults.setVisibility(View.GONE);
                        searchingLoader.setVisibility(View.VISIBLE);
                        listview_autocomplete.setVisibility(View.GONE);
                        listview_autocomplete_container.setVisibility(View.GONE);
                        Utils.hideKeyboard(AddPhotoCompanyListActivity.this);
                        try {
                            if (timer != null) {
                                timer.cancel();
                            }

                            VolleyController.getInstance(AddPhotoCompanyListActivity.this).
                                    getRequestQueue().cancelAll("search_sugg");
                        } catch (Exception e) {
                        }
                        offset = 0;
                        all_loaded = false;
                        is_refreshing = true;
                        flag_loading = true;
                        sugg_id = "";
                        type = "";
                        type_id = "";
                        // When offline the term is still recorded, so the retry button in
                        // handleNoNetwork can run the same search later.
                        if (!Utils.checkInternetConnection(AddPhotoCompanyListActivity.this)) {
                            searchTerm = row_search_edit_text.getText().toString().trim();
                            handleNoNetwork(searchTerm);
                            Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                        } else {
                            statefulView.showLoading();
                            searchTerm = row_search_edit_text.getText().toString().trim();
                            getData(searchTerm);
                        }
                    }
                    // The search action is consumed even when the text is blank; other actions
                    // fall through to the default handling.
                    return true;
                }
                return false;
            }

        });
        row_search_edit_text.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Non-empty text schedules a suggestion request. The TimerTask runs on the Timer's
                // own thread, so runOnUiThread moves the request and the view updates that follow
                // onto the main thread.
                if (row_search_edit_text.getText().length() > 0) {
                    layout_empty_state.setVisibility(View.GONE);
                    if (!Utils.checkInternetConnection(AddPhotoCompanyListActivity.this)) {
                        Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                    } else {
                        if (doAutoCompleteSearch) {
                            timer = new Timer();
                            timer.schedule(
                                    new TimerTask() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    // Cancels earlier suggestion requests so that an
                                                    // older, slower response cannot replace the newer
                                                    // suggestions.
                                                    VolleyController.getInstance(AddPhotoCompanyListActivity.this).
                                                            getRequestQueue().cancelAll("search_sugg");
                                                    // The text is read when the timer fires, not when it
                                                    // was scheduled, so the request always uses the
                                                    // latest input.
                                                    searchSugg(row_search_edit_text.getText().toString().trim());
                                                }
                                            });
                                        }
                                    },
                                    DELAY
                            );
                        }
                    }
                } else {
                    // An emptied box restores the no-query state: a copy of nearByArraylist, the
                    // original category and its completion flag. offset takes nearby_offset unless
                    // type_id is "-2". After two category pages through getData, nearby_offset is
                    // 100, so the next scroll asks getData for offset 100.
                    arraylist.clear();
                    arraylist.addAll(nearByArraylist);
                    type = otype;
                    type_id = otype_id;
                    all_loaded = all_nearby_loaded;
                    if (!type_id.equals("-2")) {
                        offset = nearby_offset;
                    }
                    searchResults.setVisibility(View.GONE);
                    searchingLoader.setVisibility(View.GONE);
                    listview_autocomplete.setVisibility(View.GONE);
                    listview_autocomplete_container.setVisibility(View.GONE);
                    if (nearByArraylist.size() > 0) {

                        DataResult.getInstance().setCompanyFilterData(nearByArraylist);

                        no_result_found.setVisibility(View.GONE);
                        if (!all_nearby_loaded) {
                            progress_container_load_more.setVisibility(View.VISIBLE);
                        } else {
                            no_result_found.setVisibility(View.VISIBLE);
                            progress_container_load_more.setVisibility(View.GONE);
                        }

                        searchResults.setVisibility(View.VISIBLE);
                        adapter = new ListViewAdapter(getBaseContext(), nearByArraylist, AddPhotoCompanyListActivity.this);
                        searchResults.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } else {
                        showEmptyView();
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every change cancels the pending suggestion task; afterTextChanged, which runs after
            // this, decides whether to schedule a new one.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null) {
                    timer.cancel();
                }
            }
        });

        // The span runs from the first occurrence of the clickable phrase to the end of its last
        // occurrence. The phrase must appear in the message; otherwise startIndex is -1 and
        // setSpan throws.
        String text = getResources().getString(R.string.no_result_message_add_business);

        String clickableText = getResources().getString(R.string.tab_to_add_a_biz);

        int startIndex = text.indexOf(clickableText);

        int endIndex = text.lastIndexOf(clickableText) + clickableText.length();


        SpannableStringBuilder sb = new SpannableStringBuilder(text);


        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                // Guests are sent to the login screen. Signed-in users open AddCompanyActivity
                // with the trimmed query as the suggested business name.
                if (Utils.isGuest()) {
                    Intent intent = new Intent(AddPhotoCompanyListActivity.this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }

                Intent intent_add_company = new Intent(AddPhotoCompanyListActivity.this, AddCompanyActivity.class);
                intent_add_company.putExtra("coName", row_search_edit_text.getText().toString().trim());
                intent_add_company.putExtra("source", source);
                startActivity(intent_add_company);
            }
        };

        sb.setSpan(clickableSpan, startIndex, endIndex, 0);
        // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
        no_result_found.setMovementMethod(LinkMovementMethod.getInstance());
        no_result_found.setText(sb, TextView.BufferType.SPANNABLE);
        no_result_found.setVisibility(View.VISIBLE);

        empty_state_view_button_2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Utils.isGuest()) {
                    Intent intent = new Intent(AddPhotoCompanyListActivity.this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                Intent intent_add_company = new Intent(AddPhotoCompanyListActivity.this, AddCompanyActivity.class);
                intent_add_company.putExtra("coName", row_search_edit_text.getText().toString().trim());
                intent_add_company.putExtra("source", source);
                startActivity(intent_add_company);
            }
        });

        // A cat_id extra sets both the current scope and the original scope that is restored when
        // the query is cleared.
        if (getIntent().hasExtra("cat_id")) {
            type = "cat";
            type_id = getIntent().getStringExtra("cat_id");
            otype = "cat";
            otype_id = type_id;
            if (type.equals("cat") && type_id.equals("-2")) {
            }
        }

        // Location is read once. The coordinates go into the static latitude and longitude fields
        // that every request sends, and 0 for either one counts as no fix. With a fix, nearby
        // loading starts only for no category or "-2", and never for the two history sources.
        gps = new GPSTracker(this);

        if (gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();

            if (latitude != 0 && longitude != 0) {

                isGPSEnabled = true;

                if (!Utils.checkInternetConnection(AddPhotoCompanyListActivity.this)) {
                    Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
                } else {
                    searchResults.setVisibility(View.GONE);
                    searchingLoader.setVisibility(View.VISIBLE);
                    if (type_id.equals("") || type_id.equals("-2")) {
                        if (!source.equals("add_review_menu_button") && !source.equals("post_photo_activity")) {
                            statefulView.showLoading();
                            getNearBy();
                        }
                    }
                }

            } else {
                // With no usable fix, a "-2" category shows the no-GPS state, whose button offers
                // the location settings; other categories go on without coordinates.
                if (type_id.equals("-2")) {
                    handleNoGPS();
                }
            }

            // The tracker is stopped and dropped after the single read; getUserGPS creates a new
            // one when needed.
            gps.stopUsingGPS();
            gps = null;

        } else {
            if (type_id.equals("-2")) {
                handleNoGPS();
            }
            gps.stopUsingGPS();
            gps = null;
        }

        // A real category (not "-2") loads its filter chips and the first result page. The query "
        // " is sent, and getData turns it into "%20".
        if (getIntent().hasExtra("cat_id") && !type_id.equals("-2")) {
            if (!Utils.checkInternetConnection(AddPhotoCompanyListActivity.this)) {
                handleNoNetwork(" ");
                Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            } else {
                statefulView.showLoading();
                searchResults.setVisibility(View.GONE);
                searchingLoader.setVisibility(View.VISIBLE);
                getFilterList();
                getData(" ");
            }
        }

        // The two history sources replace the nearby list with the user's history list, which is
        // why the nearby branch above skips them.
        if (source.equals("add_review_menu_button") || source.equals("post_photo_activity")) {
            if (!Utils.checkInternetConnection(AddPhotoCompanyListActivity.this)) {
                handleNoNetwork(" ");
                Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            } else {
                statefulView.showLoading();
                searchResults.setVisibility(View.GONE);
                searchingLoader.setVisibility(View.VISIBLE);
                getUserHistoryBizList();
            }
        }

        // Only in the post-photo flow does a local "companyAddedBroadcast" finish this screen;
        // onDestroy unregisters the receiver under the same condition.
        if (source.equals("post_photo_activity")) {
            LocalBroadcastManager.getInstance(this).registerReceiver(companyAddedBroadcast, new IntentFilter("companyAddedBroadcast"));
        }

    }

    /**
     * Adds one chip per filterData entry to horizontal_container. Each chip's tag is a JSONObject
     * with filter_id, filter_action, title and active=false, which clickListener later toggles.
     * All chips share one params object with a 10 px right margin, except the last: with three
     * chips the margins are 10, 10 and 0.
     */
    private void setUpHorizontalView() {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        params.setMargins(0, 0, 10, 0);


        for (int i = 0; i < filterData.size(); i++) {
            if (i == filterData.size() - 1) {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 0, 0, 0);
            }

            FrameLayout frameLayout = new FrameLayout(AddPhotoCompanyListActivity.this);
            final TextView section_title_view = (TextView) getLayoutInflater().inflate(R.layout.horizontal_textview, null);
            section_title_view.setText(filterData.get(i).get("title"));
            JSONObject tag = new JSONObject();
            try {
                tag.put("filter_id", filterData.get(i).get("filter_id"));
                tag.put("filter_action", filterData.get(i).get("filter_action"));
                tag.put("title", filterData.get(i).get("title"));
                tag.put("active", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            section_title_view.setTag(tag);
            section_title_view.setOnClickListener(clickListener);
            frameLayout.addView(section_title_view);


            // If adding with the layout params throws, the chip is added with default params
            // instead.
            try {
                horizontal_container.addView(frameLayout, params);
            } catch (Exception e) {
                horizontal_container.addView(frameLayout);
            }

        }
    }

    /**
     * Toggles a chip's colour, activated state and membership in filterItmes. The same tag
     * JSONObject is added and removed, and JSONObject does not override equals, so remove matches
     * it by identity. The filter is then applied by resetting paging, cancelling in-flight
     * "search_company" pages so a stale page cannot be appended, and running getData with the
     * current text.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject tag = (JSONObject) v.getTag();
            try {
                if (tag.getBoolean("active")) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.grey_5));
                    ((TextView) v).setActivated(false);
                    filterItmes.remove(tag);
                    tag.put("active", false);
                } else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.white));
                    ((TextView) v).setActivated(true);
                    filterItmes.add(tag);
                    tag.put("active", true);
                }
                v.setTag(tag);
            } catch (Exception e) {
                e.printStackTrace();
            }
            statefulView.showLoading();
            offset = 0;
            all_loaded = false;
            is_refreshing = true;
            flag_loading = true;
            sugg_id = "";
            // The list is scrolled back to the top only when it already has rows.
            if (arraylist.size() > 0) {
                searchResults.setSelection(0);
            }
            VolleyController.getInstance(AddPhotoCompanyListActivity.this).getRequestQueue().cancelAll("search_company");
            getData(row_search_edit_text.getText().toString().trim());
        }
    };


    /**
     * Empty state for an empty no-query list: the title and the "suggest business" button are
     * hidden and only the explanatory subtitle shows. This differs from the empty search result in
     * getData, which keeps both visible.
     */
    private void showEmptyView() {
        listview_autocomplete.setVisibility(View.GONE);
        listview_autocomplete_container.setVisibility(View.GONE);
        searchResults.setVisibility(View.GONE);
        layout_empty_state.setVisibility(View.VISIBLE);
        empty_state_view_title.setVisibility(View.GONE);
        empty_state_view_subtitle.setText(getResources().getString(R.string.company_list_empty_text));
        empty_state_view_button_2.setVisibility(View.GONE);
    }

    /**
     * Static, so every instance shares them. onCreate and getUserGPS write them, and getData,
     * getNearBy and getUserHistoryBizList send them; isGPSEnabled is set true when a non-zero fix
     * is read.
     */
    public static double latitude;
    public static double longitude;
    public static boolean isGPSEnabled;

    /**
     * Same single read as in onCreate, without starting any load; onResume and suggestion taps
     * call it to refresh the coordinates.
     */
    private void getUserGPS() {
        gps = new GPSTracker(this);
        if (gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
            if (latitude != 0 && longitude != 0) {
                isGPSEnabled = true;
            }
            gps.stopUsingGPS();
            gps = null;
        } else {
            gps.stopUsingGPS();
            gps = null;
        }
    }

    @Override
    protected void onResume() {
        // Runs once after returning from the location settings opened by handleNoGPS. The flag is
        // cleared first so later resumes do nothing, and nearby loading starts only if a fix is
        // now available.
        super.onResume();

        if (handleGPSSettings) {
            handleGPSSettings = false;
            getUserGPS();
            if (isGPSEnabled) {
                statefulView.showLoading();
                getNearBy();
            }
        }
    }

    /**
     * Target file for the camera picture. It is saved in onSaveInstanceState because the camera
     * app can cause this activity to be recreated before the result arrives.
     */
    private Uri fileUri;

    public static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * Public entry that offers the camera or the gallery for one business. The ids are stored in
     * fields because the camera path reads them later in onActivityResult, while the gallery path
     * passes them directly. Either failure to start the camera shows the same toast.
     */
    public void showAddPhotoOption(final String comp_id, final String uniqID, final String coName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(AddPhotoCompanyListActivity.this, R.style.MyDialogTheme);
        this.comp_id = comp_id;
        this.uniqID = uniqID;
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(AddPhotoCompanyListActivity.this, android.R.layout.simple_list_item_1);

        arrayAdapter.add(getResources().getString(R.string.use_camera));
        arrayAdapter.add(getResources().getString(R.string.choose_photo_from_gallery));

        builder.setCancelable(true);
        builder.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            try {

                                Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                                // The output file is created before the camera starts, and the
                                // camera writes the full-size picture there through EXTRA_OUTPUT.
                                fileUri = CompanyActivity.getOutputMediaFileUri(MEDIA_TYPE_IMAGE, AddPhotoCompanyListActivity.this);

                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                                startActivityForResult(intent, CAMERA_PIC_REQUEST);

                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(AddPhotoCompanyListActivity.this, AddPhotoCompanyListActivity.this.getResources().getString(R.string.unable_to_open_camera), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(AddPhotoCompanyListActivity.this, AddPhotoCompanyListActivity.this.getResources().getString(R.string.unable_to_open_camera), Toast.LENGTH_SHORT).show();
                            }

                        } else if (which == 1) {

                            Intent intent = new Intent(AddPhotoCompanyListActivity.this, GalleryActivity.class);
                            intent.putExtra("comp_id", comp_id);
                            intent.putExtra("uniqid", uniqID);
                            intent.putExtra("coName", coName);
                            startActivity(intent);
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result for CAMERA_PIC_REQUEST continues; a cancelled capture does
        // nothing.
        if (requestCode == CAMERA_PIC_REQUEST) {
            if (resultCode == RESULT_OK) {

                // fileUri is set by showAddPhotoOption before the camera opened, and kept across
                // recreation through the saved instance state.
                CompanyActivity.galleryAddPic(fileUri, this);
                // The captured file goes to CropActivity along with the stored business ids and
                // the source "gallery".
                Intent intent = new Intent(AddPhotoCompanyListActivity.this, CropActivity.class);
                intent.putExtra("path", fileUri.getPath());
                intent.putExtra("comp_id", comp_id);
                intent.putExtra("uniqid", uniqID);
                intent.putExtra("source", "gallery");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the camera state that onCreate reads back when savedInstanceState is non-null.
        super.onSaveInstanceState(outState);
        outState.putParcelable("file_uri", fileUri);
        outState.putString("comp_id", comp_id);
        outState.putString("uniqID", uniqID);
    }

    private String countryCode = "";
    private String key = "";

    /**
     * Shows the no-network state. Its retry button resets paging, reloads the filter chips if none
     * arrived yet, and re-runs getData with the term captured when the state was shown. If still
     * offline, it only shows a toast.
     */
    private void handleNoNetwork(final String search_term) {
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.checkInternetConnection(AddPhotoCompanyListActivity.this)) {
                    statefulView.showLoading();
                    offset = 0;
                    is_refreshing = true;
                    all_loaded = false;
                    flag_loading = true;
                    if (filterData.size() == 0) {
                        getFilterList();
                    }
                    getData(search_term);
                } else {
                    Toast.makeText(AddPhotoCompanyListActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows the no-GPS state. Its button asks the user to open the location settings, and choosing
     * to enable them sets handleGPSSettings so onResume reloads once the user comes back.
     */
    private void handleNoGPS() {
        statefulView.showNoGPS(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddPhotoCompanyListActivity.this, R.style.MyDialogTheme);
                builder.setMessage(getResources().getString(R.string.required_access_location_services));
                builder.setPositiveButton(getResources().getString(R.string.enable), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        handleGPSSettings = true;
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Fetches the filter chips for the current scope with the request tag "filter_list" at high
     * priority. Each item in "result" becomes a map of title, filter_action and filter_id; a
     * missing key throws JSONException and drops the whole response.
     */
    private void getFilterList() {

        String tag_json_obj = "filter_list";
        String web_service_url = "get_filtered_items_for_search.php";
        String url = PhotoFragment.ENDPOINT_APP + web_service_url;

        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "getSearchFilterList");
        params.put("sugg_id", sugg_id);
        params.put("type", type);
        params.put("type_id", type_id);
        params.put(PhotoFragment.COUNTRYCODE, countryCode);

        params.put("source", source_type);
        params.put("k2", key);

        VolleyController.getInstance(this).makeRequest(url, params, tag_json_obj, Request.Priority.HIGH, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) throws JSONException {

                ArrayList<HashMap<String, String>> filter_data = new ArrayList<HashMap<String, String>>();

                JSONArray array = jsonResponse.getJSONArray("result");

                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();

                    JSONObject resObject = array.getJSONObject(i);

                    map.put("title", resObject.getString("title"));
                    map.put("filter_action", resObject.getString("filter_action"));
                    map.put("filter_id", resObject.getString("filter_id"));

                    filter_data.add(map);

                }

                // get returns the raw JSON value, so only the string "true" matches here; a JSON
                // boolean true takes the else branch, which hides the title and shows the spacer.
                if (jsonResponse.has("show_section_title")) {
                    if (jsonResponse.get("show_section_title").equals("true")) {
                        sectionTitleLabel.setVisibility(View.VISIBLE);

                    } else {
                        sectionTitleLabel.setVisibility(View.GONE);
                        top_space.setVisibility(View.VISIBLE);
                    }
                } else {
                    sectionTitleLabel.setVisibility(View.GONE);
                }

                if (filter_data.size() > 0) {
                    horizontal_wrapper.setVisibility(View.VISIBLE);
                    horizontal_wrapper_shadow.setVisibility(View.VISIBLE);

                    try {
                        if (jsonResponse.has("rtl_scroll")) {
                            if (jsonResponse.get("rtl_scroll").equals("true")) {
                                // Scrolls the chip row to its right end 100 ms later. By then
                                // setUpHorizontalView, called further down in this callback, has
                                // added the chips.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        horizontal_scrollview.fullScroll(View.FOCUS_RIGHT);
                                    }
                                }, 100);
                            }
                        }
                    } catch (Exception e) {
                    }
                }


                // A refreshing load replaces the chips in filterData instead of adding to them;
                // the flag is the same is_refreshing that getData uses.
                try {
                    if (is_refreshing) {
                        filterData.clear();
                        is_refreshing = false;
                    }

                    filterData.addAll(filter_data);

                    setUpHorizontalView();

                    flag_loading = false;

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String result) throws Exception {
                // Only "no_network" is handled; the no-network state replaces the screen only when
                // no chips were loaded yet. Any other error string leaves the screen as it is.
                if (result.equals("no_network")) {
                    if (filterData.size() == 0) {
                        handleNoNetwork("");
                    }
                    Toast.makeText(AddPhotoCompanyListActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void getData(final String search_term) {

        String tag_json_obj = "search_company";
        String web_service_url = "search_companies.php";
        String url = PhotoFragment.ENDPOINT_APP + web_service_url;

        // Searches inside the launch category when no suggestion scope is set and that category is
        // not "-2". With type "", otype "cat" and otype_id "12", search_in_cat_id becomes "12".
        String myResultType = "";
        if (type.equals("") && !otype.equals("") && !otype_id.equals("-2")) {
            myResultType = otype_id;
        }

        // Spaces become "%20" before trimming. "pizza hut" is sent as "pizza%20hut", and the
        // single space used for category loads becomes "%20", which the trim does not remove.
        String query = search_term.replaceAll(" ", "%20");

        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "search");
        params.put("q", query.trim());
        params.put("sugg_id", sugg_id);
        params.put("type", type);
        params.put("type_id", type_id);
        params.put(PhotoFragment.USERLAT, String.valueOf(latitude));
        params.put(PhotoFragment.USERLNG, String.valueOf(longitude));
        params.put(PhotoFragment.COUNTRYCODE, countryCode);
        params.put("offset", String.valueOf(offset));
        params.put("search_in_cat_id", myResultType);

        params.put("source", source_type);
        params.put("k2", key);
        // ArrayList.toString joins the tag objects' JSON text inside brackets, so no active chip
        // sends "[]".
        params.put("filter_list", filterItmes.toString());

        VolleyController.getInstance(this).makeRequest(url, params, tag_json_obj, null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) throws JSONException {

                // Every field except offer_info and has_delivery is required: getString throws on
                // a missing key and the whole page is dropped. offer_info is read only when offer
                // is "1"; the server's "hm" is stored as "has_menu".
                responseList = new ArrayList<HashMap<String, String>>();

                JSONArray array = jsonResponse.getJSONArray("result");
                if (jsonResponse.has("section_title")) {
                    if (!jsonResponse.getString("section_title").equals("")) {
                        section_title = jsonResponse.getString("section_title");
                    }
                }
                sectionTitleLabel.setText(section_title);

                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();

                    JSONObject resObject = array.getJSONObject(i);

                    map.put("source", source);
                    map.put("query", search_term);
                    map.put("comp_id", resObject.getString("comp_id"));
                    map.put("rating", resObject.getString("rating"));
                    map.put("coName", resObject.getString("coName"));
                    map.put("uniqid", resObject.getString("uniqID"));
                    map.put("comp_lat", resObject.getString("comp_lat"));
                    map.put("comp_lng", resObject.getString("comp_lng"));
                    map.put("tel", resObject.getString("tel"));
                    map.put("tel2", resObject.getString("tel2"));
                    map.put("categories", resObject.getString("categories"));
                    map.put("parent_icons", resObject.getString("parent_icons"));
                    map.put("image", resObject.getString("image"));


                    map.put("location", resObject.getString("location"));
                    map.put("noPhoto", resObject.getString("noPhoto"));
                    map.put("noRev", resObject.getString("noRev"));

                    map.put("distance", resObject.getString("distance"));

                    map.put("offer", resObject.getString("offer"));
                    map.put("offer_item_text", resObject.getString("offer_item_text"));
                    map.put("has_menu", resObject.getString("hm"));
                    map.put("mid", resObject.getString("mid"));
                    if (resObject.getString("offer").equals("1")) {
                        map.put("offer_info", resObject.getString("offer_info"));
                    }
                    map.put("has_order", resObject.getString("has_order"));
                    map.put("order_online_title", resObject.getString("order_online_title"));
                    map.put("order_online_subtitle", resObject.getString("order_online_subtitle"));
                    map.put("order_online_discount", resObject.getString("order_online_discount"));
                    map.put("company_stats", resObject.getString("company_stats"));
                    if (resObject.has("has_delivery")) {
                        map.put("has_delivery", resObject.getString("has_delivery"));
                    }

                    responseList.add(map);

                }

                searchingLoader.setVisibility(View.GONE);
                try {
                    // The first page of a new search replaces the list and later pages append.
                    if (is_refreshing) {
                        arraylist.clear();
                        is_refreshing = false;
                    }

                    sectionTitleLabel.setText(section_title);

                    layout_empty_state.setVisibility(View.GONE);
                    searchResults.setVisibility(View.VISIBLE);

                    listFooterView.setVisibility(View.VISIBLE);
                    no_result_found.setVisibility(View.GONE);
                    progress_container_load_more.setVisibility(View.VISIBLE);
                    searchingLoader.setVisibility(View.GONE);

                    arraylist.addAll(responseList);


                    // Only the first two pages are published for the map: offset is 0 and then 50,
                    // both below 60, while from the third page offset is 100.
                    if (offset < 60) {
                        DataResult.getInstance().setCompanyFilterData(arraylist);
                    }

                    // With an empty search box the page also belongs to the no-query list.
                    // nearby_offset then moves by this endpoint's page size of 50, and a page
                    // shorter than 50 ends paging for both lists.
                    if (row_search_edit_text.getText().toString().trim().equals("")) {


                        nearByArraylist.addAll(responseList);

                        if (nearby_offset < 60) {
                            DataResult.getInstance().setCompanyFilterData(nearByArraylist);
                        }

                        nearby_offset = nearby_offset + 50;

                        if (responseList.size() < 50) {
                            all_nearby_loaded = true;
                            all_loaded = true;
                            progress_container_load_more.setVisibility(View.GONE);
                            no_result_found.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A search page shorter than 50 rows means the server has no more; 37
                        // rows, for example, set all_loaded and show the end message.
                        if (responseList.size() < 50) {

                            all_loaded = true;
                            progress_container_load_more.setVisibility(View.GONE);
                            no_result_found.setVisibility(View.VISIBLE);
                        }
                    }

                    flag_loading = false;

                    // The first visible position and its pixel offset are saved before the adapter
                    // is replaced and restored after it. Appending a page therefore keeps the user
                    // where they were instead of jumping to the top.
                    int index = searchResults.getFirstVisiblePosition();
                    View v = searchResults.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop() - searchResults.getPaddingTop());

                    adapter = new ListViewAdapter(getBaseContext(), arraylist, AddPhotoCompanyListActivity.this);
                    if (arraylist.size() > 0) {
                        searchResults.setVisibility(View.VISIBLE);
                    }
                    searchResults.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    searchResults.setSelectionFromTop(index, top);
                    // An empty search shows the empty state with its title and the "suggest
                    // business" button visible, and the keyboard is hidden so the button can be
                    // seen.
                    if (adapter.isEmpty()) {
                        searchResults.setVisibility(View.GONE);
                        layout_empty_state.setVisibility(View.VISIBLE);
                        empty_state_view_title.setVisibility(View.VISIBLE);
                        empty_state_view_subtitle.setText(R.string.add_a_biz);
                        empty_state_view_button_2.setVisibility(View.VISIBLE);


                        Utils.hideKeyboard(AddPhotoCompanyListActivity.this);
                    }

                    // offset moves by 50 after every response, even a short one; all_loaded
                    // already stops further requests in that case.
                    offset = offset + 50;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                statefulView.hide();

            }

            @Override
            public void onError(String result) throws Exception {
                // Only "no_network" is handled; the no-network state replaces the screen only when
                // no results are shown, otherwise a toast is enough.
                if (result.equals("no_network")) {
                    if (arraylist.size() == 0) {
                        handleNoNetwork(search_term);
                    }
                    Toast.makeText(AddPhotoCompanyListActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Loads businesses near the stored coordinates, 20 per page, starting at nearby_offset with an
     * empty category. Rows need the same keys as in getData except "query". The list is published
     * for the map while nearby_offset is 0, 20 or 40. all_loaded copies all_nearby_loaded, so the
     * shared scroll handler stops too.
     */
    private void getNearBy() {

        String tag_json_obj = "search_nearby";
        String web_service_url = "get_company_list.php";
        String url = PhotoFragment.ENDPOINT_APP + web_service_url;

        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "getCompanyList");
        params.put(PhotoFragment.TYPE, "getNearBy");
        params.put(PhotoFragment.USERLAT, String.valueOf(latitude));
        params.put(PhotoFragment.USERLNG, String.valueOf(longitude));
        params.put(PhotoFragment.COUNTRYCODE, countryCode);
        params.put(PhotoFragment.CATID, "");
        params.put(PhotoFragment.OFFSET, String.valueOf(nearby_offset));

        params.put("source", source_type);
        params.put("k2", key);

        VolleyController.getInstance(this).makeRequest(url, params, tag_json_obj, null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) throws JSONException {

                ArrayList<HashMap<String, String>> nearby_data = new ArrayList<HashMap<String, String>>();
                JSONArray array = jsonResponse.getJSONArray("result");
                if (jsonResponse.has("section_title")) {
                    if (!jsonResponse.getString("section_title").equals("")) {
                        section_title = jsonResponse.getString("section_title");
                    }
                }
                sectionTitleLabel.setText(section_title);
                // An empty "result" array leaves nearby_data empty; the code below then shows the
                // end message and, if the list is empty as a whole, the empty state.
                if (array.length() <= 0) {

                } else {
                    for (int i = 0; i < array.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();

                        JSONObject resObject = array.getJSONObject(i);

                        map.put("source", source);
                        map.put("comp_id", resObject.getString("comp_id"));
                        map.put("rating", resObject.getString("rating"));
                        map.put("coName", resObject.getString("coName"));
                        map.put("uniqid", resObject.getString("uniqID"));
                        map.put("comp_lat", resObject.getString("comp_lat"));
                        map.put("comp_lng", resObject.getString("comp_lng"));
                        map.put("tel", resObject.getString("tel"));
                        map.put("tel2", resObject.getString("tel2"));
                        map.put("categories", resObject.getString("categories"));
                        map.put("parent_icons", resObject.getString("parent_icons"));
                        map.put("image", resObject.getString("image"));


                        map.put("noPhoto", resObject.getString("noPhoto"));
                        map.put("noRev", resObject.getString("noRev"));

                        map.put("distance", resObject.getString("distance"));
                        map.put("location", resObject.getString("location"));

                        map.put("offer", resObject.getString("offer"));
                        map.put("offer_item_text", resObject.getString("offer_item_text"));
                        if (resObject.getString("offer").equals("1")) {
                            map.put("offer_info", resObject.getString("offer_info"));
                        }
                        map.put("has_menu", resObject.getString("hm"));
                        map.put("mid", resObject.getString("mid"));

                        map.put("has_order", resObject.getString("has_order"));
                        map.put("order_online_title", resObject.getString("order_online_title"));
                        map.put("order_online_subtitle", resObject.getString("order_online_subtitle"));
                        map.put("order_online_discount", resObject.getString("order_online_discount"));
                        map.put("company_stats", resObject.getString("company_stats"));
                        if (resObject.has("has_delivery")) {
                            map.put("has_delivery", resObject.getString("has_delivery"));
                        }

                        nearby_data.add(map);

                    }
                }
                try {
                    if (is_refreshing) {
                        nearByArraylist.clear();
                        is_refreshing = false;
                    }

                    nearByArraylist.addAll(nearby_data);

                    if (nearby_offset < 60) {
                        DataResult.getInstance().setCompanyFilterData(nearByArraylist);
                    }

                    layout_empty_state.setVisibility(View.GONE);
                    searchResults.setVisibility(View.VISIBLE);

                    listFooterView.setVisibility(View.VISIBLE);
                    no_result_found.setVisibility(View.GONE);
                    progress_container_load_more.setVisibility(View.VISIBLE);
                    searchingLoader.setVisibility(View.GONE);

                    sectionTitleLabel.setText(section_title);

                    flag_loading = false;

                    // A page shorter than 20 rows ends nearby paging and replaces the loading
                    // footer with the end message.
                    if (nearby_data.size() < 20) {
                        all_nearby_loaded = true;
                        progress_container_load_more.setVisibility(View.GONE);
                        no_result_found.setVisibility(View.VISIBLE);
                    }
                    all_loaded = all_nearby_loaded;

                    int index = searchResults.getFirstVisiblePosition();
                    View v = searchResults.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop() - searchResults.getPaddingTop());

                    adapter = new ListViewAdapter(getBaseContext(), nearByArraylist, AddPhotoCompanyListActivity.this);
                    searchResults.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    searchResults.setSelectionFromTop(index, top);


                    if (adapter.isEmpty()) {
                        searchResults.setVisibility(View.GONE);
                        layout_empty_state.setVisibility(View.VISIBLE);
                        empty_state_view_title.setVisibility(View.GONE);
                        empty_state_view_subtitle.setText(getResources().getString(R.string.company_list_empty_text));
                        empty_state_view_button_2.setVisibility(View.GONE);
                    }

                    // nearby_offset moves by 20 after each response, so the pages start at 0, 20,
                    // 40 and so on.
                    nearby_offset = nearby_offset + 20;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                statefulView.hide();

            }

            @Override
            public void onError(String result) throws Exception {
                // Only a network error is reported, and only as a toast.
                if (result.equals("no_network")) {
                    Toast.makeText(AddPhotoCompanyListActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Loads the user's history of businesses into the same no-query list, with the same 20-row
     * paging, map publishing and empty handling as getNearBy. Rows carry fewer fields: id, name,
     * uniqid, image, distance and location, plus details_text when the server sends it.
     */
    private void getUserHistoryBizList() {

        String tag_json_obj = "user_his_biz_list";
        String web_service_url = "get_user_biz_activities_history.php";
        String url = PhotoFragment.ENDPOINT_APP + web_service_url;

        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "getUserHistoryBizList");
        params.put(PhotoFragment.TYPE, "getNearBy");
        params.put(PhotoFragment.USERLAT, String.valueOf(latitude));
        params.put(PhotoFragment.USERLNG, String.valueOf(longitude));
        params.put(PhotoFragment.COUNTRYCODE, countryCode);
        params.put(PhotoFragment.CATID, "");
        params.put(PhotoFragment.OFFSET, String.valueOf(nearby_offset));

        params.put("source", source_type);
        params.put("k2", key);

        VolleyController.getInstance(this).makeRequest(url, params, tag_json_obj, null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) throws JSONException {

                ArrayList<HashMap<String, String>> nearby_data = new ArrayList<HashMap<String, String>>();
                JSONArray array = jsonResponse.getJSONArray("result");
                if (jsonResponse.has("section_title")) {
                    if (!jsonResponse.getString("section_title").equals("")) {
                        section_title = jsonResponse.getString("section_title");
                    }
                }
                sectionTitleLabel.setText(section_title);
                if (array.length() <= 0) {

                } else {
                    for (int i = 0; i < array.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();

                        JSONObject resObject = array.getJSONObject(i);

                        map.put("source", source);
                        map.put("comp_id", resObject.getString("comp_id"));

                        map.put("coName", resObject.getString("coName"));
                        map.put("uniqid", resObject.getString("uniqID"));

                        map.put("image", resObject.getString("image"));

                        map.put("distance", resObject.getString("distance"));
                        map.put("location", resObject.getString("location"));
                        if (resObject.has("details_text")) {
                            map.put("details_text", resObject.getString("details_text"));
                        }

                        nearby_data.add(map);

                    }
                }
                try {
                    if (is_refreshing) {
                        nearByArraylist.clear();
                        is_refreshing = false;
                    }

                    nearByArraylist.addAll(nearby_data);

                    if (nearby_offset < 60) {
                        DataResult.getInstance().setCompanyFilterData(nearByArraylist);
                    }

                    layout_empty_state.setVisibility(View.GONE);
                    searchResults.setVisibility(View.VISIBLE);

                    listFooterView.setVisibility(View.VISIBLE);
                    no_result_found.setVisibility(View.GONE);
                    progress_container_load_more.setVisibility(View.VISIBLE);
                    searchingLoader.setVisibility(View.GONE);

                    sectionTitleLabel.setText(section_title);

                    flag_loading = false;

                    if (nearby_data.size() < 20) {
                        all_nearby_loaded = true;
                        progress_container_load_more.setVisibility(View.GONE);
                        no_result_found.setVisibility(View.VISIBLE);
                    }
                    all_loaded = all_nearby_loaded;

                    int index = searchResults.getFirstVisiblePosition();
                    View v = searchResults.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop() - searchResults.getPaddingTop());

                    adapter = new ListViewAdapter(getBaseContext(), nearByArraylist, AddPhotoCompanyListActivity.this);
                    searchResults.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    searchResults.setSelectionFromTop(index, top);


                    if (adapter.isEmpty()) {
                        searchResults.setVisibility(View.GONE);
                        layout_empty_state.setVisibility(View.VISIBLE);
                        empty_state_view_title.setVisibility(View.GONE);
                        empty_state_view_subtitle.setText(getResources().getString(R.string.company_list_empty_text));
                        empty_state_view_button_2.setVisibility(View.GONE);
                    }

                    nearby_offset = nearby_offset + 20;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                statefulView.hide();

            }

            @Override
            public void onError(String result) throws Exception {
                if (result.equals("no_network")) {
                    Toast.makeText(AddPhotoCompanyListActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Fetches autocomplete suggestions, restricted to the launch category unless it is absent or
     * "-2". otype_id "12" sends "12", while "-2" sends an empty category. The request carries
     * MainActivity.member_id and the tag "search_sugg", which the typing and search handlers
     * cancel.
     */
    private void searchSugg(final String search_term) {

        String tag_json_obj = "search_sugg";
        String web_service_url = "get_search_suggestions.php";
        String url = PhotoFragment.ENDPOINT_APP + web_service_url;

        String query = search_term.trim().replaceAll(" ", "%20");

        String catID = "";
        if (!otype.equals("") && !otype_id.equals("-2")) {
            catID = otype_id;
        }
        String search_in_cat_id = catID;
        if (!otype_id.equals("-2")) {
            search_in_cat_id = catID;
        } else {
            search_in_cat_id = "";
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "getSearchSuggestion");
        params.put("q", query);
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.CATID, search_in_cat_id);
        params.put("autocomplete", "true");

        VolleyController.getInstance(this).makeRequest(url, params, tag_json_obj, null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) throws JSONException {

                ArrayList<HashMap<String, String>> sugg_data = new ArrayList<HashMap<String, String>>();

                JSONArray array = jsonResponse.getJSONArray("result");
                if (array.length() <= 0) {

                } else {
                    for (int i = 0; i < array.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();

                        JSONObject resObject = array.getJSONObject(i);

                        // searchSugg stores all these keys for every suggestion, and the adapter's
                        // get calls depend on that to avoid null values.
                        map.put("sugg_id", resObject.getString("sugg_id"));
                        map.put("type", resObject.getString("type"));
                        map.put("type_id", resObject.getString("type_id"));
                        map.put("title", resObject.getString("title"));
                        map.put("subtitle", resObject.getString("subtitle"));
                        map.put("label", resObject.getString("label"));
                        map.put("coName", resObject.getString("coName"));
                        map.put("comp_image", resObject.getString("comp_image"));
                        map.put("comp_id", resObject.getString("comp_id"));
                        map.put("open_company_profile", resObject.getString("open_company_profile"));


                        sugg_data.add(map);

                    }

                }
                // Suggestions are replaced and the overlay shown only when the response has at
                // least one item. An empty response changes no visibility, and the adapter below
                // is rebuilt over whatever autoCompleteArray still holds.
                if (sugg_data.size() > 0) {
                    autoCompleteArray.clear();
                    autoCompleteArray.addAll(sugg_data);

                    searchResults.setVisibility(View.GONE);
                    listview_autocomplete.setVisibility(View.VISIBLE);
                    listview_autocomplete_container.setVisibility(View.VISIBLE);
                }

                autoCompleteAdapter = new AutoCompleteAdapter(AddPhotoCompanyListActivity.this, autoCompleteArray, AddPhotoCompanyListActivity.this);
                listview_autocomplete.setAdapter(autoCompleteAdapter);
                autoCompleteAdapter.notifyDataSetChanged();

            }

            @Override
            public void onError(String result) throws Exception {
                if (result.equals("no_network")) {
                    Toast.makeText(AddPhotoCompanyListActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Draws autoCompleteArray as suggestion rows and handles taps on them. getItem and getItemId
     * are unused placeholders, and each getView inflates a new row without reusing convertView.
     */
    public class AutoCompleteAdapter extends BaseAdapter {

        Activity act;
        Context context;
        ArrayList<HashMap<String, String>> data;
        LayoutInflater inflater;
        /**
         * Shared between getView and the click handlers, and overwritten by every bind; each click
         * reads its row again from data.
         */
        HashMap<String, String> resultp = new HashMap<String, String>();
        RelativeLayout photoContainer;

        public AutoCompleteAdapter(Context a, ArrayList<HashMap<String, String>> arraylist, Activity activity) {
            context = a;
            act = activity;
            data = arraylist;

        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {


            // Declare Variables
            TextView title;
            TextView subtitle;
            TextView label;
            ImageView img;

            final View rowView;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_search_item, parent, false);

            // Get the position
            resultp = data.get(position);

            // Locate the views in the row layout
            title = (TextView) rowView.findViewById(R.id.search_title);
            subtitle = (TextView) rowView.findViewById(R.id.search_subtitle);
            label = (TextView) rowView.findViewById(R.id.search_label);
            img = (ImageView) rowView.findViewById(R.id.search_image);

            // Capture position and set results to the TextViews
            title.setText(resultp.get("title"));

            // The subtitle line is hidden when the suggestion has an empty subtitle, so rows
            // without one are shorter.
            if (!resultp.get("subtitle").equals("")) {
                subtitle.setText(resultp.get("subtitle"));
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }
            label.setText(resultp.get("label"));

            // The image view is hidden when comp_image is empty.
            if (!resultp.get("comp_image").equals("")) {
                img.setVisibility(View.VISIBLE);
                Glide.with(context).load(
                        resultp.get(PhotoFragment.COMPIMAGE)).into(img);

            } else {
                img.setVisibility(View.GONE);
            }

            // Bold the part of the title that matches the typed query
            try {
                String strOriginalQuery = row_search_edit_text.getText().toString().trim();
                String strOriginal = resultp.get("title");

                int intIndex = strOriginal.toLowerCase(Locale.US).indexOf(strOriginalQuery.toLowerCase(Locale.US));
                // The match ignores case through Locale.US lowercasing. For the title "Cafe Blue"
                // and the query "blue", intIndex is 5 and intEndIndex 9, so characters 5 to 8 are
                // bold and black. If anything throws, the plain title set above stays.
                int intEndIndex = intIndex + strOriginalQuery.length();


                if (intIndex != -1) {
                    final Spannable spanText = new SpannableString(strOriginal);
                    ColorStateList myTextColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.BLACK});
                    TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, myTextColor, null);
                    spanText.setSpan(highlightSpan, intIndex, intEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title.setText(spanText);
                } else {
                    title.setText(strOriginal);
                }
            } catch (Exception e) {
            }

            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {

                    // Get the position
                    resultp = data.get(position);

                    // The tapped row is read again from data by its position, because resultp may
                    // have been rebound to another row since this one was drawn. Profile
                    // suggestions are routed by source: a shared photo goes to
                    // MultiplePostPhotoActivity with the stored path, the post-photo flow
                    // broadcasts "companySelectedBroadcast" and finishes, and every other source
                    // opens CompanyActivity.
                    if (resultp.get("open_company_profile").equals("true")) {
                        Utils.hideKeyboard(act);
                        if (source.equals("add_photo_gallery")) {
                            if (Utils.isGuest()) {
                                Intent intent = new Intent(act, LoginActivity.class);
                                act.startActivity(intent);
                                return;
                            }
                            Intent intent = new Intent(context, MultiplePostPhotoActivity.class);
                            intent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                            intent.putExtra("uniqid", "");
                            intent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                            intent.putExtra("photos", new ArrayList<String>(Collections.singletonList(act.getSharedPreferences("userIDS", Context.MODE_PRIVATE).getString("add_photo_path", ""))));
                            intent.putExtra("location", "");
                            act.startActivity(intent);
                        } else if (source.equals("post_photo_activity")) {
                            Intent intent = new Intent("companySelectedBroadcast");
                            intent.putExtra("uniqid", "");
                            intent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                            intent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                            LocalBroadcastManager.getInstance(act).sendBroadcast(intent);
                            act.finish();
                        } else {
                            Intent intent = new Intent(context, CompanyActivity.class);
                            intent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                            intent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                            intent.putExtra("image", resultp.get(PhotoFragment.COMPIMAGE));
                            act.startActivity(intent);
                        }

                    } else {
                        if (!Utils.checkInternetConnection(act)) {
                            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                        } else {
                            // This handler already runs on the main thread, so runOnUiThread calls
                            // getUserGPS at once, refreshing the coordinates before getData reads
                            // them.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    getUserGPS();
                                }
                            });
                            listview_autocomplete.setVisibility(View.GONE);
                            listview_autocomplete_container.setVisibility(View.GONE);
                            searchResults.setVisibility(View.GONE);
                            searchingLoader.setVisibility(View.VISIBLE);
                            // A non-profile suggestion becomes the search scope: paging is reset
                            // and sugg_id, type and type_id are copied from the row before getData
                            // runs.
                            offset = 0;
                            is_refreshing = true;
                            flag_loading = true;
                            all_loaded = false;
                            // setText calls afterTextChanged synchronously. Clearing the flag
                            // around it keeps the title from scheduling another suggestion
                            // request, and the flag is set again right after.
                            doAutoCompleteSearch = false;
                            sugg_id = resultp.get("sugg_id");
                            type = resultp.get("type");
                            type_id = resultp.get("type_id");
                            row_search_edit_text.setText(resultp.get("title"));
                            searchTerm = resultp.get("title");
                            getData(searchTerm);
                            Utils.hideKeyboard(act);
                            doAutoCompleteSearch = true;
                        }
                    }

                }
            });
            return rowView;
        }
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden whenever the screen leaves the foreground.
        Utils.hideKeyboard(this);
        super.onPause();
    }

    /**
     * Registered only in the post-photo flow; when a business is added there, this list is no
     * longer needed and closes.
     */
    private BroadcastReceiver companyAddedBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops a pending suggestion task from running after destruction. The
        // list published for the map is cleared, and the receiver is unregistered only for the
        // source that registered it.
        super.onDestroy();
        if (timer != null)
            timer.cancel();
        try {
            DataResult.getInstance().setCompanyFilterData(null);
        } catch (Exception e) {
        }
        try {
            if (source.equals("post_photo_activity")) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(companyAddedBroadcast);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open suggestion overlay, showing the results or the empty state as
        // the tap-outside handler does; only a second back leaves the screen.
        if (listview_autocomplete.isShown()) {
            listview_autocomplete.setVisibility(View.GONE);
            listview_autocomplete_container.setVisibility(View.GONE);
            if (arraylist.size() > 0 || nearByArraylist.size() > 0) {
                searchResults.setVisibility(View.VISIBLE);
            } else {
                layout_empty_state.setVisibility(View.VISIBLE);
            }
        } else {
            super.onBackPressed();
        }
    }
}
