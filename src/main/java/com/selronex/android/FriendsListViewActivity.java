/*
 * Shows a paged list of the member's friends to choose who can see a review or photo, then
 * broadcasts the chosen member ids when Done is tapped. onCreate reads stored ids and intent
 * extras. In "edit" mode DownloadPostJson first fetches the post's current private-friends string
 * to pre-fill the selection and then starts DownloadJSON; otherwise DownloadJSON runs at once.
 * Each DownloadJSON page is checked against rows already held, placed after an "all_friends" row
 * at index 0, and bound to a fresh adapter; the scroll listener then asks for further pages 20
 * rows at a time. The same users list object goes to every adapter built here and is what Done
 * copies into the broadcast.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selronex.android.activity.MainActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsListViewActivity extends Activity {

    private ListView listview;
    private PostFriendsListViewAdapter adapter;
    /**
     * Loading footer shown under the rows; removed for good once a page comes back empty.
     */
    private RelativeLayout listFooterView;

    /**
     * Row offset sent with each friends request; it grows by 20 per successful page, so after two
     * pages it is 40.
     */
    private int offset = 0;
    /**
     * Pieces of the comma-separated private_friends string from the edit request.
     */
    private String[] separated;

    /**
     * Rows shown in the list, each a map with member_id, username and avatar; once the first page
     * returns, index 0 holds the "all_friends" row.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    /**
     * Only "review" or "photo" from the intent are kept; any other value leaves it empty, and Done
     * then sends no broadcast.
     */
    private String type = "";
    /**
     * "edit" chooses the pre-fill path through DownloadPostJson before the friend pages.
     */
    private String action = "";
    /**
     * Written by DownloadPostJson on its background thread and read in its onPostExecute.
     */
    private String json_private_friends = "";

    /**
     * Stored "k" preference, sent as k2 in the edit request.
     */
    private String key;
    /**
     * revid, comp_id and uniqID are filled from the intent only in edit mode and sent as rd, cd
     * and cu.
     */
    private String revid = "";
    private String comp_id = "";
    private String uniqID = "";

    private String member_id = "";
    private String member_uniqID = "";
    /**
     * Selected member ids; replaced by the intent's list for review or photo, and may hold the
     * single value "all_friends".
     */
    private List<String> users = new ArrayList<>();

    /**
     * True from the moment a scroll starts a load until that load's onPostExecute ends, so at most
     * one scroll-started page is in flight.
     */
    private Boolean flag_loading = false;
    /**
     * Set once an empty page arrives; stops all later scroll paging.
     */
    private Boolean all_loaded = false;

    /**
     * Attached only at the end of DownloadJSON.onPostExecute, so no paging can start before the
     * first page has been shown.
     */
    AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int first, int visibleCount, int total) {

            // Fires when the last visible row is within three of the end; for example first 15,
            // visibleCount 5 and total 23 gives 20 >= 20. The total includes the footer row.
            if (first + visibleCount >= total - 3) {
                // Loading More :-)
                if (total != 0) {
                    // Only if we have at least some items
                    if (arraylist.size() > 0) {
                        if (Utils.checkInternetConnection(FriendsListViewActivity.this)) {
                            // Load More only if Network is Available
                            if (!flag_loading) {
                                // Run only if loading is not in progress
                                if (!all_loaded) {
                                    // Run only if all items have not been loaded yet
                                    new DownloadJSON().execute();
                                    // Set on the UI thread right after execute; onPostExecute also
                                    // runs on the UI thread, so it cannot clear the flag before
                                    // this line sets it.
                                    flag_loading = true;
                                }
                            }
                        }
                    }
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_list_view);

        // Ids and key saved under the private "userIDS" preferences.
        SharedPreferences settings = getSharedPreferences("userIDS", MODE_PRIVATE);
        member_id = settings.getString("member_id", "");
        member_uniqID = settings.getString("member_uniqID", "");

        key = settings.getString("k", "");

        if (getIntent().hasExtra("action")) {
            action = getIntent().getStringExtra("action");
        }

        if (getIntent().hasExtra("type")) {
            if (getIntent().getStringExtra("type").equals("review")) {
                type = "review";
            } else if (getIntent().getStringExtra("type").equals("photo")) {
                type = "photo";
            }
        }

        // The incoming selection is read only for the two known types; the cast is unchecked.
        if (type.equals("review")) {
            if (getIntent().hasExtra("users")) {
                users = (List<String>)getIntent().getSerializableExtra("users");
            }
        } else if (type.equals("photo")) {
            if (getIntent().hasExtra("users")) {
                users = (List<String>)getIntent().getSerializableExtra("users");
            }
        }

        ImageView button_back = (ImageView)findViewById(R.id.action_bar_button_back);

        final ImageView nav_logo = (ImageView)findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);

        TextView nav_textview_title = (TextView)findViewById(R.id.action_bar_textview_title);
        nav_textview_title.setText(getResources().getString(R.string.select_friends));

        // The shared action-bar button is reused as Done: its icon is cleared and its label
        // upper-cased in the default locale.
        Button button_done = (Button)findViewById(R.id.action_button_warp);
        button_done.setVisibility(View.VISIBLE);
        button_done.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        button_done.setText(getResources().getString(R.string.done).toUpperCase(Locale.getDefault()));

        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Done copies users into a new ArrayList and sends it under "users" with the local
        // "friendsSelectedBroadcast" action, then closes the screen even when no type was given.
        button_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getIntent().hasExtra("type")) {
                    if (type.equals("review")) {
                        ArrayList<String> users_sel_new = new ArrayList<String>();
                        for (String user_sel: users) {
                            users_sel_new.add(user_sel);
                        }
                        Intent intent = new Intent("friendsSelectedBroadcast");
                        intent.putExtra("users", users_sel_new);
                        LocalBroadcastManager.getInstance(FriendsListViewActivity.this).sendBroadcast(intent);
                    } else if (type.equals("photo")) {
                        ArrayList<String> users_sel_new = new ArrayList<>();
                        for (String user_sel: users) {
                            users_sel_new.add(user_sel);
                        }
                        Intent intent = new Intent("friendsSelectedBroadcast");
                        intent.putExtra("users", users_sel_new);
                        LocalBroadcastManager.getInstance(FriendsListViewActivity.this).sendBroadcast(intent);
                    }
                }
                finish();
            }
        });

        arraylist = new ArrayList<HashMap<String, String>>();

        listview = (ListView)findViewById(R.id.listview);
        // Inflate Listview Footer Layout
        listFooterView = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.base_list_item_loading_footer, null);
        // Add Footer to ListView
        listview.addFooterView(listFooterView);

        // First adapter over the still empty row list; each successful page replaces it.
        adapter = new PostFriendsListViewAdapter(getBaseContext(), arraylist, FriendsListViewActivity.this, users, false);
        listview.setAdapter(adapter);

        if (action.equals("edit")) {
            revid = getIntent().getStringExtra("revid");
            comp_id = getIntent().getStringExtra("comp_id");
            uniqID = getIntent().getStringExtra("uniqID");

            // A passed-in "all_friends" selection is cleared so that users is empty and
            // DownloadPostJson can fill it from the server string.
            if (users.size() > 0) {
                if (users.get(0).equals("all_friends")) {
                    users.clear();
                }
            }

            if (Utils.checkInternetConnection(FriendsListViewActivity.this)) {
                // Download JSON Data for ListView
                new DownloadPostJson().execute();
            } else {
                Toast.makeText(FriendsListViewActivity.this, R.string.no_network, Toast.LENGTH_LONG).show();
            }
        } else {
            if (Utils.checkInternetConnection(FriendsListViewActivity.this)) {
                // Download JSON Data for ListView
                new DownloadJSON().execute();
            } else {
                Toast.makeText(FriendsListViewActivity.this, R.string.no_network, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches one page of friends at the current offset and adds its new rows to the list on the
     * UI thread.
     */
    private class DownloadJSON extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

        /**
         * Set when the request or parsing throws; onPostExecute then leaves the offset and the
         * end-of-list flag as they are.
         */
        private boolean failed = false;

        private JSONArray jsonarray;
        private JSONObject jsonobject;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
            ArrayList<HashMap<String, String>> arraylist_temp = new ArrayList<HashMap<String, String>>();

            try {
                // Form-encoded body; the key and member id come from MainActivity's static fields,
                // while member_uniqID and offset come from this screen.
                String post_data = PhotoFragment.ACTION + "=" + URLEncoder.encode("getFriendList", "UTF-8");
                post_data += "&k=" + URLEncoder.encode(MainActivity.key, "UTF-8");
                post_data += "&" + PhotoFragment.MYMEMBERID + "=" + URLEncoder.encode(MainActivity.member_id, "UTF-8");
                post_data += "&" + PhotoFragment.MEMBERUQID + "=" + URLEncoder.encode(member_uniqID, "UTF-8");
                post_data += "&" + PhotoFragment.OFFSET + "=" + URLEncoder.encode(String.valueOf(offset), "UTF-8");
                BasicResponseHandler responseHandler = new BasicResponseHandler();

                jsonobject = JSONFunctions1.getJSONfromURL(PhotoFragment.ENDPOINT_APP + "get_friends_list_private_post.php", post_data);

                // Locate the array name in JSON
                jsonarray = jsonobject.getJSONArray("result");

                // A missing "result" array throws above and counts as a failed load.
                if (jsonarray.length() > 0) {
                    for (int i = 0; i < jsonarray.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        jsonobject = jsonarray.getJSONObject(i);
                        map.put("member_id", jsonobject.getString("member_id"));
                        map.put("username", jsonobject.getString("username"));
                        map.put("avatar", jsonobject.getString("avatar"));

                        // Skip friends that are already in the list
                        boolean already_exists = false;
                        // Each incoming row is checked against every row already held, so a page
                        // that overlaps earlier pages, or the rows added in edit mode, adds only
                        // ids not already held.
                        for (HashMap<String, String> listArrayMap : arraylist) {
                            if (listArrayMap.get("member_id").equals(map.get("member_id"))) {
                                already_exists = true;
                            }
                        }
                        if (already_exists == false) {
                            arraylist_temp.add(map);
                        }
                    }
                }

            } catch (Exception e) {
                // Rows parsed before the exception are still returned and added.
                failed = true;
                e.printStackTrace();
            }
            return arraylist_temp;
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> arraylist_temp) {
            super.onPostExecute(arraylist_temp);

            // Update existing arraylist and pass to adapter
            try {
                // A failed page leaves a list that already holds "all_friends" as it is; the next
                // scroll asks for it again.
                if (failed && arraylist.size() > 0 && arraylist.get(0).get("member_id").equals("all_friends")) {
                    flag_loading = false;
                    return;
                }
                // An empty page marks the end of the list and stops scroll paging. A failed request
                // does not, so scrolling can request the same page again.
                if (arraylist_temp.size() == 0 && !failed) {
                    // Nothing more to load
                    all_loaded = true;
                    // Remove Listview Footer
                    listview.removeFooterView(listFooterView);
                }

                // Add "All Friends" at the beginning
                if (arraylist.size() > 0) {
                    // Makes sure exactly one "all_friends" row sits at index 0, whether the list
                    // is empty or already filled.
                    if (!arraylist.get(0).get("member_id").equals("all_friends")) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("member_id", "all_friends");
                        map.put("username", getResources().getString(R.string.all_friends));
                        map.put("avatar", "");
                        arraylist.add(0, map);
                    }
                } else {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("member_id", "all_friends");
                    map.put("username", getResources().getString(R.string.all_friends));
                    map.put("avatar", "");
                    arraylist.add(0, map);
                }

                // New rows are appended after the rows already held, keeping earlier pages in
                // place.
                arraylist.addAll(arraylist_temp);

                // The scroll position is saved before rebinding because setting a new adapter
                // would move the list back to the top.
                final int currentFirstVisibleItem = listview.getFirstVisiblePosition();
                final View v = listview.getChildAt(0);
                // Pixel gap between the first child's top and the list padding; a row scrolled 12
                // px out of view gives -12.
                final int top_offset = (v == null) ? 0 : v.getTop() - listview.getPaddingTop();

                // Create the list adapter from scratch and set it again
                adapter = new PostFriendsListViewAdapter(getBaseContext(), arraylist, FriendsListViewActivity.this, users, false);

                // Binds the Adapter to the ListView
                listview.setAdapter(adapter);

                adapter.notifyDataSetChanged();

                // Puts the list back at the saved row and pixel offset after the new adapter is
                // set.
                listview.setSelectionFromTop(currentFirstVisibleItem, top_offset);

                // Moves ahead 20 after every successful load, even if fewer rows came back or some
                // were skipped as duplicates.
                if (!failed) {
                    offset = offset + 20;
                }
                // Cleared for failed pages too, so the next scroll near the end asks for the same
                // offset again.
                flag_loading = false;

                listview.setOnScrollListener(listener);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * In edit mode, fetches the post's current private-friends string and its rows, then starts
     * the first friend page.
     */
    private class DownloadPostJson extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

        private boolean failed = false;

        private JSONArray jsonarray;
        private JSONObject jsonobject;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
            ArrayList<HashMap<String, String>> arraylist_temp = new ArrayList<HashMap<String, String>>();

            try {
                // Uses the static MainActivity member id together with the post ids and the stored
                // key.
                String post_data = PhotoFragment.ACTION + "=" + URLEncoder.encode("getPostPF", "UTF-8");
                post_data += "&" + PhotoFragment.MYMEMBERID + "=" + URLEncoder.encode(MainActivity.member_id, "UTF-8");
                post_data += "&rd=" + URLEncoder.encode(revid, "UTF-8");
                post_data += "&cd=" + URLEncoder.encode(comp_id, "UTF-8");
                post_data += "&cu=" + URLEncoder.encode(uniqID, "UTF-8");
                post_data += "&k2=" + URLEncoder.encode(key, "UTF-8");
                BasicResponseHandler responseHandler = new BasicResponseHandler();

                // Same endpoint style as the friend list, but for the photo or review action
                // script.
                jsonobject = JSONFunctions1.getJSONfromURL(PhotoFragment.ENDPOINT_APP + "photo_review_action.php", post_data);

                // Read before "result". If the key is missing, getString throws and the load
                // counts as failed.
                json_private_friends = jsonobject.getString("private_friends");

                // Locate the array name in JSON
                jsonarray = jsonobject.getJSONArray("result");

                // Rows from this response are added before the first friend page, so that page
                // skips any ids already held here.
                if (jsonarray.length() > 0) {
                    for (int i = 0; i < jsonarray.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        jsonobject = jsonarray.getJSONObject(i);
                        map.put("member_id", jsonobject.getString("member_id"));
                        map.put("username", jsonobject.getString("username"));
                        map.put("avatar", jsonobject.getString("avatar"));

                        arraylist_temp.add(map);
                    }
                }

            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
            }
            return arraylist_temp;
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> arraylist_temp) {
            super.onPostExecute(arraylist_temp);

            // A failed edit request closes the screen with the no-network message, and no friend
            // page is started.
            if (failed) {
                Toast.makeText(FriendsListViewActivity.this, R.string.no_network, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Update existing arraylist
            try {
                // These rows go in before the "all_friends" row exists, so DownloadJSON later
                // inserts that row ahead of them.
                arraylist.addAll(arraylist_temp);

                // The server string fills the selection only when users is empty; for example
                // "12,,34" gives [12, 34], since empty pieces are skipped.
                if (!json_private_friends.equals("")) {
                    separated = json_private_friends.split(",");
                    if (users.size() == 0) {
                        for (int split_i = 0; split_i < separated.length; split_i++) {
                            if (!separated[split_i].equals("")) {
                                users.add(separated[split_i]);
                            }
                        }
                    }
                } else {
                    // An empty private_friends string means the post is visible to all friends, so
                    // the selection becomes the single "all_friends" value.
                    if (users.size() == 0) {
                        users.add("all_friends");
                    }
                }

                System.out.println(users);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Download JSON Data for ListView
            new DownloadJSON().execute();
        }
    }
}
