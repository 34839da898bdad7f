/*
 * Loads a list of requests from a server endpoint into a ListView and lets the user open the
 * requester's profile or the linked item, or accept or reject each request. onCreate sets up the
 * views and runs the first getData; onRefresh and the no-network retry button reset offset to 0
 * and set is_refreshing, so the next successful response replaces the rows instead of appending to
 * them. getData posts the action, the current member id and the offset through VolleyController.
 * Its success callback turns the "result" array into string maps, adds them to the shared
 * arraylist, rebinds a new adapter and advances the offset. The adapter reads and edits that same
 * list: accept and reject remove a row at once, make the server call on a background thread, and
 * put the row back if the call returns false.
 */
package com.selronex.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.SingleItemActivity;
import com.selronex.android.activity.UserProfileActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.StatefulView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    private JSONObject jsonobject;
    private JSONArray jsonarray;
    private ListView listview;
    private RequestListViewAdapter adapter;
    /**
     * The same list object is handed to every adapter this activity creates, so rows the adapter
     * removes or re-inserts change this field directly.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    /**
     * Set only by onRefresh and the retry button; the next successful response reads it to clear
     * the old rows and then sets it back to false.
     */
    private boolean is_refreshing = false;
    /**
     * Sent as the OFFSET parameter. Refresh and retry reset it to 0, and each successful response
     * adds 10.
     */
    private int offset = 0;
    private SwipeRefreshLayout swipeView;
    private TextView action_bar_textview_title;
    /**
     * Overlay that getData and its callers switch between loading, no network with a retry button,
     * and hidden.
     */
    private StatefulView statefulView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_listview);

        ImageView action_bar_button_back = (ImageView) findViewById(R.id.action_bar_button_back);
        ImageView nav_logo = (ImageView) findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);
        action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title);
        action_bar_button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);
        statefulView = (StatefulView) findViewById(R.id.statefulView);

        action_bar_textview_title.setText(R.string.reveal_identity_requests);

        arraylist = new ArrayList<HashMap<String, String>>();
        listview = (ListView) findViewById(R.id.listview_top);
        listview.setDividerHeight(0);

        // The base context is used to inflate rows and check connectivity; the activity itself is
        // passed so the adapter can start activities from it.
        adapter = new RequestListViewAdapter(RequestActivity.this.getBaseContext(), arraylist, this);
        listview.setAdapter(adapter);

        // Without a connection no request is sent and the retry overlay is shown instead; its
        // button starts the same load once the network is back.
        if (Utils.checkInternetConnection(this)) {
            statefulView.showLoading();
            getData();
        } else {
            handleNoNetwork();
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Removes any notification posted under the integer id R.string.push_request_message each
        // time the activity returns to the foreground.
        notificationManager.cancel(R.string.push_request_message);
    }

    @Override
    public void onRefresh() {
        if (Utils.checkInternetConnection(this)) {
            // Sets offset back to 0 and is_refreshing to true, so the response replaces the list
            // from its first row instead of adding a page after the rows already shown.
            offset = 0;
            is_refreshing = true;
            swipeView.setRefreshing(true);
            getData();
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleNoNetwork() {
        // The retry button repeats the refresh setup. If there is still no connection, it stops
        // the swipe spinner and leaves the overlay in place.
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.checkInternetConnection(RequestActivity.this)) {
                    statefulView.showLoading();
                    offset = 0;
                    is_refreshing = true;
                    getData();
                } else {
                    swipeView.setRefreshing(false);
                    Toast.makeText(RequestActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void getData() {
        // The request body carries three fields: the action name, the current member's id from
        // MainActivity, and the paging offset.
        String url = PhotoFragment.ENDPOINT_APP + "get_reveal_identity_requests.php";

        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "getUserRequestsList");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.OFFSET, String.valueOf(offset));

        VolleyController.getInstance(this).makeRequest(url, params,
                "request_list", null, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject result) throws JSONException {
                        // Every entry is parsed into this temporary list first. If a key is
                        // missing, getString throws and the exception leaves onSuccess before
                        // arraylist is touched, so the rows already shown stay as they were.
                        ArrayList<HashMap<String, String>> storedUsers = new ArrayList<HashMap<String, String>>();
                        HashMap<String, String> map;
                        JSONArray users = result.getJSONArray("result");
                        JSONObject chl;

                        // An empty "result" array adds nothing. The adapter is still rebound, the
                        // offset still advances and the overlay is hidden, so an empty list shows
                        // no loading or error state.
                        if (users.length() > 0) {
                            for (int i = 0; i < users.length(); i++) {
                                map = new HashMap<String, String>();
                                chl = users.getJSONObject(i);
                                map.put("member_id", chl.getString("member_id"));
                                map.put("member_uniqid", chl.getString("member_uniqid"));
                                map.put("username", chl.getString("username"));
                                map.put("avatar", chl.getString("avatar"));
                                map.put("revid", chl.getString("revid"));
                                map.put("image", chl.getString("image"));
                                map.put("review", chl.getString("review"));
                                map.put("rating", chl.getString("rating"));
                                map.put("duration", chl.getString("duration"));
                                storedUsers.add(map);
                            }
                        }

                        // For example, with 3 rows shown, a refresh that returns 2 entries leaves
                        // 2 rows. A load that is not a refresh would leave 5.
                        if (is_refreshing) {
                            arraylist.clear();
                        }
                        arraylist.addAll(storedUsers);

                        int currentPosition = storedUsers.size();

                        // keep the scroll position while the adapter is replaced
                        int index = listview.getFirstVisiblePosition();
                        View v1 = listview.getChildAt(0);
                        // The list's top padding is subtracted so the offset is relative to the
                        // content area. A first child at top 12 with padding 8 gives 4, which
                        // setSelectionFromTop puts back after setAdapter has reset the scroll.
                        int top = (v1 == null) ? 0 : (v1.getTop() - listview.getPaddingTop());
                        adapter = new RequestListViewAdapter(RequestActivity.this.getBaseContext(), arraylist, RequestActivity.this);
                        listview.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        listview.setSelectionFromTop(index, top);

                        is_refreshing = false;
                        // Adds 10 whatever the number of rows received, so a reply with 3 rows
                        // still moves the offset from 0 to 10.
                        offset += 10;
                        swipeView.setRefreshing(false);
                        statefulView.hide();
                    }

                    @Override
                    public void onError(String result) throws Exception {
                        // The retry overlay appears only when there are no rows. If older rows
                        // exist they stay visible, and only a "no_network" error produces a toast.
                        swipeView.setRefreshing(false);
                        if (arraylist.size() == 0) {
                            handleNoNetwork();
                        }
                        if (result.equals("no_network")) {
                            Toast.makeText(RequestActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Inner, not static, so the runOnUiThread calls inside its click handlers post to the
     * enclosing activity's main thread.
     */
    public class RequestListViewAdapter extends BaseAdapter {

        Activity act;
        Context context;
        ArrayList<HashMap<String, String>> data;
        LayoutInflater inflater;
        /**
         * Holds whichever row map was bound or clicked last. The click handlers reload it from
         * data by position instead of trusting its current value.
         */
        HashMap<String, String> resultp = new HashMap<String, String>();
        RelativeLayout photoContainer;

        public RequestListViewAdapter(Context context,
                                      ArrayList<HashMap<String, String>> arraylist, Activity act) {
            this.context = context;
            this.act = act;
            data = arraylist;

        }

        @Override
        public int getCount() {
            // Counts the shared list, so a row removed by accept or reject disappears on the next
            // notifyDataSetChanged.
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
            View itemView;
            // A fresh row is inflated on every call and convertView is never reused. Each row
            // therefore starts from the layout defaults, and the visibilities below are set on
            // every bind.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.row_requested_user, parent, false);
            resultp = data.get(position);
            TextView username = (TextView) itemView.findViewById(R.id.username);
            ImageView avatar = (ImageView) itemView.findViewById(R.id.avatar);
            RelativeLayout accept = (RelativeLayout) itemView.findViewById(R.id.row_requested_user_accept);
            RelativeLayout ignore = (RelativeLayout) itemView.findViewById(R.id.row_requested_user_ignore);
            ImageView image = (ImageView) itemView.findViewById(R.id.row_activity_media_image);

            image.setVisibility(View.VISIBLE);
            accept.setVisibility(View.VISIBLE);
            ignore.setVisibility(View.VISIBLE);
            TextView duration = (TextView) itemView.findViewById(R.id.row_username_info);
            duration.setVisibility(View.VISIBLE);
            duration.setText(resultp.get(PhotoFragment.DURATION));

            username.setText(resultp.get(PhotoFragment.USERNAME));
            ImageLoader.getInstance().displayImage(resultp.get(PhotoFragment.AVATAR), avatar, MainActivity.options);
            // An empty image URL falls back to a drawable that Utils picks from the rating string.
            // Otherwise the image is loaded with the shared display options.
            if (!resultp.get(PhotoFragment.IMAGE).equals("")) {
                ImageLoader.getInstance().displayImage(resultp.get(PhotoFragment.IMAGE), image, MainActivity.options);
            } else {
                image.setImageResource(Utils.getRatingSmallId(resultp.get(PhotoFragment.RATING)));
            }

            // The tags store the position at bind time. After any removal, notifyDataSetChanged
            // rebinds the rows and writes new tags, which the accept and ignore handlers read
            // back.
            accept.setTag(position);
            ignore.setTag(position);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    resultp = data.get(position);
                    // The profile opens only when the row's member id is non-empty. Tapping a row
                    // without one does nothing.
                    if (!resultp.get(PhotoFragment.MEMBERID).equals("")) {
                        Intent intent = new Intent(context, UserProfileActivity.class);
                        intent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
                        intent.putExtra("member_uniqid", resultp.get(PhotoFragment.MEMBER_UNIQID));
                        intent.putExtra("username", resultp.get(PhotoFragment.USERNAME));
                        intent.putExtra("avatar", resultp.get(PhotoFragment.AVATAR));
                        act.startActivity(intent);
                    }
                }
            });

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resultp = data.get(position);
                    // The item screen opens only when REVID is not the string "0". The same check
                    // applies whether the thumbnail shows a loaded image or the rating fallback.
                    if (!resultp.get(PhotoFragment.REVID).equals("0")) {
                        Intent intent = new Intent(act, SingleItemActivity.class);
                        intent.putExtra("revid", resultp.get(PhotoFragment.REVID));
                        intent.putExtra("member_uniqid", resultp.get(PhotoFragment.MEMBER_UNIQID));
                        intent.putExtra("username", resultp.get(PhotoFragment.USERNAME));
                        intent.putExtra("avatar", resultp.get(PhotoFragment.AVATAR));
                        act.startActivity(intent);
                    }
                }
            });


            ignore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // Reads the position from the view tag instead of the captured position,
                        // so the handler uses the index from the latest bind.
                        final int pos = (Integer) view.getTag();
                        resultp = data.get(pos);
                        // Kept as a final local so the background thread and the rollback still
                        // use this row's map after resultp is reassigned by other binds or clicks.
                        final HashMap<String, String> item = resultp;
                        if (Utils.checkInternetConnection(context)) {
                            try {
                                // The row is removed before the server answers, so it disappears
                                // at once. A false result from the request puts it back.
                                data.remove(pos);
                                notifyDataSetChanged();
                            } catch (Exception e) {
                            }
                            // PhotoFragment.request returns its outcome as a boolean straight
                            // away, so it runs on a separate thread instead of the main thread.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String rev_id = item.get(PhotoFragment.REVID);
                                    String member_id = item.get(PhotoFragment.MEMBERID);
                                    if (!PhotoFragment.request(act, "reject_request", rev_id, member_id, MainActivity.member_id)) {
                                        // The rollback edits the list and calls
                                        // notifyDataSetChanged, both of which must happen on the
                                        // main thread, so it is posted there.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The index is clamped in case the list shrank while
                                                    // the request ran. Position 4 with only 2 rows left
                                                    // inserts at index 2, the end of the list.
                                                    data.add(Math.min(pos, data.size()), item);
                                                    notifyDataSetChanged();
                                                } catch (Exception ex) {
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            thread.start();
                        } else {
                            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }

                }
            });
            // Same remove, request and rollback sequence as ignore, but it sends "accept_request"
            // instead of "reject_request".
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        final int pos = (Integer) view.getTag();
                        resultp = data.get(pos);
                        final HashMap<String, String> item = resultp;
                        if (Utils.checkInternetConnection(context)) {
                            try {
                                data.remove(pos);
                                notifyDataSetChanged();
                            } catch (Exception e) {
                            }
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String rev_id = item.get(PhotoFragment.REVID);
                                    String member_id = item.get(PhotoFragment.MEMBERID);
                                    // A false result from the accept call puts the removed row
                                    // back, clamped to the current list size, just as the reject
                                    // path does.
                                    if (!PhotoFragment.request(act, "accept_request", rev_id, member_id, MainActivity.member_id)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    data.add(Math.min(pos, data.size()), item);
                                                    notifyDataSetChanged();
                                                } catch (Exception ex) {
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            thread.start();
                        } else {
                            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                }
            });
            return itemView;
        }
    }
}
