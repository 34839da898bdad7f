/*
 * Shows a paged feed of recent posts, fetched from a server endpoint ten rows at a time through
 * VolleyController and shown in a ListView with pull-to-refresh and scroll-to-load-more. The
 * scroll listener, refreshData and the getData callbacks share the paging state (offset,
 * flag_loading, loading, previousTotal, all_loaded, is_refreshing), and requestSeq makes only the
 * newest response count. Local broadcasts and finished uploads reset paging and reload from offset
 * 0. A header row shows upload progress while any upload id is tracked, and that set is checked
 * against UploadService's task list on each resume. The upload receiver is registered on resume
 * and unregistered on pause, while the local receivers live from onCreateView to onDestroyView.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.MultiItemRowListAdapter;
import com.selronex.android.activity.PostInterface;
import com.selronex.android.activity.RecentMixFragmentListViewAdapter;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.StatefulView;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so the SwipeRefreshLayout calls onRefresh on pull-down; broadcasts
 * and finished uploads call the same method.
 */
public class RecentPostFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private Activity act;
    /**
     * Paging offset sent to the server; set to 0 on refresh and raised by 10 after each successful
     * response, so after two pages it is 20.
     */
    private int offset = 0;
    private View uploadProgressView;
    private SwipeRefreshLayout swipeView;
    private ListView listView;
    private LinearLayout uploadingContainer;
    private StatefulView statefulView;
    private TextView no_result_tv;
    private LinearLayout no_item_be_first;
    private TextView empty_state_view_title, be_first_text, start_from_here_textview;
    private String no_post_found_text = "", no_post_be_first_text = "", start_from_here_text = "";
    private RecentMixFragmentListViewAdapter adapter;
    private ArrayList<HashMap<String, String>> arraylist;
    private View myFragmentView;
    /**
     * Set when a page comes back with fewer than 10 rows; it stops scroll loads until refreshData
     * clears it.
     */
    private boolean all_loaded = false;
    /**
     * True while a request is in flight; it blocks scroll loads and the refresh-activity
     * broadcast, and both callbacks of the current request clear it.
     */
    private boolean flag_loading;
    /**
     * previousTotal and loading form a latch: after a page is applied, loading is true until
     * onScroll sees totalItemCount grow past previousTotal.
     */
    private int previousTotal = 0;
    private boolean loading = true;
    /**
     * When true, the next successful response replaces the list instead of appending and does not
     * restore the old scroll position.
     */
    private boolean is_refreshing = false;
    /**
     * Keeps the scroll listener from showing the no-network toast on every scroll event; it is
     * reset once a connection is seen again.
     */
    private boolean ToastShowing = false;
    private boolean firstTime = true;
    private LinearLayout be_first_tip;
    private RelativeLayout listFooterView;
    // Upload progress holder;
    private Map<String, String> uploadProgressHolders = new HashMap<String, String>();
    private String show_arrow = "false";
    private UploadProgressViewHolder viewHolder;

    private PostInterface mInterface;
    /**
     * Raised by each getData call; callbacks compare their captured copy so a late reply to an
     * older request is dropped, e.g. page request 3 then refresh 4 means reply 3 is ignored.
     */
    private int requestSeq = 0;

    /**
     * Reloads only when the broadcast names the "all" tab and carries post "review"; other tab
     * changes are ignored.
     */
    private BroadcastReceiver changeTab = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("tab").equals("all") && intent.hasExtra("post")) {
                try {
                    if (intent.getStringExtra("post").equals("review")) {
                        onRefresh();
                    }
                } catch (Exception e) {

                }
            }

        }
    };

    /**
     * Country change reloads the feed when online; offline the broadcast is dropped without
     * feedback.
     */
    private BroadcastReceiver changeCountryBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.checkInternetConnection(context)) {
                onRefresh();
            }
        }
    };

    /**
     * Login changes the member id sent by getData, so the feed is reloaded when online.
     */
    private BroadcastReceiver userLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.checkInternetConnection(context)) {
                onRefresh();
            }
        }
    };

    /**
     * Logout reloads the feed the same way, so rows fetched for the old member are replaced.
     */
    private BroadcastReceiver userLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.checkInternetConnection(context)) {
                onRefresh();
            }
        }
    };

    /**
     * Skipped while a request is in flight, so it cannot stack a refresh on a pending load.
     */
    private BroadcastReceiver refreshActivityBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.checkInternetConnection(context) && flag_loading == false) {
                try {
                    // Jumps to the top first so the refreshed rows are seen from the start.
                    listView.setSelection(0);
                } catch (Exception e) {

                }

                onRefresh();
            }
        }
    };

    /**
     * Builds the list with an upload-progress header and a loading footer, starts the first load
     * or shows the no-network state, and registers the local receivers.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        myFragmentView = inflater.inflate(R.layout.fragment_recent_post, container, false);
        // Set before any string is read so getString below resolves in MainActivity.lang.
        setLocale(MainActivity.lang);
        if (MainActivity.lang.equals("ar")) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // For Arabic the whole view is mirrored with a 180 degree Y rotation, only on API
                // 17 and up.
                myFragmentView.setRotationY(180);
            }
        }
        swipeView = (SwipeRefreshLayout) myFragmentView.findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);
        act = getActivity();
        statefulView = (StatefulView) myFragmentView.findViewById(R.id.statefulView);
        listView = (ListView) myFragmentView.findViewById(R.id.listview);
        arraylist = new ArrayList<HashMap<String, String>>();
        listView.setDividerHeight(0);

        adapter = new RecentMixFragmentListViewAdapter(act,
                arraylist, act, listView, "RecentPostActivity");

        // The same listener is set again in getData on the first success, so it stays attached
        // after adapter swaps.
        listView.setOnScrollListener(listviewLoadMoreListener);

        uploadingContainer = new LinearLayout(act);
        uploadingContainer.setBackgroundColor(Color.WHITE);
        uploadingContainer.setOrientation(LinearLayout.VERTICAL);

        uploadProgressView = act.getLayoutInflater().inflate(R.layout.view_upload_progress, null);
        viewHolder = new UploadProgressViewHolder(uploadProgressView, "");
        uploadingContainer.addView(viewHolder.itemView, 0);
        viewHolder.itemView.setVisibility(View.GONE);
        // The header is added before setAdapter, which older ListView versions require for header
        // views.
        listView.addHeaderView(uploadingContainer);

        // This wrapping adapter shows the list until the first successful response, when getData
        // sets a plain RecentMixFragmentListViewAdapter in its place.
        MultiItemRowListAdapter multiItemAdapter = new MultiItemRowListAdapter(act, adapter, 2, 4);

        listView.setAdapter(multiItemAdapter);
        listFooterView = (RelativeLayout) LayoutInflater.from(act).inflate(R.layout.base_list_item_loading_footer, null);
        // The footer shows the loading row; getData hides it once a short page marks the end.
        listView.addFooterView(listFooterView);
        no_result_tv = (TextView) myFragmentView.findViewById(R.id.no_result);
        no_result_tv.setText(act.getResources().getString(R.string.no_posts_found));

        no_item_be_first = (LinearLayout) myFragmentView.findViewById(R.id.no_item_be_first);
        no_item_be_first.setVisibility(View.GONE);
        empty_state_view_title = (TextView) no_item_be_first.findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_title.setVisibility(View.VISIBLE);
        be_first_text = (TextView) no_item_be_first.findViewById(R.id.empty_state_view_title);
        be_first_tip = (LinearLayout) no_item_be_first.findViewById(R.id.be_first_tip);
        start_from_here_textview = (TextView) no_item_be_first.findViewById(R.id.start_from_here_textview);
        ((TextView) no_item_be_first.findViewById(R.id.empty_state_view_title)).setText(act.getResources().getString(R.string.nothing_here_yet));
        ((ImageView) no_item_be_first.findViewById(R.id.empty_state_view_image)).setImageResource(R.drawable.empty_state_feed);
        if (Utils.checkInternetConnection(getActivity())) {
            // flag_loading is set first so the scroll listener cannot start a second fetch while
            // the first is pending.
            flag_loading = true;
            offset = 0;
            statefulView.showLoading();
            // A single space trims to empty, so getData sends no category parameter.
            getData(" ");

        } else {

            // The retry click reloads only if the connection is back; otherwise the no-network
            // state stays.
            statefulView.showNoNetwork(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (Utils.checkInternetConnection(act)) {
                        statefulView.showLoading();
                        refreshData();
                    }

                }
            });

            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();

        }

        // These five receivers are paired with the unregister calls in onDestroyView, so they stay
        // active while the fragment is paused.
        LocalBroadcastManager.getInstance(act).registerReceiver(changeCountryBroadcast,
                new IntentFilter("changeCountryBroadcast"));

        LocalBroadcastManager.getInstance(act).registerReceiver(changeTab,
                new IntentFilter("change_activity_tab"));

        LocalBroadcastManager.getInstance(act).registerReceiver(userLogin,
                new IntentFilter("user-login"));

        LocalBroadcastManager.getInstance(act).registerReceiver(userLogout,
                new IntentFilter("user-logout"));

        LocalBroadcastManager.getInstance(act).registerReceiver(refreshActivityBroadcast,
                new IntentFilter("refresh-activity"));

        return myFragmentView;
    }

    /**
     * Changes the shared Resources configuration and the JVM default Locale, so the language
     * change reaches beyond this fragment; layout direction is set only on API 17 and up.
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            conf.setLayoutDirection(myLocale);
        Locale.setDefault(myLocale);
        res.updateConfiguration(conf, dm);
    }

    @Override
    public void onRefresh() {
        // The spinner is turned on here because broadcast and upload callers do not come from a
        // swipe gesture.
        swipeView.setRefreshing(true);
        refreshData();
    }

    /**
     * Resets all paging state so the next reply replaces the list; loading is false but
     * flag_loading blocks the scroll listener until the reply arrives.
     */
    private void refreshData() {
        if (Utils.checkInternetConnection(act)) {
            offset = 0;
            loading = false;
            is_refreshing = true;
            previousTotal = 0;
            all_loaded = false;
            flag_loading = true;

            getData(" ");
        } else {
            // Offline, only the spinner stops and a toast shows; the paging state and the current
            // rows are kept.
            swipeView.setRefreshing(false);
            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles upload events only for ids tracked in uploadProgressHolders; error, cancel and
     * completion remove the id and hide the header once none remain.
     */
    private UploadServiceBroadcastReceiver broadcastReceiver = new UploadServiceBroadcastReceiver() {

        @Override
        public void onProgress(Context context, final UploadInfo uploadInfo) {
            // Untracked uploads are ignored; tracked ones need no action here.
            if (uploadProgressHolders.get(uploadInfo.getUploadId()) == null)
                return;
        }

        @Override
        public void onError(final Context context, final UploadInfo uploadInfo,
                            final ServerResponse serverResponse, final Exception exception) {
            if (uploadProgressHolders.get(uploadInfo.getUploadId()) == null)
                return;

            try {
                // Removing the last id hides the shared progress row.
                uploadProgressHolders.remove(uploadInfo.getUploadId());
                if (uploadProgressHolders.size() == 0)
                    viewHolder.itemView.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCompleted(final Context context, final UploadInfo uploadInfo, final ServerResponse serverResponse) {
            try {
                // The body is parsed before the tracked-id check below, so the share step can run
                // even for uploads this fragment does not track.
                JSONObject result = new JSONObject(serverResponse.getBodyAsString());
                // Any missing key throws JSONException, which skips the share but still lets the
                // header update and refresh below run.
                if (result.getString("share_on_facebook").equals("true")) {
                    JSONObject propertiesPhoto = new JSONObject();
                    try {
                        // Builds Open Graph properties from the server reply; they are sent as a
                        // JSON string in the "photo" parameter.
                        propertiesPhoto.put("og:type", "selronex:photo").
                                put("og:type", "selronex:photo").
                                put("og:description", result.getString("caption")).
                                put("og:url", result.getString("post_link")).
                                put("og:title", result.getString("comp_title")).
                                put("og:image", result.getString("image_link"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    final Bundle paramsPhoto = new Bundle();
                    paramsPhoto.putString("photo", propertiesPhoto.toString());
                    paramsPhoto.putString("message", result.getString("caption"));


                    paramsPhoto.putBoolean("fb:explicitly_shared", true);

                    // executeAndWait blocks until the Graph API answers, so it runs on its own
                    // thread instead of the main thread.
                    Thread newThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            final GraphRequest requestDeleteSolution = new GraphRequest(
                                    AccessToken.getCurrentAccessToken(),
                                    "me/selronex:add",
                                    paramsPhoto,
                                    HttpMethod.POST
                            );
                            String temp2 = "" + requestDeleteSolution.executeAndWait();
                            Log.e("POST FACEBOOK", temp2);
                        }
                    });
                    newThread.start();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.i("Header", "" + serverResponse.getBodyAsString());

            // Only tracked uploads update the header and trigger a reload.
            if (uploadProgressHolders.get(uploadInfo.getUploadId()) == null)
                return;

            try {
                uploadProgressHolders.remove(uploadInfo.getUploadId());
                if (uploadProgressHolders.size() == 0)
                    viewHolder.itemView.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reloads from offset 0 so the new post shows at the top.
            onRefresh();
        }


        @Override
        public void onCancelled(Context context, UploadInfo uploadInfo) {
            // A cancelled upload is dropped from tracking the same way as a failed one.
            if (uploadProgressHolders.get(uploadInfo.getUploadId()) == null)
                return;

            try {
                uploadProgressHolders.remove(uploadInfo.getUploadId());
                if (uploadProgressHolders.size() == 0)
                    viewHolder.itemView.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    };


    /**
     * Scrolls to the top so the progress header is visible, then records the id and shows the row.
     */
    private void addUploadToList(String uploadId, String title) {
        try {
            listView.setSelection(0);
        } catch (Exception e) {

        }

        try {
            uploadProgressHolders.put(uploadId, "");
            viewHolder.itemView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Upload events are received only while resumed; events during a pause are missed, so
        // tracked ids are checked below.
        broadcastReceiver.register(act);
        List<String> toRemoveIDs = new ArrayList<String>();

        // Ids whose task is no longer in UploadService's task list are gathered in a separate
        // list, so the map is not changed during iteration.
        Iterator<Map.Entry<String, String>> iterator = uploadProgressHolders.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> tempObj = iterator.next();
            String uploadID = tempObj.getKey();
            if (!UploadService.getTaskList().contains(uploadID)) toRemoveIDs.add(uploadID);
        }

        try {

            for (int i = 0; i < toRemoveIDs.size(); i++) {
                uploadProgressHolders.remove(toRemoveIDs.get(i));
            }

            // The header is hidden if no tracked upload survived the check.
            if (uploadProgressHolders.size() == 0)
                viewHolder.itemView.setVisibility(View.GONE);
        } catch (Exception e) {

        }

        // Uploads still running but not tracked, such as ones started while this view was paused,
        // are added so the header shows them.
        for (String uploadID : UploadService.getTaskList()) {
            if (!uploadProgressHolders.containsKey(uploadID)) addUploadToList(uploadID, "Post");
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume.
        broadcastReceiver.unregister(act);
    }

    @Override
    public void onDestroyView() {
        // Removes the receivers registered in onCreateView before the view goes away.
        LocalBroadcastManager.getInstance(act).unregisterReceiver(changeCountryBroadcast);
        LocalBroadcastManager.getInstance(act).unregisterReceiver(changeTab);
        LocalBroadcastManager.getInstance(act).unregisterReceiver(userLogin);
        LocalBroadcastManager.getInstance(act).unregisterReceiver(userLogout);
        LocalBroadcastManager.getInstance(act).unregisterReceiver(refreshActivityBroadcast);
        super.onDestroyView();
    }

    /**
     * Infinite scroll: fetches the next page once the last row is visible, the previous page has
     * been laid out and no request is pending.
     */
    AbsListView.OnScrollListener listviewLoadMoreListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // totalItemCount includes header and footer; the latch opens only once the count grows
            // after a page was applied.
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            // No load-more before the first page has rows, so an empty feed never pages.
            if (arraylist.size() > 0) {
                // Triggers when the visible window reaches the end, e.g. total 22, visible 6,
                // first 16 gives 16 <= 16.
                if (!loading
                        && (totalItemCount - visibleItemCount) <= (firstVisibleItem)) {

                    if (Utils.checkInternetConnection(act)) {
                        // A seen connection lets the toast show again after the next loss.
                        ToastShowing = false;

                        // Both guards are needed: flag_loading stops overlapping requests and
                        // all_loaded stops paging past the last short page.
                        if (flag_loading == false && all_loaded == false) {
                            flag_loading = true;
                            getData(" ");
                        }

                    } else {
                        if (ToastShowing == false) {
                            Toast.makeText(act, R.string.no_network,
                                    Toast.LENGTH_SHORT).show();
                            ToastShowing = true;
                        }
                    }
                }
            }
        }
    };

    /**
     * Holds the views of the single shared progress row; one instance stands for all tracked
     * uploads.
     */
    class UploadProgressViewHolder {
        View itemView;
        ProgressBar progressBar;
        TextView uploadTitle;
        String uploadId;

        UploadProgressViewHolder(View itemView, String uploadId) {
            this.itemView = itemView;
            this.uploadTitle = (TextView) itemView.findViewById(R.id.uploadTitle);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.uploadProgress);
        }
    }

    /**
     * Sends action, member id, country code and offset; a non-blank search_val adds a category id,
     * but every caller here passes a single space.
     */
    private void getData(String search_val) {
        String url = PhotoFragment.ENDPOINT_APP + "get_feed_recent_tab.php";
        Map<String, String> params = new HashMap<>();
        params.put(PhotoFragment.ACTION, "getRecent");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.COUNTRYCODE, MainActivity.countryCode);
        params.put(PhotoFragment.OFFSET, String.valueOf(offset));

        if (!search_val.trim().equals("")) {
            params.put(PhotoFragment.CATID, String.valueOf(search_val));
        }

        final int seq = ++requestSeq;
        VolleyController.getInstance(act).makeRequest(url, params, "recent_post", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                // Drops replies to superseded requests without touching flags or the list.
                if (seq != requestSeq) return;

                ArrayList<HashMap<String, String>> tempList = new ArrayList<>();
                // Each getJSONArray or getString here throws JSONException if the key is absent,
                // which leaves onSuccess before any flag or row is changed.
                JSONArray tempArray = result.getJSONArray("result");

                // Empty-state texts come from the server reply and are used only when the list
                // ends up empty.
                no_post_found_text = result.getString("no_post_found_text");
                no_post_be_first_text = result.getString("no_post_be_first_text");
                show_arrow = result.getString("show_arrow");
                start_from_here_text = result.getString("start_from_here_text");
                boolean intCheck = result != null && result.has("result");
                if (tempArray.length() > 0) {


                    // Each row becomes a flat map of strings read by the adapter; optional keys
                    // are added only when present.
                    for (int i = 0; i < tempArray.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject json = null;

                        json = tempArray.getJSONObject(i);
                        map.put("other_images_count_text", json.getString("other_images_count_text"));
                        map.put("other_images", json.getString("other_images"));

                        map.put("revid", json.getString("revid"));
                        map.put("comp_id", json.getString("comp_id"));
                        map.put("uniqid", json.getString("comp_uniqID"));
                        map.put("coName", json.getString("coName"));
                        map.put("comp_image", json.getString("comp_image"));
                        map.put("member_id", json.getString("member_id"));
                        map.put("member_uniqid", json.getString("member_uniqid"));
                        map.put("username", json.getString("username"));
                        map.put("display_name", json.getString("display_name"));
                        map.put("display_act_title", json.getString("display_act_title"));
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
                        map.put("views", json.getString("views"));

                        if (json.has("show_crown")) {
                            map.put("show_crown", json.getString("show_crown"));
                        }
                        if (json.has("top_info_text")) {
                            map.put("top_info_text", json.getString("top_info_text"));
                        }
                        if (json.has("rating_text")) {
                            map.put("rating_text", json.getString("rating_text"));
                        }
                        tempList.add(map);
                    }

                }

                // Cleared before the UI update so the scroll listener can ask for the next page.
                flag_loading = false;
                swipeView.setRefreshing(false);
                if (intCheck) {
                    try {
                        if (is_refreshing) {
                            // A refresh drops old rows only now, so the list stays filled while
                            // the request runs.
                            arraylist.clear();
                        }

                        arraylist.addAll(tempList);

                        // The scroll position is saved before setAdapter, which resets the list,
                        // and restored below for appended pages.
                        int currentPosition = listView.getFirstVisiblePosition();
                        View v = listView.getChildAt(0);
                        int top = (v == null) ? 0 : (v.getTop() - listView
                                .getPaddingTop());

                        // Ten is the page size: fewer rows mark the last page, e.g. offset 20
                        // returning 7 rows sets all_loaded and hides the footer.
                        if (tempArray.length() < 10) {
                            listFooterView.setVisibility(View.GONE);
                            all_loaded = true;
                        } else {
                            if (all_loaded == false)
                                listFooterView.setVisibility(View.VISIBLE);
                        }

                        // Raised by 10 even on a short page; all_loaded already stops further
                        // loads.
                        offset = offset + 10;

                        // A new adapter is built over the same arraylist each time, so the list
                        // always shows every page fetched so far.
                        adapter = new RecentMixFragmentListViewAdapter(act,
                                arraylist, act, listView, "RecentPostActivity");

                        listView.setAdapter(adapter);

                        if (firstTime) {
                            listView.setOnScrollListener(listviewLoadMoreListener);
                            firstTime = false;
                        }

                        if (!is_refreshing) {
                            listView.setSelectionFromTop(currentPosition, top);
                        }

                        statefulView.setVisibility(View.GONE);
                        // Arms the scroll latch so the next load waits until the new rows are
                        // counted.
                        loading = true;
                        is_refreshing = false;
                        statefulView.hide();

                        // Empty result: offline shows a toast, online shows the server's
                        // empty-state texts and optional arrow tip.
                        if (arraylist.size() == 0) {
                            if (!Utils.checkInternetConnection(act)) {
                                Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                            } else {
                                no_item_be_first.setVisibility(View.VISIBLE);
                                empty_state_view_title.setText(no_post_found_text);
                                // An empty be-first text hides that line instead of showing a
                                // blank.
                                if (!no_post_be_first_text.equals("")) {
                                    be_first_text.setVisibility(View.VISIBLE);
                                    be_first_text.setText(no_post_be_first_text);

                                } else {
                                    be_first_text.setVisibility(View.GONE);
                                }
                                if (show_arrow.equals("true")) {
                                    be_first_tip.setVisibility(View.VISIBLE);
                                    start_from_here_textview.setText(start_from_here_text);
                                } else {
                                    be_first_tip.setVisibility(View.GONE);
                                }


                            }
                        } else {
                            no_result_tv.setVisibility(View.GONE);
                            swipeView.setVisibility(View.VISIBLE);
                            no_item_be_first.setVisibility(View.GONE);
                        }



                    } catch (Exception e) {
                        swipeView.setRefreshing(false);
                        swipeView.setVisibility(View.VISIBLE);
                        statefulView.hide();
                        no_result_tv.setVisibility(View.GONE);
                    }

                } else {
                    if (arraylist.size() == 0) {
                        statefulView.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onError(String result) throws Exception {
                // Stale errors are ignored like stale successes.
                if (seq != requestSeq) return;
                swipeView.setRefreshing(false);
                flag_loading = false;
                // Only the "no_network" error is handled visibly. Any other error just stops the
                // refresh spinner and clears flag_loading.
                if (result.equals("no_network")) {
                    if (arraylist.size() == 0) {
                        // The full-screen no-network state shows only when there are no rows;
                        // otherwise the loaded rows stay and only the toast appears.
                        statefulView.showNoNetwork(new Button.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (Utils.checkInternetConnection(act)) {
                                    statefulView.showLoading();
                                    refreshData();
                                }
                            }
                        });
                    }
                    Toast.makeText(act, R.string.no_network,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the locale each time the fragment starts, since setLocale changes shared
        // configuration that may have changed meanwhile.
        setLocale(MainActivity.lang);
    }
}
