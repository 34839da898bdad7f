/*
 * Shows a people list that switches between suggested users and paged search results for a term
 * that arrives by local broadcast. onCreateView builds the views, registers three local receivers
 * and loads the suggestions through getTopUser. The mainSearch receiver sets searchTerm and starts
 * search, and the list's scroll listener calls search again near the bottom to fetch the next
 * page. The fields offset, is_refreshing, flag_loading and all_loaded are shared by every path: a
 * new search resets them, each successful page advances offset by 20, and a page shorter than 20
 * rows ends paging. Login and logout broadcasts rerun whichever load is current.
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
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.StatefulView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUsersFragment extends Fragment {
    private View myFragmentView;
    private Activity act;
    private LinearLayout layout_empty_state;
    private StatefulView statefulView;

    /**
     * True from the moment a fresh search or reload starts until its first successful response;
     * that response clears arraylist before adding rows, and the scroll listener does not page
     * while it is set.
     */
    private boolean is_refreshing = false;
    /**
     * Guards against duplicate page requests: set before search is called and cleared in the
     * search success handler, its catch block and onError.
     */
    private boolean flag_loading = false;
    /**
     * Set once a search page returns fewer than 20 rows, which stops scroll paging until a new
     * search resets it to false.
     */
    private boolean all_loaded = false;

    private LinearLayout progress_container_load_more;
    private SwipeRefreshLayout swipeView;

    private ListView listview;
    private SearchUserListViewAdapter adapter;
    /**
     * Rows of the current search, accumulated across pages; each row is a map of string fields
     * copied from one JSON result object.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    /**
     * Suggested users, replaced on every successful getTopUser and shown again without a request
     * when the search term becomes empty.
     */
    private ArrayList<HashMap<String, String>> topUserArraylist;
    private RelativeLayout listFooterView;
    private LinearLayout searchingLoader;

    /**
     * Empty means no search is active: scroll paging is blocked and the login and logout receivers
     * reload suggestions instead of searching.
     */
    private String searchTerm = "";
    /**
     * Start position sent to the server; reset to 0 for a new search and raised by 20 after each
     * successful page, so after two pages it is 40.
     */
    private int offset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        myFragmentView = inflater.inflate(R.layout.activity_search, container, false);

        act = getActivity();

        // For Arabic the whole view is mirrored by rotating it 180 degrees around the Y axis,
        // applied only on API 17 or later.
        if( MainActivity.lang.equals("ar") ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                myFragmentView.setRotationY(180);
            }
        }

        statefulView = myFragmentView.findViewById(R.id.statefulView);

        swipeView = myFragmentView.findViewById(R.id.swipe_view);
        // Pull-to-refresh is turned off; reloads come from the broadcasts and the no-network retry
        // instead.
        swipeView.setEnabled(false);

        LinearLayout action_bar_header = myFragmentView.findViewById(R.id.action_bar_header);
        action_bar_header.setVisibility(View.GONE);

        layout_empty_state = myFragmentView.findViewById(R.id.layout_empty_state);
        ImageView empty_state_view_image = layout_empty_state.findViewById(R.id.empty_state_view_image);
        empty_state_view_image.setImageResource(R.drawable.empty_state_result);

        TextView empty_state_view_title = layout_empty_state.findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(getResources().getString(R.string.no_user_found));

        searchingLoader = myFragmentView.findViewById(R.id.searchingLoader);
        searchingLoader.setPadding(10, 10, 0, 0);

        // Create an empty adapter we will use to display the loaded data.
        arraylist = new ArrayList<>();
        topUserArraylist = new ArrayList<>();
        // This adapter is not attached to the list here; each response handler builds a new
        // adapter over its own list and sets it.
        adapter = new SearchUserListViewAdapter(getActivity().getBaseContext(), arraylist, getActivity());

        listview = myFragmentView.findViewById(R.id.listview_result);
        listview.setDividerHeight(0);
        listview.setPadding(0, 0, 0, 0);

        // The footer is added before any adapter is set on the list, which older platform versions
        // require for footer views.
        listFooterView = (RelativeLayout) inflater.inflate(R.layout.base_list_item_loading_footer, null);
        listview.addFooterView(listFooterView);

        progress_container_load_more = listFooterView.findViewById(R.id.progress_container_load_more);
        // Hidden until a search page comes back full, which suggests more rows remain.
        progress_container_load_more.setVisibility(View.GONE);

        searchingLoader = myFragmentView.findViewById(R.id.searchingLoader);

        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visible, int total) {
                // Fires when the last item is on screen; total counts the footer. Example: total
                // 21, visible 8, first 13 gives 13 <= 13, so the next page loads if a term is set,
                // rows exist and no request is pending or finished.
                if ((total - visible) <= first && total != 0
                        && Utils.checkInternetConnection(act)
                        && !searchTerm.equals("")
                        && !is_refreshing
                        && arraylist.size() > 0
                        && flag_loading == false
                        && all_loaded == false
                ) {
                    // Set before the request so the further onScroll calls that arrive during the
                    // same fling do not start a second request.
                    flag_loading = true;
                    search();
                }
            }
        });

        // Receive user-login status
        LocalBroadcastManager.getInstance(act).registerReceiver(
                userLogin, new IntentFilter("user-login"));

        LocalBroadcastManager.getInstance(act).registerReceiver(
                userLogout, new IntentFilter("user-logout"));

        LocalBroadcastManager.getInstance(act).registerReceiver(
                mainSearch, new IntentFilter("com.bizioenr.android.MainSearchActivity.searchuser"));

        // The first screen always shows suggestions; a search only starts once mainSearch delivers
        // a term.
        if( Utils.checkInternetConnection(getActivity()) ) {
            statefulView.showLoading();
            getTopUser();
        }else{
            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
            handleNoNetwork();
        }

        return myFragmentView;
    }

    @Override
    public void onDestroyView(){
        // Any exception from unregistering is swallowed so super.onDestroyView always runs.
        try {
            LocalBroadcastManager.getInstance(act).unregisterReceiver(mainSearch);
            LocalBroadcastManager.getInstance(act).unregisterReceiver(userLogin);
            LocalBroadcastManager.getInstance(act).unregisterReceiver(userLogout);
        }catch (Exception ignored){}
        super.onDestroyView();
    }

    private void search(){
        String api_url = PhotoFragment.ENDPOINT_APP + "search_people.php";
        // Only spaces are encoded after trimming; other characters are sent unchanged, so "john
        // doe " becomes "john%20doe".
        String searchText = searchTerm.trim().replaceAll(" ", "%20");

        Map<String, String> params = new HashMap<>();
        params.put(PhotoFragment.ACTION, "searchUser");
        params.put("q", searchText);
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put("offset", String.valueOf(offset));

        VolleyController
                .getInstance(act)
                .makeRequest(api_url, params, "search_user",null, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        ArrayList<HashMap<String, String>> data = new ArrayList<>();
                        JSONArray result = response.getJSONArray("result");
                        for(int i = 0; i < result.length(); i ++){
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject json = result.getJSONObject(i);

                            // Every row records the term it was fetched for.
                            map.put("query", searchTerm);
                            map.put("member_id", json.getString("member_id"));
                            map.put("member_uniqid", json.getString("member_uniqid"));
                            map.put("username", json.getString("username"));
                            map.put("fname", json.getString("fname"));
                            map.put("lname", json.getString("lname"));
                            map.put("avatar", json.getString("avatar"));
                            map.put("me_following", json.getString("me_following"));

                            data.add(map);
                        }
                        try {
                            // The first page of a fresh search replaces the old rows; later pages
                            // append to them.
                            if(is_refreshing){
                                arraylist.clear();
                                is_refreshing = false;
                            }

                            // Page size is taken as 20: for example, 7 rows hide the footer and
                            // mark the search complete, while exactly 20 keep paging open.
                            if(data.size() < 20){
                                progress_container_load_more.setVisibility(View.GONE);
                                all_loaded = true;
                            }else{
                                progress_container_load_more.setVisibility(View.VISIBLE);
                                all_loaded = false;
                            }

                            arraylist.addAll(data);

                            // Save scroll position before updating the list
                            int idx = listview.getFirstVisiblePosition();
                            View v = listview.getChildAt(0);
                            int top = v == null ? 0 : v.getTop() - listview.getPaddingTop();

                            // Create Adapter for SearchUser
                            adapter = new SearchUserListViewAdapter(getActivity(), arraylist, getActivity());
                            listview.setAdapter(adapter);

                            adapter.notifyDataSetChanged();

                            // Return scroll position to last item
                            listview.setSelectionFromTop(idx, top);
                            flag_loading = false;

                            // The empty state is only shown here, never hidden; mainSearch hides
                            // it before a new search.
                            if (adapter.isEmpty()) {
                                layout_empty_state.setVisibility(View.VISIBLE);
                            }

                            listview.setVisibility(View.VISIBLE);

                            // Offset advances only after the list update succeeded, so after a
                            // failure the next scroll asks for the same page again.
                            offset += 20;
                        }catch (Exception e){
                            // Clearing both flags lets the scroll listener retry paging after a
                            // failed update.
                            is_refreshing = false;
                            flag_loading = false;
                            e.printStackTrace();
                        }

                        searchingLoader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String result) throws Exception {
                        flag_loading = false;
                        searchingLoader.setVisibility(View.GONE);
                        listview.setVisibility(View.VISIBLE);
                        // Only the no_network result produces a toast; other errors just end the
                        // loading state silently.
                        if( result.equals("no_network") ) {
                            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Shows the no-network screen with a retry action: when the network is back it resets paging
     * state and reloads suggestions, otherwise it shows the toast again and leaves the screen in
     * place.
     */
    private void handleNoNetwork(){
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( Utils.checkInternetConnection(act) ) {
                    statefulView.showLoading();

                    offset = 0;
                    is_refreshing = true;
                    all_loaded = false;
                    flag_loading = true;

                    getTopUser();
                }else{
                    // Makes sure no refresh spinner remains on the disabled swipe layout.
                    swipeView.setRefreshing(false);
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fetches suggested users for the current member, replaces topUserArraylist with them, shows
     * them in the list and hides the stateful overlay; it never pages and ignores offset.
     */
    private void getTopUser(){
        String api_url = PhotoFragment.ENDPOINT_APP + "find_friends.php";

        Map<String, String> params = new HashMap<>();
        params.put(PhotoFragment.ACTION, "getSuggestedUsers");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);

        VolleyController
                .getInstance(act)
                .makeRequest(api_url, params, "top_user",null, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        ArrayList<HashMap<String, String>> data = new ArrayList<>();
                        JSONArray result = response.getJSONArray("result");
                        for(int i = 0; i < result.length(); i ++){
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject json = result.getJSONObject(i);

                            // Holds the current term, normally empty since suggestions load when
                            // no search is active.
                            map.put("query", searchTerm);
                            map.put("member_id", json.getString("member_id"));
                            map.put("member_uniqid", json.getString("member_uniqid"));
                            map.put("username", json.getString("username"));
                            map.put("fname", json.getString("fname"));
                            map.put("lname", json.getString("lname"));
                            map.put("avatar", json.getString("avatar"));
                            map.put("me_following", json.getString("me_following"));

                            data.add(map);
                        }

                        try {
                            topUserArraylist.clear();
                            topUserArraylist.addAll(data);

                            // Save scroll position before updating the list
                            int idx = listview.getFirstVisiblePosition();
                            View v = listview.getChildAt(0);

                            int top = v == null ? 0 : v.getTop() - listview.getPaddingTop();

                            // Create Adapter for SearchUser
                            adapter = new SearchUserListViewAdapter(getActivity(), topUserArraylist, getActivity());
                            listview.setAdapter(adapter);

                            adapter.notifyDataSetChanged();

                            // Return scroll position to last item
                            listview.setSelectionFromTop(idx, top);

                            is_refreshing = false;

                            if (adapter.isEmpty()) {
                                layout_empty_state.setVisibility(View.VISIBLE);
                            }

                            listview.setVisibility(View.VISIBLE);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        searchingLoader.setVisibility(View.GONE);
                        // The overlay is hidden only on success; after an error it stays as it
                        // was.
                        statefulView.hide();
                    }

                    @Override
                    public void onError(String result) throws Exception {
                        if( result.equals("no_network") ) {
                            // The full no-network screen replaces the list only when no search
                            // rows exist; otherwise only the toast is shown.
                            if( arraylist.size() == 0 ) {
                                handleNoNetwork();
                            }
                            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * After a login, with network available, a non-empty term restarts the search from offset 0
     * and replaces its rows; with no term the suggestions reload behind the loading overlay.
     */
    private BroadcastReceiver userLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if( Utils.checkInternetConnection(context) ) {
                if( !searchTerm.equals("") ) {
                    offset = 0;
                    is_refreshing = true;
                    all_loaded = false;
                    flag_loading = true;

                    search();
                }else{
                    statefulView.showLoading();
                    getTopUser();
                }
            }
        }
    };

    /**
     * Same reload rule as userLogin, except that suggestions reload without first showing the
     * loading overlay.
     */
    private BroadcastReceiver userLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if( Utils.checkInternetConnection(context) ) {
                if( !searchTerm.equals("") ) {
                    offset = 0;
                    is_refreshing = true;
                    all_loaded = false;
                    flag_loading = true;

                    search();
                }else{
                    getTopUser();
                }
            }
        }
    };

    /**
     * Handles a search request carrying the extras doSearch, forceSearch and searchTerm. A term
     * different from the current one always switches the screen to the searching loader; the same
     * term is acted on only when forceSearch is set. Any exception thrown while handling the
     * intent is discarded by the catch at the end.
     */
    private BroadcastReceiver mainSearch = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            try {
                if (Utils.checkInternetConnection(context)) {
                    Boolean doSearch = intent.getBooleanExtra("doSearch", false);
                    Boolean forceSearch = intent.getBooleanExtra("forceSearch", false);

                    String intentSearchTerm = intent.getStringExtra("searchTerm");

                    if( !intentSearchTerm.equals(searchTerm) ) {
                        // The footer is shown while a new search is pending; the first response
                        // hides it again when fewer than 20 rows come back.
                        progress_container_load_more.setVisibility(View.VISIBLE);
                        layout_empty_state.setVisibility(View.GONE);
                        listview.setVisibility(View.GONE);
                        searchingLoader.setVisibility(View.VISIBLE);
                        if (doSearch) {
                            searchTerm = intent.getStringExtra("searchTerm");
                            // A non-empty term starts a fresh search from offset 0 with
                            // is_refreshing set, so its first page replaces the old results.
                            if(searchTerm.length() > 0) {
                                if (doSearch) {
                                    offset = 0;
                                    is_refreshing = true;
                                    all_loaded = false;
                                    flag_loading = true;

                                    search();
                                }
                            }else{
                                // An empty term sets searchTerm to "" and redisplays the cached
                                // suggestions without a network request; scroll paging stops
                                // because the term is empty.
                                progress_container_load_more.setVisibility(View.GONE);
                                searchingLoader.setVisibility(View.GONE);
                                listview.setVisibility(View.VISIBLE);

                                adapter = new SearchUserListViewAdapter(getActivity(), topUserArraylist, getActivity());
                                listview.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }else if( forceSearch ){
                        layout_empty_state.setVisibility(View.GONE);
                        listview.setVisibility(View.GONE);
                        searchingLoader.setVisibility(View.VISIBLE);
                        if (doSearch) {
                            searchTerm = intent.getStringExtra("searchTerm");
                            if(searchTerm.length() > 0) {
                                if (doSearch) {
                                    offset = 0;
                                    is_refreshing = true;
                                    all_loaded = false;
                                    flag_loading = true;

                                    search();
                                }
                            }else{
                                searchingLoader.setVisibility(View.GONE);
                                progress_container_load_more.setVisibility(View.GONE);
                                listview.setVisibility(View.VISIBLE);

                                // Clearing the term here also restores the cached suggestions,
                                // again without contacting the server.
                                adapter = new SearchUserListViewAdapter(getActivity(), topUserArraylist, getActivity());
                                listview.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }catch (Exception e){}
        }
    };
}
