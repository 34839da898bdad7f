/*
 * Shows a list of categories fetched from the server, either the top level or the children of the
 * category passed in the "cat_id" extra. onCreate sets up the action bar, pull-to-refresh and an
 * empty adapter bound to categoriesarraylist. It then either loads data behind the full-screen
 * loading view or shows the no-network view. getData posts the action and sub_cat value, turns
 * each entry of the "result" array into a string map, and replaces the list contents. The initial
 * load, pull-to-refresh and the no-network retry button all reach getData only after a connection
 * check passes.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class CategoriesActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    private TextView action_bar_textview_title;
    private ArrayList<HashMap<String, String>> categoriesarraylist;
    private CategoriesListViewAdapter adapter;
    private ListView listview;
    private StatefulView statefulView;
    private SwipeRefreshLayout swipeView;

    /**
     * Stays empty when the activity is started without a "cat_id" extra, and is sent unchanged as
     * "sub_cat" in every request.
     */
    private String subcat = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_listview);

        if (getIntent().hasExtra("cat_id")) subcat = getIntent().getStringExtra("cat_id");

        View main_rl = findViewById(R.id.container_rl);
        main_rl.setBackgroundColor(getResources().getColor(R.color.grid_bg));

        ImageView action_bar_button_back = (ImageView) findViewById(R.id.action_bar_button_back);
        action_bar_button_back.setVisibility(View.VISIBLE);

        ImageView nav_logo = (ImageView) findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);

        action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setText(getResources().getString(R.string.title_activity_categories));
        // The "cat" extra, which the adapter passes when opening a subcategory, replaces the
        // default title set just above.
        if (getIntent().hasExtra("cat")) {
            String cat = getIntent().getStringExtra("cat");
            action_bar_textview_title.setText(cat);
        }

        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);

        statefulView = (StatefulView) findViewById(R.id.statefulView);

        action_bar_button_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                onBackPressed();
            }
        });

        Button action_bar_button_action = (Button) findViewById(R.id.action_button);
        action_bar_button_action.setVisibility(View.VISIBLE);
        // The home drawable goes in the left slot; the other three sides get no drawable.
        action_bar_button_action.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_home,0,0,0);
        action_bar_button_action.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                Intent home_activity = new Intent(CategoriesActivity.this, com.selronex.android.activity.MainActivity.class);
                home_activity.putExtra("action", "update_home");
                // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the
                // activities above it are finished instead of a new copy being stacked on top.
                home_activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home_activity);
            }
        });
        listview = (ListView) findViewById(R.id.listview_top);
        listview.setBackgroundColor(getResources().getColor(R.color.white));


        // This list instance is created once and shared with every adapter built here, so
        // onSuccess fills it in place rather than replacing it.
        categoriesarraylist = new ArrayList<HashMap<String, String>>();

        adapter = new CategoriesListViewAdapter(CategoriesActivity.this, categoriesarraylist, this);
        // Binds the Adapter to the ListView
        listview.setAdapter(adapter);

        // The first load uses the full-screen loading view instead of the swipe spinner, because
        // there are no rows to keep on screen yet.
        if (Utils.checkInternetConnection(this)) {
            statefulView.showLoading();
            getData();

        }else{
            handleNoNetwork();
            Toast.makeText(getBaseContext(), R.string.no_network
                    , Toast.LENGTH_SHORT).show();
        }


    }


    /**
     * Called by SwipeRefreshLayout on a pull. When offline, the spinner is stopped at once,
     * because no request would arrive to stop it; the rows already shown stay in place.
     */
    @Override
    public void onRefresh() {
        if (Utils.checkInternetConnection(CategoriesActivity.this)) {
            swipeView.setRefreshing(true);
            getData();

        } else {
            swipeView.setRefreshing(false);
            Toast.makeText(CategoriesActivity.this, R.string.no_network
                    , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the no-network state with a retry button. The retry checks the connection again, so
     * tapping it while still offline only shows the toast and leaves the view up.
     */
    private void handleNoNetwork() {
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkInternetConnection(CategoriesActivity.this)) {
                    statefulView.showLoading();
                    getData();

                } else {
                    Toast.makeText(CategoriesActivity.this, R.string.no_network
                            , Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends the request asynchronously; the UI is updated only in the callback, which ends both
     * the loading view and the spinner.
     */
    private void getData() {
        //full url
        String url = PhotoFragment.ENDPOINT_APP + "get_home_all_categories.php";
        Map<String, String> bundle = new HashMap<String,String>();
        bundle.put(PhotoFragment.ACTION, "getHomeAllCategories");
        bundle.put("sub_cat", subcat);

        //make call
        VolleyController.getInstance(CategoriesActivity.this).makeRequest(url, bundle,"categories",null,new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result)throws JSONException {
                // Entries are parsed into a separate list first. If getJSONArray or any getString
                // throws on a missing key, onSuccess exits before the clear below, so the rows on
                // screen are left as they were.
                ArrayList<HashMap<String, String>> volleyArrayList = new ArrayList<>();
                HashMap<String, String> resultp;

                JSONArray resultsArray = result.getJSONArray("result");
                // An empty "result" array skips the loop, so the list below is cleared and an
                // empty list is shown.
                if(resultsArray.length()>0) {
                    for (int i = 0; i < resultsArray.length(); i++) {
                        resultp = new HashMap<String, String>();

                        JSONObject e = resultsArray.getJSONObject(i);
                        resultp.put("cat_id", e.getString("cat_id"));
                        resultp.put("cat", e.getString("cat"));
                        resultp.put("catNo", e.getString("catNo"));
                        resultp.put("parent_id", e.getString("parent_id"));
                        resultp.put("icon", e.getString("icon"));
                        resultp.put("have_sub_cat", e.getString("have_sub_cat"));
                        resultp.put("popular", e.getString("popular"));
                        resultp.put("popular_count", e.getString("popular_count"));
                        resultp.put("show_title", e.getString("show_title"));

                        volleyArrayList.add(resultp);
                    }
                }

                categoriesarraylist.clear();
                categoriesarraylist.addAll(volleyArrayList);
                // A fresh adapter is built and bound even though the old one reads the same list;
                // notifyDataSetChanged then redraws it.
                adapter = new CategoriesListViewAdapter(CategoriesActivity.this, categoriesarraylist, CategoriesActivity.this);
                listview.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                statefulView.hide();
                swipeView.setRefreshing(false);

            }
            //Do something when error occurred
            @Override
            public void onError(String error)throws Exception {
                // Every error stops the spinner. Only "no_network" shows its view and toast; any
                // other error just hides the loading view.
                swipeView.setRefreshing(false);
                if(error.equals("no_network")) {
                    // The no-network view is shown only when nothing has loaded yet, so a failed
                    // refresh keeps the existing rows and only shows the toast.
                    if (categoriesarraylist.size() == 0) {
                        handleNoNetwork();
                    }
                    Toast.makeText(CategoriesActivity.this, R.string.no_network
                            , Toast.LENGTH_SHORT).show();
                } else {
                    statefulView.hide();
                }
            }
        });
    }


}
