/*
 * Shows one member's check-ins as an endlessly scrolling list with pull-to-refresh, an empty state
 * and a no-network retry view. onCreateView reads the member id, username and first name from the
 * arguments, builds the header, list, footer and empty view, and starts the first load;
 * onActivityCreated then attaches the scroll listener that fetches later pages. In getData, the
 * success callback either replaces the list (refresh) or appends to it, and it advances offset by
 * the page size of 20. Three flags coordinate the loads: flag_loading marks a request in flight,
 * is_refreshing marks one whose rows replace the old ones, and all_loaded stops paging after a
 * short page.
 */
package com.selronex.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.AddPhotoCompanyListActivity;
import com.selronex.android.CheckInsAdapter;
import com.selronex.android.GPSTracker;
import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.Utils;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.StatefulView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCheckInFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private StatefulView statefulView;
    private SwipeRefreshLayout swipeView;
    private ListView listview;
    private CheckInsAdapter adapter;
    private RelativeLayout listFooterView;
    private LinearLayout progress_container_load_more;
    /**
     * True while a request is in flight; it is set before each getData call and cleared by both
     * callbacks.
     */
    private boolean flag_loading = false;
    private FragmentActivity act;
    private JSONArray jsonarray;
    private JSONObject jsonobject;
    private ArrayList<HashMap<String, String>> arraylist;
    private LinearLayout empty_post;
    private TextView empty_state_view_title;
    /**
     * Set once a page returns fewer than 20 rows; only a refresh or a retry clears it.
     */
    private boolean all_loaded = false;
    /**
     * Makes the next successful response clear the loaded rows before adding its own.
     */
    private boolean is_refreshing = false;
    /**
     * Start index sent to the server for the next page, raised by 20 after each success.
     */
    private int offset = 0;

    /**
     * member_id falls back to "0" when the argument is missing, and getData then names the member
     * by username instead.
     */
    private String member_id = "", username = "", fname = "";
    private GPSTracker gps;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_simple_listview, null);

        act = getActivity();

        // The fragment needs an arguments bundle; created without one, getArguments returns null
        // and this line throws.
        member_id = getArguments().getString("member_id", "0");
        username = getArguments().getString("username", "");
        fname = getArguments().getString("fname", "");

        ImageView action_bar_button_back = view.findViewById(R.id.action_bar_button_back);

        ImageView icon = view.findViewById(R.id.nav_logo);
        icon.setVisibility(View.GONE);

        TextView action_bar_textview_title = view.findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setText(getResources().getString(R.string.check_ins_by_x, fname));
        action_bar_button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.onBackPressed();
            }
        });

        // The add button appears only when the viewed member is the signed-in member, so another
        // member's list offers no way to start a check-in.
        if(MainActivity.member_id.equals(member_id)) {
            Button action_button = view.findViewById(R.id.action_button);
            action_button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_new, 0, 0);
            action_button.setVisibility(View.VISIBLE);
            action_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A check-in needs a usable location fix; without one the user gets the
                    // location-settings prompt instead of the company list.
                    boolean isGPSEnable = isUserGPSEnable();
                    if (isGPSEnable) {
                        Intent companyListIntent = new Intent(act, AddPhotoCompanyListActivity.class);
                        companyListIntent.putExtra("source", "add_checkin_menu_button");
                        companyListIntent.putExtra("source_type", "add_checkin");
                        startActivity(companyListIntent);
                    } else {
                        openGPSSettings();
                    }
                }
            });
        }

        statefulView = view.findViewById(R.id.statefulView);
        // Locate the swipe refresh layout
        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipe_view);
        // Listen when swipe layout is refreshed
        swipeView.setOnRefreshListener(this);

        // Locate the ListView in activity_simple_listview.xml
        arraylist = new ArrayList<HashMap<String, String>>();
        listview = (ListView) view.findViewById(R.id.listview_top);

        // footer view
        listFooterView = (RelativeLayout) inflater.inflate(R.layout.base_list_item_loading_footer, null);
        // change footer background color
        listFooterView.setBackgroundColor(act.getResources().getColor(R.color.white));

        // getData shows or hides this spinner depending on whether more pages may follow.
        progress_container_load_more = (LinearLayout) listFooterView.findViewById(R.id.progress_container_load_more);
        // Set the footer view
        listview.addFooterView(listFooterView);

        // Pass the results into CheckInsAdapter
        adapter = new CheckInsAdapter(act, arraylist, act);
        // Starts over the empty list; each successful load builds and sets a new adapter over the
        // same arraylist.
        listview.setAdapter(adapter);
        // Tell the Adapter to use notifyDataSetChanged
        adapter.notifyDataSetChanged();

        empty_post = (LinearLayout) view.findViewById(R.id.layout_empty_state);
        empty_state_view_title = (TextView) empty_post.findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(act.getResources().getString(R.string.nothing_here_yet));

        TextView empty_state_view_subtitle = (TextView) empty_post.findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_subtitle.setVisibility(View.VISIBLE);
        empty_state_view_subtitle.setText(act.getResources().getString(R.string.my_check_ins_activity_empty_text));

        ImageView empty_state_view_image = empty_post.findViewById(R.id.empty_state_view_image);
        empty_state_view_image.setImageResource(R.drawable.empty_state_checkin);

        // flag_loading is set before the first request so the scroll listener, attached later in
        // onActivityCreated, does not start another load while this one is pending; when offline
        // it stays false.
        if (Utils.checkInternetConnection(getActivity())) {
            flag_loading = true;
            statefulView.showLoading();
            getData();
        } else {
            handleNoNetwork();
            Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }

        return view;
    }

    /**
     * Returns true only when the tracker can locate and gives a nonzero latitude and longitude;
     * each of the three paths stops the tracker and drops the reference, so no location updates
     * keep running after the check.
     */
    private boolean isUserGPSEnable() {
        //GPS CHECK
        gps = new GPSTracker(act);
        if (gps.canGetLocation()) {
            double latitude = gps.getLatitude();
            double longitude = gps.getLongitude();

            // A fix exactly at latitude 0 or longitude 0 counts as unavailable. The tracker is
            // stopped once the check is done.
            if (latitude != 0 && longitude != 0) {
                gps.stopUsingGPS();
                gps = null;
                return true;
            }
            gps.stopUsingGPS();
            gps = null;
        } else {// can't get location
            // GPS or Network is not enabled
            gps.stopUsingGPS();
            gps = null;
        }

        return false;
    }

    /**
     * Asks the user to turn on location services; Enable opens the system location settings and
     * Cancel only closes the dialog.
     */
    private void openGPSSettings() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(act, R.style.MyDialogTheme);
        dialog.setMessage(getResources().getString(R.string.required_access_location_services));
        dialog.setPositiveButton(getResources().getString(R.string.enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(myIntent);
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                });
        dialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listview.setOnScrollListener(new OnScroll());
    }

    @Override
    public void onRefresh() {

        // A refresh restarts paging from 0 and marks the load as replacing, so the success
        // callback clears the old rows; flag_loading blocks the scroll loader in the meantime.
        offset = 0;
        is_refreshing = true;
        flag_loading = true;
        all_loaded = false;
        swipeView.setRefreshing(true);
        getData();

    }

    private void handleNoNetwork() {
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry does the same reset as a pull-to-refresh, so any earlier rows are replaced
                // by the fresh first page.
                if (Utils.checkInternetConnection(act)) {//check network first
                    statefulView.showLoading();
                    //reset values
                    offset = 0;
                    is_refreshing = true;
                    all_loaded = false;
                    flag_loading = true;
                    //get Data
                    getData();
                } else {
                    swipeView.setRefreshing(false);
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void getData() {
        String getMyCheckinUsername = "";
        // For member_id "0", a URL-encoded username query names the member; for example "a b"
        // becomes "?username=a%20b". Otherwise the URL carries no query.
        if (member_id.equals("0")) {
            getMyCheckinUsername = "?username=" + Uri.encode(username);
        }

        String link = PhotoFragment.ENDPOINT_APP + "get_my_checkins.php" + getMyCheckinUsername;
        Map<String, String> params = new HashMap<>();
        params.put(PhotoFragment.ACTION, "getMyCheckIns");
        // The signed-in member's id is sent under both member keys, whichever member the list
        // shows; only offset changes from page to page.
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.MEMBERIDRX, MainActivity.member_id);
        params.put(PhotoFragment.OFFSET, String.valueOf(offset));
        VolleyController.getInstance(act).makeRequest(link, params, "user_checkin", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                //init new arraylist
                final ArrayList<HashMap<String, String>> temp_arraylist = new ArrayList<>();

                JSONArray jsonArray = response.getJSONArray("result");


                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        JSONObject ob = jsonArray.getJSONObject(i);

                        // Each row stores the signed-in member's id and an empty username instead
                        // of values from the response; the other fields are copied from the JSON,
                        // and a missing key makes getString throw JSONException out of onSuccess.
                        map.put("member_id", MainActivity.member_id);
                        map.put("check_in_id", ob.getString("check_in_id"));
                        map.put("username", "");
                        map.put("comp_id", ob.getString("comp_id"));
                        map.put("coName", ob.getString("coName"));
                        map.put("uniqid", ob.getString("uniqID"));
                        map.put("image", ob.getString("image"));
                        map.put("distance", ob.getString("distance"));
                        map.put("duration", ob.getString("duration"));
                        map.put("comment", ob.getString("comment"));
                        map.put("show_crown", ob.getString("show_crown"));

                        // Set the JSON Objects into the array
                        temp_arraylist.add(map);

                    }
                }

                // The old rows are cleared only after the whole page has parsed, so a refresh
                // whose response fails to parse leaves them in place.
                if (is_refreshing) {
                    arraylist.clear();
                }

                arraylist.addAll(temp_arraylist);

                // A page shorter than 20 rows is taken as the last one. For example, offset 0
                // returning 20 rows keeps the spinner and moves offset to 20; the next call
                // returning 7 hides it, sets all_loaded and moves offset to 40.
                if (temp_arraylist.size() < 20) {
                    progress_container_load_more.setVisibility(View.GONE);
                    all_loaded = true;
                } else {
                    progress_container_load_more.setVisibility(View.VISIBLE);
                }

                // The first visible row and its pixel offset are taken before the adapter is
                // replaced and restored with setSelectionFromTop; for row 15 whose top sits 30 px
                // above the padding, top is -30 and the list reopens at that spot instead of
                // jumping to the top.
                int position = listview.getFirstVisiblePosition();

                View firstvisibleitem = listview.getChildAt(0);

                int top = firstvisibleitem == null ? 0 : firstvisibleitem.getTop()
                        - listview.getPaddingTop();

                offset = offset + 20;

                // Pass the results into CheckInsAdapter
                adapter = new CheckInsAdapter(act, arraylist, act);

                // Set the Adapter
                listview.setAdapter(adapter);
                // Tell the Adapter to use notifyDataSetChanged
                adapter.notifyDataSetChanged();


                listview.setSelectionFromTop(position, top);

                // The empty state shows only when nothing is loaded after this response, so a
                // refresh that returns zero rows switches from the list to the empty view.
                if (arraylist.size() == 0 && adapter.isEmpty()) {

                    empty_post.setVisibility(View.VISIBLE);
                } else {

                    empty_post.setVisibility(View.GONE);
                }

                // Success and errors both clear flag_loading, so scroll loading can go on.
                flag_loading = false;
                is_refreshing = false;

                swipeView.setRefreshing(false);
                statefulView.hide();
            }

            @Override
            public void onError(String result) throws Exception {
                swipeView.setRefreshing(false);
                // A failed refresh had reset offset to 0 in onRefresh; setting it to the number of
                // rows still shown lets the next scroll load continue after them, so 40 rows give
                // offset 40.
                flag_loading = false;
                if (is_refreshing) {
                    is_refreshing = false;
                    offset = arraylist.size();
                }
                // The no-network view replaces the list only when no rows are loaded, so rows
                // already shown stay visible. Any other error hides the loading view.
                if (result.equals("no_network")) {
                    if (arraylist.size() == 0) {
                        handleNoNetwork();
                    }
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                } else {
                    statefulView.hide();
                }
            }
        });
    }

    public class OnScroll implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int first_item, int visible_item, int total_item) {

            // Loads when the list is scrolled to its end: with first_item 10 and visible_item 8,
            // lastInScreen is 18, and a total_item of 18 triggers it; the footer view counts in
            // total_item, and a total of 0 is skipped.
            int lastInScreen = first_item + visible_item;

            if ((lastInScreen >= total_item) && (total_item != 0)) {
                if (Utils.checkInternetConnection(act)) {
                    // onScroll fires repeatedly while the list sits at its end, and these flags
                    // keep that to one request: nothing starts while a load is in flight, a
                    // refresh is pending, or the last page has arrived.
                    if (!is_refreshing && !flag_loading && !all_loaded) {
                        is_refreshing = false;
                        flag_loading = true;
                        getData();
                    }
                }
            }
        }
    }

}
