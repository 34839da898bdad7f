/*
 * Shows a paged feed of posts near the device's location. On view creation, on refresh and on
 * resume without a fix, getNearByGPS reads a location from GPSTracker; if it gets a non-zero
 * latitude and the network is up, getData posts latitude, longitude and offset through
 * VolleyController. Each response is parsed into string maps that are appended to arraylist, and
 * then the list adapter is rebuilt. The fields offset, loading, previousTotal, flag_loading,
 * all_loaded and is_refreshing are shared by refresh, the scroll listener's load-more and the
 * response handler, and requestSeq drops stale responses. Four local broadcasts trigger reloads,
 * and StatefulView plus an empty-state panel show the loading, offline, no-GPS and empty cases.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.MultiItemRowListAdapter;
import com.selronex.android.activity.PostInterface;
import com.selronex.android.activity.RecentMixFragmentListViewAdapter;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.StatefulView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyPostFragment extends Fragment implements  SwipeRefreshLayout.OnRefreshListener {
	private View myFragmentView;
	private ListView listView;
	private RelativeLayout listFooterView;
	/**
	 * Number of rows requested so far. getData sends it and adds 10 after each successful
	 * response, and onRefresh and the offline retry reset it to 0.
	 */
	private int offset = 0;
	/**
	 * Filled from each response and used only when the list ends up empty; show_arrow is compared
	 * against the string "true".
	 */
	private String no_post_found_text ="",no_post_be_first_text="",start_from_here_text="",show_arrow="false";

	private SwipeRefreshLayout swipeView;

	/**
	 * Set when a page returns fewer than 10 rows. It blocks further load-more until onRefresh or
	 * the offline retry clears it.
	 */
	private boolean all_loaded = false;

	/**
	 * Item count at which the scroll listener last cleared loading. A response sets loading true,
	 * and the next onScroll that sees totalItemCount above this value clears it again, so each new
	 * page arms load-more once.
	 */
	private int previousTotal = 0;
	private boolean loading = true;
	/**
	 * True from a reset until its response arrives. It makes the handler clear arraylist before
	 * appending and skip restoring the old scroll position.
	 */
	private boolean is_refreshing = false;
	/**
	 * Limits the scroll listener to one no-network toast per offline stretch; it is reset once the
	 * network is back when the list end is reached.
	 */
	private boolean ToastShowing = false;
	/**
	 * True while a request is in flight. Load-more and the refresh-activity broadcast skip their
	 * work while it is set.
	 */
	private boolean flag_loading;
	private TextView no_result_tv;
	private boolean firstTime = true;
	private GPSTracker gps;
	/**
	 * A latitude of 0 counts as no fix: getNearByGPS sends no request, and onResume tries again.
	 */
	private double latitude, longitude;
	private Activity act;
	/**
	 * Rows backing the list, one map per post, with string values under the keys built in getData.
	 */
	private ArrayList<HashMap<String, String>> arraylist;
	private RecentMixFragmentListViewAdapter adapter;
	private PostInterface mInterface;
	/**
	 * Incremented by every getData call. Each callback compares its captured value with this one
	 * and returns if a newer request has started, so only the latest response changes the list.
	 */
	private int requestSeq = 0;


	private TextView empty_state_view_title;

	private LinearLayout no_item_be_first;
	private TextView be_first_text;
	private LinearLayout be_first_tip;
	private TextView start_from_here_textview;
	private StatefulView statefulView;

	/**
	 * Refreshes on every country change; onRefresh itself handles the offline case with a toast.
	 */
	private BroadcastReceiver changeCountryBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onRefresh();
		}
	};

	/**
	 * Refreshes only when online, so a login while offline shows no toast.
	 */
	private BroadcastReceiver userLogin = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Utils.checkInternetConnection(context)) {
				onRefresh();
			}
		}
	};

	private BroadcastReceiver userLogout = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Utils.checkInternetConnection(context)) {
				onRefresh();
			}
		}
	};

	/**
	 * Ignored while a request is in flight. Otherwise the list is scrolled to the top before
	 * reloading, and a failure to post that scroll is ignored.
	 */
	private BroadcastReceiver refreshActivityBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Utils.checkInternetConnection(context)) {
				if (!flag_loading) {
					try {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listView.setSelection(0);
							}
						});
					} catch (Exception exc) {}
					onRefresh();
				}
			}
		}
	};

    public NearbyPostFragment() {
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	myFragmentView = inflater.inflate(R.layout.fragment_recent_post, container, false);
    	// For Arabic the whole view is mirrored by rotating it 180 degrees around the Y axis, on
    	// API 17 and later.
    	if(MainActivity.lang.equals("ar")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				myFragmentView.setRotationY(180);
			}
		}

		swipeView = myFragmentView.findViewById(R.id.swipe_view);
		swipeView.setOnRefreshListener(this);

		act = getActivity();
		statefulView = myFragmentView.findViewById(R.id.statefulView);


		listView = (ListView) myFragmentView.findViewById(R.id.listview);
		arraylist = new ArrayList<HashMap<String, String>>();


		listView.setDividerHeight(0);

		adapter = new RecentMixFragmentListViewAdapter(act,arraylist,act,listView, "NearbyPostActivity");

		// Rows are shown through this wrapper only until the first response; getData then sets the
		// plain adapter directly.
		MultiItemRowListAdapter multiItemRowListAdapter = new MultiItemRowListAdapter(act,adapter,2,4);
		listView.setAdapter(multiItemRowListAdapter);
		listView.setOnScrollListener(listviewLoadMoreListener);
		// The footer stays visible while more pages may exist; a short page or a missing fix hides
		// it.
		listFooterView = (RelativeLayout) LayoutInflater.from(act).inflate(R.layout.base_list_item_loading_footer, null);
		listView.addFooterView(listFooterView);


		no_result_tv = (TextView) myFragmentView.findViewById(R.id.no_result);
		no_result_tv.setText(act.getResources().getString(R.string.no_posts_found));


		no_item_be_first = (LinearLayout) myFragmentView.findViewById(R.id.no_item_be_first);
		no_item_be_first.setVisibility(View.GONE);
		empty_state_view_title = (TextView) no_item_be_first.findViewById(R.id.empty_state_view_subtitle);
		empty_state_view_title.setVisibility(View.VISIBLE);
		be_first_text = (TextView) no_item_be_first.findViewById(R.id.empty_state_view_title);
		be_first_tip = (LinearLayout) no_item_be_first.findViewById(R.id.be_first_tip);
		start_from_here_textview = (TextView) no_item_be_first.findViewById(R.id.start_from_here_textview);

		// Same view id as be_first_text, so this sets that view's default title text.
		TextView empty_state_view_title_tv = (TextView)no_item_be_first.findViewById(R.id.empty_state_view_title);
		empty_state_view_title_tv.setText(act.getResources().getString(R.string.nothing_here_yet));

		ImageView empty_state_view_image = (ImageView) no_item_be_first.findViewById(R.id.empty_state_view_image);
		empty_state_view_image.setImageResource(R.drawable.empty_state_feed);

		// Starts the first load. The receivers are registered afterwards, in the same context that
		// onDestroyView uses to unregister them.
		getNearByGPS();
		// Registering Broadcast receiver for country change
		LocalBroadcastManager.getInstance(act).registerReceiver(changeCountryBroadcast,
				new IntentFilter("changeCountryBroadcast"));


		//This event is called when client logs in
		LocalBroadcastManager.getInstance(act).registerReceiver(userLogin,
				new IntentFilter("user-login"));

		//This event is called when client logs out
		LocalBroadcastManager.getInstance(act).registerReceiver(userLogout,
				new IntentFilter("user-logout"));

		// Registering Broadcast receiver for refreshing the page
		LocalBroadcastManager.getInstance(act).registerReceiver(refreshActivityBroadcast,
				new IntentFilter("refresh-activity"));

		return myFragmentView;
    }
    
    /**
     * The four receivers are registered in onCreateView with the same context. Any exception
     * during unregistering is ignored so that super.onDestroyView() still runs.
     */
    @Override
    public void onDestroyView() {
    	try{
	    	LocalBroadcastManager.getInstance(act).unregisterReceiver(changeCountryBroadcast);
	    	LocalBroadcastManager.getInstance(act).unregisterReceiver(refreshActivityBroadcast);
	    	LocalBroadcastManager.getInstance(act).unregisterReceiver(userLogin);
	    	LocalBroadcastManager.getInstance(act).unregisterReceiver(userLogout);
    	} catch (Exception e) {
    		
    	}
    	super.onDestroyView();
    }
    
    /**
     * Resets paging state and reloads through getNearByGPS, so a new location is read. The spinner
     * is shown first and cleared again at once when offline, and in that case the existing rows
     * and paging state stay untouched.
     */
    public void onRefresh() {

		swipeView.setRefreshing(true);

		if (Utils.checkInternetConnection(act)) {
			no_result_tv.setVisibility(View.GONE);
			no_result_tv.setText("No posts found");
			offset = 0;
			loading = false;
			is_refreshing = true;
			previousTotal = 0;
			all_loaded = false;
			// Blocks load-more and the refresh-activity broadcast until onSuccess or onError
			// clears it.
			flag_loading = true;
			getNearByGPS();
		} else {
			swipeView.setRefreshing(false);
			Toast.makeText(act, R.string.no_network,Toast.LENGTH_SHORT).show();
		}
	}
    
    /**
     * Full-page offline view. Its retry button resets paging the same way onRefresh does but calls
     * getData directly, reusing the last latitude and longitude instead of reading a new location.
     */
    private void handleNoNetwork() {

		statefulView.showNoNetwork(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (Utils.checkInternetConnection(act)) {
					statefulView.showLoading();
					offset = 0;
					loading = false;
					is_refreshing = true;
					previousTotal = 0;
					all_loaded = false;
					flag_loading = true;
					getData(" ");
				} else {
					swipeView.setRefreshing(false);
					Toast.makeText(act, R.string.no_network,Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	/**
	 * Creates a new tracker on each call and stops and releases it after reading, in both
	 * branches. A zero latitude sends no request and only clears the spinner and footer. An
	 * unavailable location shows the no-GPS view, whose button opens a dialog leading to the
	 * system location settings.
	 */
	private void getNearByGPS(){

		gps = new GPSTracker(act);
		if(gps.canGetLocation()){
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
			gps.stopUsingGPS();
			gps = null;
			if(latitude != 0) {
				if (Utils.checkInternetConnection(act)) {
					statefulView.showLoading();
					getData(" ");
				} else {
					handleNoNetwork();
				}
			} else {
				swipeView.setRefreshing(false);
				listFooterView.setVisibility(View.GONE);
			}
		}else{
			swipeView.setRefreshing(false);

			statefulView.showNoGPS(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					System.out.println("open settigns");

					// The dialog uses the parent activity when this activity is embedded in one,
					// and otherwise act itself.
					AlertDialog.Builder alert = new AlertDialog.Builder(act.getParent() != null ? act.getParent() : act, R.style.MyDialogTheme);
					alert.setMessage(act.getResources().getString(R.string.required_access_location_services));

					alert.setPositiveButton(act.getResources().getString(R.string.enable), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent i = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							act.startActivity(i);
						}
					});
					alert.setNegativeButton(act.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					});
					alert.show();

				}
			});

			gps.stopUsingGPS();
			gps = null;
		}
	}

	/**
	 * Tries for a location again only while no fix has been obtained, for example after the user
	 * returns from the location settings.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(latitude == 0) {
			getNearByGPS();
		}
	}
    /**
     * The category is sent only when catId is non-blank. Every caller here passes a single space,
     * which trims to empty, so no category is sent.
     */
    private void getData(String catId) {
		final String requestURL = PhotoFragment.ENDPOINT_APP + "get_feed_recent_tab.php";
    	Map<String, String> map = new HashMap<String, String>();

		map.put(PhotoFragment.ACTION, "getRecent");
		map.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
		map.put(PhotoFragment.COUNTRYCODE, "getNearBy");
		map.put(PhotoFragment.USERLAT, String.valueOf(latitude));
		map.put(PhotoFragment.USERLNG, String.valueOf(longitude));
		map.put(PhotoFragment.OFFSET, String.valueOf(offset));

		if (catId != null && !catId.trim().equals("")) {
			map.put(PhotoFragment.CATID, String.valueOf(catId));
		}
		String tag = "tag";
		// Captured per request so the callbacks can tell whether a newer request has replaced this
		// one.
		final int seq = ++requestSeq;
		VolleyController.getInstance(act).makeRequest(requestURL, map,tag,null, new VolleyCallback() {
			@Override
			public void onSuccess (JSONObject result) throws JSONException {
				if (seq != requestSeq) return;

				final ArrayList<HashMap<String,String>> contacts = new ArrayList<HashMap<String, String>>();
				// Every key read with getString must be present or a JSONException leaves
				// onSuccess; rating_text is the only optional field per item.
				JSONArray data = result.getJSONArray("result");

				no_post_found_text = result.getString("no_post_found_text");
				no_post_be_first_text = result.getString("no_post_be_first_text");
				show_arrow = result.getString("show_arrow");
				start_from_here_text = result.getString("start_from_here_text");

				// Rows are cleared only on a refresh, so a load-more response appends to what is
				// already shown.
				if (is_refreshing) {
					arraylist.clear();
				}

				if (data.length() > 0) {
					for (int i = 0; i < data.length(); i++) {
						HashMap<String, String> feed = new HashMap<String, String>();
						JSONObject feedItem = data.getJSONObject(i);

						String other_images_count_text = feedItem.getString("other_images_count_text");
						String other_images = feedItem.getString("other_images");

						String revid = feedItem.getString("revid");
						String comp_id = feedItem.getString("comp_id");
						String uniqid = feedItem.getString("comp_uniqID");
						String coName = feedItem.getString("coName");
						String comp_image = feedItem.getString("comp_image");
						String member_id = feedItem.getString("member_id");
						String member_uniqid = feedItem.getString("member_uniqid");
						String username = feedItem.getString("username");
						String display_name = feedItem.getString("display_name");
						String display_act_title = feedItem.getString("display_act_title");
						String avatar = feedItem.getString("avatar");
						String is_liked = feedItem.getString("is_liked");
						String vote_numbers = feedItem.getString("vote_numbers");
						String is_flaged = feedItem.getString("is_flaged");
						String caption = feedItem.getString("caption");
						String duration = feedItem.getString("duration");
						String image = feedItem.getString("image");
						String image_large = feedItem.getString("image_large");
						String image_xlarge = feedItem.getString("image_xlarge");
						String image_width = feedItem.getString("image_width");
						String image_height = feedItem.getString("image_height");
						String image_aspect_ratio = feedItem.getString("image_aspect_ratio");
						String review = feedItem.getString("review");
						String rating = feedItem.getString("rating");
						String comments_count = feedItem.getString("comments_count");
						String comments = feedItem.getString("comments");
						String likers = feedItem.getString("likers");
						String me_following = feedItem.getString("me_following");
						String date = feedItem.getString("date");
						String share_link = feedItem.getString("share_link");
						String feed_private = feedItem.getString("private");
						String private_friends = feedItem.getString("private_friends");
						String can_view = feedItem.getString("can_view");
						String score_color = feedItem.getString("score_color");
						String score_level = feedItem.getString("score_level");
						String score_level_title = feedItem.getString("score_level_title");
						String location = feedItem.getString("location");
						String views = feedItem.getString("views");


						feed.put("other_images_count_text", other_images_count_text);
						feed.put("other_images", other_images);
						feed.put("revid", revid);
						feed.put("comp_id", comp_id);
						feed.put("uniqid", uniqid);
						feed.put("coName", coName);
						feed.put("comp_image", comp_image);
						feed.put("member_id", member_id);
						feed.put("member_uniqid", member_uniqid);
						feed.put("username", username);
						feed.put("display_name", display_name);
						feed.put("display_act_title", display_act_title);
						feed.put("avatar", avatar);
						feed.put("is_liked", is_liked);
						feed.put("vote_numbers", vote_numbers);
						feed.put("is_flaged", is_flaged);
						feed.put("caption", caption);
						feed.put("duration", duration);
						feed.put("image", image);
						feed.put("image_large", image_large);
						feed.put("image_xlarge", image_xlarge);
						feed.put("image_width", image_width);
						feed.put("image_height", image_height);
						feed.put("image_aspect_ratio", image_aspect_ratio);
						feed.put("review", review);
						feed.put("rating", rating);
						feed.put("comments_count", comments_count);
						feed.put("comments", comments);
						feed.put("likers", likers);
						feed.put("me_following",me_following);
						feed.put("date", date);
						feed.put("share_link", share_link);
						feed.put("private", feed_private);
						feed.put("private_friends", private_friends);
						feed.put("can_view", can_view);
						feed.put("score_color", score_color);
						feed.put("score_level", score_level);
						feed.put("score_level_title", score_level_title);
						feed.put("location", location);
						feed.put("views", views);

						if (feedItem.has("rating_text")) {
							String rating_text = feedItem.getString("rating_text");
							feed.put("rating_text", rating_text);
						}


						contacts.add(feed);
					}
				}

				flag_loading = false;
				swipeView.setRefreshing(false);

				// If any step here throws, the overlays are hidden and the swipe view is shown,
				// keeping whatever rows were added.
				try {

					arraylist.addAll(contacts);

					// keep the current scroll position after the adapter is replaced
					int index = listView.getFirstVisiblePosition();
					// Pixel offset of the first visible row below the padding, or 0 when no row is
					// laid out. For example, a row at y=-30 with padding 8 gives -38, and
					// setSelectionFromTop(index, -38) puts that row back at the same spot.
					View v = listView.getChildAt(0);
					int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

					// Page size is 10, so a shorter page is the last one: 7 rows hide the footer
					// and set all_loaded. A full page of exactly 10 rows keeps paging, and the
					// next page may come back empty.
					if (data.length() < 10) {
						listFooterView.setVisibility(View.GONE);
						all_loaded = true;
					} else if (!all_loaded) {
						listFooterView.setVisibility(View.VISIBLE);
					}

					// Advances by a full page even after a short one; after three responses offset
					// is 30.
					offset = offset + 10;

					// A new adapter is set on every response. That moves the list back to the top,
					// which is why index and top were captured before and are restored for
					// appended pages.
					adapter = new RecentMixFragmentListViewAdapter(act,arraylist,act,listView, "NearbyPostActivity");

					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					if (!is_refreshing) {
						listView.setSelectionFromTop(index, top);
					}
					// Hands control back to the scroll listener's first branch, which clears the
					// flag once the item count grows past previousTotal.
					loading = true;
					is_refreshing = false;
					statefulView.hide();
					// With no rows, being offline gives only a toast; otherwise the empty-state
					// panel shows the texts from the server.
					if (arraylist.size() == 0) {
						if (!Utils.checkInternetConnection(act)) {
							Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
						} else {
							no_item_be_first.setVisibility(View.VISIBLE);
							empty_state_view_title.setText(no_post_found_text);

							// The be-first line is hidden when the server sends an empty string.
							if(!no_post_be_first_text.equals("")){
								be_first_text.setVisibility(View.VISIBLE);
								be_first_text.setText(no_post_be_first_text);

							} else {
								be_first_text.setVisibility(View.GONE);
							}

							// The arrow tip and its text appear only when show_arrow is exactly
							// "true".
							if(show_arrow.equals("true")){
								be_first_tip.setVisibility(View.VISIBLE);
								start_from_here_textview.setText(start_from_here_text);
							} else {
								be_first_tip.setVisibility(View.GONE);
							}
						}
					} else {
						no_item_be_first.setVisibility(View.GONE);
						no_result_tv.setVisibility(View.GONE);
						swipeView.setVisibility(View.VISIBLE);
					}

				} catch (Exception e) {
						swipeView.setRefreshing(false);
						swipeView.setVisibility(View.VISIBLE);
						statefulView.hide();
						no_result_tv.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(String result) throws Exception {
				// Any error ends the request; only "no_network" gets a message. The full-page offline
				// view appears only when no rows are shown; otherwise the existing rows stay and a
				// toast is shown.
				if (seq != requestSeq) return;
				flag_loading = false;
				swipeView.setRefreshing(false);
				statefulView.hide();
				if (result.equals("no_network")){
					if (arraylist.size() == 0) {
						handleNoNetwork();
					}
					Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
				}

			}
		});
    }

	/**
	 * Requests the next page when the last row comes into view; the checks below keep each page to
	 * one request.
	 */
	AbsListView.OnScrollListener listviewLoadMoreListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Re-arms load-more after a page arrives. If totalItemCount grows from 11 to 21 while
			// previousTotal is 11, loading becomes false and previousTotal becomes 21.
			if (loading) {
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
				}
			}

			// An empty list never pages, so the empty state cannot trigger requests.
			if (arraylist.size() > 0) {
				// load the next page once the end of the list is reached
				if (!loading
						&& (totalItemCount - visibleItemCount) <= (firstVisibleItem)) {

					if (Utils.checkInternetConnection(act)) {
						ToastShowing = false;
						// The in-flight flag and all_loaded stop duplicate requests and requests
						// past the last page.
						if (!flag_loading && !all_loaded) {

							flag_loading = true;
							getData(" ");
						}
					} else {
						// Offline at the list end, the toast is shown once until the network
						// returns.
						if (!ToastShowing) {
							Toast.makeText(act, R.string.no_network,Toast.LENGTH_SHORT).show();
							ToastShowing = true;
						}
					}

				}

			}


		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

	};
}
