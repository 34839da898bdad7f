/*
 * Shows a paged, pull-to-refresh list of the reviews one member has posted. onCreateView reads who
 * to show from the arguments, builds the header, list, loading footer and empty state, then
 * requests the first page. onRefresh, the no-network retry button and scrolling to the end of the
 * list all call getData again. getData sends the member ids and the current offset, tags each
 * request with a sequence number so only the newest response is applied, and turns every JSON
 * result into a string map in arraylist. The flags flag_loading, all_loaded and is_refreshing and
 * the offset are shared by these paths to decide whether a response replaces or extends the list
 * and to stop scrolling from starting a page while one is pending.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.AddPhotoCompanyListActivity;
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

/**
 * This fragment display user reviews
 */
public class UserReviewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    
    /**
     * Host activity captured in onCreateView and used as the context for toasts, the adapter,
     * connectivity checks and the network request.
     */
    private FragmentActivity act;
    private ListView listview;
    
    /**
     * Rows shown by the adapter, one string map per review; a refreshing response clears it first,
     * a paging response appends to it.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    
    /**
     * Replaced by a new adapter over the same arraylist after each successful response.
     */
    private MixFragmentListViewAdapter adapter;
    private SwipeRefreshLayout swipeView;
    /**
     * Spinner inside the list footer; hidden once a page comes back empty and shown again when the
     * user refreshes.
     */
    private LinearLayout progress_container_load_more;
    private RelativeLayout listFooterView;
    private StatefulView statefulView;
    
    private boolean flag_loading = false; //request is being loaded
    private boolean all_loaded = false; // all data is loaded, there is no new data
    /**
     * When true, the next successful response clears arraylist before adding its items instead of
     * appending.
     */
    private boolean is_refreshing = false; //in case a request is being refreshed
    
    /**
     * Sent as the OFFSET parameter; reset to 0 by refresh and retry and raised by 10 after every
     * successful response, so the first page asks for 0, the next for 10, then 20.
     */
    private int offset = 0; //init offset
    /**
     * Each getData call increments this and its callback keeps the value it got; a response whose
     * value is no longer current is dropped.
     */
    private int request_seq = 0; //id of the latest page request
    
    private LinearLayout empty_post;
    private TextView empty_state_view_title;
    
    
    /**
     * The value "0" makes getData look the member up by username through a query string instead.
     */
    private String member_id = "";
    private String username = "";
    private String fname = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root because the view is returned to the fragment framework rather
        // than attached here.
        View fragmentView = inflater.inflate(R.layout.activity_simple_listview, null);

        //get member_id
        member_id = getArguments().getString("member_id", "0");
        // A missing member_id argument becomes "0", which switches getData to the username lookup;
        // username and fname default to empty strings.
        username = getArguments().getString("username", "");
        fname = getArguments().getString("fname", "");
        
        this.act = getActivity();
        
        ImageView btn_back = (ImageView) fragmentView.findViewById(R.id.action_bar_button_back);
        ImageView nav_logo = (ImageView) fragmentView.findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);
        
        TextView nav_title = (TextView) fragmentView.findViewById(R.id.action_bar_textview_title);
        // The title is the reviews_by format string filled in with the member's first name.
        nav_title.setText(getResources().getString(R.string.reviews_by, fname));
        
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.onBackPressed();
            }
        });

        // action_button
        if (MainActivity.member_id.equals(member_id)) {
            // Only shown when the listed member_id equals MainActivity.member_id, that is when the
            // list belongs to the member stored there.
            Button btn_action = (Button) fragmentView.findViewById(R.id.action_button);
            btn_action.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_new, 0, 0);
            btn_action.setVisibility(View.VISIBLE);
            btn_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The extras tell AddPhotoCompanyListActivity it was opened to add a review
                    // from this menu button.
                    Intent intent = new Intent(act, AddPhotoCompanyListActivity.class);
                    intent.putExtra("source", "add_review_menu_button");
                    intent.putExtra("source_type", "add_review");
                    startActivity(intent);
                }
            });
        }
        
        statefulView = (StatefulView) fragmentView.findViewById(R.id.statefulView);
        swipeView = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipe_view);
        // Pull-to-refresh calls onRefresh on this fragment.
        swipeView.setOnRefreshListener(this);
        
        // Created before the adapter so the adapter and every later callback work on this same
        // list object.
        arraylist = new ArrayList<>();
        
        // setup listview
        listview = (ListView) fragmentView.findViewById(R.id.listview_top);
        listview.setBackgroundColor(getResources().getColor(R.color.grid_bg));
        
        // footerView
        listFooterView = (RelativeLayout) inflater.inflate(R.layout.base_list_item_loading_footer, null);
        progress_container_load_more = (LinearLayout) listFooterView.findViewById(R.id.progress_container_load_more);
        // The loading footer is added to the list before setAdapter below, so it counts as a row
        // in totalItemCount during scrolling.
        listview.addFooterView(listFooterView);
        
        // setup adapter
        adapter = new MixFragmentListViewAdapter(act, arraylist, act, listview, "UserProfileActivity");
        listview.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        
        
        empty_post = (LinearLayout) fragmentView.findViewById(R.id.layout_empty_state);
        
        empty_state_view_title = (TextView) empty_post.findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(act.getResources().getString(R.string.nothing_here_yet));
        
        // empty_state_view_subtitle
        TextView empty_state_view_subtitle = (TextView) empty_post.findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_subtitle.setVisibility(View.GONE);
        
        ImageView empty_state_view_image = (ImageView) empty_post.findViewById(R.id.empty_state_view_image);
        empty_state_view_image.setImageResource(R.drawable.empty_state_no_post);
        
        // Initial get data
        if (Utils.checkInternetConnection(getActivity())) {
            // Set before the first request so the scroll listener attached in onActivityCreated
            // does not start a second fetch for the same page.
            flag_loading = true;
            statefulView.showLoading();
            getData();
        } else {
            // Offline at start: the stateful view shows the no-network screen with a retry button
            // and no request is made.
            handleNoNetwork();
            Toast toast = Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT);
            toast.show();
        }
        
        return fragmentView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The scroll listener is attached only here, after onCreateView has created listview.
        listview.setOnScrollListener(new OnScroll());
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 1 that finished with RESULT_OK are handled.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                // The returned "resultp" map replaces the row at the given position; any exception
                // from the extras or the position is swallowed and the list stays as it was.
                HashMap<String, String> res = (HashMap<String, String>) data.getSerializableExtra("resultp");
                
                // if a position is given, update the item at that position
                int pos = data.getIntExtra("position", -1);
                // A missing "position" extra gives -1, so nothing is replaced.
                if (pos != -1) {
                    arraylist.set(pos, res);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ignored) {
                
            }
        }
    }
    
    @Override
    public void onRefresh() {
        // Refresh does not wait for a pending page; the new request raises request_seq so the
        // older response is ignored when it arrives.
        if (Utils.checkInternetConnection(act)) {
            progress_container_load_more.setVisibility(View.VISIBLE);
            // Restarting from the first page; is_refreshing makes the response replace the current
            // rows.
            offset = 0;
            
            is_refreshing = true;
            flag_loading = true;
            all_loaded = false;
            swipeView.setRefreshing(true);
            getData();
            
        } else {
            // Offline: the swipe spinner is stopped at once and the list is kept as it is.
            swipeView.setRefreshing(false);
            Toast toast = Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    
    /**
     * Shows the no-network screen whose retry button resets paging like onRefresh but uses the
     * stateful loading view instead of the swipe spinner.
     */
    private void handleNoNetwork() {
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkInternetConnection(act)) {
                    
                    statefulView.showLoading();
                    
                    offset = 0;
                    is_refreshing = true;
                    all_loaded = false;
                    flag_loading = true;
                    getData();
                    
                } else {
                    // Still offline on retry: only a toast is shown and the no-network screen
                    // stays.
                    swipeView.setRefreshing(false);
                    Toast toast = Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }
    
    private void getData() {
        String extra_param = "";
        // A member_id of "0" adds the username as an encoded query, e.g. "a b" becomes
        // "?username=a%20b".
        if (member_id.equals("0")) {
            extra_param = "?username=" + Uri.encode(username);
        }
        
        final String url = PhotoFragment.ENDPOINT_APP + "get_user_posted_reviews.php" + extra_param;
        final Map<String, String> params = new HashMap<>();
        
        // The request carries the viewer id from MainActivity, the listed member id and the
        // current offset.
        params.put(PhotoFragment.ACTION, "getUserProfileReview");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.MEMBERIDRX, member_id);
        params.put(PhotoFragment.OFFSET, String.valueOf(offset));
        // Example: a scroll request gets seq 3, then a refresh gets seq 4; when the response for 3
        // arrives, request_seq is 4 and it is dropped.
        final int seq = ++request_seq;
        
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                // Drops stale responses so an old page cannot mix into a newer refresh.
                if (seq != request_seq) {
                    return;
                }
                // Parsed rows are collected here first and appended in one step after the loop.
                ArrayList<HashMap<String,String>> fresh_items = new ArrayList<>();
                
                HashMap<String, String> map;
                
                // A response without a "result" array makes getJSONArray throw JSONException out
                // of onSuccess.
                JSONArray resultsArray = result.getJSONArray("result");
                
                if (is_refreshing) {
                    // Cleared before parsing, so a refresh replaces the list even when the new
                    // page is empty.
                    arraylist.clear();
                }
                
                if (resultsArray.length() > 0) {
                    // Copy the fetched results to fresh_items
                    for (int i = 0; i < resultsArray.length(); i++) {
                        JSONObject object = resultsArray.getJSONObject(i);
                        
                        map = new HashMap<>();
                        
                        // Each listed key is required; a missing one makes getString throw and the
                        // callback exits before anything is appended.
                        map.put("member_id", object.getString("member_id"));
                        map.put("member_uniqid", object.getString("member_uniqid"));
                        map.put("avatar", object.getString("avatar"));
                        map.put("username", object.getString("username"));
                        map.put("fname", object.getString("fname"));
                        
                        map.put("revid", object.getString("revid"));
                        map.put("comp_id", object.getString("comp_id"));
                        // The company's "comp_uniqID" is stored under the key "uniqid", and
                        // "image" is always set to an empty string.
                        map.put("uniqid", object.getString("comp_uniqID"));
                        map.put("coName", object.getString("coName"));
                        map.put("comp_image", object.getString("comp_image"));
                        map.put("image", "");
                        
                        map.put("review", object.getString("review"));
                        map.put("rating", object.getString("rating"));
                        
                        map.put("duration", object.getString("duration"));
                        
                        
                        map.put("is_liked", object.getString("is_liked"));
                        map.put("vote_numbers", object.getString("vote_numbers"));
                        map.put("is_flaged", object.getString("is_flaged"));
                        
                        map.put("comments_count", object.getString("comments_count"));
                        map.put("comments", object.getString("comments"));
                        map.put("likers", object.getString("likers"));
                        
                        
                        map.put("date", object.getString("date"));
                        map.put("share_link", object.getString("share_link"));
                        map.put("approved", object.getString("approved"));
                        map.put("unapproved_message", object.getString("unapproved_message"));
                        map.put("private", object.getString("private"));
                        map.put("private_friends", object.getString("private_friends"));
                        
                        map.put("can_view", object.getString("can_view"));
                        
                        map.put("score_color", object.getString("score_color"));
                        map.put("score_level", object.getString("score_level"));
                        map.put("score_level_title", object.getString("score_level_title"));
                        
                        map.put("location", object.getString("location"));
                        
                        map.put("views", object.getString("views"));
                        
                        // rating_text is optional and stays absent from the map when the server
                        // omits it.
                        if (object.has("rating_text")) {
                            map.put("rating_text", object.getString("rating_text"));
                        }
    
    
                        fresh_items.add(map); // add item
                    }
                }
                
                try {
                    // Appending after the loop keeps rows in server order after any rows already
                    // loaded.
                    arraylist.addAll(fresh_items);
                    
                    // no results means all items are loaded
                    if (resultsArray.length() < 1) {
                        // An empty page marks the end; all_loaded then blocks scroll fetches until
                        // refresh or retry clears it.
                        progress_container_load_more.setVisibility(View.GONE);
                        all_loaded = true;
                    }
                    
                    // Positon of the listview
                    int index = listview.getFirstVisiblePosition();
                    View v = listview.getChildAt(0);
                    // The offset is measured from the list's top padding so setSelectionFromTop
                    // restores the same spot; an empty list gives 0.
                    int top = (v == null) ? 0 : (v.getTop() - listview.getPaddingTop());
                    
                    // Raised on every success, including an empty page; the next page request
                    // sends the new value.
                    offset = offset + 10;
                    
                    // create adapter with arraylist
                    adapter = new MixFragmentListViewAdapter(act, arraylist, act, listview, "UserProfileActivity");
                    
                    // update data
                    listview.setAdapter(adapter);
                    // After the new adapter is set, the saved index and top are restored so the
                    // user stays where they were.
                    adapter.notifyDataSetChanged();
                    
                    // scroll to index
                    listview.setSelectionFromTop(index, top);
                    
                    
                    
                    // show empty message if there is no item
                    if (arraylist.size() == 0 && adapter.isEmpty()) {
                        // No rows at all: the empty-state panel appears and the list background
                        // turns white.
                        empty_post.setVisibility(View.VISIBLE);
                        listview.setBackgroundColor(getResources().getColor(R.color.white));
                    } else {
                        empty_post.setVisibility(View.GONE);
                        listview.setBackgroundColor(getResources().getColor(R.color.grid_bg));
                    }
                    
                    
                    // unblock request
                    flag_loading = false;
                    // Clearing both flags lets the next scroll to the end request the following
                    // page and makes it append.
                    is_refreshing = false;
                    
                } catch (Exception e) {
                    // A failure while updating views is only printed; the spinner and loading view
                    // are still hidden below.
                    e.printStackTrace();
                }
                
                // Runs whether or not the block above succeeded, ending both the swipe spinner and
                // the initial loading view.
                swipeView.setRefreshing(false);
                
                statefulView.hide();
            }
            
            @Override
            public void onError(String error) throws Exception {
                // Errors from superseded requests are ignored just like their successful
                // responses.
                if (seq != request_seq) {
                    return;
                }
                // failed to load data, just remove loading anyway
                swipeView.setRefreshing(false);
                
                // A no_network error shows the no-network state or a toast. Any other error hides
                // the loading view. Either way flag_loading is cleared so paging can continue.
                if (error.equals("no_network")) {
                    // if there is no arraylist, display no internet connection message
                    if (arraylist.size() == 0) {
                        // With rows already on screen they are kept and only a toast is shown;
                        // with none, the full no-network screen replaces them.
                        handleNoNetwork();
                    }
                    
                    Toast toast = Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // Any error other than "no_network" only hides the loading view and leaves the
                    // list as it is.
                    statefulView.hide();
                }
                // Cleared in both branches so scrolling can retry the same offset, which is not
                // raised on error.
                flag_loading = false;
            }
        };
        
        
        VolleyController.getInstance(act).makeRequest(url, params, "user_reviews", null, callback);
        
    }
    
    /**
     * Starts the next page when the list is scrolled to its last row.
     */
    public class OnScroll implements AbsListView.OnScrollListener {
        
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {}
        
        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: 21 rows including the footer, 8 visible and the first at 13 gives 21 - 8 =
            // 13 <= 13, so the end is reached.
            boolean lastItem = (totalItemCount - visibleItemCount) <= firstVisibleItem;
            // A zero total is skipped so the callback for an empty list does not trigger a fetch.
            if (lastItem && totalItemCount != 0) {
                
                // if there is no connection, ignore it
                if (Utils.checkInternetConnection(act)) {
                    
                    // No page is started during a refresh, while one is pending, or after an empty
                    // page marked the end.
                    if (!is_refreshing && !flag_loading && !all_loaded) {
                        // Keeps the response in append mode so the new page is added under the
                        // current rows.
                        is_refreshing = false;
                        flag_loading = true;
                        getData();
                    }
                }
            }
        }
    }
    
}
