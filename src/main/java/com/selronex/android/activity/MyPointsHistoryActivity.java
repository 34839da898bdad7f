/*
 * Shows a paged, pull-to-refresh list of points-history entries for one company, fetched from a
 * server endpoint. onCreate builds the list, loading footer and empty state and requests the first
 * page; reaching the list's end, a swipe or the offline screen's retry call getData again. getData
 * sends the current offset, turns the "result" array into string maps, appends them to arraylist
 * or replaces it on a refresh, rebuilds the Adapter at the same scroll position and advances
 * offset by 20. flag_loading, all_loaded and is_refreshing decide when another page may be
 * requested and whether a response replaces the rows; Adapter opens CompanyActivity for a tapped
 * row.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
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

public class MyPointsHistoryActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    private LinearLayout layout_listview_empty;
    private TextView empty_state_view_title;
    private TextView empty_state_view_subtitle;
    private TextView action_bar_textview_title;
    private Adapter adapter;
    /**
     * The one backing list for every adapter built in getData; responses append to it, and only a
     * refresh response clears it.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private ListView listview;
    private SwipeRefreshLayout swipeView;
    private RelativeLayout listFooterView;
    private StatefulView statefulView;

    /**
     * comp_id and uniqid are sent as "cd" and "cu" with each request to select the company.
     */
    private String comp_id = "";
    private String uniqid = "";
    private String member_id = "";
    /**
     * True while a request is in flight; the scroll listener starts no new page while it is set.
     */
    private boolean flag_loading = false;
    /**
     * Set once a page comes back with no rows; stops scroll loading until a refresh or retry
     * clears it.
     */
    private boolean all_loaded = false;
    /**
     * Tells the next successful response to clear the list before adding its rows, so a refresh
     * replaces rows instead of appending.
     */
    private boolean is_refreshing = false;
    /**
     * Start index of the next page: 0, then 20, 40 and so on after each parsed response; refresh
     * and retry reset it to 0.
     */
    private int offset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_likers);

        Intent intent = getIntent();
        comp_id = intent.getStringExtra("comp_id");
        uniqid = intent.getStringExtra("uniqid");

        statefulView = (StatefulView) findViewById(R.id.statefulView);
        layout_listview_empty = (LinearLayout) findViewById(R.id.layout_listview_empty);
        empty_state_view_title = (TextView) layout_listview_empty.findViewById(R.id.empty_state_view_title);
        empty_state_view_subtitle = (TextView) layout_listview_empty.findViewById(R.id.empty_state_view_subtitle);

        ImageView back_button = (ImageView) findViewById(R.id.action_bar_button_back);
        ImageView nav_logo  = (ImageView) findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);
        action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setText(R.string.recent_activities);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        arraylist = new ArrayList<>();
        listview = (ListView) findViewById(R.id.likers_list);
        listview.setDividerHeight(0);

        ImageView emptyState = findViewById(R.id.empty_state_view_image);
        emptyState.setImageResource(R.drawable.empty_state_result);

        empty_state_view_title.setText(getResources().getString(R.string.nothing_here_yet));
        empty_state_view_subtitle.setVisibility(View.VISIBLE);
        empty_state_view_subtitle.setText(R.string.my_points_empty_text);

        // Swipe to refresh
        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);

        // Footer
        LayoutInflater myinflater = LayoutInflater.from(this);
        // The footer spinner stays under the rows until a short or empty page hides it.
        listFooterView = (RelativeLayout) myinflater.inflate(R.layout.base_list_item_loading_footer, null, false);
        listview.addFooterView(listFooterView);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

                // totalItemCount includes the footer, so with 20 rows it is 21; a first visible
                // index of 16 plus 5 visible items gives 21, which requests the next page.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen >= totalItemCount) && (totalItemCount != 0)) {

                    if (Utils.checkInternetConnection(MyPointsHistoryActivity.this)) {
                        // All three flags must be clear, so a pending request, a running refresh
                        // or a finished list each block a new page.
                        if (!is_refreshing && !flag_loading && !all_loaded) {
                            is_refreshing = false;
                            flag_loading = true;
                            getData();
                        }
                    }
                }
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });


        // The first page loads behind the stateful loading view, which the success callback hides.
        if(Utils.checkInternetConnection(this)) {
            // Load initial data
            statefulView.showLoading();
            getData();
        } else {
            handleNoNetwork();
            Toast.makeText(MyPointsHistoryActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Swaps the content for the offline screen; its retry resets paging the same way a swipe
     * refresh does, but only once the connection is back.
     */
    private void handleNoNetwork() {
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(Utils.checkInternetConnection(MyPointsHistoryActivity.this)) {
                    statefulView.showLoading();

                    offset = 0;
                    is_refreshing = true;
                    all_loaded = false;
                    flag_loading = true;
                    getData();
                } else {
                    swipeView.setRefreshing(false);
                    Toast.makeText(MyPointsHistoryActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }


    @Override
    public void onRefresh() {

        swipeView.setRefreshing(true);
        if (Utils.checkInternetConnection(MyPointsHistoryActivity.this)) {
            offset = 0;
            is_refreshing = true;
            all_loaded = false;
            flag_loading = true;
            // Re-shows the footer that a short or empty page may have hidden.
            listFooterView.setVisibility(View.VISIBLE);
            VolleyController.getInstance(this).getRequestQueue().cancelAll("points_history");
            getData();
        } else {
            swipeView.setRefreshing(false);
            Toast.makeText(MyPointsHistoryActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }


    private void getData() {

        // The endpoint and parameter names come from constants on PhotoFragment; the tag
        // "points_history" below ties the request to the cancel in onRefresh.
        final String url = PhotoFragment.ENDPOINT_APP + "get_info.php";
        Map<String, String> params = new HashMap<>();
        params.put(PhotoFragment.ACTION, "getMyPointsHistory");
        // The member id is read from MainActivity's static field, not from this class's member_id.
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put("cd",comp_id);
        params.put("cu",uniqid);
        params.put(PhotoFragment.OFFSET,offset + "");

        VolleyController.getInstance(this).makeRequest(url, params, "points_history", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                ArrayList<HashMap<String, String>> tmpList = new ArrayList<HashMap<String, String>>();

                    try {
                        // A missing "result" array, or a missing key in any row, throws and drops
                        // the whole page; the catch then clears only flag_loading, leaving offset
                        // and is_refreshing unchanged.
                        JSONArray json = response.getJSONArray("result");
                        if (json.length() > 0) {
                            for (int i = 0; i < json.length(); i++) {
                                HashMap<String, String> resultp = new HashMap<String, String>();
                                JSONObject object = json.getJSONObject(i);
                                resultp.put("coName", object.getString("coName"));
                                resultp.put("comp_id", object.getString("comp_id"));
                                resultp.put("uniqid", object.getString("uniqID"));
                                resultp.put("comp_image", object.getString("comp_image"));
                                resultp.put("date", object.getString("date"));
                                resultp.put("branch", object.getString("branch"));

                                resultp.put("feedback", object.getString("feedback"));

                                resultp.put("action_text", object.getString("action_text"));
                                resultp.put("notification_type", object.getString("notification_type"));
                                tmpList.add(resultp);
                            }
                        }

                        if (is_refreshing) {
                            arraylist.clear();
                        }
                        arraylist.addAll(tmpList);

                        // An empty page marks the end of the data and hides the spinner.
                        if (tmpList.size() == 0) {
                            listFooterView.setVisibility(View.GONE);
                            all_loaded = true;
                        }

                        // With fewer than 20 rows in total no full page has been seen, so the
                        // spinner is hidden; e.g. 7 rows hide it while all_loaded stays false, the
                        // next scroll fetches offset 20, gets 0 rows and then sets all_loaded.
                        if (arraylist.size() < 20) {
                            listFooterView.setVisibility(View.GONE);
                        }

                        // The position and pixel offset of the first visible row are saved because
                        // setAdapter below scrolls back to the top; setSelectionFromTop then
                        // restores them.
                        int index = listview.getFirstVisiblePosition();
                        View v = listview.getChildAt(0);
                        int top = (v == null) ? 0 : v.getTop() - listview.getPaddingTop();

                        // A new adapter is created over the same list for every response.
                        adapter = new Adapter(getBaseContext(), arraylist ,MyPointsHistoryActivity.this);
                        listview.setAdapter(adapter);

                        // The list is hidden and the empty layout shown only when no rows exist at
                        // all.
                        if (adapter.isEmpty()) {
                            layout_listview_empty.setVisibility(View.VISIBLE);
                            swipeView.setVisibility(View.GONE);
                        }

                        listview.setSelectionFromTop(index, top);
                        flag_loading = false;
                        is_refreshing = false;
                        // Advances by a fixed 20 regardless of how many rows arrived.
                        offset += 20;

                    } catch (Exception e) {
                        e.printStackTrace();
                        flag_loading = false;
                    }
                    // Runs after parse failures too, so the swipe spinner and the loading view
                    // always stop.
                    swipeView.setRefreshing(false);
                    statefulView.hide();
            }
            @Override
            public void onError(String error) throws Exception {
                // Every error ends the load. On no_network the offline screen replaces the list only
                // when no rows have been loaded yet; any other error hides the loading view.
                flag_loading = false;
                swipeView.setRefreshing(false);
                if (error.equals("no_network")) {
                    if(arraylist.size() == 0) {
                        handleNoNetwork();
                    }
                    Toast.makeText(MyPointsHistoryActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                } else {
                    statefulView.hide();
                }
            }
        });

    }


    /**
     * Reads rows straight from the shared list by position; getItem and getItemId carry no data.
     */
    public class Adapter extends BaseAdapter {

        private Context context;
        private Activity act;
        private LayoutInflater inflater = null;
        private HashMap<String, String> resultp = new HashMap<String, String>();
        private ArrayList<HashMap<String, String>> data;
        private View itemView;

        public Adapter(Context context, ArrayList<HashMap<String, String>> list , Activity activity) {
            this.context = context;
            this.act = activity;
            data = list;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // resultp is one field shared by all rows and holds the row drawn last, so the click
            // handlers re-read data.get(position) to act on their own row.
            resultp = data.get(position);

            // convertView is ignored, so every call inflates a new row view.
            itemView = inflater.inflate(R.layout.listview_company_item,parent,false);
            
            TextView coName = (TextView) itemView.findViewById(R.id.check_in_coName);
            TextView distance = (TextView) itemView.findViewById(R.id.distance);
            TextView duration = (TextView) itemView.findViewById(R.id.duration);
            TextView comment = (TextView) itemView.findViewById(R.id.check_in_comment);
            TextView username = (TextView) itemView.findViewById(R.id.check_in_username);
            ImageView image = (ImageView) itemView.findViewById(R.id.check_in_image);

            distance.setVisibility(View.GONE);

            // An empty feedback leaves the comment view as the layout defines it.
            if (!resultp.get("feedback").equals("")) {
                comment.setVisibility(View.VISIBLE);
                comment.setText(resultp.get("feedback"));
            }

            // Values are looked up through PhotoFragment key constants, which must equal the
            // literal keys written in getData (such as "coName", "date" and "comp_image") or the
            // lookups return null.
            coName.setText(resultp.get(PhotoFragment.CONAME));

            duration.setText(resultp.get(PhotoFragment.DATE));
            duration.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            username.setVisibility(View.VISIBLE);
            username.setText(resultp.get("action_text"));

            // The company name and the whole row both open CompanyActivity with the same four
            // extras.
            coName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultp = data.get(position);
                    Intent intent = new Intent(context, CompanyActivity.class);
                    intent.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                    intent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                    intent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                    intent.putExtra("image", resultp.get(PhotoFragment.COMPIMAGE));
                    act.startActivity(intent);
                }
            });

            // Glide fetches the image from the row's image value and sets it on the ImageView once
            // loaded.
            Glide.with(context)
                    .load(resultp.get(PhotoFragment.COMPIMAGE))
                    .into(image);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultp = data.get(position);
                    Intent intent = new Intent(context, CompanyActivity.class);
                    intent.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                    intent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                    intent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                    intent.putExtra("image", resultp.get(PhotoFragment.COMPIMAGE));
                    act.startActivity(intent);
                }
            });

            return itemView;
        }
    }
}
