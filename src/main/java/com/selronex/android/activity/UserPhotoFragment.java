/*
 * Shows a member's posted photos as a paged list, three photos per row, with pull-to-refresh,
 * scroll-triggered loading of further pages, and empty and no-network states. onCreateView builds
 * the views, adapters and PostInterface callback, then starts the first load; onRefresh, the
 * no-network retry button and the OnScroll listener all reach getData. The fields offset,
 * flag_loading, is_refreshing, all_loaded and request_seq are shared between these entry points
 * and getData's callback. They decide whether a new request may start, whether its result replaces
 * or extends arraylist, and whether a late response is dropped. When the signed-in member views
 * their own photos, a button opens a multi-photo gallery picker.
 */
package com.selronex.android.activity;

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

import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.RecentGridViewAdapter;
import com.selronex.android.Utils;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.StatefulView;
import com.tangxiaolv.telegramgallery.GalleryActivity;
import com.tangxiaolv.telegramgallery.GalleryConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPhotoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Every loaded photo as a string map, in server order; each adapter built in this fragment is
     * given this same list.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private ListView listview;
    /**
     * Paging offset sent with the next request; getData's success path raises it by 10, and
     * refresh or retry resets it to 0.
     */
    private int offset = 0;
    /**
     * True while a page request is in flight, so the scroll listener does not start a second one.
     */
    private boolean flag_loading = false;
    /**
     * Set once a page comes back empty; after that, scrolling loads nothing more until a refresh
     * or retry clears it.
     */
    private boolean all_loaded = false;
    /**
     * When true, the next successful response clears arraylist before adding its items, replacing
     * the list instead of appending to it.
     */
    private boolean is_refreshing = false;
    /**
     * Raised by each getData call; callbacks whose captured number no longer matches are ignored.
     */
    private int request_seq = 0;
    private RelativeLayout listFooterView;
    private LinearLayout progress_container_load_more;
    private String member_id = "";
    private String username = "";
    private String fname = "";
    private FragmentActivity act;
    private RecentGridViewAdapter gridAdapter;
    private TextView empty_state_view_title;
    private LinearLayout empty_post;
    private StatefulView statefulView;
    private SwipeRefreshLayout swipeView;
    private PostInterface mInterface;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_simple_listview, null);
        // Defaults to "0" when the argument is absent; compared with MainActivity.member_id below
        // and sent as the member whose photos are requested.
        member_id = getArguments().getString("member_id", "0");
        username = getArguments().getString("username", "");
        fname = getArguments().getString("fname", "");
        act = getActivity();

        ImageView btnBack = (ImageView) v.findViewById(R.id.action_bar_button_back);
        ImageView nav_logo = (ImageView) v.findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);
        TextView title = (TextView) v.findViewById(R.id.action_bar_textview_title);
        title.setText(getResources().getString(R.string.photos_by, fname));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.onBackPressed();
            }
        });
        // Only the owner of the photos gets the post button.
        if (MainActivity.member_id.equals(member_id)) {
            Button btnPost = (Button) v.findViewById(R.id.action_button);
            btnPost.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_new, 0, 0);
            btnPost.setVisibility(View.VISIBLE);
            btnPost.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The picker allows up to 10 images of any image MIME type, and its result
                    // comes back to the activity under request code 9.
                    GalleryConfig config1 = new GalleryConfig.Build()
                            .limitPickPhoto(10)
                            .singlePhoto(false)
                            .hintOfPick("Max 10 photos")
                            .filterMimeTypes(new String[]{"image/*"})
                            .build();
                    GalleryActivity.openActivity(act, 9, config1);
                }
            });
        }

        statefulView = (StatefulView) v.findViewById(R.id.statefulView);
        swipeView = v.findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);
        arraylist = new ArrayList<>();
        listview = (ListView) v.findViewById(R.id.listview_top);
        listview.setBackgroundColor(getResources().getColor(R.color.grid_bg));
        // The loading footer stays visible while more pages may exist and is hidden once an empty
        // page marks the end.
        listFooterView = (RelativeLayout) inflater.inflate(
                R.layout.base_list_item_loading_footer, null);
        progress_container_load_more = (LinearLayout) listFooterView
                .findViewById(R.id.progress_container_load_more);
        listview.addFooterView(listFooterView);
        gridAdapter = new RecentGridViewAdapter(act, arraylist, act, offset, null, mInterface);
        // Wraps the photo adapter so that the list shows three photo cells per row.
        MultiItemRowListAdapter multiItemRowListAdapter = new MultiItemRowListAdapter(act,
                gridAdapter, 3, 0);
        listview.setAdapter(multiItemRowListAdapter);
        gridAdapter.notifyDataSetChanged();
        progress_container_load_more.setVisibility(View.VISIBLE);

        empty_post = v.findViewById(R.id.layout_empty_state);
        empty_state_view_title = empty_post
                .findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(act.getResources().getString(R.string.nothing_here_yet));
        TextView empty_state_view_subtitle = empty_post
                .findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_subtitle.setVisibility(View.GONE);
        ImageView empty_state_view_image = empty_post
                .findViewById(R.id.empty_state_view_image);
        empty_state_view_image.setImageResource(R.drawable.empty_state_no_post);

        // Used by the photo adapter to move the paging offset and keep the scroll position. It
        // stores the new offset, then saves the pixel offset of the first visible row before
        // notifying the adapter, so the row can be restored. prev_pos is a photo index and is
        // divided by 3 to get its row; for example, photo 7 is in row 2.
        mInterface = new PostInterface() {
            @Override
            public void setOffsetPosition(int _offset, int prev_pos) {
                offset = _offset;
                try {
                    gridAdapter.setOffset(_offset);
                } catch (Exception e) {
                }
                try {
                    View v = listview.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop() - listview.getPaddingTop());
                    gridAdapter.notifyDataSetChanged();
                    // three photos per row
                    listview.setSelectionFromTop(prev_pos / 3, top);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        if (Utils.checkInternetConnection(getActivity())) {
            // Marking the load as running before it starts keeps the scroll listener from also
            // requesting the first page.
            flag_loading = true;
            statefulView.showLoading();
            getData();
        } else {
            // Without a connection, the full-screen no-network view with its retry button is shown
            // instead of loading.
            handleNoNetwork();
            Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The scroll listener is attached here, after onCreateView has created listview, so paging
        // begins only once the initial load is already flagged as running.
        super.onActivityCreated(savedInstanceState);
        // set Listener to listview
        listview.setOnScrollListener(new OnScroll());
    }

    @Override
    public void onRefresh() {
        // A refresh restarts paging from offset 0 and clears all_loaded. The current items stay on
        // screen until the response arrives, because the list is cleared only in the success
        // callback.
        if (Utils.checkInternetConnection(act)) {
            progress_container_load_more.setVisibility(View.VISIBLE);
            offset = 0;
            is_refreshing = true;
            flag_loading = true;
            all_loaded = false;
            swipeView.setRefreshing(true);
            getData();
        } else {
            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleNoNetwork() {
        // The retry button re-checks connectivity and then reloads from offset 0 as a refresh, so
        // its result replaces anything in arraylist.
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
                    swipeView.setRefreshing(false);
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Loads the next page of the member's posted photos.
     */
    private void getData() {
        String URL = PhotoFragment.ENDPOINT_APP + "get_user_posted_photos.php";
        final Map<String, String> params = new HashMap<>();
        params.put(PhotoFragment.ACTION, "getUserProfile");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.MEMBERIDRX, member_id);
        params.put(PhotoFragment.OFFSET, String.valueOf(offset));
        // Each call gets its own sequence number. If a refresh or retry starts while a page
        // request is still pending, the older response is discarded when it arrives.
        final int seq = ++request_seq;

        // Send Request to server
        VolleyCallback callback = new VolleyCallback() {

            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                // Only the latest request may change the list.
                if (seq != request_seq) return;
                ArrayList<HashMap<String, String>> arrTemp = new ArrayList<>();
                JSONArray jsonArray = response.getJSONArray("result");

                // Clearing happens only once fresh data is in hand, so a failed refresh leaves the
                // old list intact.
                if (is_refreshing) {
                    arraylist.clear();
                }

                // Each result object becomes a map of the keys that the photo adapter reads.
                // "small" images are stored under "image", "comp_uniqID" under "uniqid", and
                // "review" is always empty. A missing field throws JSONException out of this
                // callback.
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        // Get the JSON object
                        JSONObject obj = jsonArray.getJSONObject(i);

                        // Fetch the data from json
                        map.put("member_id", obj.getString("member_id"));
                        map.put("member_uniqid", obj.getString("member_uniqid"));
                        map.put("avatar", obj.getString("avatar"));
                        map.put("username", obj.getString("username"));
                        map.put("fname", obj.getString("fname"));
                        map.put("revid", obj.getString("revid"));
                        map.put("comp_id", obj.getString("comp_id"));
                        map.put("uniqid", obj.getString("comp_uniqID"));
                        map.put("coName", obj.getString("coName"));
                        map.put("comp_image",
                                obj.getString("comp_image"));
                        map.put("review", "");
                        map.put("image",
                                obj.getString("image_small"));
                        map.put("image_large",
                                obj.getString("image_large"));
                        map.put("image_xlarge",
                                obj.getString("image_xlarge"));
                        map.put("image_width",
                                obj.getString("image_width"));
                        map.put("image_height",
                                obj.getString("image_height"));
                        map.put("image_aspect_ratio",
                                obj.getString("image_aspect_ratio"));
                        map.put("caption", obj.getString("caption"));
                        map.put("duration", obj.getString("duration"));
                        map.put("is_liked",
                                obj.getString("is_liked"));
                        map.put("vote_numbers",
                                obj.getString("vote_numbers"));
                        map.put("is_flaged",
                                obj.getString("is_flaged"));
                        map.put("comments_count",
                                obj.getString("comments_count"));
                        map.put("comments",
                                obj.getString("comments"));
                        map.put("likers", obj.getString("likers"));
                        map.put("date", obj.getString("date"));
                        map.put("share_link",
                                obj.getString("share_link"));
                        map.put("approved",
                                obj.getString("approved"));
                        map.put("unapproved_message",
                                obj.getString("unapproved_message"));
                        map.put("private",
                                obj.getString("private"));
                        map.put("private_friends",
                                obj.getString("private_friends"));
                        map.put("can_view",
                                obj.getString("can_view"));
                        map.put("score_color",
                                obj.getString("score_color"));
                        map.put("score_level",
                                obj.getString("score_level"));
                        map.put("score_level_title",
                                obj.getString("score_level_title"));
                        map.put("location",
                                obj.getString("location"));
                        map.put("views",
                                obj.getString("views"));
                        arrTemp.add(map);
                    }
                }
                try {
                    arraylist.addAll(arrTemp);

                    // An empty page means there is nothing left: the footer spinner is hidden and
                    // further scroll loads stop.
                    if (jsonArray.length() < 1) {
                        progress_container_load_more.setVisibility(View.GONE);
                        all_loaded = true;
                    }

                    // The first visible row and its pixel offset are captured before a new adapter
                    // is set, because setAdapter would otherwise scroll the list back to the top.
                    int firstVisiblePostion = listview.getFirstVisiblePosition();
                    View v = listview.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop() - listview.getPaddingTop());

                    // Offset moves by 10 after every successful response, whatever the number of
                    // items returned. For example, the first load requests offset 0 and leaves
                    // offset at 10 for the next page.
                    offset = offset + 10;
                    // A new photo adapter is built for each page with the updated offset, the
                    // request params and mInterface, and is wrapped again in a three-per-row
                    // adapter.
                    gridAdapter = new RecentGridViewAdapter(act, arraylist, act, offset, params, mInterface);
                    MultiItemRowListAdapter multiItemRowListAdapter = new MultiItemRowListAdapter(act,
                            gridAdapter, 3, 0);
                    listview.setAdapter(multiItemRowListAdapter);
                    gridAdapter.notifyDataSetChanged();
                    listview.setSelectionFromTop(firstVisiblePostion, top);

                    // The empty-state view shows, on a white background, only when no photos are
                    // loaded at all; otherwise the grid background is restored.
                    if (arraylist.size() == 0 && gridAdapter.isEmpty()) {
                        empty_post.setVisibility(View.VISIBLE);
                        listview.setBackgroundColor(getResources().getColor(R.color.white));
                    } else {
                        empty_post.setVisibility(View.GONE);
                        listview.setBackgroundColor(getResources().getColor(R.color.grid_bg));
                    }

                    // Clearing these flags lets the scroll listener request the next page.
                    flag_loading = false;
                    is_refreshing = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Ends both the pull-to-refresh spinner and the initial loading view, whichever
                // started this request.
                swipeView.setRefreshing(false);
                statefulView.hide();
            }

            @Override
            public void onError(String error) throws Exception {
                // A stale error is ignored just like a stale success, so it cannot reset flags
                // that a newer request owns.
                if (seq != request_seq) return;
                flag_loading = false;
                // A failed refresh keeps the old items, so offset is set to their count to
                // continue paging after them; for example, with 30 items kept, the next scroll
                // requests offset 30.
                if (is_refreshing) {
                    is_refreshing = false;
                    offset = arraylist.size();
                }
                swipeView.setRefreshing(false);
                statefulView.hide();

                // Every error ends the load. On "no_network" the full-screen no-network view is
                // shown only when nothing is loaded yet, otherwise a toast keeps the current list.
                if (error.equals("no_network")) {
                    if (arraylist.size() == 0) handleNoNetwork();
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Sends params to the endpoint under the tag "user_photos", and the outcome arrives in the
        // callback above.
        VolleyController.getInstance(act).makeRequest(URL, params, "user_photos",
                null, callback);
    }

    /**
     * Loads the next page when the list is scrolled to its end.
     */
    public class OnScroll implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // True when the last list item, including the footer, is on screen. For example, with
            // 6 items, 4 visible and the first visible at index 2, 6 - 4 = 2 <= 2, so the next
            // page is requested. The nonzero check skips the moment before the list has any items.
            if ((totalItemCount - visibleItemCount) <= (firstVisibleItem)
                    && totalItemCount != 0) {
                if (Utils.checkInternetConnection(act)) {
                    // No page is requested while a refresh or another load is running, or after
                    // the end has been reached.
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
    }
}
