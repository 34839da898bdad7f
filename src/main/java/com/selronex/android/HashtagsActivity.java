/*
 * Shows a three-column grid of posts for one hashtag, taken from the "hashtag" intent extra, and
 * pages through them from the server ten at a time. getData posts the current offset and hashtag,
 * and its callback turns each JSON result into a string map. It then appends the maps to
 * arraylist, or replaces them after a pull-to-refresh, and rebuilds the adapters while keeping the
 * scroll position. onRefresh and the scroll listener start further loads. They share the offset
 * and the loading, is_refreshing, all_loaded and flag_loading flags, which keep at most one page
 * load from starting per scroll and decide when paging stops.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.MultiItemRowListAdapter;
import com.selronex.android.activity.PostInterface;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashtagsActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    private ProgressBar loadingProgressBar;
    private ListView listview;
    /**
     * Backing list of post maps shared by every adapter built here; the success callback clears it
     * on refresh and appends to it otherwise.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private RecentGridViewAdapter gridAdapter;
    private Button back_to_home;
    private TextView action_bar_textview_title;
    private PostInterface mInterface;

    private SwipeRefreshLayout swipeView;
    private RelativeLayout listFooterView;
    /**
     * Offset of the next page to ask for; it grows by ten after each successful response.
     */
    private int offset = 0;
    private LinearLayout empty_post;

    /**
     * Set true after each successful load and cleared by the scroll listener once the list has
     * grown past previousTotal, so one reach of the bottom starts at most one request.
     */
    private boolean loading = false;
    private boolean is_refreshing = false;
    /**
     * Set once a response returns fewer than ten posts; no more scroll loads start until a refresh
     * resets it.
     */
    private boolean all_loaded = false;
    /**
     * True while a scroll-triggered request is in flight, which blocks duplicate calls to getData.
     */
    private boolean flag_loading = false;
    private String hashtag = "";
    private int previousTotal = 0;
    /**
     * Incremented by each getData call; callbacks compare their own number against it to tell
     * whether they are the latest request.
     */
    private int requestSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_listview);

        Intent intent = getIntent();
        hashtag = intent.getStringExtra("hashtag");

        ((RelativeLayout) findViewById(R.id.container_rl)).setBackgroundColor(getResources().getColor(R.color.grid_bg));
        ((ImageView) findViewById(R.id.nav_logo)).setVisibility(View.GONE);

        action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setText(hashtag);

        ImageView btnBack = (ImageView) findViewById(R.id.action_bar_button_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        back_to_home = (Button) findViewById(R.id.action_button);
        back_to_home.setVisibility(View.VISIBLE);
        back_to_home.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_home, 0, 0, 0);
        back_to_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HashtagsActivity.this, MainActivity.class);
                intent.putExtra("action", "update_home");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        loadingProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
        empty_post = (LinearLayout) findViewById(R.id.layout_empty_state);
        ((TextView)empty_post.findViewById(R.id.empty_state_view_title)).setText(getResources().getString(R.string.nothing_here_yet));
        ((ImageView)empty_post.findViewById(R.id.empty_state_view_image)).setImageResource(R.drawable.empty_state_feed);

        arraylist = new ArrayList<HashMap<String, String>>();

        // Set the adapter
        listview = (ListView) findViewById(R.id.listview_top);
        listview.setDividerHeight(0);

        // This first adapter starts at offset 0 with no request params; every successful load
        // replaces it.
        gridAdapter = new RecentGridViewAdapter(getBaseContext(), arraylist, this, 0, null,mInterface);
        MultiItemRowListAdapter adapter2 = new MultiItemRowListAdapter(this, gridAdapter, 3, 0f);
        listview.setAdapter(adapter2);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The loading footer starts hidden and is only shown after a full page of ten arrives.
        listFooterView = (RelativeLayout) inflater.inflate(R.layout.base_list_item_loading_footer, null);
        listview.addFooterView(listFooterView);
        listFooterView.setVisibility(View.GONE);

        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);

        // check internet connection
        if (Utils.checkInternetConnection(this)) {
            loadingProgressBar.setVisibility(View.VISIBLE);
            offset = 0;
            getData();
        } else {
            Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }

        // Lets an adapter report a page offset and an item position back to this screen. With
        // three items per row as given to MultiItemRowListAdapter, position 7 selects list row 2.
        // Failures in either step are swallowed.
        mInterface = new PostInterface() {

            @Override
            public void setOffsetPosition(int page_offset, int position) {

                offset = page_offset;
                try {
                    gridAdapter.setOffset(offset);
                }catch (Exception ex){}
                try {
                    listview.setSelection(position / 3);
                }catch (Exception ex){}
            }
        };
    }

    @Override
    public void onRefresh() {

        // Resets all paging state so the request fetches offset 0 and the success callback clears
        // the old list before adding new posts.
        swipeView.setRefreshing(true);
        // check internet connection
        if (Utils.checkInternetConnection(this)) {
            offset = 0;
            previousTotal = 0;
            loading = false;
            is_refreshing = true;
            all_loaded = false;
            flag_loading = false;
            getData();
        } else {
            swipeView.setRefreshing(false);
            Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only attached after the first successful load, so scrolling cannot trigger paging before any
     * data exists.
     */
    AbsListView.OnScrollListener listviewLoadMoreListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // A grown item count means the last page has been drawn, so a new bottom check is
            // allowed.
            if (loading && (totalItemCount > previousTotal)) {
                loading = false;
                previousTotal = totalItemCount;
            }
            // load more when reached the bottom
            if ((!is_refreshing && (arraylist.size()>0) && !loading) && (totalItemCount - visibleItemCount) <= firstVisibleItem) {

                // check internet connection
                if (Utils.checkInternetConnection(HashtagsActivity.this)) {
                    // Example: with 5 rows in total, 4 visible and the first visible at 1, 5 - 4
                    // <= 1 holds, so the next page is requested unless one is already in flight or
                    // all are loaded.
                    if (!flag_loading && !all_loaded) {
                        flag_loading = true;
                        getData();
                    }
                }
            }
        }
    };

    private void getData() {

        String URL = PhotoFragment.ENDPOINT_APP + "show_hashtag_posts.php";

        Map<String, String> params = new HashMap<String, String>();
        // The server returns the page that starts at offset for this hashtag and member.
        params.put(PhotoFragment.ACTION, "getHashtagsPost");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.OFFSET, String.valueOf(offset));
        params.put(PhotoFragment.HASHTAG, hashtag);

        String REQUEST_TAG = "hashtag_post";
        // A newer request, for example a refresh started during a scroll load, makes this response
        // stale.
        final int seq = ++requestSeq;
        VolleyCallback volleyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {

                // A response to a request superseded by a later one is dropped.
                if (seq != requestSeq) return;
                // Results are parsed into a separate list first. A missing key makes getString
                // throw before arraylist is touched, so the shown data stays whole.
                ArrayList<HashMap<String, String>> result_array = new ArrayList<HashMap<String, String>>();
                JSONArray jsonArray = response.getJSONArray("result");

                if (jsonArray.length() > 0) {

                    for (int i = 0; i < jsonArray.length(); i++) {

                        HashMap<String, String> map = new HashMap<String, String>();

                        JSONObject json = jsonArray.getJSONObject(i);
                        // Each map also carries the hashtag so the grid items know which tag they
                        // came from.
                        map.put("hashtag", hashtag);
                        map.put("revid", json.getString("revid"));
                        map.put("comp_id", json.getString("comp_id"));
                        map.put("uniqid", json.getString("comp_uniqID"));
                        map.put("coName", json.getString("coName"));
                        map.put("comp_image", json.getString("comp_image"));
                        map.put("member_id", json.getString("member_id"));
                        map.put("member_uniqid", json.getString("member_uniqid"));
                        map.put("username", json.getString("username"));
                        map.put("avatar", json.getString("avatar"));
                        map.put("is_liked", json.getString("is_liked"));
                        map.put("vote_numbers", json.getString("vote_numbers"));
                        map.put("is_flaged", json.getString("is_flaged"));
                        map.put("caption", json.getString("caption"));
                        map.put("duration", json.getString("duration"));
                        map.put("image", json.getString("image"));
                        map.put("image_large", json.getString("image_large"));
                        map.put("image_xlarge", json.getString("image_xlarge"));
                        map.put("image_width", json.getString("image_width"));
                        map.put("image_height", json.getString("image_height"));
                        map.put("image_aspect_ratio", json.getString("image_aspect_ratio"));
                        map.put("review", json.getString("review"));
                        map.put("rating", json.getString("rating"));
                        map.put("comments_count", json.getString("comments_count"));
                        map.put("comments", json.getString("comments"));
                        map.put("likers", json.getString("likers"));
                        map.put("me_following", json.getString("me_following"));
                        map.put("date", json.getString("date"));
                        map.put("share_link", json.getString("share_link"));
                        map.put("private", json.getString("private"));
                        map.put("private_friends", json.getString("private_friends"));
                        map.put("can_view", json.getString("can_view"));
                        map.put("score_color", json.getString("score_color"));
                        map.put("score_level", json.getString("score_level"));
                        map.put("score_level_title", json.getString("score_level_title"));
                        map.put("location", json.getString("location"));

                        result_array.add(map);

                    }
                }
                try {
                    // clear data when refreshing
                    if (is_refreshing) {
                        arraylist.clear();
                    }
                    // add result array to current array list
                    arraylist.addAll(result_array);

                    // show/hide loading more listview item
                    if (jsonArray.length() < 10) {
                        listFooterView.setVisibility(View.GONE);
                        all_loaded = true;
                    } else {
                        if (!all_loaded)
                            listFooterView.setVisibility(View.VISIBLE);
                    }

                    // The first visible row and its pixel offset are captured before the adapter
                    // is replaced; setting a new adapter would otherwise leave the list at its
                    // top.
                    int index = listview.getFirstVisiblePosition();
                    View v = listview.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop() - listview.getPaddingTop());

                    // Advanced after the merge, so offset 0 becomes 10 after the first page and 20
                    // after the second.
                    offset += 10;

                    // The grid adapter is rebuilt with the new offset and this request's params,
                    // then wrapped again in three-column rows.
                    gridAdapter = new RecentGridViewAdapter(getBaseContext(), arraylist, HashtagsActivity.this, offset, params, mInterface);
                    MultiItemRowListAdapter adapter = new MultiItemRowListAdapter(HashtagsActivity.this, gridAdapter, 3, 0f);
                    listview.setAdapter(adapter);

                    // restore the previous scroll position
                    gridAdapter.notifyDataSetChanged();
                    listview.setSelectionFromTop(index, top);

                    listview.setOnScrollListener(listviewLoadMoreListener);

                    // With no posts at all, the swipe view is hidden and the empty-state layout is
                    // shown in its place.
                    if(gridAdapter.isEmpty()) {
                        swipeView.setVisibility(View.GONE);
                        empty_post.setVisibility(View.VISIBLE);
                    }

                    is_refreshing = false;
                    flag_loading = false;
                    loading = true;
                }catch (Exception e){
                    is_refreshing = false;
                    flag_loading = false;
                    loading = true;
                    e.printStackTrace();
                }
                // to hide the progressbar
                swipeView.setRefreshing(false);
                loadingProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String result) throws Exception {
                if (seq != requestSeq) return;
                // A failed refresh had reset offset to 0. Setting it back to the shown item count
                // lets paging go on; for example 30 posts shown gives offset 30.
                if (is_refreshing) {
                    is_refreshing = false;
                    offset = arraylist.size();
                }
                flag_loading = false;
                swipeView.setRefreshing(false);
                loadingProgressBar.setVisibility(View.GONE);
                // Only the "no_network" result gives a message; other errors just stop the
                // spinners.
                if(result.equals("no_network")){
                    Toast.makeText(HashtagsActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        };
        VolleyController.getInstance(this).makeRequest(URL, params, REQUEST_TAG, null, volleyCallback);
    }

}
