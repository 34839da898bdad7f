/*
 * onCreate builds the action bar, a fixed Nearby header row and an adapter over
 * categoriesarraylist. It then starts two Volley requests: getData() for the categories and
 * getCountries() for the static country lists. Pull-to-refresh, the no-network retry and the
 * changeCountryBroadcast receiver all lead back to getData(). Of these, the refresh fetches the
 * countries again only while that list is empty. A "no_network" error shows the full-screen
 * no-network state only while there are no category rows, and otherwise just a toast.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Root of the Home tab (a child of TabGroup1Activity). Shows a "Nearby" row and the popular
 * categories, whose last row ("-1") opens the whole category tree. It also loads the country list
 * that MoreTabActivity offers through the public statics below.
 */
public class TabHomeActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Country rows (country_code, country, country_ar, icon) and their names, index-aligned. Never
     * null, so the settings screen can read them before the list has loaded.
     */
    public static ArrayList<HashMap<String, String>> countries = new ArrayList<HashMap<String, String>>();
    /**
     * Holds the English "country" name of the row at the same index in countries, as a plain list
     * of names.
     */
    public static ArrayList<String> countryList = new ArrayList<String>();

    /**
     * The list the adapter shows; replies refill it in place rather than replacing it.
     */
    private ArrayList<HashMap<String, String>> categoriesarraylist = new ArrayList<HashMap<String, String>>();
    private ListView listview;
    private StatefulView statefulView;
    private SwipeRefreshLayout swipeView;

    /**
     * Category counts depend on the country, so the list reloads when the country changes.
     */
    private BroadcastReceiver changeCountry = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes through onRefresh, so without a connection this shows the no-network toast
            // instead of reloading.
            onRefresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_listview);

        // The tab root hides the back button and the logo, so the title text stands alone.
        findViewById(R.id.action_bar_button_back).setVisibility(View.GONE);
        findViewById(R.id.nav_logo).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.action_bar_textview_title)).setText(R.string.home);

        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);
        statefulView = (StatefulView) findViewById(R.id.statefulView);
        listview = (ListView) findViewById(R.id.listview_top);

        // The nearby list is not a category, so it gets its own row above the adapter's rows.
        View nearbyRow = getLayoutInflater().inflate(R.layout.row_listview_item, listview, false);
        // The header reuses the category row layout with its section title hidden.
        nearbyRow.findViewById(R.id.row_section_title_ll).setVisibility(View.GONE);
        ((TextView) nearbyRow.findViewById(R.id.row_listview_tv)).setText(R.string.nearby);
        ((ImageView) nearbyRow.findViewById(R.id.row_listview_image)).setImageResource(R.drawable.nav_map_location);
        nearbyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TabHomeActivity.this, AddPhotoCompanyListActivity.class);
                intent.putExtra("source", "main");
                intent.putExtra("cat_id", "-2");
                intent.putExtra("cat", "");
                intent.putExtra("source_type", "home_nearby");
                startActivity(intent);
            }
        });
        // Once the header is added, ListView counts it as position 0, so adapter row i sits at
        // list position i+1.
        listview.addHeaderView(nearbyRow);
        // This first adapter shows an empty list until getData() answers.
        listview.setAdapter(new CategoriesListViewAdapter(this, categoriesarraylist, this));

        if (Utils.checkInternetConnection(this)) {
            statefulView.showLoading();
            getData();
            // Categories and countries load side by side; neither request waits for the other.
            getCountries();
        } else {
            handleNoNetwork();
        }

        // Registered for the activity's whole life and released in onDestroy, so a country change
        // reloads the list even while another tab is shown.
        LocalBroadcastManager.getInstance(this).registerReceiver(changeCountry, new IntentFilter("changeCountryBroadcast"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeCountry);
    }

    @Override
    public void onRefresh() {
        if (Utils.checkInternetConnection(this)) {
            swipeView.setRefreshing(true);
            getData();
            // A refresh fetches the countries again only when the static list is empty, for
            // example after a first load that failed.
            if (countries.size() == 0) getCountries();
        } else {
            swipeView.setRefreshing(false);
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleNoNetwork() {
        // The retry button repeats the full first load: loading view, categories and countries.
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkInternetConnection(TabHomeActivity.this)) {
                    statefulView.showLoading();
                    getData();
                    getCountries();
                } else {
                    Toast.makeText(TabHomeActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The popular categories of the current country, followed by the "-1" row for all categories.
     */
    private void getData() {
        String url = PhotoFragment.ENDPOINT_APP + "get_home_all_categories.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "getHomeCategories");
        // Category counts are asked for in MainActivity's current country and language, as read
        // when the request is built.
        params.put(PhotoFragment.COUNTRYCODE, MainActivity.countryCode);
        params.put("lang", MainActivity.lang);

        VolleyController.getInstance(this).makeRequest(url, params, "home_categories", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                // Each key is read with getString, which throws JSONException when a row lacks it;
                // the throw leaves onSuccess before the list is cleared, so the old rows stay.
                String[] keys = {"cat_id", "cat", "catNo", "parent_id", "icon", "have_sub_cat", "popular", "popular_count", "show_title"};
                JSONArray resultsArray = result.getJSONArray("result");
                for (int i = 0; i < resultsArray.length(); i++) {
                    JSONObject e = resultsArray.getJSONObject(i);
                    HashMap<String, String> row = new HashMap<String, String>();
                    for (String key : keys) {
                        row.put(key, e.getString(key));
                    }
                    rows.add(row);
                }
                // The list is cleared and refilled in place, then bound to a new adapter over that
                // same list.
                categoriesarraylist.clear();
                categoriesarraylist.addAll(rows);
                listview.setAdapter(new CategoriesListViewAdapter(TabHomeActivity.this, categoriesarraylist, TabHomeActivity.this));
                statefulView.hide();
                swipeView.setRefreshing(false);
            }

            @Override
            public void onError(String error) throws Exception {
                // Refreshing stops on every error; only "no_network" shows anything, and other
                // errors leave the views as they are.
                swipeView.setRefreshing(false);
                if (error.equals("no_network")) {
                    // With no rows yet, the full-screen no-network view and its retry replace the
                    // list; with rows, the rows stay and only the toast shows.
                    if (categoriesarraylist.size() == 0) {
                        handleNoNetwork();
                    }
                    Toast.makeText(TabHomeActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fills countries and countryList in place, so readers holding the lists see the new rows.
     */
    private void getCountries() {
        String url = PhotoFragment.ENDPOINT_APP + "get_country_list.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "getCountryList");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put("source", "home");

        VolleyController.getInstance(this).makeRequest(url, params, "home_countries", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                JSONArray jsonArray = response.getJSONArray("result");
                // Both lists are cleared together and filled in the same loop, so index i of
                // countryList and of countries names the same country.
                countryList.clear();
                countries.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> resultp = new HashMap<String, String>();
                    resultp.put("country_code", jsonObject.getString("country_code"));
                    resultp.put("country", jsonObject.getString("country"));
                    resultp.put("country_ar", jsonObject.getString("country_ar"));
                    resultp.put("icon", jsonObject.getString("icon"));
                    countryList.add(jsonObject.getString("country"));
                    countries.add(resultp);
                }
            }

            @Override
            public void onError(String error) throws Exception {
            }
        });
    }
}
