/*
 * Shows a paged list of the users who follow, are followed by, or are friends with a member,
 * picked by the "chosen" argument. onCreateView reads the arguments, sets the header and
 * empty-state text and a footer spinner, and starts the first fetch if the device is online.
 * getData posts the current offset to the server, and its callback appends the rows (or replaces
 * them after a refresh), rebuilds the adapter and restores the scroll position. Pull-to-refresh,
 * the no-network retry and the scroll listener share the flag_loading, is_refreshing, all_loaded,
 * offset and request_id fields, which gate further requests and discard stale responses.
 */
package com.selronex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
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
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.SearchUserActivity;
import com.selronex.android.FollowersListViewAdapter;
import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.Utils;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.StatefulView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFollowerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	
	private SwipeRefreshLayout swipeView;
	/**
	 * Rows shown by the adapter, each a map with the keys member_id, member_uniqid, username,
	 * avatar, me_following and friend.
	 */
	private ArrayList<HashMap<String, String>> arraylist;
	private FollowersListViewAdapter adapter;
	private ListView listview;
	private RelativeLayout listFooterView;
    private LinearLayout progress_container_load_more;
    private LinearLayout empty_post;
	private FragmentActivity act;
	private TextView empty_state_view_title;
	private TextView empty_state_view_subtitle;
	/**
	 * True while a request is in flight, so the scroll listener does not start a second one.
	 */
	private boolean flag_loading = false;
	/**
	 * Set when a page comes back empty, which stops scroll paging until a refresh clears it.
	 */
	private boolean all_loaded = false;
	/**
	 * Makes the next successful response clear the list before appending, so refreshed data
	 * replaces the old rows instead of duplicating them.
	 */
	private boolean is_refreshing = false;
	/**
	 * Sent to the server as the paging start and raised by 10 after each successful page, so after
	 * two pages it is 20.
	 */
	private int offset = 0;
	/**
	 * Raised by every getData call; each callback compares it with its own captured number so that
	 * only the newest response is applied.
	 */
	private int request_id = 0;
	private String member_id = "";
	private String username = "";
	private String chosen="";
	private String fname="";
	private StatefulView statefulView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_simple_listview, null);
		act = getActivity();

		statefulView = (StatefulView) view.findViewById(R.id.statefulView);

		chosen = this.getArguments().getString("chosen", "");
		// A member_id of "0", which is also the default, makes getData look the member up by
		// username instead.
		member_id = this.getArguments().getString("member_id", "0");
		username = this.getArguments().getString("username", "");
		fname = this.getArguments().getString("fname", "");
        
        ImageView backButton = (ImageView) view.findViewById(R.id.action_bar_button_back);
        ImageView navLogo = (ImageView) view.findViewById(R.id.nav_logo);
		navLogo.setVisibility(View.GONE);
		TextView actionBarTextView = (TextView) view.findViewById(R.id.action_bar_textview_title);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				act.onBackPressed();
			}
		});
		
		swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipe_view);
	    swipeView.setOnRefreshListener(this);

		arraylist = new ArrayList<>();
	    listview = (ListView) view.findViewById(R.id.listview_top);

        // Loading Footer
        listFooterView = (RelativeLayout) inflater.inflate(R.layout.base_list_item_loading_footer, null);
        listFooterView.setBackgroundColor(act.getResources().getColor(R.color.white));
        progress_container_load_more = (LinearLayout) listFooterView.findViewById(R.id.progress_container_load_more);
        listview.addFooterView(listFooterView);


		empty_post = (LinearLayout) view.findViewById(R.id.layout_empty_state);
		empty_state_view_title = (TextView) empty_post.findViewById(R.id.empty_state_view_title);
		empty_state_view_subtitle = (TextView) empty_post.findViewById(R.id.empty_state_view_subtitle);
		empty_state_view_subtitle.setVisibility(View.GONE);

		// The add button that opens user search appears only on the signed-in member's own lists.
		if(member_id.equals(MainActivity.member_id) && (chosen.equals("followers") || chosen.equals("following") || chosen.equals("friends"))){
			Button actionButton = (Button) view.findViewById(R.id.action_button);
			actionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_new, 0, 0);
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener(new View.OnClickListener() { 
			    public void onClick(View view) {
					Intent intent1 = new Intent(act, SearchUserActivity.class);
		            startActivity(intent1);
			    }
			});
		}

		if(chosen.equals("followers")){
			if(member_id.equals(MainActivity.member_id)){
				empty_state_view_title.setText(act.getResources().getString(R.string.no_followers_yet));
			}else{
				// The placeholder is swapped in with a plain text replace, while the header below
				// passes fname as a format argument.
				empty_state_view_title.setText(act.getResources().getString(R.string.x_has_no_followers_yet).replace("%s", username));
			}
			actionBarTextView.setText(act.getResources().getString(R.string.followers_of_x, fname));

		}else if(chosen.equals("following")){
			actionBarTextView.setText(act.getResources().getString(R.string.following_by_x, fname));
			
			if(member_id.equals(MainActivity.member_id)){
				empty_state_view_title.setText(act.getResources().getString(R.string.selronex_funner_with_friends));
				empty_state_view_subtitle.setVisibility(View.VISIBLE);
				// The subtitle becomes tappable text that opens user search; the
				// LinkMovementMethod set below is what lets the span receive taps.
				SpannableStringBuilder ssb_tab = new SpannableStringBuilder(act.getResources().getString(R.string.find_and_follow_text));
				ssb_tab.setSpan(new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setColor(getResources().getColor(R.color.maroon_link));
						ds.setUnderlineText(false); // set to false to remove underline
					}

					public void onClick(View widget) {
					  Intent intent1 = new Intent(act, SearchUserActivity.class);
					  startActivity(intent1);
					}
				}, 0, act.getResources().getString(R.string.find_and_follow_bizioners).length(), 0);

				empty_state_view_subtitle.setMovementMethod(LinkMovementMethod.getInstance());
				empty_state_view_subtitle.setText(ssb_tab);

			}else{
				empty_state_view_title.setText(getResources().getString(R.string.x_has_not_following).replace("%s", username));
			}

		}else if(chosen.equals("friends")){
			actionBarTextView.setText(act.getResources().getString(R.string.friends_of_x, fname));
			
			if(member_id.equals(MainActivity.member_id)){
				empty_state_view_title.setText(act.getResources().getString(R.string.selronex_funner_with_friends));
				empty_state_view_subtitle.setVisibility(View.VISIBLE);
				SpannableStringBuilder ssb_tab = new SpannableStringBuilder(act.getResources().getString(R.string.find_and_follow_text));
				ssb_tab.setSpan(new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setColor(getResources().getColor(R.color.maroon_link));
						ds.setUnderlineText(false); // set to false to remove underline
					}

					public void onClick(View widget) {
					  Intent intent1 = new Intent(act, SearchUserActivity.class);
					  startActivity(intent1);
					}
				}, 0, act.getResources().getString(R.string.find_and_follow_bizioners).length(), 0);

				empty_state_view_subtitle.setMovementMethod(LinkMovementMethod.getInstance());
				empty_state_view_subtitle.setText(ssb_tab);
			}
		}

		ImageView empty_state_view_image = (ImageView) empty_post.findViewById(R.id.empty_state_view_image);
		empty_state_view_image.setImageResource(R.drawable.empty_state_no_follow);

	    //checking network
	    if(Utils.checkInternetConnection(getActivity())) {
			// Set before the first request so the scroll listener, attached in onActivityCreated,
			// cannot fire a duplicate load while it runs.
			flag_loading = true;
			statefulView.showLoading();
	        getData();
	    }else{
	    	handleNoNetwork();
			Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
	    }
	    
	    return view;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    listview.setOnScrollListener(new OnScroll());
	}

	@Override
	public void onRefresh() {
		// Restarts paging at offset 0 and clears all_loaded so scrolling can load more again;
		// is_refreshing makes the reply replace the list.
		progress_container_load_more.setVisibility(View.VISIBLE);
		offset = 0;
		is_refreshing = true;
		flag_loading = true;
		all_loaded = false;
	    swipeView.setRefreshing(true);
		getData();
	}

    private void handleNoNetwork() {
        // The retry button repeats the refresh-style reset only if the device is now online;
        // otherwise it stops the spinner and shows a toast.
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Utils.checkInternetConnection(act)) {
					statefulView.showLoading();
					offset = 0;
					is_refreshing = true;
					all_loaded = false;
					flag_loading = true;
					getData();
                } else {
					swipeView.setRefreshing(false);
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
	}


	private void getData(){
		// If a refresh starts while a page load is still running, request_id moves past the older
		// call's number and that call's callback returns early.
		final int my_request = ++request_id;
		// For example, member_id "0" with username "abc" yields
		// get_following_followers.php?username=abc; any other id adds no query string.
		String key = member_id.equals("0") ? "?username=" + username : "";
		String url = PhotoFragment.ENDPOINT_APP + "get_following_followers.php" + key;

		Map<String, String> params = new HashMap<>();
		params.put(PhotoFragment.ACTION, "getFollowersFollowing");
		params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
		params.put(PhotoFragment.OFFSET, String.valueOf(offset));
		params.put(PhotoFragment.CHOSEN, chosen);
		params.put(PhotoFragment.MEMBERIDRX, member_id);

		VolleyController.getInstance(act).makeRequest(url, params, "user_follower", null, new VolleyCallback() {
			@Override
			public void onSuccess(JSONObject results) throws JSONException {
				if (my_request != request_id) {
					return;
				}

	            ArrayList<HashMap<String, String>> temp_arraylist = new ArrayList<>();
	            // getJSONArray and each getString below throw JSONException on a missing key, so
	            // one malformed row drops the whole page.
	            JSONArray result = results.getJSONArray("result");

				if(result.length() > 0) {
					for (int i = 0; i < result.length(); i++) {
					    HashMap<String, String> hA = new HashMap<>();
					    JSONObject c = result.getJSONObject(i);
					    
			            hA.put("member_id",c.getString("member_id"));
			            hA.put("member_uniqid",c.getString("member_uniqid"));
			            hA.put("username",c.getString("username"));
			            hA.put("avatar",c.getString("avatar"));
			            hA.put("me_following",c.getString("me_following"));
			            hA.put("friend",c.getString("friend"));

			            // Adding the maps to Arraylists
			            temp_arraylist.add(hA);
				    }
				}

				try {
					if (is_refreshing) {
						// The old rows are cleared only now, so they stay on screen until the
						// refreshed data arrives.
						arraylist.clear();
					}

					arraylist.addAll(temp_arraylist);
					// An empty page marks the end of the list: it hides the footer spinner and
					// sets all_loaded.
					if(temp_arraylist.size() < 1){
						progress_container_load_more.setVisibility(View.GONE);
						all_loaded = true;
					}

					// setAdapter jumps back to the top, so the first visible position and its
					// pixel offset are saved first and restored below; for example, index 12 with
					// top -30 puts row 12 back 30 px above the list's top.
					int index = listview.getFirstVisiblePosition();
					View v = listview.getChildAt(0);
					int top = (v == null) ? 0 : (v.getTop() - listview.getPaddingTop());
					// Advances by 10 whatever the number of rows received.
					offset = offset + 10;

					adapter = new FollowersListViewAdapter(act, arraylist, act, chosen);
					listview.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					listview.setSelectionFromTop(index, top);

					// The empty-state layout shows only when there are no rows at all.
					if (arraylist.size() == 0 && adapter.isEmpty()) {
					   empty_post.setVisibility(View.VISIBLE);
					} else {
					   empty_post.setVisibility(View.GONE);
					}
					flag_loading = false;
					is_refreshing = false;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// The spinner and the loading state are hidden even when the block above threw.
				swipeView.setRefreshing(false);
	            statefulView.hide();
			}

			@Override
			public void onError(String result) throws Exception {
				// Errors from superseded requests are ignored, just like their successes.
				if (my_request != request_id) {
					return;
				}
				flag_loading = false;
				// After a failed refresh, paging continues from the rows still held; with 30 rows,
				// the next request starts at offset 30.
				if (is_refreshing) {
					is_refreshing = false;
					offset = arraylist.size();
				}
				swipeView.setRefreshing(false);
				// Only the "no_network" error gets user feedback, and the full no-network screen
				// appears only when there is nothing to show; other errors just end the loading
				// state.
				if(result.equals("no_network")){
					if(arraylist.size() == 0){
						handleNoNetwork();
					}
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	
    // Class to detect scroll
	public class OnScroll implements AbsListView.OnScrollListener {
		
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Fires once the last item, which is the loading footer, is on screen; for example,
			// total 21, visible 8 and first 13 gives 13 <= 13. The zero check skips the call made
			// before any items exist.
			if((totalItemCount - visibleItemCount) <= firstVisibleItem && totalItemCount != 0) {
			    // A page is requested only when online, not refreshing, no request is in flight
			    // and the end has not been reached.
			    if(Utils.checkInternetConnection(act)) {
				  if(is_refreshing==false) {
				     if(flag_loading==false) {
				    	 if(all_loaded==false) {
					        is_refreshing = false;
					        flag_loading = true;
							getData();
				    	 }
				     }
				  }
			    }
			}
		}
	}
}
