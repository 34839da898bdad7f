/*
 * Shows a scrollable list of companies. It starts with a server-ranked company list and switches
 * to search results when search broadcasts arrive. onCreateView builds the list with a title
 * header and a loading footer, registers four local broadcast receivers and, when connected, asks
 * getTopCompany for the first page; search handles queries. Both requests post a form map through
 * VolleyController. On success each JSON result becomes a HashMap row, appended to arraylist
 * (search, pages of 50) or nearByArraylist (top list, pages of 20), and a new ListViewAdapter is
 * set while keeping the scroll position. Shared flags pace the calls: is_refreshing makes the next
 * response replace rather than append, flag_loading blocks another page request until a callback
 * clears it, and all_loaded / all_nearby_loaded stop paging after a short page.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.StatefulView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCompanyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Start at 0 and are read from the fragment arguments in onCreateView, then replaced by
     * getUserGPS. Both request methods send them as strings, for example 0.0 when no location is
     * known.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Static, so every instance of this fragment shares one current query. The empty string means
     * top-list mode, which the scroll listener checks before paging getTopCompany. It is also
     * passed as coName when the user opens AddCompanyActivity.
     */
    static String searchTerm = "";
    private ListViewAdapter adapter;
    private ListView searchResults;
    private TextView no_result_found;
    private TextView sectionTitleLabel;
    /**
     * Rows of the current search results, one map per company. The search success callback clears
     * it first when is_refreshing is set, otherwise it appends the new page.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    /**
     * Rows of the top company list. showEmptyView shows this list again when the search term is
     * cleared, so it outlives any search.
     */
    private ArrayList<HashMap<String, String>> nearByArraylist;
    static String QUERY = "query";
    /**
     * Set to true before a request whose response must replace the list instead of appending to
     * it. Whichever success callback runs next clears the matching list and resets this flag.
     */
    private boolean is_refreshing = false;
    private boolean all_nearby_loaded = false;
    private boolean all_loaded = false;
    /**
     * Guard against duplicate page requests: set before a request and cleared in every success and
     * error path of both callbacks.
     */
    private boolean flag_loading = false;
    private GPSTracker gps;
    /**
     * Public and static. This class only ever sets it to true, in getUserGPS, once a non-zero
     * latitude has been read.
     */
    public static boolean isGPSEnabled = false;
    private LinearLayout searchingLoader;
    private LinearLayout progress_container_load_more;
    private LinearLayout layout_empty_state;
    private TextView empty_state_view_title;
    private TextView empty_state_view_subtitle;
    private Button empty_state_view_button_2;
    private Activity act;
    private RelativeLayout listFooterView;
    private SwipeRefreshLayout swipeView;
    private StatefulView statefulView;
    /**
     * Start index of the next search page. It rises by 50 after each successful page and returns
     * to 0 when a new search or a refresh begins.
     */
    private int offset = 0;
    /**
     * Start index of the next top-list page. It rises by 20 after each successful page and is
     * reset to 0 in onRefresh.
     */
    private int nearby_offset = 0;
    /**
     * Suggestion context sent with each search request. mainSearch sets these three values from
     * suggestion extras and clears them when the incoming term differs from the current one.
     */
    private String sugg_id = "";
    private String type = "";
    private String type_id = "";
    /**
     * Static and set to "main" in onCreateView. It is copied into every row map and into the
     * AddCompanyActivity intent.
     */
    private static String source;
    /**
     * Title from the last top-list response that carried a non-empty section_title. showEmptyView
     * uses it to restore the header label when switching back from search results.
     */
    private String topSectionTitle = "";

    private View myFragmentView;

    /**
     * Builds the view and wires the list, the empty state and the receivers, then starts the first
     * top-list load. Each call registers the receivers again, which is why onDestroyView
     * unregisters all four.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.activity_search, container, false);

        act = getActivity();

        // Mirrors the whole layout horizontally when the app language is "ar", but only on API 17
        // or later.
        if(MainActivity.lang.equals("ar") && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            myFragmentView.setRotationY(180);
        }

        statefulView = (StatefulView)myFragmentView.findViewById(R.id.statefulView);

        // getArguments() must not be null here, so the fragment has to be created with an
        // arguments bundle. Missing lat or lng keys fall back to 0.0.
        latitude = getArguments().getDouble("lat", 0.0);
        longitude = getArguments().getDouble("lng", 0.0);


        if (latitude > 0){
            Utils.checkInternetConnection(act);

        }

        swipeView = (SwipeRefreshLayout) myFragmentView.findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);

        // The fragment hides the layout's own header bar.
        LinearLayout action_bar_header = (LinearLayout) myFragmentView.findViewById(R.id.action_bar_header);
        action_bar_header.setVisibility(View.GONE);

        source = "main";

        arraylist = new ArrayList<HashMap<String, String>>();
        nearByArraylist = new ArrayList<HashMap<String, String>>();


        searchResults = (ListView) myFragmentView.findViewById(R.id.listview_result);
        searchResults.setPadding(0, 0, 0, 0);
        // The list gets no adapter yet: an adapter is only set in showEmptyView or in a success
        // callback. The header and footer below are therefore added before any setAdapter call,
        // which older ListView versions require.
        adapter = new ListViewAdapter(act.getBaseContext(), arraylist, act);

        layout_empty_state = (LinearLayout) myFragmentView.findViewById(R.id.layout_empty_state);

        // Wrapper that becomes list position 0 and holds the section title. firstVisibleItem and
        // setSelection(0) both count this header.
        LinearLayout headerView = new LinearLayout(act);
        headerView.setBackgroundColor(act.getResources().getColor(R.color.grid_bg));
        headerView.setOrientation(LinearLayout.VERTICAL);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        sectionTitleLabel = (TextView) act.getLayoutInflater().inflate(R.layout.layout_title,null);
        sectionTitleLabel.setBackgroundColor(act.getResources().getColor(R.color.grid_bg));
        sectionTitleLabel.setVisibility(View.GONE);

        headerView.addView(sectionTitleLabel);

        searchResults.addHeaderView(headerView);

        // The loading footer counts toward totalItemCount in onScroll, so reaching it is what
        // triggers the next page.
        listFooterView  = (RelativeLayout) inflater.inflate(R.layout.base_list_item_loading_footer, null);
        searchResults.addFooterView(listFooterView);

        searchingLoader = (LinearLayout) myFragmentView.findViewById(R.id.searchingLoader);
        searchingLoader.setPadding(10, 10, 0, 0);

        // Empty state view
        ImageView empty_state_view_image = (ImageView) layout_empty_state.findViewById(R.id.empty_state_view_image);
        empty_state_view_image.setImageResource(R.drawable.empty_state_result);

        empty_state_view_title = (TextView) layout_empty_state.findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(getResources().getString(R.string.no_result_found));

        empty_state_view_subtitle = (TextView) layout_empty_state.findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_subtitle.setText(getResources().getString(R.string.are_we_missing_something));
        empty_state_view_subtitle.setVisibility(View.VISIBLE);

        empty_state_view_button_2 = (Button) layout_empty_state.findViewById(R.id.empty_state_view_button_2);
        empty_state_view_button_2.setVisibility(View.VISIBLE);
        empty_state_view_button_2.setText(getResources().getString(R.string.suggest_business_to_add));

        progress_container_load_more = (LinearLayout) myFragmentView.findViewById(R.id.progress_container_load_more);
        progress_container_load_more.setVisibility(View.GONE);

        no_result_found = (TextView) myFragmentView.findViewById(R.id.no_result_found);

        // Initial state before any data arrives: list hidden, empty layout visible with the
        // "company list empty" subtitle, and no title or button. The connected branch at the end
        // of this method hides this layout again.
        searchResults.setVisibility(View.GONE);
        layout_empty_state.setVisibility(View.VISIBLE);

        empty_state_view_title.setVisibility(View.GONE);
        empty_state_view_subtitle.setText(getResources().getString(R.string.company_list_empty_text));
        empty_state_view_button_2.setVisibility(View.GONE);

        String text = act.getResources().getString(R.string.no_result_message_add_business);
        String textToClick = act.getResources().getString(R.string.tab_to_add_a_biz);

        // textToClick must occur in text; otherwise start is -1 and setSpan throws. The span runs
        // from the first occurrence to the end of the last one. For example, with text "Can't find
        // it? Tap here" and textToClick "Tap here", start is 15 and end is 23.
        int start = text.indexOf(textToClick);
        int end = text.lastIndexOf(textToClick) + textToClick.length();

        SpannableStringBuilder spannable = new SpannableStringBuilder(text);

        // Guests are sent to LoginActivity. Signed-in users open AddCompanyActivity with the
        // current searchTerm as the company name, the same as the empty-state button below.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (Utils.isGuest()) {
                    Intent intent = new Intent(act, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Intent AddCompany = new Intent(act, AddCompanyActivity.class);
                    AddCompany.putExtra("coName", searchTerm);
                    AddCompany.putExtra("source", source);
                    startActivity(AddCompany);
                }
            }
        };

        spannable.setSpan(clickableSpan, start, end, 0);


        // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan.
        no_result_found.setMovementMethod(LinkMovementMethod.getInstance());
        no_result_found.setText(spannable, TextView.BufferType.SPANNABLE);
        no_result_found.setVisibility(View.VISIBLE);

        empty_state_view_button_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Utils.isGuest()) {
                    Intent intent = new Intent(act, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Intent AddCompany = new Intent(act, AddCompanyActivity.class);
                    AddCompany.putExtra("coName", searchTerm);
                    AddCompany.putExtra("source", source);
                    startActivity(AddCompany);
                }

            }
        });

        // Register mainSearch to receive messages.
        LocalBroadcastManager.getInstance(act).registerReceiver(mainSearch,
                new IntentFilter("com.bizioenr.android.MainSearchActivity.search"));

        // Register nearbyReceiver to receive messages.
        LocalBroadcastManager.getInstance(act).registerReceiver(nearbyReceiver,
                new IntentFilter("com.selronex.android.MainSearchActivity.nearby"));

        // Register changeCountryBroadcast to receive messages.
        LocalBroadcastManager.getInstance(act).registerReceiver(changeCountryBroadcast,
                new IntentFilter("changeCountryBroadcast"));

        // Register searchSuggestion to receive messages of search suggestion
        LocalBroadcastManager.getInstance(act).registerReceiver(searchSuggestion,
                new IntentFilter("searchSuggestion"));

        // Fires when the last row, including the footer, is on screen, i.e. firstVisibleItem +
        // visibleItemCount >= totalItemCount. flag_loading is set before each request and cleared
        // in the response callbacks, so at most one page request is in flight.
        searchResults.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                /*if the end of the list is reached, begin appending */
                if ((totalItemCount - visibleItemCount <= firstVisibleItem) && (totalItemCount != 0)) {
                    /*so we don't fire extra requests to server before we get a callback from current request*/
                    if (Utils.checkInternetConnection(act)) {
                        // Search paging only starts once a first page has produced rows. The
                        // request uses the offset left by the previous successful page.
                        if (arraylist.size()>0 && !is_refreshing && !flag_loading && !all_loaded) {
                            is_refreshing = false;
                            flag_loading = true;
                            search(searchTerm);
                        }

                        // Because the search branch above sets flag_loading first, this top-list
                        // branch is skipped in any callback where search paging just fired.
                        if (searchTerm.equals("") && nearByArraylist.size()>0 && !is_refreshing && !flag_loading && !all_nearby_loaded) {
                            is_refreshing = false;
                            flag_loading = true;
                            getTopCompany();
                        }
                    }

                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

        });

        // When connected, the loading state replaces the empty layout and the first top page is
        // requested with nearby_offset 0. When not connected, a no-network view with a retry
        // action is shown.
        if (Utils.checkInternetConnection(act)) {
            statefulView.showLoading();
            layout_empty_state.setVisibility(View.GONE);

            getTopCompany();
        } else {
            handleNoNetwork();
            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
        }

        return myFragmentView;
    }

    /**
     * Reloads the current mode from the first page. It resets both offsets and both done flags,
     * reads GPS again so the request carries fresh coordinates, and sets is_refreshing so the
     * response replaces the list.
     */
    @Override
    public void onRefresh() {
        swipeView.setRefreshing(true);

        // Let's sync the feed
        if (Utils.checkInternetConnection(getActivity())) {
            getUserGPS();
            all_loaded = false;
            is_refreshing = true;
            flag_loading = true;
            all_nearby_loaded = false;

            offset=0;
            nearby_offset=0;

            // A non-empty term re-runs the search; an empty term reloads the top list.
            if(!searchTerm.equals("")){
                layout_empty_state.setVisibility(View.GONE);

                search(searchTerm);
            } else {
                layout_empty_state.setVisibility(View.GONE);

                getTopCompany();
            }
        }else{
            // Without a network the spinner has to be stopped here, because no callback will run
            // to stop it.
            swipeView.setRefreshing(false);
            Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles search broadcasts. The extras are searchTerm (required, because equals is called on
     * it), an optional sugg_id / type / type_id, doSearch and forceSearch. A new term is only
     * stored and searched when doSearch is set; the same term is searched again only when
     * forceSearch is set.
     */
    private BroadcastReceiver mainSearch = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A different term drops the previous suggestion context, so a new query is not sent
            // with an old sugg_id.
            if(!intent.getStringExtra("searchTerm").equals(searchTerm)){
                sugg_id = "";
                type = "";
                type_id = "";
            }

            // Position 0 is the header, so this scrolls to the very top.
            if (intent.hasExtra("sugg_id")){
                searchResults.setSelection(0);

                sugg_id = intent.getStringExtra("sugg_id");
                type = intent.getStringExtra("type");
                type_id = intent.getStringExtra("type_id");

                // For type_id "-2" this branch stores the term, resets the top-list paging state,
                // shows the searching loader and refreshes GPS. It then returns before the
                // doSearch handling and starts no request.
                if(type_id.equals("-2")){
                    if (Utils.checkInternetConnection(context)) {
                        searchTerm = intent.getStringExtra("searchTerm");

                        layout_empty_state.setVisibility(View.GONE);
                        searchingLoader.setVisibility(View.VISIBLE);
                        searchResults.setVisibility(View.GONE);

                        searchTerm = intent.getStringExtra("searchTerm");

                        all_nearby_loaded = false;
                        is_refreshing = true;

                        offset = 0;

                        getUserGPS();
                    }
                    return;
                }
            }

            // Both extras default to false when absent.
            Boolean doSearch = intent.getBooleanExtra("doSearch", false);
            Boolean forceSearch = intent.getBooleanExtra("forceSearch", false);

                // Different term: the list is first shown with the loader, then hidden again below
                // if a search actually runs.
                if(!intent.getStringExtra("searchTerm").equals(searchTerm)){

                    searchingLoader.setVisibility(View.VISIBLE);
                    searchResults.setVisibility(View.VISIBLE);

                    // Only doSearch stores the new term. Without it searchTerm stays unchanged, so
                    // the next broadcast is still compared against the old term.
                    if(doSearch) {

                        searchResults.setVisibility(View.GONE);
                        searchTerm = intent.getStringExtra("searchTerm");

                        // A non-empty term resets search paging and requests the first page of 50.
                        // An empty term falls back to showEmptyView, which puts the top list back.
                        if (searchTerm.length()>0) {
                            try {
                                if (Utils.checkInternetConnection(context)) {
                                    getUserGPS();

                                    layout_empty_state.setVisibility(View.GONE);
                                    all_loaded = false;
                                    is_refreshing = true;
                                    offset = 0;
                                    flag_loading = true;

                                    search(searchTerm);
                                }
                            } catch (Exception e) {
                            }
                        }
                        else {
                            if (intent.getStringExtra("searchTerm").equals("")) {
                                showEmptyView();
                            }
                            searchingLoader.setVisibility(View.GONE);

                            try {
                                // Keeps the list visible when the adapter has rows, for example
                                // after showEmptyView has swapped in the top list.
                                if (!adapter.isEmpty()) {
                                    searchingLoader.setVisibility(View.GONE);
                                    searchResults.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    else {
                        searchingLoader.setVisibility(View.GONE);

                        if (intent.getStringExtra("searchTerm").equals("")) {
                            showEmptyView();
                        }
                    }

                }
                else {
                    // when search Term remain the same as previous don't execute the search function again

                    searchingLoader.setVisibility(View.GONE);

                    // Only if it's forced, search again
                    if (forceSearch) {
                        // Same term, but forced: the query is sent again with the current
                        // suggestion context, because it was not cleared above.
                        searchingLoader.setVisibility(View.VISIBLE);
                        searchResults.setVisibility(View.GONE);
                        searchTerm = intent.getStringExtra("searchTerm");

                        if (searchTerm.length()>0)
                        {
                            try {
                                if (Utils.checkInternetConnection(context)) {
                                    getUserGPS();
                                    layout_empty_state.setVisibility(View.GONE);

                                    is_refreshing = true;
                                    offset = 0;
                                    all_loaded = false;
                                    flag_loading = true;

                                    search(searchTerm);
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            searchingLoader.setVisibility(View.GONE);

                            try{
                                if(! adapter.isEmpty()){
                                    searchingLoader.setVisibility(View.GONE);
                                    searchResults.setVisibility(View.VISIBLE);
                                }
                            } catch(Exception e){
                            }
                        }
                    }
                }

        }
    };

    private BroadcastReceiver nearbyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


        }
    };

    /**
     * Clears the search rows and shows the top list again when there is one; otherwise it shows
     * the plain empty state. An empty adapter is set first so search rows vanish even when the top
     * list is empty.
     */
    private void showEmptyView() {
        arraylist.clear();
        adapter = new ListViewAdapter(act.getBaseContext(), arraylist, act);
        searchResults.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        if (nearByArraylist.size() > 0) {
            searchResults.setVisibility(View.VISIBLE);
            layout_empty_state.setVisibility(View.GONE);
            // Publishes the top list to DataResult again, so it replaces the search rows stored
            // there.
            DataResult.getInstance().setCompanyData(nearByArraylist);
            adapter = new ListViewAdapter(act.getBaseContext(), nearByArraylist, act);
            searchResults.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if (!topSectionTitle.equals("")) {
                sectionTitleLabel.setVisibility(View.VISIBLE);
                sectionTitleLabel.setText(topSectionTitle);
            } else {
                sectionTitleLabel.setVisibility(View.GONE);
            }
        } else {
            searchResults.setVisibility(View.GONE);
            layout_empty_state.setVisibility(View.VISIBLE);

            empty_state_view_title.setVisibility(View.GONE);
            empty_state_view_subtitle.setText(getResources().getString(R.string.company_list_empty_text));
            empty_state_view_button_2.setVisibility(View.GONE);
        }
    }

    /**
     * A country change reloads everything just as a swipe refresh does.
     */
    private BroadcastReceiver changeCountryBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRefresh();
        }
    };

    /**
     * Stores the chosen suggestion id and resets search paging, but starts no request itself.
     * flag_loading stays true until some request callback clears it, so scroll paging stays
     * blocked until then.
     */
    private BroadcastReceiver searchSuggestion = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sugg_id = intent.getStringExtra("sugg_id");

            is_refreshing = true;
            offset = 0;
            all_loaded = false;
            flag_loading = true;
        }
    };


    /**
     * Unregisters from the same activity-bound manager used for registration in onCreateView.
     */
    @Override
    public void onDestroyView() {
        // Unregister the receivers
        try {
            LocalBroadcastManager.getInstance(act).unregisterReceiver(mainSearch);
            LocalBroadcastManager.getInstance(act).unregisterReceiver(nearbyReceiver);
            LocalBroadcastManager.getInstance(act).unregisterReceiver(changeCountryBroadcast);
            LocalBroadcastManager.getInstance(act).unregisterReceiver(searchSuggestion);
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    /**
     * Reads the device location synchronously, so callers that run it just before a request send
     * the new coordinates. If no location is available, or an exception occurs, the previous
     * latitude and longitude stay as they were. The tracker is always stopped and dropped after
     * one read.
     */
    private void getUserGPS() {
        try {
            gps = new GPSTracker(act);

            // Check if GPS enabled
            if (gps.canGetLocation()) {
                latitude = gps.getLatitude();
                longitude = gps.getLongitude();

                if (latitude != 0){
                    isGPSEnabled = true;
                }

                gps.stopUsingGPS();
                gps = null;
            } else {
                // Can't get user's current location
                gps.stopUsingGPS();
                gps = null;
            }
        }catch (Exception e){

        }
    }

    /**
     * The retry action sets is_refreshing, so a successful response replaces nearByArraylist
     * instead of appending to it. Without a network it only stops the spinner and shows a toast.
     */
    private void handleNoNetwork(){
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.checkInternetConnection(act)){
                    statefulView.showLoading();
                    offset = 0;
                    is_refreshing = true;
                    all_loaded = false;
                    flag_loading = true;

                    getTopCompany();
                }else{
                    swipeView.setRefreshing(false);
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Requests one page of 50 search results starting at offset. The server receives the trimmed
     * query, while each row stores q as it was passed.
     */
    private void search(final String q) {

        String url = PhotoFragment.ENDPOINT_APP + "search_companies.php";

        Map<String, String> map = new HashMap<>();
        map.put(PhotoFragment.ACTION,"search");
        map.put("q",q.trim());
        map.put("sugg_id",sugg_id);
        map.put("type",type);
        map.put("type_id",type_id);
        map.put(PhotoFragment.USERLAT, String.valueOf(latitude));
        map.put(PhotoFragment.USERLNG, String.valueOf(longitude));
        map.put(PhotoFragment.COUNTRYCODE, MainActivity.countryCode);
        map.put("offset",String.valueOf(offset));

        VolleyController.getInstance(act).makeRequest(url, map, "search_company", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {

                ArrayList<HashMap<String, String>> arraylistTemp = new ArrayList<HashMap<String, String>>();
                // getString and getJSONArray throw JSONException when a key is missing. That
                // happens here before any list or flag is changed.
                JSONArray resultArray = response.getJSONArray("result");

                //section title
                if (response.getString("section_title")!=null) {
                    if (!response.getString("section_title").equals("")) {
                        System.out.println("section_title visible");
                        sectionTitleLabel.setVisibility(View.VISIBLE);
                        sectionTitleLabel.setText(response.getString("section_title"));
                    } else {
                        System.out.println("section_title hidden");
                        sectionTitleLabel.setVisibility(View.GONE);
                    }
                } else {
                    sectionTitleLabel.setVisibility(View.GONE);
                }

                // Every listed key must be present in each result, except has_delivery, which is
                // checked with has(). The response keys uniqID and hm are stored under uniqid and
                // has_menu.
                for (int i = 0; i < resultArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject j = resultArray.getJSONObject(i);

                    map.put("source", source);
                    map.put("query", q);
                    map.put("comp_id", j.getString("comp_id"));
                    map.put("rating", j.getString("rating"));
                    map.put("coName", j.getString("coName"));
                    map.put("uniqid", j.getString("uniqID"));
                    map.put("comp_lat", j.getString("comp_lat"));
                    map.put("comp_lng", j.getString("comp_lng"));
                    map.put("tel", j.getString("tel"));
                    map.put("tel2", j.getString("tel2"));
                    map.put("categories", j.getString("categories"));
                    map.put("parent_icons", j.getString("parent_icons"));
                    map.put("image", j.getString("image"));
                    map.put("location", j.getString("location"));
                    map.put("noPhoto", j.getString("noPhoto"));
                    map.put("noRev", j.getString("noRev"));
                    map.put("distance", j.getString("distance"));
                    map.put("offer", j.getString("offer"));
                    map.put("offer_item_text", j.getString("offer_item_text"));
                    map.put("has_menu", j.getString("hm"));
                    map.put("mid", j.getString("mid"));
                    map.put("has_order", j.getString("has_order"));
                    map.put("order_online_title", j.getString("order_online_title"));
                    map.put("order_online_subtitle", j.getString("order_online_subtitle"));
                    map.put("order_online_discount",j.getString("order_online_discount"));
                    map.put("company_stats", j.getString("company_stats"));
                    if (j.has("has_delivery"))
                        map.put("has_delivery", j.getString("has_delivery"));
                    arraylistTemp.add(map);
                }

                swipeView.setRefreshing(false);

                try {
                    // A new search or a refresh replaces the old rows; a paging request appends to
                    // them.
                    if (is_refreshing) {
                        arraylist.clear();
                        is_refreshing = false;
                    }

                    arraylist.addAll(arraylistTemp);
                    if(offset < 60) // only the first pages are stored in DataResult
                        DataResult.getInstance().setCompanyData(arraylist);

                    no_result_found.setVisibility(View.GONE);
                    progress_container_load_more.setVisibility(View.VISIBLE);
                    searchingLoader.setVisibility(View.GONE);
                    listFooterView.setVisibility(View.VISIBLE);

                    // Fewer than 50 rows marks the last page. For example, pages of 50, 50 and 23
                    // leave offset at 150 with all_loaded set. If the final page holds exactly 50
                    // rows, one more request returns fewer rows and only then ends paging.
                    if (arraylistTemp.size() < 50) {
                        all_loaded = true;
                        no_result_found.setVisibility(View.VISIBLE);
                        progress_container_load_more.setVisibility(View.GONE);
                    }

                    flag_loading = false;

                    // Save scroll position
                    int index = searchResults.getFirstVisiblePosition();
                    View v = searchResults.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop() - searchResults.getPaddingTop());

                    adapter = new ListViewAdapter(act.getBaseContext(), arraylist, act);

                    if (arraylist.size() > 0) {
                        searchResults.setVisibility(View.VISIBLE);
                    }

                    searchResults.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    // Restore scroll position
                    searchResults.setSelectionFromTop(index, top);

                    // No rows after a search shows the "missing something" empty state with its
                    // title and the suggest button, and closes the keyboard.
                    if (adapter.isEmpty()) {
                        searchResults.setVisibility(View.GONE);
                        layout_empty_state.setVisibility(View.VISIBLE);

                        empty_state_view_title.setVisibility(View.VISIBLE);
                        empty_state_view_subtitle.setText(getResources().getString(R.string.are_we_missing_something));
                        empty_state_view_button_2.setVisibility(View.VISIBLE);

                        Utils.hideKeyboard(act);
                    } else {
                        searchResults.setVisibility(View.VISIBLE);
                        layout_empty_state.setVisibility(View.GONE);
                    }

                    // The offset only advances after a successful page, so a failed request leaves
                    // it unchanged and the next scroll asks for the same page again.
                    offset += 50;

                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                searchingLoader.setVisibility(View.GONE);
                statefulView.hide();
            }

            @Override
            public void onError(String error) throws Exception {
                // Clearing flag_loading lets the next scroll try again. Only the "no_network"
                // error shows a toast; other errors are silent.
                flag_loading = false;
                swipeView.setRefreshing(false);
                searchingLoader.setVisibility(View.GONE);
                // Only a missing network shows a toast.
                if (error.equals("no_network")) {

                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Requests one page of 20 top-list companies starting at nearby_offset, with an empty category
     * id. Its rows go to nearByArraylist and replace whatever the list showed before.
     */
    private void getTopCompany() {

        String url = PhotoFragment.ENDPOINT_APP + "get_company_list.php";

        Map<String, String> map = new HashMap<>();
        map.put(PhotoFragment.ACTION,"getCompanyList");
        map.put(PhotoFragment.TYPE,"getNewBiz");
        map.put(PhotoFragment.USERLAT,String.valueOf(latitude));
        map.put(PhotoFragment.USERLNG,String.valueOf(longitude));
        map.put(PhotoFragment.COUNTRYCODE,MainActivity.countryCode);
        map.put(PhotoFragment.CATID, String.valueOf(""));
        map.put(PhotoFragment.OFFSET, String.valueOf(nearby_offset));
        map.put("source", "search_tab");

        VolleyController.getInstance(act).makeRequest(url, map, "top_company", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                ArrayList<HashMap<String, String>> arraylistTemp = new ArrayList<HashMap<String, String>>();
                JSONArray resultArray = response.getJSONArray("result");

                //section title
                if (response.getString("section_title")!=null) {
                    if (!response.getString("section_title").equals("")) {
                        topSectionTitle = response.getString("section_title");
                        sectionTitleLabel.setVisibility(View.VISIBLE);
                        sectionTitleLabel.setText(response.getString("section_title"));
                    } else {
                        sectionTitleLabel.setVisibility(View.GONE);
                    }
                } else {
                    sectionTitleLabel.setVisibility(View.GONE);
                }

                // An empty result array leaves both lists as they were and ends top-company paging.
                if (resultArray.length()>0) {
                    for (int i = 0; i < resultArray.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        JSONObject j = resultArray.getJSONObject(i);

                        map.put("source", source);
                        map.put("comp_id", j.getString("comp_id"));
                        map.put("rating", j.getString("rating"));
                        map.put("coName", j.getString("coName"));
                        map.put("uniqid", j.getString("uniqID"));
                        map.put("comp_lat", j.getString("comp_lat"));
                        map.put("comp_lng", j.getString("comp_lng"));
                        map.put("tel", j.getString("tel"));
                        map.put("tel2", j.getString("tel2"));
                        map.put("categories", j.getString("categories"));
                        map.put("parent_icons", j.getString("parent_icons"));
                        map.put("image", j.getString("image"));
                        map.put("noPhoto", j.getString("noPhoto"));
                        map.put("noRev", j.getString("noRev"));
                        map.put("distance", j.getString("distance"));
                        map.put("location", j.getString("location"));
                        map.put("offer", j.getString("offer"));
                        map.put("offer_item_text", j.getString("offer_item_text"));
                        map.put("has_menu", j.getString("hm"));
                        map.put("mid", j.getString("mid"));

                        // offer_info is read only when offer is "1", so rows for other values have
                        // no offer_info key.
                        if (j.getString("offer").equals("1")) {
                            map.put("offer_info", j.getString("offer_info"));
                        }

                        map.put("has_order", j.getString("has_order"));
                        map.put("order_online_title", j.getString("order_online_title"));
                        map.put("order_online_subtitle", j.getString("order_online_subtitle"));
                        map.put("order_online_discount", j.getString("order_online_discount"));
                        map.put("company_stats", j.getString("company_stats"));

                        if (j.has("has_delivery"))
                            map.put("has_delivery", j.getString("has_delivery"));

                        arraylistTemp.add(map);
                    }

                    statefulView.hide();
                    swipeView.setRefreshing(false);

                    try {
                        layout_empty_state.setVisibility(View.GONE);
                        listFooterView.setVisibility(View.VISIBLE);

                        no_result_found.setVisibility(View.GONE);
                        progress_container_load_more.setVisibility(View.VISIBLE);
                        searchingLoader.setVisibility(View.GONE);

                        // Also consumes is_refreshing, the same flag the search callback uses.
                        if (is_refreshing) {
                            nearByArraylist.clear();
                            is_refreshing = false;
                        }
                        flag_loading = false;

                        // Fewer than 20 rows ends top-list paging. For example, pages of 20 and
                        // then 7 leave nearby_offset at 40 with all_nearby_loaded set.
                        if (arraylistTemp.size() < 20) {
                            no_result_found.setVisibility(View.VISIBLE);
                            progress_container_load_more.setVisibility(View.GONE);
                            all_nearby_loaded = true;
                        }

                        nearByArraylist.addAll(arraylistTemp);
                        if(nearby_offset < 60) // only the first pages are stored in DataResult
                            DataResult.getInstance().setCompanyData(nearByArraylist);

                        if (nearByArraylist.size() > 0) {
                            searchResults.setVisibility(View.VISIBLE);
                        }

                        // Save scroll position
                        int index = searchResults.getFirstVisiblePosition();
                        View v = searchResults.getChildAt(0);
                        int top = (v == null) ? 0 : (v.getTop() - searchResults.getPaddingTop());

                        // Shows nearByArraylist in place of any search rows the list held.
                        adapter = new ListViewAdapter(act.getBaseContext(), nearByArraylist, act);

                        searchResults.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        if (adapter.isEmpty()) {
                            searchResults.setVisibility(View.GONE);
                            layout_empty_state.setVisibility(View.VISIBLE);

                            empty_state_view_title.setVisibility(View.GONE);
                            empty_state_view_subtitle.setText(getResources().getString(R.string.company_list_empty_text));
                            empty_state_view_button_2.setVisibility(View.GONE);
                        }

                        nearby_offset += 20;

                        // Restore scroll position
                        searchResults.setSelectionFromTop(index, top);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    statefulView.hide();
                    swipeView.setRefreshing(false);
                    searchingLoader.setVisibility(View.GONE);
                    no_result_found.setVisibility(View.VISIBLE);
                    progress_container_load_more.setVisibility(View.GONE);
                    all_nearby_loaded = true;
                    flag_loading = false;
                }






            }

            @Override
            public void onError(String error) throws Exception {
                // Clears flag_loading so scrolling can retry.
                flag_loading = false;
                swipeView.setRefreshing(false);
                if (error.equals("no_network")) {
                    // The full no-network view only replaces the screen when no top-list rows have
                    // loaded yet. Otherwise the loaded rows stay visible and only a toast appears.
                    if (nearByArraylist.size()==0) {
                        handleNoNetwork();
                    }

                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}
