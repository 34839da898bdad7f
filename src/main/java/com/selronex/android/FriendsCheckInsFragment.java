/*
 * Shows one member's check-ins as a paged list, loaded 20 rows at a time from
 * get_friends_checkin.php through VolleyController. onCreateView sets up the list, a loading
 * footer and an empty state, then starts the first request. Scrolling near the end,
 * pull-to-refresh and the retry button of the no-network view all load through getData. Those
 * paths and the Volley callbacks share four fields: offset, flag_loading, is_refreshing and
 * all_loaded. Together they say where the next page starts, whether a request is in flight,
 * whether the next result replaces the list, and whether the server has run out of rows.
 */
package com.selronex.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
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

public class FriendsCheckInsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private String member_id;
    private ListView listview;
    private CheckInsAdapter adapter;
    /**
     * Backing rows for the adapter, one map of string fields per check-in; pages are appended
     * here, and a refresh clears it just before its first page is added.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private View myFragmentView;
    /**
     * True while a page request is outstanding, which keeps the scroll handler from sending a
     * second one. Cleared in the success and error callbacks.
     */
    private boolean flag_loading;
    /**
     * When true, the next successful response replaces arraylist instead of appending to it;
     * refresh and retry set it, and the callbacks clear it.
     */
    private boolean is_refreshing = false;
    private RelativeLayout listFooterView;
    private ProgressBar loadingProgressBar;
    private Activity act;
    /**
     * Row position sent as the start of the next page; it grows by 20 after each successful page,
     * so the second request asks for offset 20.
     */
    private int offset = 0;

    private LinearLayout empty_post;
    /**
     * Set once a page comes back with fewer than 20 rows, which stops the scroll handler from
     * asking for more until a refresh or retry clears it.
     */
    private boolean all_loaded = false;

    private StatefulView statefulView;

    private SwipeRefreshLayout swipeView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        myFragmentView = inflater.inflate(R.layout.fragment_top, container, false);
        statefulView = myFragmentView.findViewById(R.id.statefulView);

        Bundle bundle = this.getArguments();
        // getArguments is null when the fragment is created without arguments, so the host must
        // supply a bundle holding member_id, as FriendsCheckInsActivity does.
        member_id = bundle.getString("member_id");

        loadingProgressBar = myFragmentView.findViewById(R.id.loadingProgressBar);
        arraylist = new ArrayList<HashMap<String, String>>();
        act = this.getActivity();

        listview = myFragmentView.findViewById(R.id.listview_top);
        listview.setDividerHeight(0);

        // The footer shows the loading indicator under the list while more pages remain; because
        // it is a footer, it is counted in the totalItemCount the scroll listener sees.
        listFooterView = (RelativeLayout) inflater.inflate(R.layout.base_list_item_loading_footer, null);
        listview.addFooterView(listFooterView);

        empty_post = myFragmentView.findViewById(R.id.layout_empty_state);
        TextView empty_state_view_title    = empty_post.findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(getResources().getString(R.string.nothing_here_yet));
        TextView empty_state_view_subtitle = empty_post.findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_subtitle.setVisibility(View.VISIBLE);
        empty_state_view_subtitle.setText(getResources().getString(R.string.friends_check_ins_activity_empty_text));
        ImageView empty_state_view_image = empty_post.findViewById(R.id.empty_state_view_image);
        empty_state_view_image.setImageResource(R.drawable.empty_state_checkin);

        swipeView = (SwipeRefreshLayout) myFragmentView.findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);

        listview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // totalItemCount includes the footer, so this fires when the last data row is the
                // last visible item. With 20 rows plus the footer, the total is 21 and the check
                // passes once first plus visible equals 20. The zero check skips the list before
                // it has any items.
                if (firstVisibleItem + visibleItemCount == totalItemCount - 1 && totalItemCount != 0) {
                    if (Utils.checkInternetConnection(getActivity())) {
                        // flag_loading stops repeated scroll events from sending duplicate
                        // requests, and all_loaded stops paging at the end; is_refreshing is
                        // cleared so the coming page is appended rather than replacing the list.
                        if (flag_loading == false && all_loaded == false) {
                            is_refreshing = false;
                            System.out.println(offset);
                            getData();
                            System.out.println(offset);
                            flag_loading = true;
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // The first load sets flag_loading so that scroll events during layout cannot start a
        // second request; without a connection, the no-network view with its retry button is shown
        // instead.
        if (Utils.checkInternetConnection(getActivity())) {
            flag_loading = true;
            statefulView.showLoading();
            getData();
        } else {
            handleNoNetwork();
            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
        }

        return myFragmentView;
    }

    @Override
    public void onRefresh() {

        swipeView.setRefreshing(true);

        // A refresh restarts paging from row 0 and clears all_loaded, so a list that had reached
        // its end can page again. The list itself is cleared only when the response arrives, so a
        // failed refresh keeps the old rows.
        if (Utils.checkInternetConnection(getActivity())) {
            flag_loading = true;
            all_loaded = false;
            offset = 0;
            is_refreshing = true;
            getData();
        } else {
            swipeView.setRefreshing(false);
            Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }

    }

    private void handleNoNetwork() {
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TRY TO RELOAD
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
     * Posts the current offset with the signed-in member's id and the viewed member's id; the
     * callbacks then rebuild the list and update the shared paging state.
     */
    private void getData() { // this is for single member_id

        String webLink = PhotoFragment.ENDPOINT_APP + "get_friends_checkin.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "getSingleFriendsCheckIns");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.MEMBERIDRX, member_id);
        params.put(PhotoFragment.OFFSET,String.valueOf(offset));

        VolleyController.getInstance(act).makeRequest(webLink, params, "freind_checkin_single", null,new VolleyCallback() {

            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                ArrayList<HashMap<String, String>> objects = new ArrayList<>();

                HashMap<String, String> map;
                JSONArray jsonArray = response.getJSONArray("result");

                if (is_refreshing) {
                    arraylist.clear();
                }

                if (jsonArray.length()>0) {
                    // Each row is copied into a map of strings; getString throws JSONException if
                    // any of these keys is absent, which ends onSuccess before the page is added.
                    // The server's uniqID key is stored as uniqid.
                    for (int jsoni = 0; jsoni < jsonArray.length(); jsoni++) {
                        map = new HashMap<>();
                        JSONObject jsonObject = jsonArray.getJSONObject(jsoni);
                        map.put("member_id", jsonObject.getString("member_id"));
                        map.put("member_uniqid", jsonObject.getString("member_uniqid"));
                        map.put("username", jsonObject.getString("username"));
                        map.put("display_name", jsonObject.getString("display_name"));
                        map.put("check_in_id", jsonObject.getString("check_in_id"));
                        map.put("comp_id", jsonObject.getString("comp_id"));
                        map.put("coName", jsonObject.getString("coName"));
                        map.put("uniqid", jsonObject.getString("uniqID"));
                        map.put("image", jsonObject.getString("image"));
                        map.put("distance", jsonObject.getString("distance"));
                        map.put("duration", jsonObject.getString("duration"));
                        map.put("comment", jsonObject.getString("comment"));
                        map.put("show_crown", jsonObject.getString("show_crown"));
                        objects.add(map);
                    }
                }

                try {
                    arraylist.addAll(objects);
                    // A short page means the server has no more rows: a page of 20 keeps the
                    // footer and paging on, while a page of 7 hides the footer and sets
                    // all_loaded.
                    if (jsonArray.length() < 20) {
                        listFooterView.setVisibility(View.GONE);
                        all_loaded = true;
                    } else {
                        listFooterView.setVisibility(View.VISIBLE);
                    }

                    // A new adapter is set on every page, which resets the scroll position, so the
                    // first visible row and its pixel offset are saved here and restored after
                    // setAdapter.
                    int index = listview.getFirstVisiblePosition(); // save index and top position
                    View v = listview.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop() - listview.getPaddingTop());


                    adapter = new CheckInsAdapter(act, arraylist, act);

                    listview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    listview.setSelectionFromTop(index, top);


                    flag_loading = false;
                    is_refreshing = false;
                    // Advances by the page size, not by the number of rows received; after a
                    // refresh, offset was reset to 0 and becomes 20 here.
                    offset = offset + Integer.valueOf(20);

                    // The empty state replaces the swipe layout only when the adapter holds no
                    // rows at all, as for a member with no check-ins.
                    if (adapter.isEmpty()) {
                        swipeView.setVisibility(View.GONE);
                        empty_post.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                swipeView.setRefreshing(false);
                loadingProgressBar.setVisibility(View.GONE);
                statefulView.hide();
            }
            @Override
            public void onError(String result) throws Exception{
                // Any error ends the loading state. Only a "no_network" error shows a message.
                flag_loading = false;
                if (is_refreshing) {
                    is_refreshing = false;
                    // A refresh reset offset to 0, but arraylist is cleared only on success, so
                    // offset goes back to the number of rows still shown; with 40 rows loaded, the
                    // next page again starts at 40.
                    offset = arraylist.size();
                }
                swipeView.setRefreshing(false);
                loadingProgressBar.setVisibility(View.GONE);
                statefulView.hide();
                if (result.equals("no_network")) {
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

}
