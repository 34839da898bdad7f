/*
 * Shows a searchable list of hashtags. On creation it fetches the top hashtags and shows them.
 * After that, local broadcasts carrying a search term either request matching hashtags or switch
 * back to the top list when the term is empty. Search results live in arraylist and top hashtags
 * in topHashtagsArraylist. Each finished load builds a new HashtagsAdapter over one of them,
 * attaches it to listview and keeps the scroll position. The loader, the empty state and the list
 * are shown or hidden around each request, and the receiver is registered in onCreateView and
 * unregistered in onDestroyView. Tapping a row opens HashtagsActivity for that hashtag.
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
import android.widget.BaseAdapter;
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

public class SearchHashtagsFragment  extends Fragment {
    private Activity act;
    private View myFragmentView;

    /**
     * Set true when a retry starts from the no-network view, and back to false after a load
     * succeeds.
     */
    private boolean is_refreshing = false;
    private SwipeRefreshLayout swipeView;
    private StatefulView statefulView;
    /**
     * Both lists are cleared and refilled in place, so an adapter built over either one sees the
     * new rows without being rebuilt.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private ArrayList<HashMap<String, String>> topHashtagsArraylist;
    private ListView listview;
    private HashtagsAdapter adapter;
    private LinearLayout searchingLoader;
    private LinearLayout layout_empty_state;
    /**
     * The last term accepted from a broadcast, also sent with the top-hashtags request. It starts
     * empty, so a first broadcast with an empty term counts as unchanged and does nothing unless
     * forceSearch is set.
     */
    private String hashtag="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle bundle) {

        myFragmentView = inflater.inflate(R.layout.activity_search, container, false);
        act = this.getActivity();

        // Rotating 180 degrees around the Y axis mirrors the whole view horizontally when the app
        // language is "ar" on API 17 or later.
        if (MainActivity.lang.equals("ar") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            myFragmentView.setRotationY(180);
        }

        statefulView = (StatefulView) myFragmentView.findViewById(R.id.statefulView);

        swipeView = (SwipeRefreshLayout) myFragmentView.findViewById(R.id.swipe_view);
        // Pull-to-refresh is off; reloading only happens through the retry on the no-network view.
        swipeView.setEnabled(false);

        LinearLayout header = (LinearLayout) myFragmentView.findViewById(R.id.action_bar_header);
        header.setVisibility(View.GONE);

        layout_empty_state = (LinearLayout) myFragmentView.findViewById(R.id.layout_empty_state);
        ImageView empty_image = (ImageView) layout_empty_state.findViewById(R.id.empty_state_view_image);
        empty_image.setImageResource(R.drawable.empty_state_result);
        TextView empty_message = (TextView) layout_empty_state.findViewById(R.id.empty_state_view_title);
        empty_message.setText(getResources().getString(R.string.no_hashtag_found));

        searchingLoader = (LinearLayout) myFragmentView.findViewById(R.id.searchingLoader);
        searchingLoader.setPadding(10, 10, 0, 0);

        arraylist = new ArrayList<>();
        topHashtagsArraylist = new ArrayList<>();
        // This adapter is built over the empty search list but is not attached here; listview gets
        // its first adapter only when a load finishes.
        adapter = new HashtagsAdapter(getActivity().getBaseContext(), arraylist,
                getActivity());
        listview = (ListView) myFragmentView.findViewById(R.id.listview_result);
        listview.setPadding(0, 0, 0, 0);
        listview.setDividerHeight(0);
        searchingLoader = (LinearLayout) myFragmentView.findViewById(R.id.searchingLoader);


        // When online, a loading state covers the screen until getTopHashtags finishes. When
        // offline, the user gets a toast and the no-network view with a retry.
        if (Utils.checkInternetConnection(getActivity())) {
            statefulView.showLoading();
            getTopHashtags();
        } else {
            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
            handleNoNetwork();
        }
        // The filter action must match the sender's action string exactly. Registration happens on
        // every onCreateView and is undone in onDestroyView.
        LocalBroadcastManager.getInstance(act)
                .registerReceiver(mainSearch, new IntentFilter(
                        "com.bizioenr.android.MainSearchActivity.searchhashtag"));

        return myFragmentView;
    }

    @Override
    public void onDestroyView() {
        // Any exception from unregistering is ignored so that super.onDestroyView() still runs.
        try {
            LocalBroadcastManager.getInstance(act).unregisterReceiver(mainSearch);
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    /**
     * Posts the current hashtag, the action and the member id to search_hashtags.php. Each entry
     * of the "result" array becomes a map with hashtag and total_post. A missing key throws
     * JSONException out of onSuccess before the list is touched.
     */
    private void search(){
        String url = PhotoFragment.ENDPOINT_APP + "search_hashtags.php";
        Map<String, String> getParams = new HashMap<>();
        getParams.put(PhotoFragment.ACTION, "searchHashtags");
        getParams.put(PhotoFragment.HASHTAG, hashtag);
        getParams.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);;
        VolleyController.getInstance(act).makeRequest(url, getParams, "search_hashtags", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {

                ArrayList<HashMap<String, String>> responseList = new ArrayList<>();

                JSONArray jsonarray = response.getJSONArray("result");

                if (jsonarray.length() > 0) {
                    for (int i = 0; i < jsonarray.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();

                        JSONObject jsonobject = jsonarray.getJSONObject(i);

                        map.put("hashtag", jsonobject.getString("hashtag"));
                        map.put("total_post", jsonobject.getString("total_post"));
                        responseList.add(map);

                    }
                }
                try {

                    // The search list is replaced in place, so its previous contents are lost even
                    // when the response is empty.
                    arraylist.clear();
                    arraylist.addAll(responseList);


                    // Saves the first visible row and its pixel offset below the padding so
                    // setSelectionFromTop can restore the scroll after the adapter swap. For
                    // example, row 3 with its top at -12 and padding 0 is restored as row 3 at
                    // -12.
                    int index = listview.getFirstVisiblePosition();
                    View v = listview.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop() - listview.getPaddingTop();

                    adapter = new HashtagsAdapter(getActivity(), arraylist,
                            getActivity());
                    listview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    listview.setSelectionFromTop(index, top);

                    is_refreshing = false;

                    // The empty state is only ever shown here. The broadcast handler hides it
                    // before the next request starts.
                    if (adapter.isEmpty()) {
                        layout_empty_state.setVisibility(View.VISIBLE);
                    }
                    listview.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs even if the try block failed, so the loader never stays on after a
                // response.
                searchingLoader.setVisibility(View.GONE);
            }

            @Override
            public void onError(String result) throws Exception {
                // Only "no_network" shows a message. Any error hides the loader and shows the list.
                if (result.equals("no_network")) {
                    Toast.makeText(act, R.string.no_network,
                            Toast.LENGTH_SHORT).show();
                }
                searchingLoader.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Acts only when online. A term that differs from hashtag, or the same term with forceSearch,
     * hides the list and empty state and shows the loader. With doSearch the term is stored and
     * searched, or top hashtags come back if it is empty. Without doSearch the loader stays and
     * the list stays hidden. Example: hashtag "cat" and a broadcast with "cat", doSearch true and
     * forceSearch false changes nothing.
     */
    private BroadcastReceiver mainSearch = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (Utils.checkInternetConnection(context)) {
                    Boolean doSearch = intent.getBooleanExtra("doSearch", false);
                    Boolean forceSearch = intent.getBooleanExtra("forceSearch", false);
                    // A missing searchTerm extra makes this call throw, and the empty catch below
                    // ends the handler without any change.
                    if (!intent.getStringExtra("searchTerm").equals(hashtag)) {
                        layout_empty_state.setVisibility(View.GONE);
                        listview.setVisibility(View.GONE);
                        searchingLoader.setVisibility(View.VISIBLE);
                        if (doSearch) {
                            hashtag = intent.getStringExtra("searchTerm");
                            if(hashtag.length() > 0) {
                                search();
                            } else {
                                searchingLoader.setVisibility(View.GONE);
                                listview.setVisibility(View.VISIBLE);
                                // An empty term shows the already-fetched top list again without a
                                // request and leaves the search list as it was.
                                adapter = new HashtagsAdapter(getActivity(), topHashtagsArraylist,
                                        getActivity());
                                listview.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                        }

                    } else if (forceSearch) {
                        layout_empty_state.setVisibility(View.GONE);
                        listview.setVisibility(View.GONE);
                        searchingLoader.setVisibility(View.VISIBLE);

                        if (doSearch) {
                            hashtag = intent.getStringExtra("searchTerm");
                            if(hashtag.length() > 0) {
                                search();
                            } else {
                                searchingLoader.setVisibility(View.GONE);
                                listview.setVisibility(View.VISIBLE);
                                adapter = new HashtagsAdapter(getActivity(), topHashtagsArraylist,
                                        getActivity());
                                listview.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }

                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Shows the no-network view with a retry action. A retry while online shows loading and
     * fetches the top hashtags again. A retry while offline stops any swipe indicator and repeats
     * the toast.
     */
    private void handleNoNetwork() {
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkInternetConnection(act)) {
                    statefulView.showLoading();
                    is_refreshing = true;
                    getTopHashtags();
                } else {
                    swipeView.setRefreshing(false);
                    Toast.makeText(act, R.string.no_network,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Posts to get_top_hashtags.php under the "top_hashtags" tag and parses rows the same way
     * search() does. Any error, not only "no_network", falls back to the no-network view so the
     * user can retry.
     */
    private void getTopHashtags() {
        String url = PhotoFragment.ENDPOINT_APP + "get_top_hashtags.php";
        Map<String, String> getParams = new HashMap<>();
        getParams.put(PhotoFragment.ACTION, "getTopHashtags");
        getParams.put(PhotoFragment.HASHTAG, hashtag);
        getParams.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);;

        VolleyController.getInstance(act).makeRequest(url, getParams, "top_hashtags", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                ArrayList<HashMap<String, String>> responseList = new ArrayList<>();


                JSONArray jsonarray = response.getJSONArray("result");

                if (jsonarray.length() > 0) {
                    for (int i = 0; i < jsonarray.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();

                        JSONObject jsonobject = jsonarray.getJSONObject(i);

                        map.put("hashtag", jsonobject.getString("hashtag"));
                        map.put("total_post", jsonobject.getString("total_post"));
                        responseList.add(map);

                    }
                }

                try {
                    topHashtagsArraylist.clear();
                    topHashtagsArraylist.addAll(responseList);


                    int index = listview.getFirstVisiblePosition();
                    View v = listview.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop() - listview.getPaddingTop();

                    adapter = new HashtagsAdapter(getActivity(), topHashtagsArraylist,
                            getActivity());
                    listview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    listview.setSelectionFromTop(index, top);

                    is_refreshing = false;

                    if (adapter.isEmpty()) {
                        layout_empty_state.setVisibility(View.VISIBLE);
                    }
                    listview.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                searchingLoader.setVisibility(View.GONE);
                // Removes the loading overlay that onCreateView or a retry put up, revealing the
                // list.
                statefulView.hide();
            }

            @Override
            public void onError(String result) throws Exception {
                if (result.equals("no_network")) {
                    Toast.makeText(act, R.string.no_network,
                            Toast.LENGTH_SHORT).show();
                }
                handleNoNetwork();
            }
        });
    }

    /**
     * Builds one row per map in data, showing the hashtag and its post count. It keeps a reference
     * to the list passed in rather than copying it, so refilling that list changes what it shows.
     */
    public class HashtagsAdapter extends BaseAdapter {

        Context context;
        ArrayList<HashMap<String, String>> data;
        LayoutInflater inflater;
        /**
         * Shared by getView and the click handlers, and overwritten each time a row is bound or
         * clicked.
         */
        HashMap<String, String> resultp = new HashMap<>();
        RelativeLayout photoContainer;
        Activity act;

        public HashtagsAdapter(Context context,
                               ArrayList<HashMap<String, String>> arraylist, Activity activity) {
            this.context = context;
            this.act = activity;
            data = arraylist;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.listview_user_item, parent, false);

            resultp = data.get(position);

            // The user-row layout is reused: the avatar and follow button are hidden, the username
            // text shows the hashtag and the info text shows total_post.
            itemView.findViewById(R.id.user_avatar_container).setVisibility(View.GONE);

            TextView row_username = (TextView) itemView.findViewById(R.id.username);
            Button follow = (Button) itemView.findViewById(R.id.follow);
            follow.setVisibility(View.GONE);

            TextView row_username_info = (TextView) itemView.findViewById(R.id.row_username_info);
            row_username_info.setVisibility(View.VISIBLE);

            // The maps are filled under the literal key "hashtag", so PhotoFragment.HASHTAG must
            // equal that string for the text to appear.
            row_username.setText(resultp.get(PhotoFragment.HASHTAG));
            row_username_info.setText(resultp.get("total_post"));


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The row is read again by its captured position at click time, because
                    // resultp may hold another row by then.
                    resultp = data.get(position);

                    Intent intent = new Intent(context, HashtagsActivity.class);
                    intent.putExtra("hashtag", resultp.get(PhotoFragment.HASHTAG));
                    act.startActivity(intent);

                }
            });
            return itemView;
        }
    }
}
