/*
 * Shows the companies added by the member whose id comes in the launching intent, fetched from a
 * server endpoint twenty rows at a time through VolleyController. onCreate builds the toolbar,
 * list, footer and empty state. It then either shows a login prompt for guests or reads the device
 * location and calls getData. getData is reached from the first load, scroll-to-end,
 * pull-to-refresh and the no-network retry; these callers coordinate through the shared fields
 * offset, is_refreshing, flag_loading, all_loaded and request_id. Each accepted reply rebuilds the
 * adapter over the growing arraylist, and local login and logout broadcasts switch the screen
 * between the list and the login prompt.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

/**
 * Registered as its own SwipeRefreshLayout listener, so a pull-down gesture calls onRefresh.
 */
public class AddedCompanyListActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener{

    private SwipeRefreshLayout swipeView;
    /**
     * is_refreshing means the next accepted reply replaces the list instead of appending to it.
     * flag_loading is true while a request is in flight and blocks scroll-triggered loads.
     * all_loaded turns true once a page returns fewer than 20 rows, which stops paging until a
     * refresh or retry resets it.
     */
    private boolean is_refreshing = false, flag_loading = false, all_loaded = false;

    private RelativeLayout listFooterView;
    private ListView searchResults;
    private StatefulView statefulView;
    private LinearLayout progress_container_load_more, layout_empty_state;
    private TextView empty_state_view_title, empty_state_view_subtitle;
    private Button empty_state_view_button_2;

    /**
     * Holds every row loaded so far across pages. Each reply appends to it, after clearing it
     * first on a refresh, and a new adapter is built over it.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private JSONArray jsonarray = null;//json result
    private JSONObject jsonobject; //json object
    /**
     * offset is the row position sent for the next page and grows by 20 per accepted reply.
     * request_id counts requests, so a callback can tell whether a newer request has started since
     * its own was sent.
     */
    private int offset = 0, request_id = 0; //used for pagination, default is 0
    private ListViewAdapter adapter; //custom list view adapter
    private GPSTracker gps; //device gps to get user lat lng

    /**
     * Sent with every request. They stay 0.0 until getUserGPS gets a fix, and they keep their last
     * values when a later attempt gets none.
     */
    private double latitude = 0.0, longitude = 0.0; //set default values here
    private String member_id = "", fname="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_listview);

        Intent myIntent = getIntent(); // gets the previously created intent
        // A missing extra leaves member_id null, so the ownership check below fails and the add
        // button stays hidden.
        this.member_id = myIntent.getStringExtra("member_id"); // will return null if missing
        this.fname = myIntent.getStringExtra("fname");

        ImageView toolbar_logo = (ImageView) findViewById(R.id.nav_logo);
        toolbar_logo.setVisibility(View.GONE);

        TextView toolbar_title = (TextView) findViewById(R.id.action_bar_textview_title);
        toolbar_title.setText(getResources().getString(R.string.places_added_by_x, fname));

        ImageView toolbar_back = (ImageView) findViewById(R.id.action_bar_button_back);
        toolbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The add button appears only when the viewed member id equals the one held in
        // MainActivity. A guest tapping it is sent to login instead of to the add form.
        if (MainActivity.member_id.equals(member_id)){
            Button addBtn = (Button) findViewById(R.id.action_button);
            addBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_new, 0, 0);
            addBtn.setVisibility(View.VISIBLE);
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utils.isGuest()){
                        Intent intent = new Intent(AddedCompanyListActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(AddedCompanyListActivity.this, AddCompanyActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }

        //swipe to refresh, pull down to refresh
        this.swipeView = (SwipeRefreshLayout) this.findViewById(R.id.swipe_view);
        this.swipeView.setOnRefreshListener(AddedCompanyListActivity.this);

        layout_empty_state = (LinearLayout) this.findViewById(R.id.layout_empty_state);

        // Get the footer view from base_list_item_loading_footer.xml
        arraylist = new ArrayList<HashMap<String, String>>();
        searchResults = (ListView) findViewById(R.id.listview_top);
        layout_empty_state = (LinearLayout) this.findViewById(R.id.layout_empty_state);
        listFooterView = (RelativeLayout) getLayoutInflater().inflate(R.layout.base_list_item_loading_footer, null);
        // The footer is shown while more pages may follow and hidden once a short page sets
        // all_loaded.
        searchResults.addFooterView(listFooterView);

        statefulView = (StatefulView) this.findViewById(R.id.statefulView);
        progress_container_load_more = (LinearLayout) this.findViewById(R.id.progress_container_load_more);
        progress_container_load_more.setVisibility(View.GONE);

        // Set an OnScrollListener on the ListView
        searchResults.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Starts a page load when the last item is on screen. With 21 items and 8 visible,
            // totalItemCount - visibleItemCount is 13, so loading starts once firstVisibleItem
            // reaches 13. The zero-count check stops a list with no items from loading, and the
            // flags block a second load during a refresh or page load, or after the last page.
            // Without a connection, scrolling does nothing and shows no message.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the end of the list is reached
                if (
                        (totalItemCount - visibleItemCount) <= (firstVisibleItem) && (totalItemCount != 0)
                                && Utils.checkInternetConnection(AddedCompanyListActivity.this) && !is_refreshing && !flag_loading && !all_loaded
                ) {
                    is_refreshing = false;
                    // Set before the request so further scroll events during the load cannot start
                    // duplicate requests. The reply, or an error, clears it.
                    flag_loading = true;
                    getData();
                }
            }

        });

        final ImageView empty_state_view_image = (ImageView) layout_empty_state.findViewById(R.id.empty_state_view_image);
        empty_state_view_image.setImageResource(R.drawable.empty_state_result);

        empty_state_view_title = (TextView) layout_empty_state.findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(R.string.nothing_here_yet);

        //set list empty text
        empty_state_view_subtitle = (TextView) layout_empty_state.findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_subtitle.setText(getResources().getString(R.string.added_businesses_empty_text));
        empty_state_view_subtitle.setVisibility(View.VISIBLE);

        empty_state_view_button_2 = (Button) layout_empty_state.findViewById(R.id.empty_state_view_button_2);
        empty_state_view_button_2.setText(getResources().getString(R.string.login_or_signup));
        // This button is the login prompt and is made visible only for guests or after logout.
        empty_state_view_button_2.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddedCompanyListActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        // Guests get the login prompt and no request is made. Signed-in members have their
        // location read first, so the coordinates go out with the first page.
        if (Utils.isGuest()){
            layout_empty_state.setVisibility(View.VISIBLE);
            empty_state_view_subtitle.setText(getResources().getString(R.string.login_or_signup_to_view)
                    .replace("%s", getResources().getString(R.string.added_businesses)));
            empty_state_view_button_2.setText(getResources().getString(R.string.login_or_signup));

            empty_state_view_title.setVisibility(View.GONE);
            empty_state_view_button_2.setVisibility(View.VISIBLE);
        }else {
            //get user location
            getUserGPS();//get user lat lng first, then pass user lat lng to get nearby results!

            //only access to data when there is network
            if (Utils.checkInternetConnection(this)){
                // The loading view covers the content until the first reply. onSuccess hides it,
                // and onError either hides it or swaps it for the no-network view.
                statefulView.showLoading();
                getData();
            }else{
                // With no connection at start, the retry view lets the user run the first load
                // later.
                handleNoNetwork();
                Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Receiver when user logged in / out
         * to update page immediately
         */
        LocalBroadcastManager.getInstance(this).registerReceiver(userLogin, new IntentFilter("user-login"));
        // Both receivers are removed in onDestroy through the same field instances, since they
        // touch this activity's views.
        LocalBroadcastManager.getInstance(this).registerReceiver(userLogout, new IntentFilter("user-logout"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userLogin);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userLogout);
    }

    //when user logs in
    private BroadcastReceiver userLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            empty_state_view_button_2.setVisibility(View.GONE);
            empty_state_view_title.setText(R.string.nothing_here_yet);
            empty_state_view_title.setVisibility(View.VISIBLE);
            empty_state_view_subtitle.setText(getResources().getString(R.string.added_businesses_empty_text));
            swipeView.setVisibility(View.VISIBLE);
            layout_empty_state.setVisibility(View.GONE);
            onRefresh();
        }
    };

    //when user logs out
    private BroadcastReceiver userLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            swipeView.setVisibility(View.GONE);
            layout_empty_state.setVisibility(View.VISIBLE);
            empty_state_view_subtitle.setText(getResources().getString(R.string.login_or_signup_to_view).replace("%s", getResources().getString(R.string.added_businesses)));
            empty_state_view_title.setVisibility(View.GONE);
            empty_state_view_button_2.setVisibility(View.VISIBLE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    arraylist.clear();
                    adapter = new ListViewAdapter(getBaseContext(), arraylist, AddedCompanyListActivity.this);
                    searchResults.setAdapter(adapter);
                    // Notify the adapter adjust listview
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Takes a single reading from GPSTracker and stops it at once, so no tracker keeps running
     * between requests. When no location is available, latitude and longitude are left unchanged
     * and the previous values, initially 0.0, are sent.
     */
    private void getUserGPS(){
        gps = new GPSTracker(this);
        // check if GPS enabled
        if(gps.canGetLocation()){
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();

            //gps cleanup
            gps.stopUsingGPS();
            gps = null;
        }else{
            // can't get location
            // GPS or Network is not enabled
            gps.stopUsingGPS();
            gps = null;
        }

    }

    /**
     * Resets paging to the first page and marks the reply as a refresh, so onSuccess clears the
     * list before adding rows. Setting flag_loading blocks scroll loads while the refresh runs.
     * Without a connection, the spinner is stopped and the current rows are kept.
     */
    @Override
    public void onRefresh() {

        swipeView.setRefreshing(true);

        if (Utils.checkInternetConnection(this)){
            //reset pagination before reloading
            offset = 0;
            all_loaded = false;
            flag_loading = true;
            is_refreshing = true;

            //get user location
            getUserGPS();//get user lat lng first, then pass user lat lng to get nearby results!

            getData();//append new result after refresh
        }else{
            swipeView.setRefreshing(false);
            Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Replaces the content with a no-network view whose retry button does the same reset as
     * onRefresh. Unlike onRefresh, it shows the loading view instead of the swipe spinner and does
     * not read the location again.
     */
    private void handleNoNetwork() {
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.checkInternetConnection(AddedCompanyListActivity.this)){
                    statefulView.showLoading();
                    offset = 0;
                    is_refreshing = true;
                    all_loaded = false;
                    flag_loading = true;
                    getData();//append new result after refresh
                }else{
                    swipeView.setRefreshing(false);
                    Toast.makeText(AddedCompanyListActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posts the member id, action, coordinates and offset; for example, the third page after two
     * full pages sends offset 40. Each call takes a new number in request, so both callbacks can
     * drop replies from a request that has been overtaken. For example, a scroll load overtaken by
     * a refresh cannot mix a stale page into the list.
     */
    private void getData() {
        String urlAddress = PhotoFragment.ENDPOINT_APP + "get_added_companies.php";
        Map<String, String> parameters = new HashMap<>();
        parameters.put(PhotoFragment.MEMBERIDRX, member_id);
        parameters.put(PhotoFragment.ACTION, "getAddedCompany");
        parameters.put(PhotoFragment.USERLAT, String.valueOf(latitude));
        parameters.put(PhotoFragment.USERLNG, String.valueOf(longitude));
        parameters.put(PhotoFragment.OFFSET, String.valueOf(offset));
        final int request = ++request_id;
        VolleyController.getInstance(this).makeRequest(urlAddress, parameters, "added_company", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                // A newer getData call has raised request_id, so this reply is ignored and the
                // flags are left to the newer request.
                if (request != request_id) {
                    return;
                }
                // Rows are parsed into a temporary list first, so arraylist is untouched until the
                // whole reply has been read.
                final ArrayList<HashMap<String, String>> tempArrayList = new ArrayList<HashMap<String, String>>();
                jsonarray = response.getJSONArray("result");
                if (jsonarray.length() > 0) {
                    for (int i = 0; i < jsonarray.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        jsonobject = jsonarray.getJSONObject(i);
                        // Every row is tagged with source "main" and keyed by its JSON field
                        // names, with uniqID stored under the key uniqid. getString throws
                        // JSONException if a read field is absent.
                        map.put("source", "main");
                        map.put("comp_id", jsonobject.getString("comp_id"));
                        map.put("rating", jsonobject.getString("rating"));
                        map.put("coName", jsonobject.getString("coName"));
                        map.put("uniqid", jsonobject.getString("uniqID"));
                        map.put("tel", jsonobject.getString("tel"));
                        map.put("tel2", jsonobject.getString("tel2"));
                        map.put("categories", jsonobject.getString("categories"));
                        map.put("parent_icons", jsonobject.getString("parent_icons"));
                        map.put("image", jsonobject.getString("image"));
                        map.put("noPhoto", jsonobject.getString("noPhoto"));
                        map.put("noRev", jsonobject.getString("noRev"));
                        map.put("distance", jsonobject.getString("distance"));
                        map.put("location", jsonobject.getString("location"));

                        map.put("offer", jsonobject.getString("offer"));
                        map.put("offer_item_text", jsonobject.getString("offer_item_text"));
                        // offer_info is read only when offer is "1", and has_delivery only when it
                        // is present, so rows without them simply lack those keys.
                        if (jsonobject.getString("offer").equals("1")){
                            map.put("offer_info", jsonobject.getString("offer_info"));
                        }

                        map.put("has_order", jsonobject.getString("has_order"));
                        map.put("order_online_title", jsonobject.getString("order_online_title"));
                        map.put("order_online_subtitle", jsonobject.getString("order_online_subtitle"));
                        map.put("order_online_discount", jsonobject.getString("order_online_discount"));
                        map.put("company_stats", jsonobject.getString("company_stats"));
                        if (jsonobject.has("has_delivery")){
                            map.put("has_delivery", jsonobject.getString("has_delivery"));
                        }

                        tempArrayList.add(map);
                    }
                }
                try {
                    statefulView.hide();

                    //clear old results on refresh
                    if (is_refreshing){
                        // Clearing happens on the first accepted reply after a refresh, so the old
                        // rows stay visible until new ones arrive.
                        arraylist.clear();
                        is_refreshing = false;
                    }

                    //pagination---no more loading---hide loaded_container
                    if (tempArrayList.size()<20){
                        // The page size is 20. A reply with 7 rows sets all_loaded and hides the
                        // footer. A reply with exactly 20 keeps the footer, and if the next page
                        // returns 0 rows, paging stops there.
                        progress_container_load_more.setVisibility(View.GONE);
                        listFooterView.setVisibility(View.GONE);
                        all_loaded = true;
                    }else{
                        //pagination---still have loading---show loading_container
                        progress_container_load_more.setVisibility(View.VISIBLE);
                        listFooterView.setVisibility(View.VISIBLE);
                        all_loaded = false;
                    }
                    // Cleared only once the reply is being applied, so the onScroll guard stays
                    // closed until the new rows are added.
                    flag_loading = false;
                    //append the new page to the list
                    arraylist.addAll(tempArrayList);

                    // The list is shown again, and the empty state hidden, after an earlier empty
                    // result.
                    if (arraylist.size() > 0){
                        searchResults.setVisibility(View.VISIBLE);
                        layout_empty_state.setVisibility(View.GONE);
                    }

                    // Save the ListView scroll position
                    int index = searchResults.getFirstVisiblePosition();
                    // index and top record the first visible row and its pixel offset. Setting a
                    // new adapter below would otherwise move the view, so setSelectionFromTop puts
                    // it back.
                    View v = searchResults.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop() - searchResults.getPaddingTop());

                    // Pass the results into ListViewAdapter.java
                    adapter = new ListViewAdapter(getBaseContext(), arraylist, AddedCompanyListActivity.this);
                    // Binds the Adapter to the ListView
                    searchResults.setAdapter(adapter);
                    // Notify the adapter adjust listview
                    adapter.notifyDataSetChanged();
                    //when list result is empty, show layout_empty_state;
                    if(adapter.isEmpty()){
                        // When the adapter reports no rows, the list is hidden in favour of the
                        // empty-state message.
                        searchResults.setVisibility(View.GONE);
                        layout_empty_state.setVisibility(View.VISIBLE);
                    }

                    // Restore previous scroll position
                    searchResults.setSelectionFromTop(index, top);

                    //append offset
                    offset =  offset + 20;
                } catch (Exception e) {
                    // An exception while updating the views is only printed. The spinner is still
                    // stopped below, but offset is not advanced if the failure came before that
                    // step.
                    e.printStackTrace();
                }

                // Stops the pull-to-refresh spinner for every accepted reply, whether it came from
                // a refresh or from a scroll load.
                swipeView.setRefreshing(false);
            }

            @Override
            public void onError(String errorMessage) throws Exception {
                if (request != request_id) {
                    return;
                }
                swipeView.setRefreshing(false);
                // After a failed refresh the list still holds its old rows, so offset is set to
                // their count. With 40 rows shown, the next scroll asks for offset 40 again
                // instead of 0.
                if (is_refreshing) {
                    is_refreshing = false;
                    offset = arraylist.size();
                }
                // Clearing flag_loading lets a later scroll or refresh retry the load.
                flag_loading = false;
                // "no_network" shows the no-network state or a toast; any other error hides the
                // loading view.
                if (errorMessage.equals("no_network")){
                    // The no-network view replaces the content only when nothing is listed;
                    // otherwise the rows stay and only the toast appears.
                    if (arraylist.size() == 0){
                        handleNoNetwork();
                    }
                    Toast.makeText(AddedCompanyListActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                } else {
                    statefulView.hide();
                }
            }
        });
    }


}
