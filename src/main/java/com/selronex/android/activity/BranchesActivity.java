/*
 * Shows a company's branches as a paged list and fetches 20-row pages from the server along with
 * the user's location. onCreate wires the views, reads the location and requests the first page.
 * Scrolling to the last item requests the next page, and pull-to-refresh resets the offset so the
 * reply replaces the rows. Three flags coordinate this: flag_loading blocks overlapping page
 * loads, is_refreshing tells the reply to clear old rows first, and all_loaded stops paging after
 * a short page. StatefulView covers the list with loading or no-network states.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.GPSTracker;
import com.selronex.android.ListViewAdapter;
import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.Utils;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.StatefulView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchesActivity extends Activity implements
		SwipeRefreshLayout.OnRefreshListener {

	private ArrayList<HashMap<String, String>> arraylist;
	private ListViewAdapter adapter;
	private ListView searchResults;

	private SwipeRefreshLayout swipeView;

	/**
	 * Set by refresh and retry. The next successful reply clears the list before appending and
	 * then resets this flag, and an error also clears it.
	 */
	private boolean is_refreshing = false;
	/**
	 * True while a page request is in flight, so the scroll listener does not start another one.
	 * Both onSuccess and onError clear it.
	 */
	private boolean flag_loading = false;
	/**
	 * Set when a reply has fewer than 20 rows and re-evaluated on every successful reply.
	 */
	private boolean all_loaded = false;

	private RelativeLayout listFooterView;

	/**
	 * Sent as 0.0 until a location fix is read.
	 */
	private double latitude = 0.00;
	private double longitude = 0.00;

	private GPSTracker gps;

	/**
	 * Start index of the next page. It grows by 20 after each successful reply and returns to 0 on
	 * refresh or retry, so after three pages it is 60.
	 */
	private int offset;

	private StatefulView statefulView;

	private LinearLayout progress_container_load_more;

	private LinearLayout layout_empty_state;

	private TextView empty_state_view_title;
	private TextView empty_state_view_subtitle;

	private String comp_id = "";
	private String uniqid = "";
	private String branch_uid = "";
	private String coName = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_listview);

		// These three ids are sent unchanged with every page request.
		comp_id = getIntent().getStringExtra("comp_id");
		uniqid = getIntent().getStringExtra("uniqid");
		branch_uid = getIntent().getStringExtra("branch_uid");
		coName = getIntent().getStringExtra("coName");

		ImageView search_bar_button_logo = (ImageView) findViewById(R.id.nav_logo);
		search_bar_button_logo.setVisibility(View.GONE);

		TextView textview_title = (TextView) findViewById(R.id.action_bar_textview_title);
		// A plain text replace, not format(), puts the company name in place of %s.
		textview_title.setText(getResources().getString(R.string.branches_s)
				.replace("%s", coName));

		ImageView action_bar_button_back = (ImageView) findViewById(R.id.action_bar_button_back);
		action_bar_button_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();

			}
		});

		swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_view);
		swipeView.setOnRefreshListener(BranchesActivity.this);

		statefulView = (StatefulView) findViewById(R.id.statefulView);
		layout_empty_state = (LinearLayout) findViewById(R.id.layout_empty_state);

		arraylist = new ArrayList<HashMap<String, String>>();
		searchResults = (ListView) findViewById(R.id.listview_top);
		layout_empty_state = (LinearLayout) findViewById(R.id.layout_empty_state);

		listFooterView = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.base_list_item_loading_footer, null);
		// The footer counts in totalItemCount, so the end-of-list check below includes it.
		searchResults.addFooterView(listFooterView);

		searchResults.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

				// True once the last item is on screen. With 21 items (20 rows plus the footer), 8
				// visible and the first at 13, 21 - 8 = 13 <= 13 fires. The zero check stops an
				// empty list from triggering a load.
				if ((totalItemCount - visibleItemCount <= firstVisibleItem)
						&& (totalItemCount != 0)) {

					if (Utils.checkInternetConnection(BranchesActivity.this)) {
						if (!is_refreshing && !flag_loading && !all_loaded) {

							// A page load must append rather than replace, so is_refreshing stays
							// false.
							is_refreshing = false;
							flag_loading = true;

							getData();

						}
					}
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		progress_container_load_more = (LinearLayout) findViewById(R.id.progress_container_load_more);
		progress_container_load_more.setVisibility(View.GONE);

		ImageView search_empty_state_view_image = (ImageView) layout_empty_state
				.findViewById(R.id.empty_state_view_image);
		search_empty_state_view_image.setImageResource(R.drawable.empty_state_result);

		empty_state_view_title = (TextView) layout_empty_state
				.findViewById(R.id.empty_state_view_title);
		empty_state_view_title.setText(getResources().getString(R.string.nothing_here_yet));

		empty_state_view_subtitle = (TextView) layout_empty_state
				.findViewById(R.id.empty_state_view_subtitle);
		empty_state_view_subtitle.setText("");
		empty_state_view_subtitle.setVisibility(View.GONE);

		// Read before the first request so that the latitude and longitude parameters are filled.
		getUserGPS();

		if (Utils.checkInternetConnection(BranchesActivity.this)) {

			flag_loading = true;
			statefulView.showLoading();
			getData();

		} else {
			handleNoNetwork();
			Toast.makeText(getBaseContext(),
					R.string.no_network, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Reads a single fix and stops the tracker either way. If no location is available, the
	 * previous coordinates are kept.
	 */
	private void getUserGPS() {

		gps = new GPSTracker(BranchesActivity.this);

		// check if GPS enabled
		if (gps.canGetLocation()) {

			latitude = gps.getLatitude();
			longitude = gps.getLongitude();

			gps.stopUsingGPS();
			gps = null;

		} else {

			gps.stopUsingGPS();
			gps=null;
		}

	}

	@Override
	public void onRefresh() {

		swipeView.setRefreshing(true);
		if (Utils.checkInternetConnection(BranchesActivity.this)) {
			// Restarting at offset 0 with is_refreshing set makes the reply replace every row.
			// all_loaded is recomputed from that reply.
			offset = 0;
			is_refreshing = true;

			getUserGPS();

			// A page still loading is cancelled, so only this reply replaces the rows.
			VolleyController.getInstance(this).getRequestQueue().cancelAll("branches");
			getData();

		} else {
			swipeView.setRefreshing(false);
			Toast.makeText(getBaseContext(),
					R.string.no_network, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * The retry button resets all paging state as if the screen were opening fresh.
	 */
	private void handleNoNetwork() {
		statefulView.showNoNetwork(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.checkInternetConnection(BranchesActivity.this)) {
					statefulView.showLoading();
					offset = 0;
					is_refreshing = true;
					all_loaded = false;
					flag_loading = true;

					getData();

				} else {
					swipeView.setRefreshing(false);
					Toast.makeText(BranchesActivity.this,
							R.string.no_network, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void getData() {

		String url = PhotoFragment.ENDPOINT_APP + "get_company_branches.php";

		Map<String, String> params = new HashMap<String, String>();
		params.put(PhotoFragment.ACTION, "getBranches");
		params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
		params.put("cd", comp_id);
		params.put("cu", uniqid);
		params.put("branch_uid", branch_uid);
		params.put(PhotoFragment.USERLAT, String.valueOf(latitude));
		params.put(PhotoFragment.USERLNG, String.valueOf(longitude));
		// The server uses the offset to return the next 20-row page.
		params.put(PhotoFragment.OFFSET, String.valueOf(offset));

		VolleyController.getInstance(this).makeRequest(url, params, "branches",null, new VolleyCallback() {


			@Override
			public void onSuccess(JSONObject result) throws JSONException {
				HashMap<String, String> map;
				List<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();

				// A missing "result" array or field throws JSONException out of onSuccess before
				// the list is touched.
				JSONArray objects = result.getJSONArray("result");

				if (objects.length() > 0) {
					for (int i = 0; i < objects.length(); ++i) {

						map = new HashMap<String, String>();

						JSONObject jsonobject = objects.getJSONObject(i);

						map.put("source", "main");

						map.put("comp_id", jsonobject.getString("comp_id"));
						map.put("rating", jsonobject.getString("rating"));
						map.put("coName", jsonobject.getString("coName"));
						map.put("uniqid", jsonobject.getString("uniqID"));
						map.put("tel", jsonobject.getString("tel"));
						map.put("tel2", jsonobject.getString("tel2"));
						map.put("categories", jsonobject.getString("categories"));
						map.put("parent_icons", jsonobject.getString("parent_icons"));
						map.put("image", jsonobject.getString("image"));
						map.put("noPhoto", jsonobject.getString("noPhoto"));
						map.put("noRev", jsonobject.getString("noRev"));
						map.put("distance", jsonobject.getString("distance"));
						map.put("location", jsonobject.getString("location"));
						map.put("offer", jsonobject.getString("offer"));
						map.put("offer_item_text", jsonobject.getString("offer_item_text"));
						// offer_info is only read when offer is "1", and has_delivery only when
						// present, because getString throws on absent keys.
						if (jsonobject.getString("offer").equals("1"))
							map.put("offer_info", jsonobject.getString("offer_info"));
						map.put("has_order", jsonobject.getString("has_order"));
						map.put("order_online_title", jsonobject.getString("order_online_title"));
						map.put("order_online_subtitle", jsonobject.getString("order_online_subtitle"));
						map.put("order_online_discount", jsonobject.getString("order_online_discount"));
						map.put("company_stats", jsonobject.getString("company_stats"));
						if (jsonobject.has("has_delivery"))
							map.put("has_delivery", jsonobject.getString("has_delivery"));

						// Set the JSON Objects into the array
						results.add(map);
					}
				}

				// Clearing happens after parsing succeeds, so a malformed reply leaves the old
				// rows on screen.
				if (is_refreshing) {
					arraylist.clear();
					is_refreshing = false;

				}

				// A page of exactly 20 keeps the footer and paging alive, even if the next page
				// then returns zero rows.
				if (results.size() < 20) {
					progress_container_load_more.setVisibility(View.GONE);
					listFooterView.setVisibility(View.GONE);
					all_loaded = true;
				} else {
					progress_container_load_more.setVisibility(View.VISIBLE);
					listFooterView.setVisibility(View.VISIBLE);
					all_loaded = false;
				}

				flag_loading = false;

				// Pass the results into ListViewAdapter.java
				arraylist.addAll(results);

				// the following shows the search results listview in case it was previously hidden (if the first search yielded no results)
				if (arraylist.size() > 0) {
					searchResults.setVisibility(View.VISIBLE);
					layout_empty_state.setVisibility(View.GONE);
				}

				// keep scroll position after loading more content
				int currPosition = searchResults.getFirstVisiblePosition();
				View view = searchResults.getChildAt(0);
				int currPositionOffset = view == null ? 0 : view.getTop()
						- searchResults.getPaddingTop();

				// A new adapter is built over the same accumulated arraylist on every reply.
				adapter = new ListViewAdapter(getBaseContext(), arraylist, BranchesActivity.this);
				searchResults.setAdapter(adapter);

				adapter.notifyDataSetChanged();

				// if no search results display a no matches found error
				if (adapter.isEmpty()) {
					searchResults.setVisibility(View.GONE);
					layout_empty_state.setVisibility(View.VISIBLE);

				}

				// restore scroll position
				searchResults.setSelectionFromTop(currPosition, currPositionOffset);

				// The offset advances by 20 whatever the row count. Paging stops through
				// all_loaded instead.
				offset += 20;

				swipeView.setRefreshing(false);

				statefulView.hide();
			}

			@Override
			public void onError(String result) throws Exception {
				swipeView.setRefreshing(false);

				flag_loading = false;
				is_refreshing = false;

				statefulView.hide();

				// Only "no_network" is reported to the user. The retry screen appears only when no
				// rows are loaded, so an existing list stays visible.
				if (result.equals("no_network")) {
					if (arraylist.size() == 0) {
						handleNoNetwork();
					}
					Toast.makeText(BranchesActivity.this,
							R.string.no_network, Toast.LENGTH_SHORT).show();
				}

			}
		});

	}




}
