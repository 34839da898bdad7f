/*
 * Shows the user's private-message conversations. Pages are loaded from the server in a background
 * task into arraylist, the same list the adapter reads. Both onCreateView and pull-to-refresh
 * restart at offset 0 with is_refreshing set, so onPostExecute replaces the list instead of
 * appending, and each successful load advances offset by 20. A local broadcast carrying a pushed
 * message moves the matching conversation to the top, updates its preview and raises its unread
 * count. Tapping a row clears that count and opens PrivateMessageActivity. The receiver is
 * registered in onCreateView and unregistered in onDestroy.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.activity.MainActivity;
import com.bumptech.glide.Glide;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateMessageFragment extends Fragment implements 
SwipeRefreshLayout.OnRefreshListener {
	
	private SwipeRefreshLayout swipeView;
	/**
	 * jsonobject and jsonarray are written by the background task. onPostExecute reads
	 * jsonarray.length() from the latest response.
	 */
	private JSONObject jsonobject;
	private JSONArray jsonarray;
	private PrivateMessagesListViewAdapter adapter;
	/**
	 * The adapter receives this same list reference, so the receiver's reordering becomes visible
	 * after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> arraylist;
	private ListView listview;
	/**
	 * Page offset sent to the server. It is reset to 0 on each full reload and grows by 20 after
	 * each successful load.
	 */
	private int offset = 0;
	private boolean is_refreshing = false;
	private TextView empty_post;
	private View myFragmentView;
	private ProgressBar loadingProgressBar;
	private Activity act;
	private DownloadPrivateMessages downloadTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myFragmentView = inflater.inflate(R.layout.fragment_top, container, false);
		loadingProgressBar = myFragmentView.findViewById(R.id.loadingProgressBar);
		arraylist = new ArrayList<HashMap<String, String>>();
		act = getActivity();
		listview = myFragmentView.findViewById(R.id.listview_top);
		listview.setDividerHeight(0);
		// Inflated without a parent so it can serve as the list footer. It is added only when
		// there are no conversations.
		empty_post = (TextView) getActivity().getLayoutInflater().inflate(
				R.layout.listview_empty_self, null);
		empty_post.setText(getResources().getString(R.string.no_message_yet));
		swipeView = myFragmentView.findViewById(R.id.swipe_view);
		swipeView.setOnRefreshListener(this);

		// Without a connection nothing loads and the spinner stays hidden; no toast is shown here.
		if (Utils.checkInternetConnection(getActivity())) {
			is_refreshing = true;
			offset = 0;
			loadingProgressBar.setVisibility(View.VISIBLE);
			downloadTask = new DownloadPrivateMessages();
			downloadTask.execute();
		}
		// The receiver is registered each time the view is created and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPushUpdate, new IntentFilter("com.selronex.android.PrivateMessageActivity.UPDATE"));

		return myFragmentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPushUpdate);
	}
	
	@Override
	public void onRefresh() {
		swipeView.setRefreshing(true);
		// A running load is not restarted. The refresh indicator stays on until that task's
		// onPostExecute turns it off.
		if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		if (Utils.checkInternetConnection(getActivity())) {
			offset = 0;
			is_refreshing = true;
			downloadTask = new DownloadPrivateMessages();
			downloadTask.execute();
		} else {
			swipeView.setRefreshing(false);
			Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT)
			.show();
		}
	}

	private class DownloadPrivateMessages extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... params) {
			// A local list that shadows the field. On any exception, null is returned.
			ArrayList<HashMap<String, String>> arraylist = new ArrayList<HashMap<String, String>>();

			try {
				// Builds the form query from the action, key, member id, unique id and offset,
				// each URL-encoded as UTF-8.
				String query = PhotoFragment.ACTION + "=" + URLEncoder.encode("getPrivateMessages", "UTF-8");
				query += "&k=" + URLEncoder.encode(MainActivity.key, "UTF-8");
				query += "&" + PhotoFragment.MYMEMBERID + "="
						+ URLEncoder.encode(MainActivity.member_id, "UTF-8");
				query += "&" + PhotoFragment.MEMBERUQID + "="
						+ URLEncoder.encode(MainActivity.member_uniqID, "UTF-8");
				query += "&" + PhotoFragment.OFFSET + "="
						+ URLEncoder.encode(String.valueOf(offset), "UTF-8");

				BasicResponseHandler basicResponse = new BasicResponseHandler();
				// The response must contain a "result" array, and every field read below must
				// exist. Otherwise an exception ends in a null result.
				jsonobject = JSONFunctions1.getJSONfromURL(PhotoFragment.ENDPOINT_APP
						+ "private_messages.php", query);
				jsonarray = jsonobject.getJSONArray("result");
				if (jsonarray.length() > 0) {
					for (int i = 0; i < jsonarray.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						jsonobject = jsonarray.getJSONObject(i);
						map.put("member_id", jsonobject.getString("member_id"));
						map.put("pcuid", jsonobject.getString("pcuid"));
						map.put("username", jsonobject.getString("username"));
						map.put("avatar", jsonobject.getString("avatar"));
						map.put("duration", jsonobject.getString("duration"));
						map.put("latest_message", jsonobject.getString("latest_message"));
						map.put("real_date", jsonobject.getString("real_date"));
						map.put("date", jsonobject.getString("date"));
						// Each freshly loaded row starts with an unread count of "0". Only pushes
						// received after the load raise it.
						map.put("push_count", "0");
						// Set the JSON Objects into the array
						arraylist.add(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// onPostExecute treats null as failure and shows the no-network toast.
				return null;
			}
			return arraylist;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			if (result == null) {
				Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
				swipeView.setRefreshing(false);
				loadingProgressBar.setVisibility(View.GONE);
				return;
			}
			try {
				// A refresh replaces the list; other loads append to it.
				if (is_refreshing) {
					PrivateMessageFragment.this.arraylist.clear();
				}
				// add new result
				PrivateMessageFragment.this.arraylist.addAll(result);
				// The footer is removed when the last response had fewer than 10 rows, then
				// re-added if the list is empty. For example, 0 rows removes the footer and
				// immediately adds it back.
				if (jsonarray.length() < 10) {
					listview.removeFooterView(empty_post);
				}
				if (arraylist.size() == 0) {
					listview.addFooterView(empty_post);
				}
				// save position
				int index = listview.getFirstVisiblePosition();
				View v = listview.getChildAt(0);
				int top = (v == null) ? 0 : (v.getTop() - listview
						.getPaddingTop());
				adapter = new PrivateMessagesListViewAdapter(act,
						arraylist, act);
				listview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				listview.setSelectionFromTop(index, top);
				is_refreshing = false;
				// Offset always advances by 20, whatever the number of rows returned.
				offset = offset + 20;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached after success and after a caught exception, so both spinners always stop.
			swipeView.setRefreshing(false);
			loadingProgressBar.setVisibility(View.GONE);
		}

	}

	public class PrivateMessagesListViewAdapter extends BaseAdapter {
		Context context;
		ArrayList<HashMap<String, String>> data;
		/**
		 * Reassigned by every getView call and every click. The click handlers re-read
		 * data.get(position) so each uses its own row.
		 */
		HashMap<String, String> resultp = new HashMap<String, String>();
		Activity act;
		LayoutInflater inflater;
		View itemView;
		Handler handler = new Handler();

		public PrivateMessagesListViewAdapter(Context context,
				ArrayList<HashMap<String, String>> arraylist, Activity act) {
			this.context = context;
			data = arraylist;
			this.act = act;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row, so visibility of the preview and the badge starts
			// from the layout defaults.
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.listview_private_message_item,
					parent, false);
			// Get the item at this position
			resultp = data.get(position);
			// Capture TextViews from listview_private_message_item.xml

			TextView messages_username = itemView
					.findViewById(R.id.messages_username);
			TextView latest_message = itemView
					.findViewById(R.id.latest_message);
			RelativeTimeTextView duration = itemView
					.findViewById(R.id.duration);
			messages_username.setText(resultp.get(PhotoFragment.USERNAME));
			// The latest message is shown only when it is non-empty; otherwise the layout default
			// stays.
			if (!resultp.get("latest_message").equals("")) {
				if (!latest_message.isShown()) {
					latest_message.setVisibility(View.VISIBLE);
				}

				latest_message.setText(resultp.get("latest_message"));
			}
			if (!resultp.get("duration").equals("")) {
				duration.setText(resultp.get(PhotoFragment.DURATION));
				duration.setVisibility(View.VISIBLE);
			} else {
				duration.setVisibility(View.GONE);
			}

			// capture image from listview_private_message_item.xml
			ImageView user_image = itemView.findViewById(R.id.user_image);
			// Glide is tied to the fragment, so image loads follow its lifecycle.
			Glide.with(PrivateMessageFragment.this).load((resultp.get(PhotoFragment.AVATAR))).into(user_image);

			final TextView chat_count_notification = itemView
					.findViewById(R.id.chat_count_notification);
			// The badge appears only for a nonzero count; after two pushes it shows "2".
			if (!resultp.get("push_count").equals("0")) {
				chat_count_notification.setVisibility(View.VISIBLE);
				chat_count_notification.setText(resultp.get("push_count"));
			}

			// Tapping the relative time shows the full real_date in a dialog that closes on an
			// outside tap.
			duration.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resultp = data.get(position);
					resultp = data.get(position);
					AlertDialog.Builder adb = new AlertDialog.Builder(act, R.style.MyDialogTheme);
					adb.setMessage(resultp.get("real_date"));
					AlertDialog ad = adb.create();
		            ad.setCanceledOnTouchOutside(true);
					ad.show();
				}
			});

			// The count is cleared on screen and in the data, so a rebuilt row does not show the
			// badge again. The whole row map is passed as an extra; HashMap is Serializable.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resultp = data.get(position);
					chat_count_notification.setVisibility(View.GONE);
					data.get(position).put("push_count", "0");
					Intent intent = new Intent(act, PrivateMessageActivity.class);
					intent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
					intent.putExtra("username", resultp.get(PhotoFragment.USERNAME));
					intent.putExtra("resultp", resultp);
					act.startActivity(intent);

				}
			});
			return itemView;
		}
	}

    /**
     * Parses the "message" extra as JSON and acts only when it has a pcuid. The matching row is
     * removed, given the new text, duration "1s" and its count plus one ("0" becomes "1"), then
     * reinserted at position 0. A JSON parse failure is only logged.
     */
    private BroadcastReceiver mPushUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
				JSONObject push_object = new JSONObject(intent.getStringExtra("message"));
				if(push_object.has("pcuid")){
					for (int i = 0; i < arraylist.size(); i++) {
						HashMap<String,String> map = arraylist.get(i);
						if(map.get("pcuid").equals(push_object.get("pcuid"))){
							arraylist.remove(i);
							map.put("latest_message", push_object.getString("text_message"));
							map.put("duration", "1s");
							map.put("push_count", String.valueOf(Integer.valueOf(map.get("push_count"))+1));
							arraylist.add(0, map);
							adapter.notifyDataSetChanged();
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    };


}
