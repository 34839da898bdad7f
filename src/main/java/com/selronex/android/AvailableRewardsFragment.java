/*
 * Shows a paged list of rewards near the user, with a horizontal row of filter chips above it.
 * onCreateView takes a single GPS reading, builds the list with a header and a loading footer,
 * then calls getFilterList and getData. The filter response fills filterData and
 * setUpHoziontalView builds one chip per entry; tapping a chip toggles it in filterItmes and
 * restarts getData from offset 0. getData fetches 20 rows per page and appends them to arraylist,
 * or replaces the list when is_refreshing is set. The scroll listener, pull-to-refresh, the
 * broadcast receivers, chip clicks and the retry button all share offset, is_refreshing,
 * flag_loading and all_loaded, and each sets them before calling getData.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.StatefulView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailableRewardsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private Activity act;
    private View myFragmentView;
    private ListViewGiftAdapter adapter;
    private ListView listview;
    /**
     * Server paging cursor: 0 for the first page, raised by 20 after each successful page, and
     * reset to 0 by every refresh path.
     */
    private int offset = 0;
    /**
     * When true, the next successful response clears the accumulated list (or filterData) before
     * adding its rows, so a refresh replaces the list instead of appending to it.
     */
    private boolean is_refreshing = false;
    /**
     * Guards against overlapping page requests: set true just before getData and cleared only in
     * getData's success path, so the scroll listener does not fire a second request while one is
     * pending.
     */
    private boolean flag_loading = false;
    private ArrayList<HashMap<String, String>> arraylist;
    private RelativeLayout listFooterView;
    private LinearLayout progress_container_load_more;
    private TextView more_coming_tv;
    /**
     * Set once a page comes back with fewer than 20 rows, which stops the scroll listener from
     * asking for more until a refresh clears it.
     */
    private boolean all_loaded = false;
    private StatefulView statefulView;
    private LinearLayout layout_empty_state;
    private TextView empty_state_view_title;
    /**
     * Sent with every list request and left at 0.00 when no location could be read.
     */
    private double userlat = 0.00;
    private double userlng = 0.00;
    private GPSTracker gps;
    /**
     * One map per filter chip, holding title, filter_action and filter_id from the filter-list
     * response.
     */
    private ArrayList<HashMap<String, String>> filterData;
    private HorizontalScrollView horizontal_scrollview;
    private LinearLayout horizontal_wrapper;
    private LinearLayout horizontal_container;
    private View horizontal_wrapper_shadow;
    private ArrayList<String> categoryList;
    /**
     * The chips currently switched on; the list request sends them as a JSON array string, so an
     * empty list sends "[]".
     */
    private ArrayList<JSONObject> filterItmes;
    private TextView sectionTitleLabel;
    private TextView top_space;
    private SwipeRefreshLayout swipeView;

    //broadcast receivers
    private BroadcastReceiver refreshRewardActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // act is assigned in onCreateView before the receivers are registered, so it is
            // already set whenever this runs; the refresh is posted to the UI thread because
            // onRefresh touches views.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            });
        }
    };

    /**
     * Login and logout both reload the list from the first page, so rows that depend on the member
     * id are fetched again.
     */
    private BroadcastReceiver userLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            act.runOnUiThread(new Runnable() {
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

            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRefresh();

                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // For Arabic the whole inflated view is mirrored horizontally on API 17 and above; older
        // devices keep the left-to-right layout.
        myFragmentView = inflater.inflate(R.layout.fragment_offer_list, container, false);
        if (MainActivity.lang.equals("ar")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                myFragmentView.setRotationY(180);
            }
        }
        statefulView = myFragmentView.findViewById(R.id.statefulView);
        layout_empty_state = myFragmentView.findViewById(R.id.layout_empty_state);
        empty_state_view_title = myFragmentView.findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(getResources().getString(R.string.nothing_here_yet));
        TextView empty_state_view_subtitle = myFragmentView.findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_subtitle.setVisibility(View.VISIBLE);
        empty_state_view_subtitle.setText(getResources().getString(R.string.coming_soon_to_your_country));
        ((ImageView) myFragmentView.findViewById(R.id.empty_state_view_image)).setImageResource(R.drawable.empty_state_offer);

        gps = new GPSTracker(getActivity());
        // check if GPS enabled
        if (gps.canGetLocation()) {

            // Location is read once here and not tracked afterwards; the tracker is stopped and
            // dropped in both branches, so nothing keeps listening after the view is built.
            userlat = gps.getLatitude();
            userlng = gps.getLongitude();

            gps.stopUsingGPS();
            gps = null;

        } else {
            // can't get location
            // GPS or Network is not enabled
            gps.stopUsingGPS();
            gps = null;
        }
        // act is kept for callbacks and receivers that run later, and those use it instead of
        // calling getActivity() again.
        act = getActivity();
        listview = myFragmentView.findViewById(R.id.listview_top);
        listview.setDividerHeight(0);
        listview.setBackgroundColor(getActivity().getResources().getColor(R.color.grid_bg));
        arraylist = new ArrayList<HashMap<String, String>>();
        filterData = new ArrayList<HashMap<String, String>>();
        filterItmes = new ArrayList<JSONObject>();
        horizontal_scrollview = myFragmentView.findViewById(R.id.horizontal_view);
        horizontal_wrapper_shadow = myFragmentView.findViewById(R.id.horizontal_wrapper_shadow);
        horizontal_wrapper = myFragmentView.findViewById(R.id.horizontal_wrapper);
        horizontal_container = myFragmentView.findViewById(R.id.horizontal_container);

        // The header stacks the spacer and the section title, and the filter response decides
        // which of the two is visible.
        LinearLayout listviewHeaderLayout = (LinearLayout) act.getLayoutInflater().inflate(R.layout.layout_linearlayout, null);
        sectionTitleLabel = (TextView) act.getLayoutInflater().inflate(R.layout.layout_title, null);
        top_space = (TextView) act.getLayoutInflater().inflate(R.layout.search_result_top_space, null);
        top_space.setVisibility(View.GONE);
        listviewHeaderLayout.addView(top_space);
        listviewHeaderLayout.addView(sectionTitleLabel);
        listview.addHeaderView(listviewHeaderLayout);
        // The footer shows either a spinner, while more pages may exist, or a "more coming" text
        // once all_loaded is set.
        listFooterView = (RelativeLayout) inflater.inflate(R.layout.base_list_item_loading_footer, null);
        progress_container_load_more = listFooterView.findViewById(R.id.progress_container_load_more);
        more_coming_tv = listFooterView.findViewById(R.id.more_coming_tv);
        listview.addFooterView(listFooterView);

        swipeView = myFragmentView.findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);

        // On first load both requests start together; flag_loading is set first so the scroll
        // listener cannot start a second getData while the first page is pending.
        if (Utils.checkInternetConnection(act)) {
            flag_loading = true;
            statefulView.showLoading();
            getFilterList();
            getData();
        } else {
            handleNoNetwork();
            Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }

        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Fires when the last row, footer included, is on screen. For example, with 22
                // items (20 rows plus header and footer), 8 visible and the first at 14, 22 - 8 =
                // 14 <= 14, so the next page loads. It is skipped while a refresh or a load is
                // running, before any row has loaded, and after the last page.
                if (totalItemCount - visibleItemCount <= firstVisibleItem && totalItemCount != 0 && !is_refreshing && arraylist.size() > 0 && flag_loading == false && !all_loaded) {
                    if (Utils.checkInternetConnection(act)) {
                        flag_loading = true;
                        getData();
                    }
                }

            }
        });

        // Every one of these broadcasts triggers a full refresh on the UI thread. They are
        // unregistered when the view is destroyed, through the same activity.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshRewardActivity, new IntentFilter("refreshRewardActivity"));
        LocalBroadcastManager.getInstance(act).registerReceiver(userLogin, new IntentFilter("user-login"));
        LocalBroadcastManager.getInstance(act).registerReceiver(userLogout, new IntentFilter("user-logout"));
        return myFragmentView;
    }

    @Override
    public void onRefresh() {
        // The spinner is shown at once and stopped either here when offline or in getData's
        // success path.
        swipeView.setRefreshing(true);

        if (Utils.checkInternetConnection(getActivity())) {

            gps = new GPSTracker(getActivity());
            // check if GPS enabled
            if (gps.canGetLocation()) {

                userlat = gps.getLatitude();
                userlng = gps.getLongitude();

                gps.stopUsingGPS();
                gps = null;

            } else {
                // can't get location
                // GPS or Network is not enabled
                gps.stopUsingGPS();
                gps = null;
            }
            // The location is read again and the paging state is reset, so the first page replaces
            // the current list; the filter chips are not fetched again here.
            offset = 0;
            is_refreshing = true;
            all_loaded = false;
            flag_loading = true;
            getData();
        } else {
            swipeView.setRefreshing(false);
            Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each receiver is unregistered through act, the same activity used at registration, so
        // none calls onRefresh after the view is gone.
        LocalBroadcastManager.getInstance(act).unregisterReceiver(refreshRewardActivity);
        LocalBroadcastManager.getInstance(act).unregisterReceiver(userLogin);
        LocalBroadcastManager.getInstance(act).unregisterReceiver(userLogout);
    }

    private void handleNoNetwork() {
        // The retry button resets paging exactly like a refresh, and it fetches the filter list
        // only if no chip data has arrived yet.
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkInternetConnection(act)) {
                    statefulView.showLoading();
                    offset = 0;
                    is_refreshing = true;
                    all_loaded = false;
                    flag_loading = true;
                    if (filterData.size() == 0) {
                        getFilterList();
                    }
                    getData();
                } else {
                    swipeView.setRefreshing(false);

                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void getFilterList() {

        // The request is tagged "filter_list" and sent at high priority, and it carries only the
        // country code, not the location or the chips.
        String url = PhotoFragment.ENDPOINT_APP + "get_filtered_items_for_rewards.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "getOffersFilterList");
        params.put(PhotoFragment.COUNTRYCODE, MainActivity.countryCode);

        VolleyController.getInstance(act).makeRequest(url, params, "filter_list", Request.Priority.HIGH, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                ArrayList<HashMap<String, String>> categories = new ArrayList<HashMap<String, String>>();
                // A missing "result" array or a missing field in any entry throws JSONException,
                // and the remaining steps of this callback are skipped.
                JSONArray jArr = response.getJSONArray("result");
                for (int i = 0; i < jArr.length(); i++) {
                    HashMap<String, String> c_item = new HashMap<String, String>();
                    JSONObject jObj2 = jArr.getJSONObject(i);
                    c_item.put("title", jObj2.getString("title"));
                    c_item.put("filter_action", jObj2.getString("filter_action"));
                    c_item.put("filter_id", jObj2.getString("filter_id"));
                    categories.add(c_item);
                }
                //show section title if the server asks for it
                if (response.has("show_section_title")) {
                    // The value is compared with the string "true"; any other value hides the
                    // title and shows the top spacer instead, and a missing key hides the title
                    // only.
                    if (response.get("show_section_title").equals("true")) {
                        sectionTitleLabel.setVisibility(View.VISIBLE);
                    } else {
                        sectionTitleLabel.setVisibility(View.GONE);
                        top_space.setVisibility(View.VISIBLE);
                    }
                } else {
                    sectionTitleLabel.setVisibility(View.GONE);
                }

                // The chip row stays hidden when the server returns no filters.
                if (categories.size() > 0) {
                    horizontal_wrapper.setVisibility(View.VISIBLE);
                    horizontal_wrapper_shadow.setVisibility(View.VISIBLE);
                    try {
                        if (response.has("rtl_scroll")) {
                            // The 100 ms delay lets the chips lay out before the scroll view jumps
                            // to its right end, which is where the first chip sits in a
                            // right-to-left order.
                            if (response.get("rtl_scroll").equals("true")) {
                                (new Handler()).postDelayed(new Runnable() {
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
                try {
                    // is_refreshing is checked and cleared here as well as in getData, so
                    // whichever response arrives first consumes the flag.
                    if (is_refreshing) {
                        filterData.clear();
                        is_refreshing = false;
                    }
                    filterData.addAll(categories);
                    setUpHoziontalView();

                    // Clears the load guard that was set before the first requests.
                    flag_loading = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String error) throws Exception {
                // Only a "no_network" error is handled: the retry screen appears only if no chips
                // have loaded yet, and the toast always shows; other errors are ignored.
                if (error.equals("no_network")) {
                    if (filterData.size() == 0) {
                        handleNoNetwork();
                    }
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Chip tap handler: toggles the chip, then reloads the list from the first page with the new
     * filter set.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The tag is the JSONObject built in setUpHoziontalView, and its "active" key records
            // whether the chip is on.
            JSONObject obj = (JSONObject) v.getTag();
            try {
                if (obj.getBoolean("active")) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.grey_5));
                    ((TextView) v).setActivated(false);
                    // JSONObject does not override equals, so the removal matches by reference;
                    // this works because the same tagged object was added when the chip was
                    // switched on.
                    filterItmes.remove(obj);
                    obj.put("active", false);
                } else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.white));
                    ((TextView) v).setActivated(true);
                    filterItmes.add(obj);
                    obj.put("active", true);
                }

                v.setTag(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Scrolling to the top only when rows exist keeps setSelection off an empty list.
            statefulView.showLoading();
            offset = 0;
            all_loaded = false;
            is_refreshing = true;
            flag_loading = true;
            if (arraylist.size() > 0) {
                listview.setSelection(0);
            }
            // Cancels any list request still pending under the "company_offer_list" tag, so a page
            // fetched for the old filter set cannot land after the new one.
            VolleyController.getInstance(act).getRequestQueue().cancelAll("company_offer_list");
            getData();

        }
    };


    /**
     * Builds one chip per filterData entry and appends it to the container; existing children are
     * not removed first.
     */
    private void setUpHoziontalView() {

        LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout_params.setMargins(0, 0, 10, 0);


        for (int i = 0; i < filterData.size(); i++) {

            // Every chip except the last shares one params object with a 10 px right gap; the last
            // gets new params with no margins, so there is no trailing gap.
            if (i == filterData.size() - 1) {
                layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layout_params.setMargins(0, 0, 0, 0);

            }

            FrameLayout button_layout = new FrameLayout(act);


            TextView horizontal_textview = (TextView) act.getLayoutInflater().inflate(R.layout.horizontal_textview, null);
            horizontal_textview.setText(filterData.get(i).get("title"));

            // Each chip starts inactive and carries its filter data as a tag, and the click
            // handler later toggles and forwards that data.
            JSONObject obj = new JSONObject();
            try {
                obj.put("filter_id", filterData.get(i).get("filter_id"));
                obj.put("filter_action", filterData.get(i).get("filter_action"));
                obj.put("title", filterData.get(i).get("title"));
                obj.put("active", false);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            horizontal_textview.setTag(obj);
            horizontal_textview.setOnClickListener(clickListener);
            button_layout.addView(horizontal_textview);
            // If adding with the custom params throws, the chip is added with the container's
            // default params instead.
            try {
                horizontal_container.addView(button_layout, layout_params);
            } catch (Exception e) {
                horizontal_container.addView(button_layout);
            }
        }

    }

    /**
     * Fetches one page of up to 20 rewards for the current offset, location, member and active
     * chips. The callers set offset, is_refreshing and flag_loading before calling, and the
     * success path advances offset and clears both flags.
     */
    private void getData() {
        String url = PhotoFragment.ENDPOINT_APP + "get_available_rewards_list.php";
        Map<String, String> params = new HashMap<String, String>();

        params.put(PhotoFragment.ACTION, "getCompanyListOffers");
        params.put(PhotoFragment.COUNTRYCODE, MainActivity.countryCode);
        // The category id is always sent empty; filtering goes only through filter_list.
        params.put(PhotoFragment.CATID, "");
        params.put(PhotoFragment.TYPE, "getCheckIns");
        params.put(PhotoFragment.OFFSET, String.valueOf(offset));
        params.put(PhotoFragment.USERLAT, String.valueOf(userlat));
        params.put(PhotoFragment.USERLNG, String.valueOf(userlng));
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        // ArrayList.toString joins each JSONObject's JSON text, giving for example
        // [{"filter_id":"3",...,"active":true}], or "[]" when no chip is on.
        params.put("filter_list", filterItmes.toString());

        // The tag here is what the chip handler cancels; no priority is passed.
        VolleyController.getInstance(act).makeRequest(url, params, "company_offer_list", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {

                ArrayList<HashMap<String, String>> categories = new ArrayList<HashMap<String, String>>();
                ArrayList<String> cat = new ArrayList<String>();
                ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
                // Read first, so a response without "result" throws before the section title or
                // the list is touched.
                JSONArray jArr = response.getJSONArray("result");
                if (response.has("categories_result")) {
                    JSONArray jArrCat = response.getJSONArray("categories_result");
                    for (int i = 0; i < jArrCat.length(); i++) {
                        HashMap<String, String> c_item = new HashMap<String, String>();
                        JSONObject jObj2 = jArrCat.getJSONObject(i);
                        c_item.put("cat_id", jObj2.getString("cat_id"));
                        c_item.put("cat", jObj2.getString("cat"));
                        c_item.put("icon", jObj2.getString("icon"));
                        categories.add(c_item);
                        cat.add(jObj2.getString("cat"));
                    }
                }

                if (response.has("section_title")) {
                    // An empty section title leaves the label's current text unchanged.
                    if (!response.getString("section_title").equals("")) {
                        String section_title = response.getString("section_title");
                        sectionTitleLabel.setText(section_title);
                    }
                }

                // Every key listed here must be present in each row or getString throws and the
                // whole page is dropped; only has_delivery is optional, and it is left out of the
                // map when absent.
                if (jArr.length() > 0) {
                    for (int i = 0; i < jArr.length(); i++) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        JSONObject jObj = jArr.getJSONObject(i);
                        item.put("source", "main");
                        item.put("comp_id", jObj.getString("comp_id"));
                        item.put("rating", jObj.getString("rating"));
                        item.put("coName", jObj.getString("coName"));
                        item.put("uniqid", jObj.getString("uniqID"));
                        item.put("tel", jObj.getString("tel"));
                        item.put("tel2", jObj.getString("tel2"));
                        item.put("categories", jObj.getString("categories"));
                        item.put("parent_icons", jObj.getString("parent_icons").toString());
                        item.put("image", jObj.getString("image"));
                        item.put("noPhoto", jObj.getString("noPhoto"));
                        item.put("noRev", jObj.getString("noRev"));
                        item.put("offer", jObj.getString("offer"));
                        item.put("offer_uid", jObj.getString("offer_uid"));
                        item.put("offer_item_text", jObj.getString("offer_item_text"));
                        item.put("offer_text", jObj.getString("offer_text"));
                        item.put("offer_details", jObj.getString("offer_details"));
                        item.put("offer_image", jObj.getString("offer_image"));
                        item.put("check_in_offer_btn_title", jObj.getString("check_in_offer_btn_title"));
                        item.put("distance", jObj.getString("distance"));
                        item.put("location", jObj.getString("location"));
                        item.put("has_menu", jObj.getString("hm"));
                        item.put("mid", jObj.getString("mid"));
                        item.put("offer_points_required_text", jObj.getString("offer_points_required_text"));
                        item.put("offer_scan_required", jObj.getString("offer_scan_required"));
                        item.put("my_total_points", jObj.getString("my_total_points"));
                        item.put("show_reward_button", jObj.getString("show_reward_button"));
                        item.put("scan_btn_text", jObj.getString("scan_btn_text"));
                        item.put("check_in_id", jObj.getString("check_in_id"));
                        item.put("b_ac_id", jObj.getString("b_ac_id"));
                        item.put("redeem", jObj.getString("redeem"));
                        item.put("reward", jObj.getString("reward"));
                        item.put("my_total_remaining_points_text", jObj.getString("my_total_remaining_points_text"));
                        item.put("show_join_button", jObj.getString("show_join_button"));
                        item.put("show_share_button", jObj.getString("show_share_button"));
                        item.put("show_new_tag", jObj.getString("show_new_tag"));
                        item.put("has_order", jObj.getString("has_order"));
                        item.put("has_more_rewards", jObj.getString("has_more_rewards"));
                        item.put("company_stats", jObj.getString("company_stats"));
                        if (jObj.has("has_delivery")) {
                            item.put("has_delivery", jObj.getString("has_delivery"));
                        }


                        listdata.add(item);
                    }
                }

                swipeView.setRefreshing(false); //stop refresh loader

                try {
                    // On refresh the old rows are dropped before the empty check, so a refresh
                    // that returns nothing shows the empty state.
                    if (is_refreshing) {
                        arraylist.clear();
                        is_refreshing = false;
                    }
                    // The empty state appears only when this page and all earlier pages are empty;
                    // a short last page on a full list keeps the list visible.
                    if (listdata.size() == 0 && arraylist.size() == 0) {
                        layout_empty_state.setVisibility(View.VISIBLE);
                        swipeView.setVisibility(View.GONE);
                    } else {
                        layout_empty_state.setVisibility(View.GONE);
                        swipeView.setVisibility(View.VISIBLE);
                    }

                    // Paging ends when a page has fewer than 20 rows. For example, pages of 20 and
                    // then 7 rows leave all_loaded true with offset at 40.
                    arraylist.addAll(listdata);
                    //checks if there are more results to fetch
                    if (jArr.length() < 20) {
                        all_loaded = true;
                        progress_container_load_more.setVisibility(View.GONE);
                        more_coming_tv.setVisibility(View.VISIBLE);
                    } else {
                        //restore the progress bar to go and fetch the new data set.
                        progress_container_load_more.setVisibility(View.VISIBLE);
                        more_coming_tv.setVisibility(View.GONE);
                    }
                    // The position and pixel offset of the first visible row are saved before the
                    // adapter is replaced and restored after, so the view stays put while new rows
                    // are appended.
                    int currentPosition = listview.getFirstVisiblePosition();
                    View v = listview.getChildAt(0);
                    int topOffset = (v == null) ? 0 : v.getTop() - listview.getPaddingTop();

                    // A new adapter is built over the whole accumulated list on every page, not
                    // just the new rows.
                    adapter = new ListViewGiftAdapter(getActivity().getBaseContext(), arraylist, getActivity());
                    listview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    listview.setSelectionFromTop(currentPosition, topOffset);

                    // The offset advances by the page size even when the page is short; all_loaded
                    // already stops further loads in that case.
                    offset = offset + 20;
                    flag_loading = false;
                    is_refreshing = false;

                } catch (Exception e) {
                    flag_loading = false;
                    is_refreshing = false;
                    e.printStackTrace();
                }
                statefulView.hide();
                if (layout_empty_state.getVisibility() != View.VISIBLE) {
                    swipeView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String error) throws Exception {
                // As with the filter list, only "no_network" is handled, and the retry screen
                // replaces the list only when nothing has loaded yet.
                if (error.equals("no_network")) {
                    if (arraylist.size() == 0) {
                        handleNoNetwork();
                    }
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
