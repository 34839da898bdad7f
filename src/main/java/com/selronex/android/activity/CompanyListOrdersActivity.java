/*
 * Shows a paged list of companies that offer online ordering. The data comes from a POST request
 * to a server endpoint that sends the user's location, a category id and a paging offset. Each
 * successful page of up to 20 rows is appended to one shared list that backs the adapter, and a
 * short page marks the end of the list. Scrolling to the bottom requests the next page, while a
 * swipe refresh, the no-network retry button or a login or logout broadcast restart from offset 0.
 * The flags is_refreshing, flag_loading and all_loaded are shared by the scroll listener, the
 * refresh paths and the request callbacks, and they keep at most one of those paths starting a
 * request at a time. The broadcast receivers registered in onCreate must be unregistered in
 * onDestroy.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.GPSTracker;
import com.selronex.android.LoginActivity;
import com.selronex.android.OrderWebviewActivity;
import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.SimpleWebviewActivity;
import com.selronex.android.Utils;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.StatefulView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyListOrdersActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    private ListView listview;
    private ArrayList<HashMap<String, String>> arraylist;
    private ListViewOrderAdapter adapter;
    /**
     * Paging position sent to the server. It grows by 20 after each successful page, returns to 0
     * on a refresh, and after a failed refresh it is set to the number of rows already shown.
     */
    private int offset = 0;


    /**
     * When true, the next successful response replaces the shown rows instead of being appended to
     * them, and scroll paging is blocked until the response arrives.
     */
    private boolean is_refreshing = false;
    /**
     * Set to true just before each getData call and cleared in both callbacks, so the scroll
     * listener cannot start a second request while one is in flight.
     */
    private boolean flag_loading = false;


    /**
     * Set once a page returns fewer than 20 rows. It stops scroll paging until a refresh clears
     * it.
     */
    private boolean all_loaded = false;

    private LinearLayout progress_container_load_more;
    private TextView more_coming_tv;
    private LinearLayout layout_empty_state;
    private RelativeLayout listFooterView;

    /**
     * Both stay 0 until a location is read. They are sent as text, so 0 becomes "0.0".
     */
    private double userlat = 0, userlng = 0;
    private GPSTracker gps;


    private TextView sectionTitleLabel;

    /**
     * Sent as the category parameter of every request.
     */
    private String current_cat = "";

    private TextView empty_state_view_title;

    private Spinner category_spinner;
    /**
     * Rows read by CategorySpinnerAdapter, which takes this list object when it is constructed.
     */
    private ArrayList<HashMap<String, String>> categories;
    private ArrayList<String> categoryList;
    private ArrayAdapter<String> categoryAdapter;
    /**
     * Maps the icon names used by category rows to drawable resource ids.
     */
    private HashMap<String, Integer> cat_res;

    private StatefulView statefulView;
    private SwipeRefreshLayout swipeView;


    /**
     * Sets up the action bar, the empty-state texts and the list header and footer, reads the
     * location once, and starts the first page when online. It then installs scroll paging and
     * registers the login and logout receivers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_order_list);


        final Button nav_button_help = (Button) findViewById(R.id.actionbar_button);
        nav_button_help.setVisibility(View.VISIBLE);
        nav_button_help.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_info, 0, 0, 0);

        nav_button_help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent gotoWeb = new Intent(CompanyListOrdersActivity.this, SimpleWebviewActivity.class);
                // The help page receives the member id, key, email and language from static fields
                // of MainActivity. Uri.encode is told to leave '@' unescaped in the email.
                gotoWeb.putExtra("url", "https://orders-portal.example/web/help/order?webview&uid=" + MainActivity.member_uniqID + "&t=" + MainActivity.key + "&email=" + Uri.encode(MainActivity.email, "@") + "&lang=" + MainActivity.lang);
                gotoWeb.putExtra("action", "help_orders");
                CompanyListOrdersActivity.this.startActivity(gotoWeb);
            }
        });


        ImageView nav_button_back = (ImageView) findViewById(R.id.action_bar_button_back);
        ImageView nav_logo = (ImageView) findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);

        TextView nav_title = (TextView) findViewById(R.id.action_bar_textview_title);
        nav_title.setText(R.string.online_ordering);


        nav_button_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CompanyListOrdersActivity.this.onBackPressed();
            }
        });

        View top_filter_container = findViewById(R.id.category_spinner_filter);
        // The category filter and its spinner are hidden, so the list is not filtered from this
        // screen.
        top_filter_container.setVisibility(View.GONE);


        category_spinner = (Spinner) findViewById(R.id.category_spinner);

        category_spinner.setVisibility(View.GONE);

        statefulView = findViewById(R.id.statefulView);

        layout_empty_state = (LinearLayout) findViewById(R.id.layout_empty_state);
        empty_state_view_title = (TextView) findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(R.string.soon);

        TextView empty_state_view_subtitle = (TextView) findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_subtitle.setVisibility(View.VISIBLE);
        empty_state_view_subtitle.setText(R.string.you_can_order_and_collect_point);


        ImageView empty_state_view_image = (ImageView) findViewById(R.id.empty_state_view_image);

        empty_state_view_image.setImageResource(R.drawable.empty_state_order);


        // The location is read only once: the tracker is stopped and dropped on both branches. If
        // no location is available, userlat and userlng keep their previous values, which start at
        // 0.
        gps = new GPSTracker(CompanyListOrdersActivity.this);


        if (gps.canGetLocation()) {

            userlat = gps.getLatitude();
            userlng = gps.getLongitude();


            gps.stopUsingGPS();
            gps = null;

        } else {

            gps.stopUsingGPS();
            gps = null;

        }


        listview = (ListView) findViewById(R.id.listview_top);
        listview.setDividerHeight(0);
        listview.setBackgroundColor(getResources().getColor(R.color.grid_bg));
        arraylist = new ArrayList<>();

        sectionTitleLabel = (TextView) getLayoutInflater().inflate(R.layout.layout_title, null);
        // The header is added before any adapter is set. The header and footer both count toward
        // ListView positions and totalItemCount.
        listview.addHeaderView(sectionTitleLabel);


        cat_res = new HashMap<>();

        cat_res.put("cat_everything_icon", R.drawable.cat_everything_icon);
        cat_res.put("cat_active_life_icon", R.drawable.cat_active_life_icon);
        cat_res.put("cat_arts_and_entertainment_icon", R.drawable.cat_arts_and_entertainment_icon);
        cat_res.put("cat_automotive_icon", R.drawable.cat_automotive_icon);
        cat_res.put("cat_beauty_and_spas_icon", R.drawable.cat_beauty_and_spas_icon);
        cat_res.put("cat_education_icon", R.drawable.cat_education_icon);
        cat_res.put("cat_event_planning_and_services_icon", R.drawable.cat_event_planning_and_services_icon);
        cat_res.put("cat_financial_services_icon", R.drawable.cat_financial_services_icon);
        cat_res.put("cat_food_icon", R.drawable.cat_food_icon);
        cat_res.put("cat_health_and_medical_icon", R.drawable.cat_health_and_medical_icon);
        cat_res.put("cat_home_services_icon", R.drawable.cat_home_services_icon);
        cat_res.put("cat_hotels_and_travel_icon", R.drawable.cat_hotels_and_travel_icon);
        cat_res.put("cat_local_services_icon", R.drawable.cat_local_services_icon);
        cat_res.put("cat_mass_media_icon", R.drawable.cat_mass_media_icon);
        cat_res.put("cat_professional_services_icon", R.drawable.cat_professional_services_icon);
        cat_res.put("cat_public_services_and_government_icon", R.drawable.cat_public_services_and_government_icon);
        cat_res.put("cat_real_estate_icon", R.drawable.cat_real_estate_icon);
        cat_res.put("cat_restaurants_icon", R.drawable.cat_restaurants_icon);
        cat_res.put("cat_religious_organizations_icon", R.drawable.cat_religious_organizations_icon);
        cat_res.put("cat_shopping_icon", R.drawable.cat_shopping_icon);
        cat_res.put("cat_suppliers_icon", R.drawable.cat_suppliers_icon);

        categoryList = new ArrayList<>();
        categories = new ArrayList<>();


        // The footer shows a progress row while more pages may follow. It shows the more_coming_tv
        // text instead once all_loaded is set.
        listFooterView = (RelativeLayout) getLayoutInflater().inflate(R.layout.base_list_item_loading_footer, null);
        progress_container_load_more = (LinearLayout) listFooterView.findViewById(R.id.progress_container_load_more);
        more_coming_tv = (TextView) listFooterView.findViewById(R.id.more_coming_tv);
        listview.addFooterView(listFooterView);


        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);


        if (Utils.checkInternetConnection(this)) {

            // Setting the flag before the first request stops the scroll listener from starting a
            // duplicate request while the first page loads.
            flag_loading = true;

            statefulView.showLoading();

            getData();


        } else {

            // With no connection at start, the no-network view replaces the list and its retry
            // button runs the same reset as a refresh.
            handleNoNetwork();

            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();

        }


        listview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {

            }

            // Called on every scroll change. A request is made only when the last item, which is
            // the footer, is visible. Example: totalItemCount 22 (20 rows, header, footer), 8
            // visible, firstVisibleItem 14 gives 22 - 8 = 14 <= 14, so paging fires.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Load the next page once the end of the list is reached
                if ((totalItemCount - visibleItemCount) <= firstVisibleItem && totalItemCount != 0 && !is_refreshing && arraylist.size() > 0) {

                    if (!flag_loading && !all_loaded) {

                        // When offline, nothing happens and flag_loading stays false, so a later
                        // scroll tries again.
                        if (Utils.checkInternetConnection(CompanyListOrdersActivity.this)) {

                            flag_loading = true;
                            getData();

                        }


                    }

                }

            }

        });


        // Both receivers refresh the list, so the rows match the signed-in member. They are
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(userLogin, new IntentFilter("user-login"));

        LocalBroadcastManager.getInstance(this).registerReceiver(userLogout, new IntentFilter("user-logout"));


    }

    /**
     * Used by the swipe gesture and by both broadcast receivers. It re-reads the location, then
     * resets paging so the next response replaces the rows. Offline, it only stops the spinner and
     * shows a toast, leaving paging state and rows untouched.
     */
    @Override
    public void onRefresh() {

        swipeView.setRefreshing(true);


        if (Utils.checkInternetConnection(this)) {


            gps = new GPSTracker(CompanyListOrdersActivity.this);

            if (gps.canGetLocation()) {

                userlat = gps.getLatitude();
                userlng = gps.getLongitude();


                gps.stopUsingGPS();
                gps = null;

            } else {

                gps.stopUsingGPS();
                gps = null;

            }


            // The offset, refresh mode, end marker and in-flight guard are reset together. getData
            // reads the offset, and its success callback checks is_refreshing to clear the old
            // rows.
            offset = 0;

            is_refreshing = true;
            all_loaded = false;
            flag_loading = true;

            getData();
        } else {

            swipeView.setRefreshing(false);

            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * runOnUiThread runs onRefresh at once on the UI thread, or posts it there, because onRefresh
     * changes views.
     */
    private BroadcastReceiver userLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    onRefresh();


                }
            });

        }
    };

    private BroadcastReceiver userLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    onRefresh();


                }
            });


        }
    };


    /**
     * Unregisters the receivers registered in onCreate, so broadcasts no longer reach a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(userLogin);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(userLogout);


    }


    /**
     * Shows the full-screen no-network state. Its retry click repeats the refresh reset only when
     * a connection is present, and otherwise shows a toast.
     */
    private void handleNoNetwork() {

        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkInternetConnection(CompanyListOrdersActivity.this)) {

                    statefulView.showLoading();
                    offset = 0;

                    is_refreshing = true;
                    all_loaded = false;
                    flag_loading = true;

                    getData();

                } else {

                    swipeView.setRefreshing(false);

                    Toast.makeText(CompanyListOrdersActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Builds the POST parameters from the current offset, category, location and the static fields
     * of MainActivity, then sends the request tagged "company_list_order". The callbacks update
     * the shared rows, the paging flags and the footer.
     */
    private void getData() {

        final String curUrl = PhotoFragment.ENDPOINT_APP + "get_info.php";

        Map<String, String> postparameters = new HashMap<>();

        postparameters.put(PhotoFragment.ACTION, "getCompanyListOrders");
        postparameters.put(PhotoFragment.COUNTRYCODE, MainActivity.countryCode);
        postparameters.put(PhotoFragment.CATID, current_cat);
        postparameters.put(PhotoFragment.OFFSET, String.valueOf(offset));
        postparameters.put(PhotoFragment.USERLAT, String.valueOf(userlat));
        postparameters.put(PhotoFragment.USERLNG, String.valueOf(userlng));
        postparameters.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);

        VolleyController.getInstance(this).makeRequest(curUrl, postparameters, "company_list_order", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {

                ArrayList<HashMap<String, String>> mArrayList = new ArrayList<>();

                ArrayList<HashMap<String, String>> mArrayListCategory = new ArrayList<>();

                ArrayList<String> categoryTitleList = new ArrayList<>();

                // The response must contain a "result" array: org.json getJSONArray and getString
                // throw JSONException when a key is missing, so every field read below must be
                // present.
                JSONArray posts = result.getJSONArray("result");


                // An empty section title hides the list header, and any other value is shown in
                // it.
                if (result.getString("section_title") != null) {

                    if (!result.getString("section_title").equals("")) {

                        sectionTitleLabel.setVisibility(View.VISIBLE);

                        sectionTitleLabel.setText(result.getString("section_title"));

                    } else {

                        sectionTitleLabel.setVisibility(View.GONE);

                    }
                }


                // Categories are read only when the response has this key, so their absence is not
                // an error.
                if (result.has("categories_result")) {
                    JSONArray categories = result.getJSONArray("categories_result");

                    for (int i = 0; i < categories.length(); i++) {

                        HashMap<String, String> map = new HashMap<>();

                        JSONObject category = categories.getJSONObject(i);


                        map.put("cat_id", category.getString("cat_id"));
                        map.put("cat", category.getString("cat"));
                        map.put("icon", category.getString("icon"));

                        // Set the JSON Objects into the array
                        mArrayListCategory.add(map);
                        categoryTitleList.add(category.getString("cat"));
                    }

                }


                if (posts.length() > 0) {

                    for (int i = 0; i < posts.length(); i++) {

                        HashMap<String, String> map = new HashMap<>();

                        JSONObject curObj = posts.getJSONObject(i);


                        // Each row becomes a map of strings. The server keys uniqID and hm are
                        // stored under "uniqid" and "has_menu".
                        map.put("source", "main");
                        map.put("comp_id", curObj.getString("comp_id"));
                        map.put("rating", curObj.getString("rating"));
                        map.put("coName", curObj.getString("coName"));
                        map.put("uniqid", curObj.getString("uniqID"));
                        map.put("tel", curObj.getString("tel"));
                        map.put("tel2", curObj.getString("tel2"));
                        map.put("categories", curObj.getString("categories"));
                        map.put("parent_icons", curObj.getString("parent_icons").toString());
                        map.put("image", curObj.getString("image"));
                        map.put("distance", curObj.getString("distance"));
                        map.put("location", curObj.getString("location"));
                        map.put("has_menu", curObj.getString("hm"));

                        map.put("mid", curObj.getString("mid"));
                        map.put("offer", curObj.getString("offer"));
                        map.put("offer_item_text", curObj.getString("offer_item_text"));
                        map.put("b_ac_id", curObj.getString("b_ac_id"));
                        map.put("show_new_tag", curObj.getString("show_new_tag"));
                        map.put("has_more_rewards", curObj.getString("has_more_rewards"));

                        map.put("has_order", curObj.getString("has_order"));
                        map.put("order_online_title", curObj.getString("order_online_title"));
                        map.put("order_online_subtitle", curObj.getString("order_online_subtitle"));
                        map.put("order_online_discount", curObj.getString("order_online_discount"));
                        map.put("has_cash", curObj.getString("has_cash"));
                        map.put("has_debit", curObj.getString("has_debit"));
                        map.put("has_wallet", curObj.getString("has_wallet"));

                        mArrayList.add(map);

                    }
                }


                swipeView.setRefreshing(false);


                try {
                    // The old rows are cleared only when a refresh response arrives, so they stay
                    // visible while the refresh is running.
                    if (is_refreshing) {

                        arraylist.clear();

                        is_refreshing = false;
                    }


                    // The empty state appears only when this page and the already shown rows are
                    // both empty. The swipe view is hidden with it.
                    if (mArrayList.size() == 0 && arraylist.size() == 0) {
                        layout_empty_state.setVisibility(View.VISIBLE);
                        swipeView.setVisibility(View.GONE);

                    } else {
                        layout_empty_state.setVisibility(View.GONE);
                    }


                    // Rows are appended to the same list object that the adapter holds.
                    arraylist.addAll(mArrayList);

                    // A page shorter than 20 rows is taken as the last one. Example: 13 rows sets
                    // all_loaded and swaps the footer spinner for text. Exactly 20 rows keeps
                    // paging, and the next request may return 0 rows.
                    if (posts.length() < 20) {

                        all_loaded = true;

                        progress_container_load_more.setVisibility(View.GONE);

                        more_coming_tv.setVisibility(View.VISIBLE);

                    } else {

                        progress_container_load_more.setVisibility(View.VISIBLE);

                        more_coming_tv.setVisibility(View.GONE);

                    }

                    // The scroll position is saved before the adapter is replaced: the first
                    // visible position and its child's top edge measured from the list padding.
                    // setSelectionFromTop then restores it, so appending a page does not jump the
                    // list back to the top.
                    int position = listview.getFirstVisiblePosition();
                    View v = listview.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop() - listview.getPaddingTop());

                    // A new adapter is built on each response. It gets the base context for
                    // inflating and the activity for starting screens.
                    adapter = new ListViewOrderAdapter(CompanyListOrdersActivity.this.getBaseContext(), arraylist, CompanyListOrdersActivity.this);

                    listview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    listview.setSelectionFromTop(position, top);


                    // The offset grows by the page size of 20, not by the number of rows received.
                    offset = offset + 20;
                    flag_loading = false;
                    is_refreshing = false;
                } catch (Exception e) {
                    flag_loading = false;
                    is_refreshing = false;
                    e.printStackTrace();
                }


                // The loading overlay is removed after both outcomes. The list is shown again
                // unless the empty state is showing.
                statefulView.hide();
                if (layout_empty_state.getVisibility() != View.VISIBLE) {
                    swipeView.setVisibility(View.VISIBLE);
                }


            }

            @Override
            public void onError(String error) throws Exception {

                // Paging state is released on every error. A failed refresh keeps the rows shown,
                // so the offset continues after them. The full-screen no-network view is used only
                // when no rows are shown, and otherwise just the toast appears.
                swipeView.setRefreshing(false);
                if (is_refreshing) {
                    // Example: if a refresh fails while 40 rows are shown, the offset becomes 40,
                    // so the next scroll page continues after them.
                    offset = arraylist.size();
                }
                flag_loading = false;
                is_refreshing = false;

                // For errors other than "no_network" with no rows shown, the loading overlay is
                // simply hidden.
                if (!error.equals("no_network") && arraylist.size() == 0) {
                    statefulView.hide();
                }

                if (error.equals("no_network")) {

                    if (arraylist.size() == 0) {

                        handleNoNetwork();

                    }

                    Toast.makeText(CompanyListOrdersActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();

                }

            }

        });


    }


    /**
     * Spinner adapter over the categories rows. It inflates a new view on every call and ignores
     * convertView. Every "icon" value must be a key of cat_res, because a missing key returns null
     * and unboxing it for setImageResource throws NullPointerException.
     */
    public class CategorySpinnerAdapter extends ArrayAdapter<String> {
        private HashMap<String, String> resultp = new HashMap<>();
        private ArrayList<HashMap<String, String>> data = categories;

        public CategorySpinnerAdapter(Context ctx, int txtViewResourceId) {
            super(ctx, txtViewResourceId);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomDropDownView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomDropDownView(int position, View convertView, ViewGroup parent) {

            // The dropdown row shows the category name and its icon.
            resultp = data.get(position);

            View mySpinner = getLayoutInflater().inflate(R.layout.home_spinner_layout_dropdown, parent, false);


            TextView main_text = (TextView) mySpinner.findViewById(R.id.home_spinner_text);
            main_text.setText(resultp.get("cat"));


            ImageView left_icon = (ImageView) mySpinner.findViewById(R.id.home_spinner_icon);

            left_icon.setImageResource(cat_res.get(resultp.get("icon")));


            return mySpinner;
        }

        /**
         * The closed spinner shows the fixed category label with the icon of the row at this
         * position.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            resultp = data.get(position);

            View mySpinner = getLayoutInflater().inflate(R.layout.home_spinner_layout, parent, false);


            TextView main_text = (TextView) mySpinner.findViewById(R.id.home_spinner_text);
            main_text.setText(R.string.category);
            main_text.setTextSize(14);
            main_text.setPadding(10, 6, 0, 0);

            ImageView left_icon = (ImageView) mySpinner.findViewById(R.id.home_spinner_icon);
            left_icon.setImageResource(cat_res.get(resultp.get("icon")));


            return mySpinner;

        }
    }

    /**
     * Renders the shared rows as company cards. A new item view is inflated on every getView call.
     * getItem returns null and getItemId returns 0, so positions are the only handle to a row.
     */
    public class ListViewOrderAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<HashMap<String, String>> data;
        private HashMap<String, String> resultp = new HashMap<>();
        private Activity act;
        private SharedPreferences myPrefs;
        private ProgressDialog Asycdialog;


        private LayoutInflater inflater;


        private Double latitude = 0.0, longitude = 0.0;


        public ListViewOrderAdapter(Context context,
                                    ArrayList<HashMap<String, String>> arraylist, Activity act) {
            this.context = context;
            data = arraylist;
            this.act = act;
            myPrefs = this.act.getSharedPreferences("userIDS", MODE_PRIVATE);

            Asycdialog = new ProgressDialog(this.act);
            Asycdialog.setCanceledOnTouchOutside(false);

        }

        @Override
        public int getCount() {
            // Counts only the data rows. The ListView adds the header and footer positions itself.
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
            // Declare Variables


            inflater = (LayoutInflater) context
                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_item_reward_order, parent,
                    false);

            // resultp is a field shared by all getView calls, so it holds whichever row was
            // rendered last. The click handlers below fetch their row again by position for that
            // reason.
            resultp = data.get(position);


            ImageView share_button = (ImageView) convertView.findViewById(R.id.share_button);

            TextView branch_distance = (TextView) convertView.findViewById(R.id.branch_distance);


            TextView offer_title = (TextView) convertView.findViewById(R.id.offer_title);

            TextView coName = (TextView) convertView.findViewById(R.id.coName);


            ImageView coAvatar = (ImageView) convertView.findViewById(R.id.coAvatar);


            TextView categories = (TextView) convertView.findViewById(R.id.categories);

            TextView new_offer_tv = (TextView) convertView.findViewById(R.id.new_offer_tv);

            RelativeLayout reward_container = (RelativeLayout) convertView.findViewById(R.id.reward_container);

            ImageView order_available_icon = (ImageView) convertView.findViewById(R.id.order_available_icon);

            RelativeLayout order_container = (RelativeLayout) convertView.findViewById(R.id.order_container);


            TextView order_title = (TextView) convertView.findViewById(R.id.order_title);
            TextView discount_offer_text = (TextView) convertView.findViewById(R.id.discount_offer_text);

            TextView more_rewards_tv = (TextView) convertView.findViewById(R.id.more_rewards_tv);

            LinearLayout payment_types = (LinearLayout) convertView.findViewById(R.id.payment_types);

            ImageView p_cash = (ImageView) convertView.findViewById(R.id.payment_cash_icon);
            ImageView p_credit_card = (ImageView) convertView.findViewById(R.id.payment_benefit_icon);
            ImageView p_bizwallet = (ImageView) convertView.findViewById(R.id.payment_wallet_icon);


            // The payment strip is hidden only when none of the payment icons below is shown.
            if (!resultp.get("has_cash").equals("true") && !resultp.get("has_debit").equals("true") && !resultp.get("has_wallet").equals("true")) {

                payment_types.setVisibility(View.GONE);

            } else {

                payment_types.setVisibility(View.VISIBLE);

            }


            share_button.setVisibility(View.GONE);


            // This flag is compared with "1", while the other row flags are compared with "true".
            if (resultp.get("offer").equals("1")) {

                reward_container.setVisibility(View.VISIBLE);


                offer_title.setText(resultp.get("offer_item_text"));

            } else {

                reward_container.setVisibility(View.GONE);

            }


            // An empty categories string hides its text view.
            if (!resultp.get("categories").equals("")) {
                categories.setVisibility(View.VISIBLE);


                categories.setText(resultp.get("categories"));

            } else {

                categories.setVisibility(View.GONE);

            }


            if (resultp.get("show_new_tag").equals("true")) {

                new_offer_tv.setVisibility(View.VISIBLE);

            } else {

                new_offer_tv.setVisibility(View.GONE);

            }

            // The order title is the title and subtitle on two lines. Utils.setPartTextColor
            // receives the subtitle as the part to color, with the color name "black_2".
            if (resultp.get("has_order").equals("true")) {

                order_container.setVisibility(View.VISIBLE);

                String title_text = resultp.get("order_online_title") + "\n" + resultp.get("order_online_subtitle");

                String new_tag = resultp.get("order_online_subtitle");


                String new_tag_color = "black_2";


                Utils.setPartTextColor(order_title, act, title_text, new_tag, new_tag_color);


                // An empty discount string hides the discount label.
                if (!resultp.get("order_online_discount").equals("")) {

                    discount_offer_text.setVisibility(View.VISIBLE);

                    discount_offer_text.setText(resultp.get("order_online_discount"));

                } else {

                    discount_offer_text.setVisibility(View.GONE);

                }


            } else {

                order_container.setVisibility(View.GONE);

            }


            if (resultp.get("has_more_rewards").equals("true")) {

                more_rewards_tv.setVisibility(View.VISIBLE);

            } else {

                more_rewards_tv.setVisibility(View.GONE);

            }


            // The icon changes only for rows that carry a has_delivery key. Otherwise it keeps the
            // visibility set in the layout.
            if (resultp.containsKey("has_delivery")) {
                if (resultp.get("has_delivery").equals("true")) {

                    order_available_icon.setVisibility(View.VISIBLE);

                } else {

                    order_available_icon.setVisibility(View.GONE);

                }
            }


            // Glide ties the image load to this activity and loads the row's image URL into the
            // avatar.
            Glide.with(CompanyListOrdersActivity.this)
                    .load(resultp.get(PhotoFragment.IMAGE)).into(coAvatar);

            coName.setText(resultp.get(PhotoFragment.CONAME));


            // Location and distance combine as follows. Location "Downtown" with distance "2 km"
            // shows "Downtown (2 km)". An empty location shows only the distance, and an empty
            // distance shows only the location.
            String distance_text = "";


            if (resultp.get(PhotoFragment.DISTANCE) != null && !resultp.get(PhotoFragment.DISTANCE).equals("")) {

                distance_text = resultp.get(PhotoFragment.DISTANCE);

            }


            branch_distance.setText(distance_text);


            if (resultp.get(PhotoFragment.LOCATION) != null) {

                if (!resultp.get(PhotoFragment.LOCATION).equals("")) {


                    if (!distance_text.equals("")) {

                        branch_distance.setText(resultp.get(PhotoFragment.LOCATION) + " (" + distance_text + ")");

                    } else {

                        branch_distance.setText(resultp.get(PhotoFragment.LOCATION));

                    }

                } else {

                    branch_distance.setText(distance_text);

                }
            }


            // Each payment icon shows only for an exact "true", matching the strip check above.
            if (resultp.get("has_cash").equals("true")) {

                p_cash.setVisibility(View.VISIBLE);

            } else {

                p_cash.setVisibility(View.GONE);

            }


            if (resultp.get("has_debit").equals("true")) {

                p_credit_card.setVisibility(View.VISIBLE);

            } else {

                p_credit_card.setVisibility(View.GONE);

            }


            if (resultp.get("has_wallet").equals("true")) {

                p_bizwallet.setVisibility(View.VISIBLE);

            } else {

                p_bizwallet.setVisibility(View.GONE);

            }


            // Tapping the company name opens CompanyActivity with the company's id, unique id,
            // name and image.
            coName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    resultp = data.get(position);


                    Intent pass = new Intent(context, CompanyActivity.class);
                    pass.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                    pass.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                    pass.putExtra("coName", resultp.get(PhotoFragment.CONAME));

                    pass.putExtra("image", resultp.get(PhotoFragment.IMAGE));


                    act.startActivity(pass);
                }
            });

            // The whole card opens the order page for the row's company id.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    resultp = data.get(position);


                    // Guests are sent to log in. Signed-in users open the row's order page.
                    if (Utils.isGuest()) {

                        Intent gotoLogin = new Intent(context, LoginActivity.class);
                        CompanyListOrdersActivity.this.startActivity(gotoLogin);

                    } else {

                        Intent gotoOrder = new Intent(context, OrderWebviewActivity.class);
                        gotoOrder.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                        CompanyListOrdersActivity.this.startActivity(gotoOrder);

                    }

                }
            });


            return convertView;
        }


    }


}
