/*
 * Shows a single post in a one-row list through MixFragmentListViewAdapter. If the launching
 * intent carries a serialized "resultp" map, that map is shown at once and no request is made.
 * Otherwise the post id comes from the revid extra, plus an optional revuid, and getData fetches
 * the post. getData fills the shared resultp map from the first item of the response and rebuilds
 * the adapter, or shows an empty state when the response has no items. Pull-to-refresh and the
 * no-network retry button both call getData again.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

public class SingleItemActivity extends Activity implements
        SwipeRefreshLayout.OnRefreshListener {

    // Declare Variables
    private JSONObject jsonobject;
    /**
     * jsonarray and jsonobject are used only inside the getData callback, where they hold the
     * response's result array and its first item.
     */
    private JSONArray jsonarray;
    private ListView listview;
    private MixFragmentListViewAdapter adapter;
    private TextView action_bar_textview_title;
    /**
     * Empty-state layout, shown in place of the swipe view when the server returns no post;
     * onCreate sets its icon and title.
     */
    private LinearLayout layout_empty_single;
    /**
     * Backs the list and holds at most one map, because it starts empty and each fetch clears it
     * before adding resultp.
     */
    private ArrayList<HashMap<String, String>> arraylist;

    private SwipeRefreshLayout swipeView;
    private StatefulView statefulView;

    /**
     * Holds the single post's fields. In the intent path it is replaced by the passed map. In the
     * fetch path getData writes into this same map, so keys absent from a later response keep
     * their earlier values.
     */
    private HashMap<String, String> resultp = new HashMap<>();

    private String revid;
    /**
     * Defaults to an empty string, so getData still sends a revuid parameter when the intent has
     * no revuid extra.
     */
    private String revuid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NO_TITLE FEATURE
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_simple_listview);

        layout_empty_single = (LinearLayout) findViewById(R.id.layout_empty_state);
        ((ImageView) findViewById(R.id.empty_state_view_image)).setImageResource(R.drawable.loadmore_icon_no_post);
        ((TextView) findViewById(R.id.empty_state_view_title)).setText(R.string.no_posts_null);

        // SwipeRefreshLayout
        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_view);
        // This activity is the refresh listener, so a pull calls onRefresh.
        swipeView.setOnRefreshListener(this);

        // stateful layout
        statefulView = (StatefulView) findViewById(R.id.statefulView);

        ImageView back = (ImageView)findViewById(R.id.action_bar_button_back);
        ImageView nav_logo = (ImageView)findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);

        action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        listview = (ListView) findViewById(R.id.listview_top);
        // Create an array
        arraylist = new ArrayList<>();

        // get the hashmap
        if (getIntent().getSerializableExtra("resultp") == null) {
            // Fetch path: with no map passed, the post is identified by the revid extra, and
            // revuid is read only if that extra exists.
            revid = getIntent().getStringExtra("revid");
            if (getIntent().hasExtra("revuid")) {
                revuid = getIntent().getStringExtra("revuid");
            }

            // If the device is offline at start, the no-network view is shown, and its retry
            // button calls getData once a connection exists.
            if (Utils.checkInternetConnection(this)) {
                statefulView.showLoading();
                getData();
            } else {
                handleNoNetwork();
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }

        } else {
            // Intent path: the passed map is shown as it is. The title is review when its image is
            // an empty string and photo otherwise, so image must be present or equals throws.
            resultp = (HashMap<String, String>) getIntent().getSerializableExtra("resultp");
            // revid is kept so that a later pull-to-refresh fetches this same post.
            revid = resultp.get("revid");
            if (resultp.get("image").equals("")) {
                action_bar_textview_title.setText(R.string.review);
            } else {
                action_bar_textview_title.setText(R.string.photo);
            }

            arraylist.add(resultp);
            // Pass the results into ListViewAdapter.java
            adapter = new MixFragmentListViewAdapter(SingleItemActivity.this.getBaseContext(), arraylist, SingleItemActivity.this, listview, "SingleItemActivity");

            // Set the adapter to the listview
            listview.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is set here as well as by the pull gesture. It is turned off by getData's
        // callback or, when offline, straight away below.
        swipeView.setRefreshing(true);
        if (Utils.checkInternetConnection(this)) {
            getData();
        } else {
            swipeView.setRefreshing(false);
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleNoNetwork() {
        // Retry switches to the loading view only when a connection exists; otherwise it shows a
        // toast and leaves the no-network view in place.
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkInternetConnection(SingleItemActivity.this)) {
                    statefulView.showLoading();
                    getData();
                } else {
                    swipeView.setRefreshing(false);
                    Toast.makeText(SingleItemActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void getData() {
        // Requests get_single_post.php under ENDPOINT_APP with the action getSinglePost,
        // MainActivity.member_id under MYMEMBERID, the post id under the key rd, and revuid.
        String url = PhotoFragment.ENDPOINT_APP + "get_single_post.php";

        Map<String, String> params = new HashMap<>();
        params.put(PhotoFragment.ACTION, "getSinglePost");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put("rd", revid);
        params.put("revuid", revuid);

        VolleyController.getInstance(this).makeRequest(url, params, "notification_count", null,  new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject volleyResponse) throws JSONException {

                // getJSONArray and each getString below throw JSONException if the key is absent;
                // only show_crown, top_info_text and rating_text are optional.
                jsonarray = volleyResponse.getJSONArray("result");
                // Retrieve JSON Objects
                if (jsonarray.length() > 0) {
                    // Only the first item is used and any further items are ignored; note that
                    // comp_uniqID is stored under the key uniqid.
                    jsonobject = jsonarray.getJSONObject(0);
                    resultp.put("revid", jsonobject.getString("revid"));
                    resultp.put("comp_id", jsonobject.getString("comp_id"));
                    resultp.put("uniqid", jsonobject.getString("comp_uniqID"));
                    resultp.put("coName", jsonobject.getString("coName"));
                    resultp.put("comp_image", jsonobject.getString("comp_image"));
                    resultp.put("member_id", jsonobject.getString("member_id"));
                    resultp.put("member_uniqid", jsonobject.getString("member_uniqid"));
                    resultp.put("username", jsonobject.getString("username"));
                    resultp.put("avatar", jsonobject.getString("avatar"));
                    // post controls
                    resultp.put("is_liked", jsonobject.getString("is_liked"));
                    resultp.put("vote_numbers", jsonobject.getString("vote_numbers"));
                    resultp.put("is_flaged", jsonobject.getString("is_flaged"));
                    resultp.put("caption", jsonobject.getString("caption"));
                    resultp.put("duration", jsonobject.getString("duration"));
                    resultp.put("image", jsonobject.getString("image"));
                    resultp.put("image_large", jsonobject.getString("image_large"));
                    resultp.put("image_xlarge", jsonobject.getString("image_xlarge"));
                    resultp.put("image_width", jsonobject.getString("image_width"));
                    resultp.put("image_height", jsonobject.getString("image_height"));
                    resultp.put("image_aspect_ratio", jsonobject.getString("image_aspect_ratio"));
                    // review
                    resultp.put("review", jsonobject.getString("review"));
                    resultp.put("rating", jsonobject.getString("rating"));
                    resultp.put("comments_count", jsonobject.getString("comments_count"));
                    resultp.put("comments", jsonobject.getString("comments"));
                    resultp.put("likers", jsonobject.getString("likers"));
                    resultp.put("date", jsonobject.getString("date"));
                    resultp.put("me_following", jsonobject.getString("me_following"));
                    resultp.put("share_link", jsonobject.getString("share_link"));
                    resultp.put("private", jsonobject.getString("private"));
                    resultp.put("private_friends", jsonobject.getString("private_friends"));
                    resultp.put("can_view", jsonobject.getString("can_view"));
                    resultp.put("score_color", jsonobject.getString("score_color"));
                    resultp.put("score_level", jsonobject.getString("score_level"));
                    resultp.put("score_level_title", jsonobject.getString("score_level_title"));
                    resultp.put("views", jsonobject.getString("views"));
                    // These three keys are copied only when present, so on a refresh a value from
                    // an earlier response stays when the server leaves one out.
                    if (jsonobject.has("show_crown")) {
                        resultp.put("show_crown", jsonobject.getString("show_crown"));
                    }
                    if (jsonobject.has("top_info_text")) {
                        resultp.put("top_info_text", jsonobject.getString("top_info_text"));
                    }
                    if (jsonobject.has("rating_text")) {
                        resultp.put("rating_text", jsonobject.getString("rating_text"));
                    }
                }

                // Any exception while updating the views is swallowed, so the spinner and loading
                // view below are still cleared.
                try {

                    // An empty result hides the list behind the empty-state layout and sets revid
                    // in the map to an empty string; arraylist itself is left as it was.
                    if (jsonarray.length() == 0) {
                        swipeView.setVisibility(View.GONE);
                        layout_empty_single.setVisibility(View.VISIBLE);
                        resultp.put("revid", "");
                    } else {
                        // This title rule reads review rather than image: review "" gives photo,
                        // and any other review text gives review.
                        if (resultp.get("review").equals("")) {
                            action_bar_textview_title.setText(R.string.photo);
                        } else {
                            action_bar_textview_title.setText(R.string.review);
                        }

                        // clear arraylist
                        arraylist.clear();
                        // A new adapter is built on each successful fetch. arraylist is cleared
                        // first, since resultp is the same map object each time and would
                        // otherwise appear twice.
                        arraylist.add(resultp);
                        // Pass the results into ListViewAdapter.java
                        adapter = new MixFragmentListViewAdapter(SingleItemActivity.this.getBaseContext(), arraylist, SingleItemActivity.this, listview, "SingleItemActivity");

                        // Set the adapter to the listview
                        listview.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception ignored) {}

                // Runs for both empty and non-empty results, ending the refresh and the initial
                // loading view.
                swipeView.setRefreshing(false);
                statefulView.hide();
            }

            @Override
            public void onError(String error) throws Exception {
                // Every error stops the spinner. The no-network view appears only while no post is
                // shown; any other error hides the loading view, so a pull can try again.
                swipeView.setRefreshing(false);
                if (error.equals("no_network")) {
                    if (arraylist.size() == 0) {
                        handleNoNetwork();
                    }
                    Toast.makeText(SingleItemActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                } else {
                    statefulView.hide();
                }
            }
        });
    }

}
