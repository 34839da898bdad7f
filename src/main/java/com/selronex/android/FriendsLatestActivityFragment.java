/*
 * Shows the signed-in member's feed of friends' activity, fetched from
 * get_myfriends_activities_notification.php and drawn by TabActivityListViewAdapter. For a guest,
 * onCreateView shows a login prompt and loads nothing; otherwise it loads the list, or shows a
 * no-network view whose retry button reloads it. A local broadcast named user-login is listened
 * for while the view exists. It swaps the login prompt back to the normal empty state and
 * refreshes. Pull-to-refresh, retry and that broadcast all reset offset to 0, set is_refreshing
 * and call getData, whose success callback replaces the list.
 */
package com.selronex.android;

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
import androidx.fragment.app.FragmentActivity;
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

public class FriendsLatestActivityFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private ListView listview;
    /**
     * Backing rows for the adapter, one map of string fields per activity item; a successful
     * refresh clears it before the new rows are added.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private View myFragmentView;
    private TabActivityListViewAdapter adapter;
    private FragmentActivity act;
    /**
     * When true, the next successful response clears arraylist before adding its rows; it is reset
     * to false once the list is rebuilt.
     */
    private boolean is_refreshing = false;
    /**
     * Start position sent to the server; each refresh or retry sets it to 0, and each successful
     * response raises it by 20.
     */
    private int offset = 0;
    private StatefulView statefulView;
    private SwipeRefreshLayout swipeView;

    private LinearLayout layout_empty_state;
    private TextView empty_state_view_title;
    private TextView empty_state_view_subtitle;
    private Button empty_state_view_button_2;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater,
                    ViewGroup container, Bundle savedInstanceState) {

        myFragmentView = inflater.inflate(R.layout.fragment_tab_activity, container, false);
        // Applies only when the app language is ar and the device runs API 17 or newer; rotating
        // the root view flips everything drawn inside it, text included.
        if ((MainActivity.lang.equals("ar")) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            // mirror the layout for right-to-left
            myFragmentView.setRotationY(180);
        }
        act = this.getActivity();

        statefulView = myFragmentView.findViewById(R.id.statefulView);

        arraylist = new ArrayList<HashMap<String, String>>();
        swipeView = myFragmentView.findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);

        listview = myFragmentView.findViewById(R.id.listview_top);

        layout_empty_state = myFragmentView.findViewById(R.id.layout_empty_state);
        empty_state_view_title = myFragmentView.findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(getResources().getString(R.string.nothing_here_yet));
        empty_state_view_subtitle = myFragmentView.findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_subtitle.setVisibility(View.VISIBLE);
        empty_state_view_subtitle.setText(getResources().getString(R.string.friends_latest_activity_empty_text));
        ImageView empty_state_view_image = myFragmentView.findViewById(R.id.empty_state_view_image);
        empty_state_view_image.setImageResource(R.drawable.empty_state_activity);
        empty_state_view_button_2 = myFragmentView.findViewById(R.id.empty_state_view_button_2);

        // From here guests get no request: the list stays unloaded, and the empty-state layout
        // becomes a login prompt without its title.
        if (Utils.isGuest()) {
            // THIS IS A GUEST - HIDE THE ACTIVITY LIST
            statefulView.hide();
            layout_empty_state.setVisibility(View.VISIBLE);
            // replace is used rather than format, so only the literal %s in the string is swapped
            // for the friends_activity text.
            empty_state_view_subtitle.setText(getResources().getString(R.string.login_or_signup_to_view).replace("%s", getResources().getString(R.string.friends_activity)));
            empty_state_view_button_2.setText(getResources().getString(R.string.login_or_signup));

            empty_state_view_title.setVisibility(View.GONE);
            empty_state_view_button_2.setVisibility(View.VISIBLE);
            empty_state_view_button_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            if (Utils.checkInternetConnection(getActivity())) {
                statefulView.showLoading();
                getData();
            } else {
                handleNoNetwork();
                Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        }

        // REFRESH IF USER JUST LOGGED IN
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userLogin, new IntentFilter("user-login"));

        return myFragmentView;
    }

    /**
     * Restores the member empty-state texts, hides the login button and the prompt, and shows the
     * list again. It then calls onRefresh, which checks the connection and loads the first page
     * into a cleared list.
     */
    private BroadcastReceiver userLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            empty_state_view_button_2.setVisibility(View.GONE);
            empty_state_view_title.setText(getResources().getString(R.string.nothing_here_yet));
            empty_state_view_title.setVisibility(View.VISIBLE);
            empty_state_view_subtitle.setText(getResources().getString(R.string.friends_latest_activity_empty_text));
            swipeView.setVisibility(View.VISIBLE);
            layout_empty_state.setVisibility(View.GONE);
            onRefresh();
        }
    };

    /**
     * Pairs with the registration in onCreateView, so the receiver is not called after the
     * fragment's view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // UNREGISTER BROADCAST LOGIN
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userLogin);

    }

    /**
     * The empty state is hidden before loading, and the success callback shows it again if the
     * reloaded list is empty; without a connection, only the spinner stops and the current rows
     * stay.
     */
    @Override
    public void onRefresh() {

        swipeView.setRefreshing(true);

        if (Utils.checkInternetConnection(getActivity())) {
            offset = 0;
            is_refreshing = true;
            layout_empty_state.setVisibility(View.GONE);
            getData();
        } else {
            swipeView.setRefreshing(false);
            Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the no-network view with a retry handler; retry repeats the refresh steps and first
     * switches the view to its loading state.
     */
    private void handleNoNetwork() {
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TRY TO RELOAD
                if (Utils.checkInternetConnection(act)) {
                    statefulView.showLoading();
                    offset = 0;
                    is_refreshing = true;
                    getData();
                } else {
                    swipeView.setRefreshing(false);
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends only the signed-in member's id and the current offset, so the feed is always the
     * viewer's own friends.
     */
    private void getData() {

        String webLink = PhotoFragment.ENDPOINT_APP + "get_myfriends_activities_notification.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "getMyFriendsActivities");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.OFFSET, offset + "");

        VolleyController.getInstance(act).makeRequest(webLink, params, "friends_notifications", null,new VolleyCallback() {

            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                ArrayList<HashMap<String, String>> objects = new ArrayList<>();

                HashMap<String, String> map;
                JSONArray jsonArray = response.getJSONArray("result");

                // The list is cleared inside the callback, not when the refresh starts, so the old
                // rows stay on screen until the new ones arrive.
                if (is_refreshing) {
                    arraylist.clear();
                }

                if (jsonArray.length() > 0) {
                    for (int jsoni = 0; jsoni < jsonArray.length(); jsoni++) {

                        map = new HashMap<String, String>();
                        JSONObject jsonObject = jsonArray.getJSONObject(jsoni);
                        // Each row is copied into a map of strings; getString throws JSONException
                        // for any missing key, which leaves onSuccess before the rows are added.
                        map.put("revid", jsonObject.getString("revid"));
                        map.put("member_id", jsonObject.getString("member_id"));
                        map.put("member_uniqid", jsonObject.getString("member_uniqid"));
                        map.put("username", jsonObject.getString("username"));
                        map.put("friend_username", jsonObject.getString("friend_username"));
                        map.put("avatar", jsonObject.getString("avatar"));
                        map.put("image", jsonObject.getString("image"));
                        map.put("review", jsonObject.getString("review"));
                        map.put("rating", jsonObject.getString("rating"));
                        map.put("action", jsonObject.getString("action"));
                        map.put("duration", jsonObject.getString("duration"));
                        objects.add(map);
                    }
                }

                try {
                    arraylist.addAll(objects);

                    // The empty state and the list are toggled on every response, so an empty
                    // state shown after one load is hidden again once rows come back.
                    if (arraylist.size() == 0) {
                        layout_empty_state.setVisibility(View.VISIBLE);
                        swipeView.setVisibility(View.GONE);
                    } else {
                        layout_empty_state.setVisibility(View.GONE);
                        swipeView.setVisibility(View.VISIBLE);
                    }

                    // The adapter is rebuilt on every response, so the first visible row and its
                    // pixel offset are saved here and reapplied with setSelectionFromTop to keep
                    // the scroll position.
                    int index = listview.getFirstVisiblePosition(); // save index and top position
                    View v = listview.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop() - listview.getPaddingTop());


                    adapter = new TabActivityListViewAdapter(getActivity().getBaseContext(), arraylist, getActivity());

                    listview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    listview.setSelectionFromTop(index, top);

                    is_refreshing = false;
                    // Raised by the page size of 20 rather than by the number of rows received.
                    offset = offset + Integer.valueOf(20);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                swipeView.setRefreshing(false);
                statefulView.hide();
            }
            @Override
            public void onError(String result) throws Exception{
                // A no_network error on an empty list switches to the no-network view with retry;
                // with rows already shown, the list stays and only a toast appears. Any other
                // error just hides the loading view.
                swipeView.setRefreshing(false);
                if (result.equals("no_network")) {
                    if (arraylist.size()==0) {
                        handleNoNetwork();
                    }
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                } else {
                    statefulView.hide();
                }
            }

        });
    }



}
