/*
 * Shows a paged, pull-to-refresh list of posts fetched from the
 * "scrolling_posted_photos_reviews.php" endpoint with action "getMix", or an empty-state panel
 * when there is nothing to show. Loads start from onCreateView, a swipe, the try-again button,
 * scrolling near the end of the list, or local broadcasts, and every path goes through getData.
 * getData and its callback share the paging fields offset, flag_loading, all_loaded and
 * is_refreshing, plus requestSeq, which drops stale responses. Guests get a login prompt instead
 * of a load. The four receivers are registered in onCreateView and unregistered in onDestroyView.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.PostInterface;
import com.selronex.android.activity.RecentMixFragmentListViewAdapter;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.StatefulView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowingPostFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private ListView listView;
    private RecentMixFragmentListViewAdapter adapter;
    private Activity act;
    /**
     * Server paging offset sent with each request. It rises by 10 after each successful response
     * and is reset to 0 by the first load, onRefresh and the try-again button.
     */
    private int offset = 0;
    /**
     * Rows backing the adapter. A refresh response clears it and each page appends to it. The
     * logout receiver also empties it.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private RelativeLayout listFooterView;
    private View myFragmentView;
    private String no_post_found_text = "";
    private String no_post_be_first_text = "";
    private String start_from_here_text = "";
    private TextView no_result_tv;
    private LinearLayout no_item_be_first, be_first_tip;
    private TextView start_from_here_textview, be_first_text;
    private String show_arrow = "false";
    private LinearLayout empty_home;
    private PostInterface mInterface;
    private StatefulView statefulView;
    private SwipeRefreshLayout swipeView;
    /**
     * Set when a response holds fewer than 10 items, which stops scroll paging until a refresh or
     * retry clears it.
     */
    private boolean all_loaded = false;
    /**
     * True while a request is in flight. It is set before every getData call and cleared by either
     * callback when the response is current. The scroll listener and the refresh-activity receiver
     * check it so they don't start a second request.
     */
    private boolean flag_loading;
    /**
     * Number of the latest request. Responses of older requests are dropped.
     */
    private int requestSeq = 0;
    /**
     * Item count recorded by the scroll listener while loading is true. Refresh and retry reset it
     * to 0.
     */
    private int previousTotal = 0;
    private boolean loading = true;
    /**
     * Tells the next successful response to clear the list before appending, so a refresh replaces
     * rows instead of adding duplicates.
     */
    private boolean is_refreshing = false;
    /**
     * Keeps offline scrolling to one no-network toast. It is reset once a connection is seen
     * again.
     */
    private boolean ToastShowing = false;
    private Button empty_state_view_button_2;
    private TextView empty_state_view_title;
    private TextView empty_state_view_subtitle;
    /**
     * Makes the scroll listener attach only once, after the first successful response, so paging
     * can't begin before page one arrives.
     */
    private boolean firstTime = true;
    /**
     * Set by the first followingPostBroadcast and never cleared here, so later broadcasts of that
     * action do not reload again.
     */
    private boolean didReload = false;
    private BroadcastReceiver followingPostReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!didReload) {
                didReload = true;
                onRefresh();
            }
        }
    };


    /**
     * On login, restores the signed-in empty-state texts, shows the list container and reloads
     * from the first page.
     */
    private BroadcastReceiver userLogin = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            empty_state_view_button_2.setVisibility(View.VISIBLE);
            empty_state_view_button_2.setText(act.getResources().getString(R.string.discover_and_follow_people));
            empty_state_view_title.setText(act.getResources().getString(R.string.nothing_here_yet));
            empty_state_view_title.setVisibility(View.VISIBLE);
            empty_state_view_subtitle.setText(act.getResources().getString(R.string.why_not_find_friends));
            swipeView.setVisibility(View.VISIBLE);
            empty_home.setVisibility(View.GONE);
            onRefresh();
        }
    };

    private BroadcastReceiver refreshActivityBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only for a signed-in, online user with no request in flight. The list jumps to
            // the top before the refresh, and any exception from setSelection is swallowed.
            if (!Utils.isGuest() && Utils.checkInternetConnection(context) && !flag_loading) {
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            listView.setSelection(0);
                        } catch (Exception err) {
                        }
                    }
                });
                onRefresh();
            }
        }
    };
    /**
     * On logout, shows the login prompt in place of the list and empties the rows behind a fresh
     * adapter.
     */
    private BroadcastReceiver userLogout = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            swipeView.setVisibility(View.GONE);
            empty_home.setVisibility(View.VISIBLE);
            empty_state_view_subtitle.setText(act.getResources().getString(R.string.following_post_activity_empty_text));
            empty_state_view_title.setVisibility(View.GONE);
            empty_state_view_button_2.setVisibility(View.VISIBLE);
            empty_state_view_button_2.setText(act.getResources().getString(R.string.login_or_signup));
            act.runOnUiThread(new Runnable() {
                public void run() {
                    arraylist.clear();
                    adapter = new RecentMixFragmentListViewAdapter(act, arraylist, act, listView, "FollowingPostActivity");
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Requests the next page when the last rows come into view. Example: 21 items counting the
     * footer, 5 visible, first visible 16 gives 21 - 5 = 16 <= 16, so a load starts if none is
     * running and all_loaded is false.
     */
    AbsListView.OnScrollListener listviewLoadMoreListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // loading starts true, so the first callback with a count above previousTotal records
            // that count and clears the flag. Nothing here sets loading back to true, so later
            // loads are gated by flag_loading and all_loaded.
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }

            // An empty list never pages; the empty panel or a refresh handles that case.
            if (arraylist.size() > 0) {
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem)) {
                    if (Utils.checkInternetConnection(act)) {
                        ToastShowing = false;

                        if (!flag_loading && !all_loaded) {
                            // Set before getData so the scroll callbacks that fire during the
                            // request cannot start duplicate loads of the same offset.
                            flag_loading = true;
                            getData();
                        }
                    } else {
                        if (!ToastShowing) {
                            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                            ToastShowing = true;
                        }
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_recent_post, container, false);
        // For Arabic on API 17 and up, the whole view is mirrored by a 180-degree Y rotation.
        if (MainActivity.lang.equals("ar") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            myFragmentView.setRotationY(180);
        }


        swipeView = (SwipeRefreshLayout) myFragmentView.findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);

        // The host activity held here is used by the receivers and network callbacks for context,
        // resources and UI-thread posting.
        act = getActivity();

        statefulView = (StatefulView) myFragmentView.findViewById(R.id.statefulView);

        listView = (ListView) myFragmentView.findViewById(R.id.listview);
        firstTime = true;
        arraylist = new ArrayList<HashMap<String, String>>();
        listView.setDividerHeight(0);
        adapter = new RecentMixFragmentListViewAdapter(act, arraylist, act, listView, "FollowingPostActivity");
        listView.setAdapter(adapter);
        // Loading footer under the list. The response handler hides it after a short page and
        // shows it again after a full page.
        listFooterView = (RelativeLayout) inflater.inflate(R.layout.base_list_item_loading_footer, null);
        listView.addFooterView(listFooterView);

        // Empty-state panel, visible until the first response decides between it and the list.
        empty_home = (LinearLayout) myFragmentView.findViewById(R.id.no_item_be_first);
        empty_home.setVisibility(View.VISIBLE);

        empty_state_view_title = (TextView) empty_home.findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(act.getResources().getString(R.string.its_quiet_in_here));

        empty_state_view_subtitle = (TextView) empty_home.findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_subtitle.setVisibility(View.VISIBLE);

        ImageView empty_state_view_image = (ImageView) empty_home.findViewById(R.id.empty_state_view_image);
        empty_state_view_image.setImageResource(R.drawable.empty_state_feed);

        empty_state_view_subtitle.setText(act.getResources().getString(R.string.why_not_find_friends));

        empty_state_view_button_2 = (Button) empty_home.findViewById(R.id.empty_state_view_button_2);
        empty_state_view_button_2.setVisibility(View.VISIBLE);
        empty_state_view_button_2.setText(act.getResources().getString(R.string.discover_and_follow_people));
        // The empty-state button sends guests to login and signed-in users to the user search
        // screen.
        empty_state_view_button_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Utils.isGuest()) {
                    Intent intent = new Intent(act, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(act, SearchUserActivity.class);
                    startActivity(intent);
                }
            }
        });


        // Guests never trigger a load: the loading overlay is hidden and the panel asks them to
        // log in or sign up.
        if (Utils.isGuest()) {
            statefulView.setVisibility(View.GONE);
            empty_home.setVisibility(View.VISIBLE);

            empty_state_view_subtitle.setText(act.getResources().getString(R.string.following_post_activity_empty_text));
            empty_state_view_title.setVisibility(View.GONE);
            empty_state_view_button_2.setVisibility(View.VISIBLE);
            empty_state_view_button_2.setText(act.getResources().getString(R.string.login_or_signup));

        } else {
            if (Utils.checkInternetConnection(act)) {
                // First page: offset 0, flag_loading set before the request, and the full-screen
                // loading state is shown until a callback hides it.
                flag_loading = true;
                offset = 0;
                statefulView.showLoading();
                getData();
            } else {
                handleNoNetwork();
                Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        }

        // Every receiver is registered on the host activity's LocalBroadcastManager. onDestroyView
        // must unregister the same set, or a recreated view would leave duplicate receivers acting
        // on stale views.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(act);
        IntentFilter intentFilter = new IntentFilter("followingPostBroadcast");
        bManager.registerReceiver(followingPostReciever, intentFilter);

        LocalBroadcastManager.getInstance(act).registerReceiver(userLogin,
                new IntentFilter("user-login"));
        LocalBroadcastManager.getInstance(act).registerReceiver(userLogout,
                new IntentFilter("user-logout"));
        LocalBroadcastManager.getInstance(act).registerReceiver(refreshActivityBroadcast,
                new IntentFilter("refresh-activity"));
        return myFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters with the same activity instance used at registration, so the receivers stop
        // touching views that have been destroyed.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(act);
        bManager.unregisterReceiver(followingPostReciever);
        bManager.unregisterReceiver(userLogin);
        bManager.unregisterReceiver(userLogout);
        bManager.unregisterReceiver(refreshActivityBroadcast);
    }

    @Override
    public void onRefresh() {
        swipeView.setRefreshing(true);
        if (Utils.checkInternetConnection(act)) {
            offset = 0;
            loading = false;
            is_refreshing = true;
            previousTotal = 0;
            all_loaded = false;
            flag_loading = true;
            getData();
        } else {
            swipeView.setRefreshing(false);
            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Retry from the no-network state. It performs the same reset as onRefresh but shows the
     * full-screen loading state instead of the swipe spinner.
     */
    View.OnClickListener mTryAgainListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (Utils.checkInternetConnection(act)) {
                statefulView.showLoading();
                offset = 0;
                loading = false;
                is_refreshing = true;
                previousTotal = 0;
                all_loaded = false;
                flag_loading = true;
                getData();
            } else {
                swipeView.setRefreshing(false);
                Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void handleNoNetwork() {
        statefulView.showNoNetwork(mTryAgainListener);
    }


    /**
     * Posts the member id and current offset to the feed endpoint and merges the answer into
     * arraylist. The caller must already have set flag_loading, and both callbacks clear it.
     */
    private void getData() {
        final String url = PhotoFragment.ENDPOINT_APP + "scrolling_posted_photos_reviews.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "getMix");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.OFFSET, String.valueOf(offset));
        params.put("showFollowItem", "true");

        // Each call takes a new sequence number. A callback whose number no longer matches, for
        // example a page load overtaken by a refresh, returns without touching state, leaving the
        // newer request in charge.
        final int seq = ++requestSeq;
        VolleyController.getInstance(act).makeRequest(url, params, "following_post", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                if (seq != requestSeq) {
                    return;
                }
                ArrayList<HashMap<String, String>> mArrayList = new ArrayList();
                // A missing "result" array or any missing required key makes getJSONObject or
                // getString throw JSONException, which leaves onSuccess before any rows of the
                // page are added.
                JSONArray jsonResult = result.getJSONArray("result");
                // Clearing happens here, when the response lands, rather than when the refresh
                // starts, so the list is never blank while waiting.
                if (is_refreshing) {
                    arraylist.clear();
                }

                if (jsonResult.length() > 0) {
                    for (int i = 0; i < jsonResult.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject resultObject = jsonResult.getJSONObject(i);
                        map.put("other_images_count_text", resultObject.getString("other_images_count_text"));
                        map.put("other_images", resultObject.getString("other_images"));
                        map.put("revid", resultObject.getString("revid"));
                        map.put("comp_id", resultObject.getString("comp_id"));
                        map.put("uniqid", resultObject.getString("comp_uniqID"));
                        map.put("coName", resultObject.getString("coName"));


                        map.put("comp_image", resultObject.getString("comp_image"));
                        map.put("member_id", resultObject.getString("member_id"));
                        map.put("member_uniqid", resultObject.getString("member_uniqid"));


                        map.put("username", resultObject
                                .getString("username"));
                        map.put("display_name", resultObject
                                .getString("display_name"));
                        map.put("display_act_title", resultObject
                                .getString("display_act_title"));
                        map.put("avatar",
                                resultObject.getString("avatar"));
                        map.put("is_liked",
                                resultObject.getString("is_liked"));
                        map.put("vote_numbers",
                                resultObject.getString("vote_numbers"));
                        map.put("is_flaged",
                                resultObject.getString("is_flaged"));


                        map.put("caption",
                                resultObject.getString("caption"));
                        map.put("duration", resultObject.getString("duration"));
                        map.put("image", resultObject.getString("image"));
                        map.put("image_large", resultObject.getString("image_large"));
                        map.put("image_xlarge", resultObject.getString("image_xlarge"));
                        map.put("image_width", resultObject.getString("image_width"));
                        map.put("image_height", resultObject.getString("image_height"));
                        map.put("image_aspect_ratio", resultObject.getString("image_aspect_ratio"));
                        map.put("review", resultObject.getString("review"));
                        map.put("rating", resultObject.getString("rating"));
                        map.put("comments_count",
                                resultObject.getString("comments_count"));
                        map.put("comments",
                                resultObject.getString("comments"));
                        map.put("likers",
                                resultObject.getString("likers"));
                        map.put("date", resultObject.getString("date"));
                        map.put("share_link", resultObject.getString("share_link"));


                        map.put("private",
                                resultObject.getString("private"));
                        map.put("private_friends",
                                resultObject.getString("private_friends"));
                        map.put("can_view",
                                resultObject.getString("can_view"));
                        map.put("score_color", resultObject.getString("score_color"));
                        map.put("score_level", resultObject.getString("score_level"));
                        map.put("score_level_title", resultObject.getString("score_level_title"));
                        map.put("location", resultObject.getString("location"));
                        map.put("views", resultObject.getString("views"));
                        map.put("show_crown", resultObject.getString("show_crown"));
                        map.put("top_info_text", resultObject.getString("top_info_text"));
                        // rating_text is the only optional field and is stored only when present.
                        if (resultObject.has("rating_text")) {
                            map.put("rating_text",
                                    resultObject.getString("rating_text"));
                        }
                        mArrayList.add(map);
                    }
                }

                // Cleared before the UI work so an exception inside the try below cannot block
                // later loads.
                flag_loading = false;
                try {
                    arraylist.addAll(mArrayList);
                    // Page size is 10, so a shorter page marks the end. Example: 7 items hide the
                    // footer and set all_loaded. With exactly 10 items the footer stays, and the
                    // next scroll asks for offset + 10, which may return an empty page.
                    if (jsonResult.length() < 10) {
                        listFooterView.setVisibility(View.GONE);
                        all_loaded = true;
                    } else {
                        listFooterView.setVisibility(View.VISIBLE);
                    }


                    // The panel is chosen from the merged list, so an empty refresh result shows
                    // the empty state.
                    if (arraylist.size() == 0) {
                        empty_home.setVisibility(View.VISIBLE);
                        swipeView.setVisibility(View.GONE);
                    } else {
                        empty_home.setVisibility(View.GONE);
                        swipeView.setVisibility(View.VISIBLE);
                    }

                    // keep the current scroll position across the adapter swap
                    int index = listView.getFirstVisiblePosition();
                    View v = listView.getChildAt(0);
                    // Pixel offset of the first visible row from the list's top padding, or 0 when
                    // no rows are laid out yet.
                    int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
                    // Advances by a full page whatever the count returned, e.g. 0 to 10 after the
                    // first page.
                    offset = offset + 10;

                    // A new adapter is built for every page, and setAdapter resets the scroll
                    // position, which is why index and top are saved above and restored below.
                    adapter = new RecentMixFragmentListViewAdapter(act, arraylist, act,
                            listView, "FollowingPostActivity");

                    listView.setAdapter(adapter);

                    if (firstTime) {
                        listView.setOnScrollListener(listviewLoadMoreListener);
                        firstTime = false;
                    }
                    adapter.notifyDataSetChanged();
                    listView.setSelectionFromTop(index, top);
                    is_refreshing = false;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The overlay and spinner are stopped even when the try block failed.
                statefulView.hide();
                swipeView.setRefreshing(false);
            }

            @Override
            public void onError(String status) throws Exception {
                if (seq != requestSeq) {
                    return;
                }
                flag_loading = false;
                statefulView.hide();
                swipeView.setRefreshing(false);
                if(status.equals("no_network")){
                    if (arraylist.size() == 0) {
                        handleNoNetwork();
                    }
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
