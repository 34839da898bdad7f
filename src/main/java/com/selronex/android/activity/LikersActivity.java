/*
 * Shows a list of users loaded from the server: either the likers of one post or a member's
 * followers or following, depending on the "action" intent extra. onCreate sets the title and
 * empty-state text for the mode, then getData posts parameters through the shared
 * VolleyController. The callback parses the "result" array into string maps, appends them to or
 * replaces the shared arraylist, and rebuilds the adapter. In followers/following mode a scroll
 * listener pages through results in steps of 10, and three flags (flag_loading, is_refreshing,
 * all_loaded) decide when another page may be requested. request_seq makes responses from
 * superseded requests return without touching the UI.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.SearchUserActivity;
import com.selronex.android.FollowersListViewAdapter;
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

public class LikersActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeView;
    private RelativeLayout listFooterView;
    private LinearLayout layout_listview_empty;
    /**
     * Rows given to the adapter; each map carries the member_id, member_uniqid, username, avatar
     * and me_following strings copied from one result object.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private ListView listview;
    private FollowersListViewAdapter adapter;
    private TextView empty_state_view_title;
    private TextView empty_state_view_subtitle;
    private TextView action_bar_textview_title;
    /**
     * Mode from the intent: "getLikers" and "getFollowersFollowing" pick their own endpoint and
     * UI, and any other value falls back to get_info.php in getData.
     */
    private String action = "";
    private String chosen = "";
    private String member_id = "";
    /**
     * Set only in likers mode; in the other mode it stays null but is still put into the request
     * map as "rd".
     */
    private String revid;
    /**
     * True while a scroll-triggered page request is outstanding; cleared by both callbacks, so
     * scrolling can try again after an error.
     */
    private boolean flag_loading = false;
    /**
     * Set when a response comes back with zero rows; stops the scroll listener until a refresh
     * resets it.
     */
    private boolean all_loaded = false;
    /**
     * When true, the next successful response clears the list before adding rows, so the result
     * replaces the old rows instead of extending them.
     */
    private boolean is_refreshing = false;
    /**
     * Start index of the next page; reset to 0 on refresh and advanced by 10 after each successful
     * response.
     */
    private int offset = 0;
    /**
     * Incremented by every getData call. For example, if a scroll page goes out as seq 3 and a
     * refresh then sends seq 4, the late seq 3 response sees 3 != 4 and is dropped.
     */
    private int request_seq = 0;
    private StatefulView statefulView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_likers);

        Intent sender = getIntent();
        action = sender.getStringExtra("action");

        statefulView = (StatefulView) findViewById(R.id.statefulView);

        layout_listview_empty = (LinearLayout) findViewById(R.id.layout_listview_empty);
        empty_state_view_title = (TextView) layout_listview_empty.findViewById(R.id.empty_state_view_title);
        empty_state_view_subtitle = (TextView) layout_listview_empty.findViewById(R.id.empty_state_view_subtitle);

        ImageView action_bar_button_back = (ImageView) findViewById(R.id.action_bar_button_back);
        ImageView nav_logo = (ImageView) findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);
        action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title);

        action_bar_button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        arraylist = new ArrayList<HashMap<String, String>>();
        listview = (ListView) findViewById(R.id.likers_list);
        listview.setDividerHeight(0);

        // Likers mode adds no footer and no scroll listener, so it loads only the offset-0 page,
        // both at start and on refresh.
        if (action.equals("getLikers")) {
            action_bar_textview_title.setText(R.string.likers);
            revid = sender.getStringExtra("revid");
        } else if (action.equals("getFollowersFollowing")) {
            ImageView empty_state_view_image = (ImageView) findViewById(R.id.empty_state_view_image);
            empty_state_view_image.setImageResource(R.drawable.empty_state_no_follow);

            LayoutInflater lf = LayoutInflater.from(this);
            // The footer is visible by default and is hidden by onSuccess when the list holds
            // fewer than 10 rows or a page comes back empty.
            listFooterView = (RelativeLayout) lf.inflate(R.layout.base_list_item_loading_footer, null);
            listview.addFooterView(listFooterView);

            chosen = sender.getStringExtra("chosen");
            member_id = sender.getStringExtra("member_id");
            String username = sender.getStringExtra("username");
            if (chosen.equals("followers")) {
                action_bar_textview_title.setText(R.string.followers);
                // Comparing with the signed-in member's id picks the own-profile wording over the
                // "%s"-substituted wording about another user.
                if (member_id.equals(MainActivity.member_id)) {
                    empty_state_view_title.setText(R.string.no_followers_yet);
                } else {
                    // The username is put in with a plain text replace of "%s", not String.format.
                    empty_state_view_title.setText(getResources().getString(R.string.x_has_no_followers_yet).replace("%s", username));
                }
            } else if (chosen.equals("following")) {
                action_bar_textview_title.setText(R.string.following);
                if (member_id.equals(MainActivity.member_id)) {
                    empty_state_view_title.setText(getResources().getString(R.string.selronex_funner_with_friends));
                    empty_state_view_subtitle.setVisibility(View.VISIBLE);
                    SpannableStringBuilder ssb_no_following = new SpannableStringBuilder(getResources().getString(R.string.find_and_follow_text));
                    ClickableSpan cs_no_following = new ClickableSpan() {
                        public void updateDrawState(TextPaint ds) {
                            ds.setColor(getResources().getColor(R.color.maroon_link));
                            ds.setUnderlineText(false);
                        }

                        public void onClick(View textview) {
                            Intent i_find_follow = new Intent(LikersActivity.this, SearchUserActivity.class);
                            startActivity(i_find_follow);
                        }
                    };
                    // The span end is the length of a different string resource, so only the
                    // leading stretch of the subtitle of that length becomes the clickable link to
                    // user search.
                    ssb_no_following.setSpan(cs_no_following, 0, getResources().getString(R.string.find_and_follow_bizioners).length(), 0);
                    // Without LinkMovementMethod the TextView would not pass taps to the
                    // ClickableSpan.
                    empty_state_view_subtitle.setMovementMethod(LinkMovementMethod.getInstance());
                    empty_state_view_subtitle.setText(ssb_no_following);
                } else {
                    empty_state_view_title.setText(getResources().getString(R.string.x_has_not_following).replace("%s", username));
                }
            }
        }

        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);

        if (action.equals("getFollowersFollowing")) {
            listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last item is on screen. For example, with 20 items, the first
                    // visible at 12 and 8 visible, 20-12=8<=8 and a page is requested. The count
                    // includes the footer row, and the zero check skips the call made before
                    // anything is laid out.
                    if (totalItemCount - firstVisibleItem <= visibleItemCount && totalItemCount != 0) {
                        // These guards stop duplicate requests while one is in flight, during a
                        // refresh, or after the end of the list has been reached.
                        if (Utils.checkInternetConnection(LikersActivity.this) && !is_refreshing && !flag_loading && !all_loaded) {
                            // Kept false so the page is appended; flag_loading is set before the
                            // request and cleared in both callbacks.
                            is_refreshing = false;
                            flag_loading = true;
                            getData();
                        }
                    }
                }
            });
        }

        // The first load shows the loading state. When offline, the stateful view shows a retry
        // button instead.
        if (Utils.checkInternetConnection(LikersActivity.this)) {
            statefulView.showLoading();
            getData();
        } else {
            handleNoNetwork();
            Toast.makeText(LikersActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRefresh() {
        // Resets paging so the next response replaces the list from offset 0, and shows the footer
        // again in case an earlier empty page hid it.
        swipeView.setRefreshing(true);
        if (Utils.checkInternetConnection(LikersActivity.this)) {
            offset = 0;
            is_refreshing = true;
            all_loaded = false;
            if (action.equals("getFollowersFollowing")) {
                listFooterView.setVisibility(View.VISIBLE);
            }
            getData();
        } else {
            swipeView.setRefreshing(false);
            Toast.makeText(LikersActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleNoNetwork() {
        // The retry button repeats onRefresh's reset, and also sets flag_loading and the loading
        // state before fetching.
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkInternetConnection(LikersActivity.this)) {
                    statefulView.showLoading();
                    offset = 0;
                    is_refreshing = true;
                    all_loaded = false;
                    flag_loading = true;
                    if (action.equals("getFollowersFollowing")) {
                        listFooterView.setVisibility(View.VISIBLE);
                    }
                    getData();
                } else {
                    swipeView.setRefreshing(false);
                    Toast.makeText(LikersActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void getData() {
        // The endpoint depends on the mode. Every parameter is sent in both modes, and chosen and
        // member_id are still empty strings in likers mode.
        String remoteURL = PhotoFragment.ENDPOINT_APP + "get_info.php";
        if (action.equals("getLikers")) {
            remoteURL = PhotoFragment.ENDPOINT_APP + "get_post_likers.php";
        } else if (action.equals("getFollowersFollowing")) {
            remoteURL = PhotoFragment.ENDPOINT_APP + "get_following_followers.php";
        }

        Map<String, String> pairs = new HashMap<>();
        pairs.put(PhotoFragment.ACTION, action);
        pairs.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        pairs.put("rd", revid);
        pairs.put(PhotoFragment.OFFSET, String.valueOf(offset));
        pairs.put(PhotoFragment.CHOSEN, chosen);
        pairs.put(PhotoFragment.MEMBERIDRX, member_id);

        // The sequence number is captured in a final local so each callback can compare it with
        // the current counter.
        final int seq = ++request_seq;
        VolleyController.getInstance(LikersActivity.this).makeRequest(remoteURL, pairs, "likers", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                if (seq != request_seq) {
                    return;
                }
                ArrayList<HashMap<String, String>> returnedArrayList = new ArrayList<HashMap<String, String>>();
                // Parsing runs outside the try block, so a JSONException here leaves onSuccess
                // before any list, flag or refresh indicator changes.
                final JSONArray jsonDataRX = response.getJSONArray("result");
                if (jsonDataRX.length() > 0) {
                    for (int i = 0; i < jsonDataRX.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject json_data = jsonDataRX.getJSONObject(i);
                        map.put("member_id", json_data.getString("member_id"));
                        map.put("member_uniqid", json_data.getString("member_uniqid"));
                        map.put("username", json_data.getString("username"));
                        map.put("avatar", json_data.getString("avatar"));
                        map.put("me_following", json_data.getString("me_following"));
                        returnedArrayList.add(map);
                    }
                }
                try {
                    // The old rows are cleared only after the new page has been parsed, so the
                    // list never shows empty in between.
                    if (is_refreshing) {
                        arraylist.clear();
                    }
                    arraylist.addAll(returnedArrayList);
                    // An empty page ends paging: all_loaded blocks the scroll listener and the
                    // footer is hidden.
                    if (returnedArrayList.size() == 0) {
                        if (action.equals("getFollowersFollowing")) {
                            listFooterView.setVisibility(View.GONE);
                        }
                        all_loaded = true;
                    }
                    if (action.equals("getFollowersFollowing")) {
                        // This checks the total row count, not the page size. Pages of 10 and then
                        // 3 make 13 rows, so the footer stays until a later page comes back empty.
                        if (arraylist.size() < 10) {
                            listFooterView.setVisibility(View.GONE);
                        }
                    }

                    // Keep the scroll position across the adapter reset
                    int index = listview.getFirstVisiblePosition();
                    // Pixel offset of the first visible row below the list padding, or 0 when no
                    // child is laid out; setSelectionFromTop uses it to restore the scroll
                    // position after setAdapter.
                    View v = listview.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop() - listview.getPaddingTop());

                    // A new adapter is built for each response instead of notifying the old one,
                    // which is why the scroll position has to be saved and restored.
                    adapter = new FollowersListViewAdapter(getBaseContext(), arraylist, LikersActivity.this, "likers");
                    listview.setAdapter(adapter);
                    // When nothing is left to show, the empty-state layout appears and the swipe
                    // layout is hidden.
                    if (adapter.isEmpty()) {
                        layout_listview_empty.setVisibility(View.VISIBLE);
                        swipeView.setVisibility(View.GONE);
                    }

                    listview.setSelectionFromTop(index, top);
                    flag_loading = false;
                    is_refreshing = false;
                    // The offset advances by 10 even when the page was empty, on the assumption
                    // that the server returns pages of 10 rows.
                    offset += 10;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // These run even after an exception is caught above, so the spinner and loading
                // state are always dismissed once parsing has succeeded.
                swipeView.setRefreshing(false);
                statefulView.hide();
            }

            @Override
            public void onError(String error) throws Exception {
                if (seq != request_seq) {
                    return;
                }
                if (error.equals("no_network")) {
                    Toast.makeText(LikersActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
                flag_loading = false;
                swipeView.setRefreshing(false);
                statefulView.hide();
            }
        });
    }
}
