/*
 * Shows the signed-in member's own activity feed as a pull-to-refresh list. A header row shows the
 * count of pending requests and the last requester's photo, and a tap on it opens RequestActivity.
 * Guests see a login prompt instead and no request is made. getData posts the member id and a
 * paging offset, and its callback rebuilds the rows, header and empty state. onRefresh, the
 * no-network retry button and the two local broadcasts (an update request and a user login) all
 * reset the offset to zero before loading, and the receivers live from onCreateView until
 * onDestroyView.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.activity.MainActivity;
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

public class MyLatestActivityFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeView;
    private StatefulView statefulView;
    /**
     * Set before a load that should replace the list; cleared only after a successful response has
     * been applied.
     */
    private boolean is_refreshing = false;
    /**
     * Start index sent to the server, advanced by 20 after each applied response, e.g. 0 then 20.
     */
    private int offset = 0;
    private View myFragmentView;
    private ArrayList<HashMap<String, String>> arraylist;
    private ListView listview;
    private LinearLayout row_request_f, layout_empty_state;
    private ImageView row_requests_user_avatar;
    private TextView notification_badge, empty_state_view_title, empty_state_view_subtitle;
    private Button empty_state_view_button_2;
    private TabActivityListViewAdapter adapter;
    /**
     * Copied from each response; an empty total_request hides the header row.
     */
    private String total_request = "", last_user_avatar = "";
    private Activity act;

    /**
     * Sent after a login: turns the guest prompt back into the normal empty state, with no button
     * and the title shown, and reloads through onRefresh.
     */
    private BroadcastReceiver userLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            empty_state_view_button_2.setVisibility(View.GONE);
            empty_state_view_title.setText(getResources().getString(R.string.nothing_here_yet));
            empty_state_view_title.setVisibility(View.VISIBLE);
            empty_state_view_subtitle.setText(getResources().getString(R.string.activity_you_empty_view_subtitle));
            swipeView.setVisibility(View.VISIBLE);
            layout_empty_state.setVisibility(View.GONE);
            onRefresh();
        }
    };

    public MyLatestActivityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_tab_activity, container, false);
        // Mirrors the whole view horizontally when the app language is "ar" on API 17 and later.
        if (MainActivity.lang.equals("ar") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            myFragmentView.setRotationY(180);
        }
        // Kept so click listeners and the network callbacks, which run after this method returns,
        // can reach the activity.
        act = getActivity();
        statefulView = myFragmentView.findViewById(R.id.statefulView);
        arraylist = new ArrayList<>();
        swipeView = myFragmentView.findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);
        layout_empty_state = myFragmentView.findViewById(R.id.layout_empty_state);
        empty_state_view_title = myFragmentView.findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(getResources().getString(R.string.nothing_here_yet));
        empty_state_view_subtitle = myFragmentView.findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_subtitle.setVisibility(View.VISIBLE);
        empty_state_view_subtitle.setText(getResources().getString(R.string.activity_you_empty_view_subtitle));
        empty_state_view_button_2 = myFragmentView.findViewById(R.id.empty_state_view_button_2);
        ImageView empty_state_view_image = myFragmentView.findViewById(R.id.empty_state_view_image);
        empty_state_view_image.setImageResource(R.drawable.empty_state_activity);
        listview = myFragmentView.findViewById(R.id.listview_top);
        // Inflated without a parent and added as a header before any adapter is set; its inner row
        // stays hidden until a response reports pending requests.
        row_request_f = (LinearLayout) inflater.inflate(R.layout.row_total_requested, null);
        listview.addHeaderView(row_request_f);
        row_request_f.findViewById(R.id.row_total_request_ll).setVisibility(View.GONE);
        notification_badge = row_request_f.findViewById(R.id.user_requests_count);
        row_requests_user_avatar = row_request_f.findViewById(R.id.row_request_avatar);
        row_request_f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(getActivity(), RequestActivity.class);
                act.startActivity(intent);
            }
        });
        adapter = new TabActivityListViewAdapter(act.getBaseContext(), arraylist, act);
        TextView empty_state_view_subtitle = myFragmentView.findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_subtitle.setVisibility(View.VISIBLE);
        // Guests get the login prompt and no load; signed-in members load at once, or see the
        // no-network state with a retry button.
        if (Utils.isGuest()) {
            statefulView.hide();
            layout_empty_state.setVisibility(View.VISIBLE);
            // The %s placeholder in the prompt is filled with the my_activity string.
            empty_state_view_subtitle.setText(getResources().getString(R.string.login_or_signup_to_view).replace("%s", getResources().getString(R.string.my_activity)));
            empty_state_view_button_2.setText(getResources().getString(R.string.login_or_signup));
            empty_state_view_title.setVisibility(View.GONE);
            empty_state_view_button_2.setVisibility(View.VISIBLE);
            empty_state_view_button_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(act, LoginActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            if (Utils.checkInternetConnection(getActivity())) {
                statefulView.showLoading();
                getData();
            } else {
                handleNoNetwork();
                Toast toast = Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        // Both receivers are unregistered in onDestroyView with act, the same activity
        // they are registered with here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("updateActivities"));
        LocalBroadcastManager.getInstance(act).registerReceiver(userLogin, new IntentFilter("user-login"));

        return myFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(act).unregisterReceiver(userLogin);
        LocalBroadcastManager.getInstance(act).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onRefresh() {
        // The spinner starts before the network check so that both branches can stop it.
        swipeView.setRefreshing(true);
        if (Utils.checkInternetConnection(getActivity())) {
            // Reset so the reload starts from the first page and the response replaces the current
            // rows.
            offset = 0;
            is_refreshing = true;
            layout_empty_state.setVisibility(View.GONE);
            getData();
        } else {
            swipeView.setRefreshing(false);
            Toast toast = Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void handleNoNetwork() {
        // The retry button shows the loading state and reloads from offset 0; without a connection
        // it only shows a toast.
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (Utils.checkInternetConnection(act)) {
                    statefulView.showLoading();
                    offset = 0;
                    is_refreshing = true;
                    getData();
                } else {
                    swipeView.setRefreshing(false);
                    Toast toast = Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing "action" extra makes equals throw, and the catch ignores it, so only
                // intents with action "update" trigger a reload.
                if (intent.getStringExtra("action").equals("update")) {
                    is_refreshing = true;
                    offset = 0;
                    getData();
                }
            } catch (Exception e) {
            }
        }
    };

    private void getData() {

        // The member id is read from the static MainActivity.member_id at call time.
        String url = PhotoFragment.ENDPOINT_APP+"get_my_activities_notification.php";

        Map<String, String> params = new HashMap<>();
        params.put(PhotoFragment.ACTION, "getMyActivities");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.OFFSET, offset+"");

        VolleyController.getInstance(act).makeRequest(url, params, "my_notifications",null, new VolleyCallback() {

            @Override
            public void onSuccess(JSONObject response) throws JSONException {

                ArrayList<HashMap<String, String>> temp = new ArrayList<>();

                // getJSONArray and getString throw JSONException when a key is missing, which
                // leaves onSuccess before the list, the header or the spinner is touched.
                JSONArray json_message = response.getJSONArray("result");
                total_request = response.getString("total_requests");
                last_user_avatar = response.getString("last_user_request_photo");

                // A refresh clears the rows only once the new page has arrived, so the old rows
                // stay visible during the request.
                if (is_refreshing)
                    arraylist.clear();

                if (json_message.length() > 0) {
                    for (int i = 0; i < json_message.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        JSONObject e = json_message.getJSONObject(i);
                        // Each row needs all thirteen keys; a single missing key throws and drops
                        // the whole page, since temp is merged into arraylist only after the loop.
                        map.put("revid", e.getString("revid"));
                        map.put("comp_id", e.getString("comp_id"));
                        map.put("uniqid", e.getString("uniqid"));
                        map.put("coName", e.getString("coName"));
                        map.put("member_id", e.getString("member_id"));
                        map.put("member_uniqid", e.getString("member_uniqid"));
                        map.put("username", e.getString("username"));
                        map.put("avatar", e.getString("avatar"));
                        map.put("image", e.getString("image"));
                        map.put("review", e.getString("review"));
                        map.put("rating", e.getString("rating"));
                        map.put("action", e.getString("action"));
                        map.put("duration", e.getString("duration"));
                        temp.add(map);
                    }
                }
                try {
                    arraylist.addAll(temp);
                    int json_message_i = json_message.length();
                    // A non-empty count shows the header row with the count as a badge and the
                    // last requester's photo.
                    if (!total_request.equals("")) {
                        row_request_f.findViewById(R.id.row_total_request_ll).setVisibility(View.VISIBLE);
                        notification_badge.setText(total_request);
                        ImageLoader.getInstance().displayImage(last_user_avatar, row_requests_user_avatar, MainActivity.options);
                    } else {
                        row_request_f.findViewById(R.id.row_total_request_ll).setVisibility(View.GONE);
                    }
                    // With no rows the swipe layout is hidden and the empty state shown, so an
                    // empty reply to a refresh empties the screen.
                    if (arraylist.size() == 0) {
                        layout_empty_state.setVisibility(View.VISIBLE);
                        swipeView.setVisibility(View.GONE);
                    } else {
                        layout_empty_state.setVisibility(View.GONE);
                        swipeView.setVisibility(View.VISIBLE);
                    }
                    // keep the scroll position while the adapter is replaced
                    int index = listview.getFirstVisiblePosition();
                    // top is the first child's offset from the list's top padding, e.g. a row
                    // scrolled 40 px above it gives -40. The index counts the header as position
                    // 0, so the same row returns to the same place after the new adapter is set.
                    View temp_v = listview.getChildAt(0);
                    int top = (temp_v == null) ? 0 : (temp_v.getTop() - listview.getPaddingTop());
                    // A fresh adapter is built on every response over the same arraylist.
                    adapter = new TabActivityListViewAdapter(act.getBaseContext(), arraylist, act);
                    listview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    listview.setSelectionFromTop(index, top);
                    // Cleared and advanced only when everything above succeeded; an exception
                    // keeps both, so the next load repeats the same request.
                    is_refreshing = false;
                    offset += 20;
                } catch (Exception ce) {
                    ce.printStackTrace();
                }
                // Reached even when the block above failed, so the spinner and loading view end
                // after any parsed response.
                swipeView.setRefreshing(false);
                statefulView.hide();
            }

            @Override
            public void onError(String error) throws Exception {
                // Any error stops the refresh spinner. For "no_network" the full-screen state appears
                // only when there are no rows yet; otherwise existing rows stay and just a toast is shown.
                swipeView.setRefreshing(false);
                if (error.equals("no_network")) {
                    if (arraylist.size() == 0)
                        handleNoNetwork();
                    Toast toast = Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // Other errors just remove the loading view and leave the current rows and
                    // empty state as they were.
                    statefulView.hide();
                }
            }
        });
    }
}
