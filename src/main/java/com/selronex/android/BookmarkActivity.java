/*
 * Loads bookmarked businesses from get_bookmarked_companies.php one page at a time and shows them
 * with ListViewAdapter. onCreate reads the device location once and asks for the first page. After
 * that, scrolling to the end requests further pages, and pull-to-refresh or the retry view
 * restarts from offset 0 through reload(). Three flags shared by the scroll listener and the
 * callbacks keep paging orderly. is_refreshing, flag_loading and all_loaded decide whether a new
 * page may be asked for and whether a reply replaces the rows or is appended to them. request_id
 * makes sure only the latest request's reply is applied.
 */
package com.selronex.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
 * Paged list (20 a page) of the businesses bookmarked by the member given in the "member_id" extra,
 * "fname" naming them in the title. Rows open the business profile.
 */
public class BookmarkActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Each key is copied as a string from every result row; getString throws if a row lacks one,
     * and the whole page is then dropped.
     */
    private static final String[] ROW_KEYS = {"comp_id", "rating", "coName", "tel", "tel2", "categories",
            "parent_icons", "image", "noPhoto", "noRev", "distance", "location", "offer", "offer_item_text",
            "has_order", "order_online_title", "order_online_subtitle", "order_online_discount", "company_stats"};

    private SwipeRefreshLayout swipeView;
    private StatefulView statefulView;
    private ListView listview;
    private View listFooterView, layout_empty_state;
    private ArrayList<HashMap<String, String>> arraylist = new ArrayList<HashMap<String, String>>();
    /**
     * is_refreshing means the next good reply replaces the rows. flag_loading means a request is
     * in flight, which stops the scroll trigger. all_loaded means the last page held fewer than 20
     * rows.
     */
    private boolean is_refreshing = false, flag_loading = false, all_loaded = false;
    /**
     * offset grows by 20 for each page received. request_id rises with every request so that stale
     * replies can be spotted.
     */
    private int offset = 0, request_id = 0;
    /**
     * Stays 0.0 when GPS cannot give a fix, and those zeros are then sent with each request.
     */
    private double latitude = 0.0, longitude = 0.0;
    private String member_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_listview);

        member_id = getIntent().getStringExtra("member_id");

        findViewById(R.id.nav_logo).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.action_bar_textview_title))
                .setText(getResources().getString(R.string.bookmarks_of_x, getIntent().getStringExtra("fname")));
        findViewById(R.id.action_bar_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);
        statefulView = (StatefulView) findViewById(R.id.statefulView);

        layout_empty_state = findViewById(R.id.layout_empty_state);
        ((ImageView) layout_empty_state.findViewById(R.id.empty_state_view_image)).setImageResource(R.drawable.empty_state_result);
        ((TextView) layout_empty_state.findViewById(R.id.empty_state_view_title)).setText(R.string.nothing_here_yet);
        TextView empty_state_view_subtitle = (TextView) layout_empty_state.findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_subtitle.setText(R.string.bookmarks_empty_text);
        empty_state_view_subtitle.setVisibility(View.VISIBLE);

        listview = (ListView) findViewById(R.id.listview_top);
        listFooterView = getLayoutInflater().inflate(R.layout.base_list_item_loading_footer, null);
        // The loading footer is added before any adapter is set and is only shown while more pages
        // may follow.
        listview.addFooterView(listFooterView);
        listFooterView.setVisibility(View.GONE);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // the next page loads once the end of the list is reached
                if ((totalItemCount - visibleItemCount) <= firstVisibleItem && totalItemCount != 0
                        && !is_refreshing && !flag_loading && !all_loaded
                        && Utils.checkInternetConnection(BookmarkActivity.this)) {
                    // The flag is set before the request, so the many scroll events that follow do
                    // not send duplicate requests.
                    flag_loading = true;
                    getData();
                }
            }
        });

        // The location is read once, here, and every page request reuses it; stopUsingGPS ends
        // tracking right away.
        GPSTracker gps = new GPSTracker(this);
        if (gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        }
        gps.stopUsingGPS();

        if (Utils.checkInternetConnection(this)) {
            statefulView.showLoading();
            // flag_loading is marked so the scroll listener does not start a second first-page
            // request.
            flag_loading = true;
            getData();
        } else {
            handleNoNetwork();
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRefresh() {
        if (Utils.checkInternetConnection(this)) {
            swipeView.setRefreshing(true);
            reload();
        } else {
            // Without a connection the spinner is stopped at once and the rows already shown stay
            // in place.
            swipeView.setRefreshing(false);
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for the first page again; its rows replace the list.
     */
    private void reload() {
        // all_loaded is cleared so paging can resume. is_refreshing makes the next reply clear the
        // old rows, and only once that reply has parsed.
        offset = 0;
        all_loaded = false;
        flag_loading = true;
        is_refreshing = true;
        getData();
    }

    private void handleNoNetwork() {
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry from the no-network view goes through reload(), so it always starts again
                // at offset 0.
                if (Utils.checkInternetConnection(BookmarkActivity.this)) {
                    statefulView.showLoading();
                    reload();
                } else {
                    Toast.makeText(BookmarkActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void getData() {
        String url = PhotoFragment.ENDPOINT_APP + "get_bookmarked_companies.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "getBookmarkedCompany");
        params.put(PhotoFragment.MEMBERIDRX, member_id);
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.USERLAT, String.valueOf(latitude));
        params.put(PhotoFragment.USERLNG, String.valueOf(longitude));
        params.put(PhotoFragment.OFFSET, String.valueOf(offset));
        // Each request captures its own number. If a scroll request (say 3) is still out when a
        // refresh sends 4, the late reply to 3 fails the request != request_id check and is
        // ignored.
        final int request = ++request_id;

        VolleyController.getInstance(this).makeRequest(url, params, "bookmarked_company", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                if (request != request_id) {
                    return;
                }
                // The rows are built into a separate page first, so a parse error partway through
                // leaves the shown list untouched.
                ArrayList<HashMap<String, String>> page = new ArrayList<HashMap<String, String>>();
                JSONArray jsonarray = response.getJSONArray("result");
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    // the same row keys as the added businesses list, drawn by ListViewAdapter
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("source", "main");
                    map.put("uniqid", jsonobject.getString("uniqID"));
                    for (String key : ROW_KEYS) {
                        map.put(key, jsonobject.getString(key));
                    }
                    // offer_info is read only when offer is "1"; has_delivery is copied only when
                    // the reply has it.
                    if (map.get("offer").equals("1")) {
                        map.put("offer_info", jsonobject.getString("offer_info"));
                    }
                    if (jsonobject.has("has_delivery")) {
                        map.put("has_delivery", jsonobject.getString("has_delivery"));
                    }
                    page.add(map);
                }

                if (is_refreshing) {
                    arraylist.clear();
                    is_refreshing = false;
                }
                arraylist.addAll(page);
                // A short page ends paging. With 45 bookmarks the pages hold 20, 20 and 5 rows,
                // all_loaded becomes true on the third, and offset reaches 60. A total that is an
                // exact multiple of 20 takes one extra request that comes back empty.
                all_loaded = page.size() < 20;
                flag_loading = false;
                offset += 20;
                listFooterView.setVisibility(all_loaded ? View.GONE : View.VISIBLE);

                // A fresh adapter is set each time, so the first visible position and its pixel
                // offset below the top padding are saved first and restored after, keeping the
                // list from jumping to the top.
                int index = listview.getFirstVisiblePosition();
                View first = listview.getChildAt(0);
                int top = (first == null) ? 0 : (first.getTop() - listview.getPaddingTop());
                listview.setAdapter(new ListViewAdapter(getBaseContext(), arraylist, BookmarkActivity.this));
                listview.setSelectionFromTop(index, top);
                // The list and the empty-state layout are shown in turn, depending on whether any
                // rows exist.
                listview.setVisibility(arraylist.size() > 0 ? View.VISIBLE : View.GONE);
                layout_empty_state.setVisibility(arraylist.size() > 0 ? View.GONE : View.VISIBLE);

                statefulView.hide();
                swipeView.setRefreshing(false);
            }

            @Override
            public void onError(String error) throws Exception {
                if (request != request_id) {
                    return;
                }
                swipeView.setRefreshing(false);
                // A failed refresh keeps the old rows, and offset is set to their count; with 40
                // rows kept, the next scroll asks for offset 40.
                if (is_refreshing) {
                    is_refreshing = false;
                    offset = arraylist.size();
                }
                flag_loading = false;
                // The full-screen retry view appears only when no rows are shown; other errors
                // just hide the loading view.
                if (error.equals("no_network")) {
                    if (arraylist.size() == 0) {
                        handleNoNetwork();
                    }
                    Toast.makeText(BookmarkActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                } else {
                    statefulView.hide();
                }
            }
        });
    }
}
