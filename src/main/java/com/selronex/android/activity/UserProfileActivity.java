/*
 * Shows one member's profile in a list header and lets the viewer follow that member, open chat,
 * and open related lists. onCreate reads member_id, username and member_uniqid from the launching
 * intent, wires the header views and listeners, and then starts getData unless the viewer is a
 * guest in tab mode. getData posts a profile request through VolleyController, copies the reply
 * into the string fields, and calls setUpData, which runs updateUserInfo and setUpdViews to push
 * those fields into the views. Comparing member_id with MainActivity.member_id decides which rows
 * and buttons appear. With an "in_tab" extra, the activity also shows message and activity badges
 * and registers four local broadcast receivers, which onDestroy unregisters.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.AddedCompanyListActivity;
import com.selronex.android.BookmarkActivity;
import com.selronex.android.CheckInsRewardsActivity;
import com.selronex.android.FriendsCheckInsActivity;
import com.selronex.android.LoginActivity;
import com.selronex.android.MoreTabActivity;
import com.selronex.android.NotificationActivity;
import com.selronex.android.PhotoFragment;
import com.selronex.android.PrivateMessageActivity;
import com.selronex.android.PrivateMessageListActivity;
import com.selronex.android.R;
import com.selronex.android.ServerConnection;
import com.selronex.android.SimpleWebviewActivity;
import com.selronex.android.SquareImageView;
import com.selronex.android.Utils;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.StatefulView;
import com.selronex.ui.colorfilter.ColorFilterAlphaImageView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity handles the header's button clicks itself through onClick(View), and handles
 * swipe-to-refresh through onRefresh.
 */
public class UserProfileActivity extends FragmentActivity implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Holds the last reply that getData received. It is read only inside the success callback that
	 * sets it.
	 */
	private JSONObject jsonobject;

	private ListView listview;
	/**
	 * Set from the intent and then replaced by the server's member_id after each load. getData
	 * treats the value "0" as an unknown id and looks the member up by username instead.
	 */
	private String member_id = "0";
	private String member_uniqid = "0";
	private String username = "";
	private String image = "";
	/**
	 * The counts stay strings and are shown as received. setUpData treats "-" in both noRev and
	 * noPhoto as the sign to disable the follow button.
	 */
	private String noRev = "0";
	private String noPhoto = "0";
	private String noCheckIns = "";
	private String noBookmark = "";
	private String noAddedBiz = "";
	private String loyalty_points = "";
	private String food_ordered = "";
	/**
	 * Holds "true" or "false". setUpData normalises it, the follow click handler reads it to
	 * choose between following and unfollowing, and the worker thread flips it.
	 */
	private String me_following = "";
	private String noFollower = "";
	private String noFollowing = "";
	private String noFriends = "";
	private String fname = "";
	private String lname = "";
	private String email = "";
	private String mobile = "";
	private String user_status = "";
	private String avatar_large = "";
	private String gender = "";
	private String confirmed = "";
	/**
	 * "1" marks the viewed member as a friend. That value shows the friend icon, allows private
	 * chat, and reveals the check-ins and bookmarks buttons.
	 */
	private String friend = "";
	/**
	 * Must be a colour string that Color.parseColor accepts. If it is not, setUpData skips the
	 * rest of the level styling.
	 */
	private String scoreColor = "";
	private String scoreLevel = "";
	private String scoreLevelTitle = "";
	private String score_points_left_text = "";
	private String member_Saving = "";
	private int user_weight = 0;

	private TextView tv_username;
	private ImageView user_image;
	private ColorFilterAlphaImageView confirm_email;
	private ImageView user_friends;
	private ColorFilterAlphaImageView level_icon;
	private ColorFilterAlphaImageView lvl_icon;
	private TextView tv_level_title;
	private TextView user_level_tv;
	private TextView points_to_level_tv;
	private TextView wallet_tv;
	private TextView action_bar_textview_title;
	private View listHeaderView;
	/**
	 * Created when the activity is constructed on the main thread, so the Runnables it posts run
	 * on the UI thread. The follow worker thread uses it to re-enable the button.
	 */
	private Handler handler = new Handler();
	private ArrayList<String> user_stat = new ArrayList<String>();

	private SwipeRefreshLayout swipeView;

	private FragmentActivity act;
	private Button follow;
	private LinearLayout mTabsLinearLayout;
	private ImageView back_to_home;
	private ColorFilterAlphaImageView private_chat;

	private LinearLayout empty_post;
	/**
	 * Taken from the "open_activity_tab" extra. The value "checkin" makes onCreate open a
	 * check-ins screen straight away.
	 */
	private String open_activity_tab = "";
	private boolean first_time = true;
	/**
	 * Set when the intent has an "in_tab" extra. It switches on the badges, the guest empty state
	 * and the broadcast receivers, and the avatar dialog builds on getParent() instead.
	 */
	private boolean in_tab = false;
	private String member_saving_url = "";
	private String member_level_url = "";
	private String my_order_url = "";
	/**
	 * Server-supplied label for the follow button. When empty, the string resource is used
	 * instead; following_button_text works the same way.
	 */
	private String follow_button_text = "";
	private String following_button_text = "";

	private FrameLayout action_button_menu_rl;
	private FrameLayout action_button_menu_2_rl;
	private TextView messages_total_badge;
	private TextView activities_total_badge;

	private StatefulView statefulView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		// setup content layout
		setContentView(R.layout.activity_user_profile);

		// set language
		setLocale(MainActivity.lang);

		// These extras are read without null checks, yet member_id and username are compared with
		// equals later in onCreate, so the caller is expected to supply both.
		username = getIntent().getStringExtra("username");
		member_id = getIntent().getStringExtra("member_id");
		member_uniqid = getIntent().getStringExtra("member_uniqid");
		// Locate the swipeView in listview_main.xml
		swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_view);
		// A pull on the list calls onRefresh. The spinner is stopped from getData's callbacks, not
		// here.
		swipeView.setOnRefreshListener(this);

		statefulView = findViewById(R.id.statefulView);

		// setup toolbar
		ImageView action_bar_button_back = (ImageView) findViewById(R.id.action_bar_button_back);
		ImageView nav_logo = (ImageView) findViewById(R.id.nav_logo);
		nav_logo.setVisibility(View.GONE);
		action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title);
		action_bar_button_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// the main listview
		listview = (ListView) findViewById(R.id.listview_single_user);

		// Add the header view. This is important before you set the adapter
		listHeaderView = getLayoutInflater().inflate(
				R.layout.listview_user_profile_header, null);

		// The header goes in before any adapter is attached; setUpData attaches the adapter only
		// after the first successful load.
		listview.addHeaderView(listHeaderView);

		back_to_home = (ImageView) findViewById(R.id.nav_check_in_button);

		back_to_home.setVisibility(View.VISIBLE);
		back_to_home.setImageResource(R.drawable.nav_home);

		back_to_home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(UserProfileActivity.this,
						MainActivity.class);
				i.putExtra("action", "update_home");
				// CLEAR_TOP makes an existing MainActivity instance come to the front, and the
				// activities above it are removed.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

			}
		});

		private_chat = (ColorFilterAlphaImageView) listHeaderView.findViewById(R.id.private_chat);

		// The viewer is on their own profile. Private chat is hidden and disabled, and a "checkin"
		// tab request opens the viewer's own check-ins in FragmentHolderActivity with type
		// "mycheckins", on top of this profile.
		if (member_id.equals(MainActivity.member_id)) {

			if (getIntent().hasExtra("open_activity_tab")) {
				open_activity_tab = getIntent().getStringExtra(
						"open_activity_tab");
			}
			private_chat.setVisibility(View.GONE);
			private_chat.setEnabled(false);
			if (open_activity_tab.equals("checkin")) {

				Intent i = new Intent(UserProfileActivity.this,
						FragmentHolderActivity.class);
				i.putExtra("username", MainActivity.username);
				i.putExtra("fname", MainActivity.fname);
				i.putExtra("member_id", MainActivity.member_id);
				i.putExtra("type", "mycheckins");
				startActivity(i);

			}

		} else {
			if (getIntent().hasExtra("open_activity_tab")) {
				open_activity_tab = getIntent().getStringExtra(
						"open_activity_tab");
			}

			// These locals shadow the fields only inside this else block. They pass the raw intent
			// extras on to FriendsCheckInsActivity.
			String username = getIntent().getStringExtra("username");
			String fname = getIntent().getStringExtra("fname");
			String member_id = getIntent().getStringExtra("member_id");

			if (open_activity_tab.equals("checkin")) {

				Intent i = new Intent(UserProfileActivity.this,
						FriendsCheckInsActivity.class);
				i.putExtra("username", username);
				i.putExtra("fname", fname);
				i.putExtra("member_id", member_id);

				startActivity(i);

			}
		}
		// Guests are sent to login. On their own profile, or on the profile of a member whose
		// friend flag is not "1", the viewer sees a dialog whose "%s" is replaced by the username.
		// Otherwise PrivateMessageActivity opens. The listener reads the fields, so it uses the
		// values from the latest load.
		private_chat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Utils.isGuest()) {

					Intent intent = new Intent(UserProfileActivity.this,
							LoginActivity.class);
					startActivity(intent);

				} else {

					if (member_id.equals(MainActivity.member_id)
							|| !friend.equals("1")) {

						String private_chat_error_message = getResources()
								.getString(
										R.string.private_chat_user_profile_error_message)
								.replace("%s", username);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								UserProfileActivity.this,
								R.style.MyDialogTheme);
						builder.setMessage(private_chat_error_message);

						final AlertDialog alert = builder.create();
						alert.setCanceledOnTouchOutside(true);
						alert.show();

					} else {

						Intent i = new Intent(UserProfileActivity.this,
								PrivateMessageActivity.class);
						i.putExtra("member_id", member_id);
						i.putExtra("username", username);
						startActivity(i);

					}
				}

			}
		});

		follow = (Button) listHeaderView.findViewById(R.id.follow);
		tv_username = (TextView) listHeaderView
				.findViewById(R.id.single_profile_name);
		user_image = (ImageView) listHeaderView
				.findViewById(R.id.single_profile_image);
		user_friends = (ImageView) listHeaderView
				.findViewById(R.id.user_friends);
		level_icon = (ColorFilterAlphaImageView) listHeaderView
				.findViewById(R.id.level_icon);
		tv_level_title = (TextView) listHeaderView
				.findViewById(R.id.level_title);
		lvl_icon = (ColorFilterAlphaImageView) listHeaderView
				.findViewById(R.id.lvl_icon);
		user_level_tv = (TextView) listHeaderView
				.findViewById(R.id.user_level_tv);
		points_to_level_tv = (TextView) listHeaderView
				.findViewById(R.id.points_to_level_tv);
		wallet_tv = (TextView) listHeaderView.findViewById(R.id.wallet_tv);

		// Shows the global saving value until setUpData overwrites it with member_Saving from the
		// server.
		wallet_tv.setText(MainActivity.memberSaving);

		follow.setVisibility(View.VISIBLE);

		action_button_menu_rl = (FrameLayout) findViewById(R.id.action_button_menu_rl);
		action_button_menu_2_rl = (FrameLayout) findViewById(R.id.action_button_menu_2_rl);
		Button action_button_menu = (Button) findViewById(R.id.action_button_menu);
		Button action_button_menu2 = (Button) findViewById(R.id.action_button_menu2);
		action_button_menu.setOnClickListener(this);
		action_button_menu2.setOnClickListener(this);
		messages_total_badge = (TextView) findViewById(R.id.action_button_menu_badge1);
		activities_total_badge = (TextView) findViewById(R.id.action_button_menu_badge2);

		// A match on either member_id or username counts as the viewer's own profile. In that case
		// the level row and the follow button are hidden and the personal row is shown.
		if (member_id.equals(MainActivity.member_id)
				|| username.equals(MainActivity.username)) {

			listHeaderView.findViewById(R.id.level_rl).setVisibility(View.GONE);
			listHeaderView.findViewById(R.id.my_profile_row_ll).setVisibility(
					View.VISIBLE);

			follow.setVisibility(View.GONE);

		} else {

			listHeaderView.findViewById(R.id.level_rl).setVisibility(
					View.VISIBLE);
			listHeaderView.findViewById(R.id.my_profile_row_ll).setVisibility(
					View.GONE);

		}
		// Loads avatar_large into a square image with a spinning placeholder and shows it in a
		// borderless dialog. In tab mode the dialog is built on the parent activity.
		user_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SquareImageView image = (SquareImageView) getLayoutInflater()
						.inflate(R.layout.grid_item_gallery, null);

				CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(
						UserProfileActivity.this);
				circularProgressDrawable.setStrokeWidth(5f);
				circularProgressDrawable.setCenterRadius(30f);
				circularProgressDrawable.start();

				Glide.with(UserProfileActivity.this)
						.asBitmap()
						.load(avatar_large)
						.placeholder(circularProgressDrawable)
						.into(image);

				AlertDialog.Builder builder;
				if (in_tab == true) {
					builder = new AlertDialog.Builder(getParent(),
							R.style.MyDialogTheme);
				} else {
					builder = new AlertDialog.Builder(UserProfileActivity.this,
							R.style.MyDialogTheme);
				}

				final AlertDialog alert = builder.create();
				alert.setView(image, 0, 0, 0, 0);
				alert.setCanceledOnTouchOutside(true);

				alert.show();

			}
		});

		// Changes the button and the follower count right away, then sends the request on a worker
		// thread. Guests go to login, and an offline device gets a toast and no change.
		follow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Utils.isGuest()) {

					Intent intent = new Intent(UserProfileActivity.this,
							LoginActivity.class);
					startActivity(intent);

				} else {

					if (Utils.checkInternetConnection(UserProfileActivity.this)) {

						// "false" means the viewer does not follow yet, so this click follows. The
						// button switches to the filled "following" style and the count rises; for
						// example, noFollower "12" becomes "13". The button stays disabled until
						// the worker thread posts it back to enabled.
						if (me_following.equals("false")) {

							if (!following_button_text.equals("")) {
								follow.setText(following_button_text);
							} else {
								follow.setText(Html.fromHtml(getResources()
										.getString(R.string.action_button_following)));
							}

							follow.setBackgroundResource(R.drawable.rounded_layout_border_fill);
							follow.setTextColor(getResources().getColor(
									R.color.white));
							// noFollower is changed here, but followers_total shows the new value
							// only when setUpdViews runs again.
							int a = Integer.parseInt(noFollower);
							a = a + 1;
							noFollower = String.valueOf(a);
							follow.setEnabled(false);

						} else {

							if (!follow_button_text.equals("")) {
								follow.setText(follow_button_text);
							} else {
								follow.setText(R.string.action_button_follow);
							}

							follow.setBackgroundResource(R.drawable.rounded_layout_border_stroke);
							follow.setTextColor(getResources().getColor(
									R.color.maroon_link));
							int a = Integer.parseInt(noFollower);
							a = a - 1;
							noFollower = String.valueOf(a);
							follow.setEnabled(false);
						}

						// The thread checks me_following again. It has not changed since the
						// branch above, so the request matches the visual change. The flag flips
						// after follow() queues the request, not after the server answers.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								if (me_following.equals("false")) {
									follow("follow", member_id,
											MainActivity.member_id,
											UserProfileActivity.this);
									me_following = "true";
								} else {
									follow("unfollow", member_id,
											MainActivity.member_id,
											UserProfileActivity.this);
									me_following = "false";
								}

								handler.post(new Runnable() {
									@Override
									public void run() {
										follow.setEnabled(true);
									}
								});
							}
						});
						t.start();

					} else {
						Toast.makeText(getBaseContext(), R.string.no_network,
								Toast.LENGTH_SHORT).show();
					}
				}

			}

		});

		// Tab mode shows the two badge buttons. Each badge is hidden when its global total is ""
		// or "0" and otherwise shows that total.
		if (getIntent().hasExtra("in_tab")) {
			in_tab = true;

			action_button_menu_rl.setVisibility(View.VISIBLE);
			action_button_menu_2_rl.setVisibility(View.VISIBLE);
			if ((MainActivity.totalPrivateMessages.equals(""))
					|| (MainActivity.totalPrivateMessages.equals("0"))) {

				messages_total_badge.setVisibility(View.GONE);
			} else {
				messages_total_badge.setVisibility(View.VISIBLE);
				messages_total_badge.setText(MainActivity.totalPrivateMessages);
			}
			if ((MainActivity.totalActivities.equals(""))
					|| (MainActivity.totalActivities.equals("0"))) {

				activities_total_badge.setVisibility(View.GONE);
			} else {
				activities_total_badge.setVisibility(View.VISIBLE);
				activities_total_badge.setText(MainActivity.totalActivities);
			}
			// setup empty view
			empty_post = (LinearLayout) findViewById(R.id.layout_empty_state);
			TextView emptyViewTitle = (TextView) empty_post
					.findViewById(R.id.empty_state_view_title);
			emptyViewTitle.setVisibility(View.VISIBLE);
			emptyViewTitle.setText(getResources().getString(
					R.string.my_profile_empty_title));
			TextView emptyViewSubtitle = (TextView) empty_post
					.findViewById(R.id.empty_state_view_subtitle);
			emptyViewSubtitle.setVisibility(View.VISIBLE);
			emptyViewSubtitle.setText(getResources().getString(
					R.string.my_profile_empty_message));
			Button emptyViewButton = (Button) empty_post
					.findViewById(R.id.empty_state_view_button);
			emptyViewButton.setText(getResources().getString(R.string.signup));
			emptyViewButton.setVisibility(View.VISIBLE);

			TextView emptyViewLink = (TextView) empty_post
					.findViewById(R.id.empty_state_link);
			emptyViewLink.setText(getResources().getString(R.string.login));
			emptyViewLink.setVisibility(View.VISIBLE);

			ImageView empty_state_view_image = (ImageView) empty_post
					.findViewById(R.id.empty_state_view_image);
			empty_state_view_image.setVisibility(View.GONE);

			emptyViewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(UserProfileActivity.this,
							LoginActivity.class);
					i.putExtra("signup_tab", "1");
					startActivity(i);
				}
			});

			emptyViewLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(UserProfileActivity.this,
							LoginActivity.class);
					startActivity(i);
				}
			});

			// Inside a tab there is no back or home button. The action button opens
			// MoreTabActivity instead.
			action_bar_button_back.setVisibility(View.GONE);
			ImageView home_button = (ImageView) findViewById(R.id.nav_check_in_button);
			home_button.setVisibility(View.GONE);

			Button action_button = (Button) findViewById(R.id.action_button);
			action_button.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.nav_more, 0, 0);
			action_button.setVisibility(View.VISIBLE);

			action_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(UserProfileActivity.this,
							MoreTabActivity.class);
					startActivity(i);

				}
			});

			// listener for broadcast messages
			LocalBroadcastManager.getInstance(UserProfileActivity.this)
					.registerReceiver(userLogin,
							new IntentFilter("user-login"));

			LocalBroadcastManager.getInstance(UserProfileActivity.this)
					.registerReceiver(userLogout,
							new IntentFilter("user-logout"));
			LocalBroadcastManager.getInstance(UserProfileActivity.this)
					.registerReceiver(userProfileUpdate,
							new IntentFilter("update-profile"));
			LocalBroadcastManager.getInstance(UserProfileActivity.this)
					.registerReceiver(updateBadge,
							new IntentFilter("updateBadge"));

		}

		// In tab mode a guest gets the empty state and no request is made. Every other case shows
		// the loading view and loads. When offline, the retry view replaces loading.
		if (Utils.checkInternetConnection(this)) {
			if (in_tab == true) {
				if (Utils.isGuest()) {

					action_bar_textview_title
							.setText(R.string.title_activity_profile);
					empty_post.setVisibility(View.VISIBLE);

				} else {
					empty_post.setVisibility(View.GONE);
					// Download JSON data in background
					statefulView.showLoading();
					getData();
				}
			} else {
				statefulView.showLoading();
				getData();
			}

		} else {
			handleNoNetwork();
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT)
					.show();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception thrown while unregistering is dropped, so onDestroy always finishes
		// quietly.
		try {
			if (in_tab == true) {
				LocalBroadcastManager.getInstance(UserProfileActivity.this)
						.unregisterReceiver(userLogin);
				LocalBroadcastManager.getInstance(UserProfileActivity.this)
						.unregisterReceiver(userLogout);
				LocalBroadcastManager.getInstance(UserProfileActivity.this)
						.unregisterReceiver(userProfileUpdate);
				LocalBroadcastManager.getInstance(UserProfileActivity.this)
						.unregisterReceiver(updateBadge);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A broadcast receiver who receives notification when user update profile
	 */
	private BroadcastReceiver userProfileUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onRefresh();
		}

	};

	/**
	 * A broadcast receiver who receives notification when user logout
	 */
	private BroadcastReceiver userLogout = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			action_bar_textview_title.setText(R.string.title_activity_profile);
			empty_post.setVisibility(View.VISIBLE);
		}

	};

	/**
	 * A broadcast receiver who receives notification when user sign in
	 */
	private BroadcastReceiver userLogin = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			action_bar_textview_title.setText("");
			empty_post.setVisibility(View.GONE);
			member_id = MainActivity.member_id;
			username = MainActivity.username;
			action_bar_textview_title.setText("@" + username);
			if (Utils.checkInternetConnection(UserProfileActivity.this)) {
				// Download JSON data in background
				statefulView.showLoading();
				getData();
			} else {
				handleNoNetwork();
				Toast.makeText(UserProfileActivity.this, R.string.no_network,
						Toast.LENGTH_SHORT).show();
			}

		}

	};

	/**
	 * A broadcast receiver who receives notification when selronex member
	 * receives message from others
	 */
	private BroadcastReceiver updateBadge = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if ((MainActivity.totalActivities.equals(""))
					|| (MainActivity.totalActivities.equals("0"))) {

				activities_total_badge.setVisibility(View.GONE);
			} else {
				activities_total_badge.setVisibility(View.VISIBLE);
				activities_total_badge.setText(MainActivity.totalActivities);
			}

			if ((MainActivity.totalPrivateMessages.equals(""))
					|| (MainActivity.totalPrivateMessages.equals("0"))) {

				messages_total_badge.setVisibility(View.GONE);
			} else {
				messages_total_badge.setVisibility(View.VISIBLE);
				messages_total_badge.setText(MainActivity.totalPrivateMessages);
			}
		}

	};

	/**
	 * Called when a swipe gesture triggers a refresh.
	 */
	@Override
	public void onRefresh() {
		if (Utils.checkInternetConnection(act)) {
			getData();
		} else {
			Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * ListView's adapter
	 */
	public class UserProfileAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<HashMap<String, String>> data;
		private Activity act;
		private HashMap<String, String> resultp = new HashMap<String, String>();

		public UserProfileAdapter(Context context,
				ArrayList<HashMap<String, String>> arraylist, Activity act) {
			this.context = context;
			this.act = act;
			data = arraylist;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Return the total number of items
		 */
		@Override
		public int getCount() {
			return data.size();
		}

		/**
		 * Return the items at the specified position
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * Return the id of the items at the specified position
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Return the view of the items at the specified position
		 */
		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			return null;
		}

	}

	/**
	 * The activity-level findViewById also finds these ids in the header, because the header
	 * belongs to the ListView inside the content view. Every button here is sent to onClick(View).
	 */
	private void setUpdViews() {

		String sel_lng = MainActivity.lang;

		RelativeLayout user_level_rl = (RelativeLayout) findViewById(R.id.user_level_rl);
		RelativeLayout user_wallet_rl = (RelativeLayout) findViewById(R.id.user_wallet_rl);
		FrameLayout reviews_button = (FrameLayout) findViewById(R.id.reviews_button);
		FrameLayout photos_button = (FrameLayout) findViewById(R.id.photos_button);
		FrameLayout added_biz_button = (FrameLayout) findViewById(R.id.added_biz_button);
		FrameLayout been_there_button = (FrameLayout) findViewById(R.id.been_there_button);
		FrameLayout friends_button = (FrameLayout) findViewById(R.id.friends_button);
		FrameLayout followers_button = (FrameLayout) findViewById(R.id.followers_button);
		FrameLayout following_button = (FrameLayout) findViewById(R.id.following_button);
		FrameLayout bookmarked_button = (FrameLayout) findViewById(R.id.bookmarked_button);
		FrameLayout order_history_button = (FrameLayout) findViewById(R.id.order_history_button);
		FrameLayout collected_point_button = (FrameLayout) findViewById(R.id.collected_point_button);
		TextView photos_total = (TextView) findViewById(R.id.photos_total);
		TextView reviews_total = (TextView) findViewById(R.id.reviews_total);
		TextView friends_total = (TextView) findViewById(R.id.friends_total);
		TextView followers_total = (TextView) findViewById(R.id.followers_total);
		TextView following_total = (TextView) findViewById(R.id.following_total);
		TextView been_there_total = (TextView) findViewById(R.id.been_there_total);
		TextView bookmarked_total = (TextView) findViewById(R.id.bookmarked_total);
		TextView added_biz_total = (TextView) findViewById(R.id.added_biz_total);
		TextView collected_point_total = (TextView) findViewById(R.id.collected_point_total);
		TextView order_history_total = (TextView) findViewById(R.id.order_history_total);

		user_level_rl.setOnClickListener(this);
		user_wallet_rl.setOnClickListener(this);
		reviews_button.setOnClickListener(this);
		photos_button.setOnClickListener(this);
		been_there_button.setOnClickListener(this);
		friends_button.setOnClickListener(this);
		bookmarked_button.setOnClickListener(this);
		order_history_button.setOnClickListener(this);
		collected_point_button.setOnClickListener(this);
		followers_button.setOnClickListener(this);
		following_button.setOnClickListener(this);
		added_biz_button.setOnClickListener(this);

		// The text fields get the strings just as loaded. Optional keys missing from the reply
		// leave their fields at "".
		reviews_total.setText(noRev);
		photos_total.setText(noPhoto);
		been_there_total.setText(noCheckIns);
		friends_total.setText(noFriends);
		followers_total.setText(noFollower);
		following_total.setText(noFollowing);
		bookmarked_total.setText(noBookmark);
		added_biz_total.setText(noAddedBiz);
		collected_point_total.setText(loyalty_points);
		order_history_total.setText(food_ordered);

		// On the viewer's own profile, the action container and the check-ins button are shown. On
		// any other profile, points and order history are hidden, and check-ins and bookmarks
		// appear only when friend is "1".
		if (MainActivity.member_id.equals(member_id)) {

			findViewById(R.id.user_actions_container).setVisibility(
					View.VISIBLE);
			been_there_button.setVisibility(View.VISIBLE);

		} else {
			collected_point_button.setVisibility(View.GONE);

			order_history_button.setVisibility(View.GONE);

			if (friend.equals("1")) {
				been_there_button.setVisibility(View.VISIBLE);
				bookmarked_button.setVisibility(View.VISIBLE);
			} else {
				been_there_button.setVisibility(View.GONE);
				bookmarked_button.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Implementers should think of this method as a callback that gets invoked
	 * when a user actually clicks on a button.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.action_button_menu:
				intent = new Intent(UserProfileActivity.this,
						PrivateMessageListActivity.class);
				startActivity(intent);
				// Clears the message badge locally as the message list opens. The global total is
				// not changed here.
				messages_total_badge.setVisibility(View.GONE);
				messages_total_badge.setText("");
				break;
			case R.id.action_button_menu2:
				intent = new Intent(UserProfileActivity.this,
						NotificationActivity.class);
				startActivity(intent);
				// Sends the "updateBadge" broadcast with action "decrease" so other listeners can
				// adjust. This class's own receiver ignores the extra and re-reads the global
				// totals.
				Intent broadcast = new Intent("updateBadge");
				broadcast.putExtra("action", "decrease");
				LocalBroadcastManager.getInstance(getBaseContext())
						.sendBroadcast(broadcast);
				break;
			case R.id.been_there_button:
				// The viewer's own check-ins open in FragmentHolderActivity as "mycheckins", while
				// another member's open in FriendsCheckInsActivity.
				if (MainActivity.member_id.equals(member_id)) {
					Intent i = new Intent(UserProfileActivity.this,
							FragmentHolderActivity.class);
					i.putExtra("username", username);
					i.putExtra("fname", fname);
					i.putExtra("member_id", member_id);
					i.putExtra("type", "mycheckins");
					startActivity(i);
				} else {
					Intent i = new Intent(UserProfileActivity.this,
							FriendsCheckInsActivity.class);
					i.putExtra("username", username);
					i.putExtra("fname", fname);
					i.putExtra("member_id", member_id);
					startActivity(i);
				}

				break;

			case R.id.order_history_button:
				if (Utils.isGuest()) {

					Intent i = new Intent(UserProfileActivity.this,
							LoginActivity.class);
					startActivity(i);

				} else {
					// Opens the server-supplied order URL in the web view. post_data "1" is sent
					// along with it, as it is for the level and wallet pages.
					Intent i = new Intent(UserProfileActivity.this,
							SimpleWebviewActivity.class);
					i.putExtra("url", my_order_url);
					i.putExtra("action", "my_orders");
					i.putExtra("post_data", "1");
					startActivity(i);
				}
				break;
			case R.id.friends_button:
				Intent i = new Intent(UserProfileActivity.this,
						FragmentHolderActivity.class);
				i.putExtra("username", username);
				i.putExtra("fname", fname);
				i.putExtra("member_id", member_id);
				i.putExtra("type", "friends");
				startActivity(i);
				break;

			case R.id.bookmarked_button:
				Intent i2 = new Intent(UserProfileActivity.this,
						BookmarkActivity.class);
				i2.putExtra("member_id", member_id);
				i2.putExtra("fname", fname);
				startActivity(i2);
				break;

			case R.id.collected_point_button:
				Intent i5 = new Intent(UserProfileActivity.this,
						CheckInsRewardsActivity.class);
				i5.putExtra("open_activity_tab", "myRewards");
				startActivity(i5);
				break;

			case R.id.user_level_rl:
				if (Utils.isGuest()) {

					Intent i6 = new Intent(UserProfileActivity.this,
							LoginActivity.class);
					startActivity(i6);

				} else {
					Intent i6 = new Intent(UserProfileActivity.this,
							SimpleWebviewActivity.class);
					i6.putExtra("url", member_level_url);
					i6.putExtra("action", "selronex_score");
					i6.putExtra("post_data", "1");
					startActivity(i6);
				}
				break;

			case R.id.user_wallet_rl:
				if (Utils.isGuest()) {

					Intent loginIntent = new Intent(UserProfileActivity.this,
							LoginActivity.class);
					startActivity(loginIntent);

				} else {
					// The wallet page uses the same "selronex_score" action as the level page, but
					// opens member_saving_url.
					Intent i6 = new Intent(UserProfileActivity.this,
							SimpleWebviewActivity.class);
					i6.putExtra("url", member_saving_url);
					i6.putExtra("action", "selronex_score");
					i6.putExtra("post_data", "1");
					startActivity(i6);
				}
				break;
			case R.id.followers_button:
				Intent i3 = new Intent(UserProfileActivity.this,
						FragmentHolderActivity.class);
				i3.putExtra("username", username);
				i3.putExtra("fname", fname);
				i3.putExtra("member_id", member_id);
				i3.putExtra("type", "followers");
				startActivity(i3);
				break;

			case R.id.following_button:
				Intent i4 = new Intent(UserProfileActivity.this,
						FragmentHolderActivity.class);
				i4.putExtra("username", username);
				i4.putExtra("fname", fname);
				i4.putExtra("member_id", member_id);
				i4.putExtra("type", "following");
				startActivity(i4);
				break;

			case R.id.photos_button:
				Intent i6 = new Intent(UserProfileActivity.this,
						FragmentHolderActivity.class);
				i6.putExtra("username", username);
				i6.putExtra("member_id", member_id);
				i6.putExtra("fname", fname);
				i6.putExtra("type", "photos");
				startActivity(i6);
				break;

			case R.id.reviews_button:

				Intent i7 = new Intent(UserProfileActivity.this,
						FragmentHolderActivity.class);
				i7.putExtra("username", username);
				i7.putExtra("member_id", member_id);
				i7.putExtra("fname", fname);
				i7.putExtra("type", "reviews");
				startActivity(i7);

				break;
			case R.id.added_biz_button:

				if (Utils.isGuest()) {

					Intent intent2 = new Intent(UserProfileActivity.this,
							LoginActivity.class);
					startActivity(intent2);

				} else {
					Intent i8 = new Intent(UserProfileActivity.this,
							AddedCompanyListActivity.class);
					i8.putExtra("member_id", member_id);
					i8.putExtra("fname", fname);
					startActivity(i8);
				}
				break;
			case R.id.login_button:

				startActivity(new Intent(UserProfileActivity.this,
						LoginActivity.class));
				break;

			default:
				break;
		}

	}
	/**
	 * A result with requestCode 2 and RESULT_OK is ignored. Otherwise, an intent with "username"
	 * updates the name fields, the global username and the header, and the avatar is replaced only
	 * when the "avatar" extra is non-empty. Any exception, for example from a null intent, ends
	 * the method silently.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			if (requestCode == 2 && resultCode == RESULT_OK)
				return;
			if (intent.hasExtra("username")) {
				username = intent.getStringExtra("username");
				fname = intent.getStringExtra("fname");
				lname = intent.getStringExtra("lname");
				mobile = intent.getStringExtra("mobile");
				gender = intent.getStringExtra("gender");
				MainActivity.username = username;

				action_bar_textview_title.setText("@" + username);

				tv_username.setText(fname + " " + lname);

				if (!intent.getStringExtra("avatar").equals("")) {
					image = intent.getStringExtra("avatar");
					Glide.with(this).load(image).into(user_image);
				}
			}

		} catch (Exception e) {
		}

	}
	/**
	 * Shows the retry view. Its button checks the connection again and either reloads behind the
	 * loading view or shows a toast.
	 */
	private void handleNoNetwork() {
		statefulView.showNoNetwork(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.checkInternetConnection(act)) {
					statefulView.showLoading();
					getData();
				} else {
					Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}
	/**
	 * Asks for the profile of member_id on behalf of MainActivity.member_id. Only when member_id
	 * is "0" is the username added, so the server can find the member by name.
	 */
	private void getData() {

		// Create the parameter object to send in our request
		Map<String, String> params = new HashMap<>();
		// URL to api
		String url = PhotoFragment.ENDPOINT_APP + "get_user_profile_info.php";
		params.put(PhotoFragment.ACTION, "getUserProfileInfo");
		params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
		params.put(PhotoFragment.MEMBERIDRX, member_id);

		if (member_id.equals("0")) {
			params.put("username", username);
		}

		// tag to make each request unique
		String reqTag = "user_info";
		VolleyCallback callback = new VolleyCallback() {
			@Override
			public void onSuccess(JSONObject result) throws JSONException {
				// Store JSONObject in json global variable
				jsonobject = result;
				// getString throws JSONException for a missing key. The keys read this way are
				// required, while the optional ones below are guarded by has() and keep their
				// previous values when absent.
				member_id = jsonobject.getString("member_id");
				username = jsonobject.getString("username");
				noRev = jsonobject.getString("noRev");
				noPhoto = jsonobject.getString("noPhoto");
				noFollower = jsonobject.getString("noFollower");
				noFollowing = jsonobject.getString("noFollowing");
				noCheckIns = jsonobject.getString("noCheckIns");
				if (jsonobject.has("noBookmark")) {
					noBookmark = jsonobject.getString("noBookmark");
				}
				if (jsonobject.has("noAddedBiz")) {
					noAddedBiz = jsonobject.getString("noAddedBiz");
				}
				if (jsonobject.has("noFriends")) {
					noFriends = jsonobject.getString("noFriends");
				}
				if (jsonobject.has("loyalty_points")) {
					loyalty_points = jsonobject.getString("loyalty_points");
				}
				if (jsonobject.has("food_ordered")) {
					food_ordered = jsonobject.getString("food_ordered");
				}
				// The four score fields are read together whenever score_color is present, so the
				// reply has to carry all four.
				if (jsonobject.has("score_color")) {
					scoreColor = jsonobject.getString("score_color");
					scoreLevel = jsonobject.getString("score_level");
					scoreLevelTitle = jsonobject.getString("score_level_title");
					score_points_left_text = jsonobject
							.getString("score_points_left_text");
				}
				if (jsonobject.has("member_saving")) {
					member_Saving = jsonobject.getString("member_saving");
				}
				image = jsonobject.getString("avatar");
				avatar_large = jsonobject.getString("avatar_large");
				me_following = jsonobject.getString("me_following");

				email = jsonobject.getString("email");
				fname = jsonobject.getString("fname");
				lname = jsonobject.getString("lname");
				mobile = jsonobject.getString("mobile");
				gender = jsonobject.getString("gender");
				confirmed = jsonobject.getString("confirmed");
				friend = jsonobject.getString("friend");
				user_status = jsonobject.getString("status");
				member_saving_url = jsonobject.getString("member_saving_url");
				member_level_url = jsonobject.getString("member_level_url");
				my_order_url = jsonobject.getString("my_order_url");
				follow_button_text = jsonobject.getString("follow_button_text");
				following_button_text = jsonobject
						.getString("following_button_text");

				boolean validJson = jsonobject != null
						&& jsonobject.has("member_id");

				// A reply with member_id hides the status view and renders the profile; otherwise
				// the retry view is shown. The swipe spinner is stopped in both cases.
				if (validJson) {
					statefulView.hide();
					setUpData();

				} else {
					handleNoNetwork();
				}
				// Close the swipeView
				swipeView.setRefreshing(false);

				// After a login broadcast, a successful load removes the guest empty state that
				// was covering the list.
				if (in_tab == true) {
					if (empty_post != null) {
						empty_post.setVisibility(View.GONE);
					}
				}

			}

			@Override
			public void onError(String result) throws Exception {
				// Every error switches to the retry view, as a reply that can't be read does; only
				// "no_network" adds the toast.
				swipeView.setRefreshing(false);
				handleNoNetwork();
				if (result.equals("no_network")) {
					Toast.makeText(UserProfileActivity.this,
							R.string.no_network, Toast.LENGTH_SHORT).show();
				}
			}
		};
		// make request
		VolleyController.getInstance(this).makeRequest(url, params, reqTag,
				null, callback);

	}
	/**
	 * Fills the header in this order: name and title, the counters and button visibility, the
	 * avatar, the chat and follow state, and finally the level and wallet.
	 */
	private void setUpData() {
		updateUserInfo();
		setUpdViews();

		Glide.with(this).load(image).into(user_image);

		// "-" for both reviews and photos disables the follow button for this profile.
		if (noRev.equals("-") && noPhoto.equals("-")) {
			follow.setEnabled(false);
		}
		if (friend.equals("1")) {
			user_friends.setVisibility(View.VISIBLE);
		} else {
			user_friends.setVisibility(View.GONE);
		}
		// Chat is shown first and then hidden again in the branch below when the viewer is on
		// their own profile.
		private_chat.setVisibility(View.VISIBLE);

		if (user_status.equals("")) {
			user_status = "";
			member_id.equals(MainActivity.member_id);
		}

		// Own profile: reviews, photos, check-ins, friends, followers, following. Any other
		// profile leaves out check-ins, so the other values take different positions in the list.
		if (member_id.equals(MainActivity.member_id)) {

			user_stat.add(noRev);
			user_stat.add(noPhoto);
			user_stat.add(noCheckIns);

			user_stat.add(noFriends);
			user_stat.add(noFollower);
			user_stat.add(noFollowing);
			private_chat.setVisibility(View.GONE);

		} else {

			user_stat.add(noRev);
			user_stat.add(noPhoto);
			user_stat.add(noFriends);
			user_stat.add(noFollower);
			user_stat.add(noFollowing);

		}

		tv_username.setText(fname + " " + lname);
		action_bar_textview_title.setText("@" + username);

		ArrayList<HashMap<String, String>> arraylist = new ArrayList<HashMap<String, String>>();
		UserProfileAdapter adapter = new UserProfileAdapter(
				UserProfileActivity.this, arraylist, this);

		// Tell the Listview to get data from adapter
		listview.setAdapter(adapter);

		// Any value other than "true" becomes "false", so the follow click handler only ever sees
		// these two values.
		if (me_following.equals("true")) {
			me_following = "true";
			if (!following_button_text.equals("")) {
				follow.setText(following_button_text);
			} else {
				follow.setText(Html.fromHtml(getResources().getString(
						R.string.action_button_following)));
			}

			follow.setBackgroundResource(R.drawable.rounded_layout_border_fill);
			follow.setTextColor(getResources().getColor(R.color.white));

		} else {
			me_following = "false";
			if (!follow_button_text.equals("")) {
				follow.setText(follow_button_text);
			} else {
				follow.setText(R.string.action_button_follow);
			}

			follow.setBackgroundResource(R.drawable.rounded_layout_border_stroke);
			follow.setTextColor(getResources().getColor(R.color.maroon_link));
		}

		// Color.parseColor throws on an empty or invalid scoreColor, for example when the reply
		// had no score_color. The catch then skips every styling line after the first failure, so
		// the level texts may stay unset.
		try {
			level_icon.setNormalColorFilter(Color.parseColor(scoreColor));
			level_icon
					.setActiveColorFilter(Color.parseColor(scoreColor));
			tv_level_title.setText(scoreLevelTitle + " " + scoreLevel);
			tv_level_title.setTextColor(Color.parseColor(scoreColor));

			lvl_icon.setNormalColorFilter(Color.parseColor(scoreColor));
			lvl_icon.setActiveColorFilter(Color.parseColor(scoreColor));
			user_level_tv.setText(scoreLevelTitle + " " + scoreLevel);
			user_level_tv.setTextColor(Color.parseColor(scoreColor));
			points_to_level_tv.setText(score_points_left_text);

		} catch (Exception e) {
			e.printStackTrace();
		}

		wallet_tv.setText(member_Saving);

	}

	private void updateUserInfo() {
		tv_username.setText(fname + " " + lname);
		action_bar_textview_title.setText("@" + username);

		if (user_status.equals("")) {
			user_status = "";
			member_id.equals(MainActivity.member_id);
		}
		if (friend.equals("1")) {
			user_friends.setVisibility(View.VISIBLE);
		} else {
			user_friends.setVisibility(View.GONE);
		}

	}

	/**
	 * The dialog's input is prefilled with user_status, limited to 128 characters, and at least
	 * five lines tall. Post trims the text and, when online, sends it through EditStatus on a new
	 * thread.
	 */
	private void EditStatusAlert() {

		// Alert dialog with title
		AlertDialog.Builder alert = new AlertDialog.Builder(
				UserProfileActivity.this, R.style.MyDialogTheme);
		alert.setTitle(R.string.about_yourself);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		layout.setPadding(10, 20, 10, 20);
		input.setHint(getResources().getString(R.string.write_about_yourself));

		input.setText(user_status);

		input.setSelection(input.getText().length());

		input.setMinLines(5);

		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
		layout.addView(input);
		alert.setView(layout);

		alert.setPositiveButton(R.string.post,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Utils.hideKeyboard(UserProfileActivity.this);
						final String status_text = input.getText().toString()
								.trim();
						if (Utils
								.checkInternetConnection(UserProfileActivity.this)) {
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {

									EditStatus(status_text);
								}
							});
							t.start();
						} else {
							Toast.makeText(UserProfileActivity.this,
									R.string.no_network, Toast.LENGTH_SHORT)
									.show();
						}

					}

				});

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
						Utils.hideKeyboard(UserProfileActivity.this);
					}
				});

		alert.show();

	}

	/**
	 * Runs on a background thread, because ServerConnection.sendPostRequest returns the reply
	 * directly. Toasts and the user_status update go through runOnUiThread; the server's message
	 * is shown whether the status is "success" or not. Any exception, such as a missing key, is
	 * dropped.
	 */
	private void EditStatus(String status) {

		try {
			// Create the parameter object to send in our request
			Map<String, String> params = new HashMap<>();
			// URL to api
			String url = PhotoFragment.ENDPOINT_APP + "edit_profile.php";
			params.put(PhotoFragment.ACTION, "edit_status");
			params.put("status", status);
			params.put(PhotoFragment.MEMBERIDRX, MainActivity.member_id);
			params.put("k", MainActivity.key);
			params.put("email", MainActivity.email);
			params.put("lang", MainActivity.lang);

			new BasicResponseHandler();

			final JSONObject json = ServerConnection.sendPostRequest(url,
					params);

			if (json.getString("status").equals("success")) {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							Toast.makeText(UserProfileActivity.this,
									json.getString("message"), Toast.LENGTH_LONG)
									.show();
							if (!status.equals("")) {
								user_status = status;
							} else {
								user_status = "";
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			} else {

				runOnUiThread(new Runnable() {
					public void run() {
						try {
							Toast.makeText(UserProfileActivity.this,
									json.getString("message"), Toast.LENGTH_LONG)
									.show();

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			}
			Utils.hideKeyboard(UserProfileActivity.this);

		} catch (Exception e) {

		}

	}

	/**
	 * Static, so it can be called from other screens. It queues a follow or unfollow request for
	 * member_id on behalf of my_member_id. On success "true" it broadcasts
	 * "followingPostBroadcast"; only the "no_network" error shows a toast, and other errors are
	 * silent.
	 */
	public static void follow(final String action, String member_id,
			String my_member_id, final Activity act) {
		// Create the parameter object to send in our request
		Map<String, String> params = new HashMap<>();
		// URL to api
		String url = PhotoFragment.ENDPOINT_APP + "follow.php";
		params.put(PhotoFragment.MEMBERIDRX, member_id);
		params.put(PhotoFragment.MYMEMBERID, my_member_id);
		params.put(PhotoFragment.ACTION, action);
		params.put("k", MainActivity.key);
		params.put("email", MainActivity.email);
		params.put("lang", MainActivity.lang);
		// tag to make each request unique
		String reqTag = "follow";
		VolleyCallback callback = new VolleyCallback() {
			@Override
			public void onSuccess(JSONObject result) throws JSONException {

				String success = result.getString("success");
				if (success.equals("true")) {

					// broadcast the following
					Intent i = new Intent("followingPostBroadcast");
					LocalBroadcastManager.getInstance(act).sendBroadcast(i);

				}

			}

			@Override
			public void onError(String result) throws Exception {
				if (result.equals("no_network")) {
					Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
		// make request
		VolleyController.getInstance(act).makeRequest(url, params, reqTag,
				null, callback);
	}

	/**
	 * Reads the email from the "userIDS" preferences and asks the server to send a confirmation
	 * mail. The reply comes back directly, so this must run off the UI thread. On success "true",
	 * a non-cancelable dialog shows the message with the email formatted into it.
	 */
	private void send_confirmation(final Activity act) {

		try {
			// Create the parameter object to send in our request
			Map<String, String> params = new HashMap<>();
			// URL to api
			String url = PhotoFragment.ENDPOINT_APP + "edit_profile.php";

			SharedPreferences sp = act.getSharedPreferences("userIDS",
					Context.MODE_PRIVATE);
			final String email = sp.getString("email", "");

			params.put(PhotoFragment.MEMBERIDRX, MainActivity.member_id);
			params.put("email", email);
			params.put("k", MainActivity.key);
			params.put(PhotoFragment.ACTION, "send_confirmation");
			params.put("lang", MainActivity.lang);

			new BasicResponseHandler();

			final JSONObject json = ServerConnection.sendPostRequest(url,
					params);

			final boolean valid_result = json.getString("success").equals(
					"true") ? true : false;

			if (valid_result == true) {

				act.runOnUiThread(new Runnable() {
					public void run() {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								act, R.style.MyDialogTheme);

						String confirmation_success_message = act
								.getResources()
								.getString(
										R.string.confirm_email_success_message,
										email);
						builder.setMessage(confirmation_success_message)
								.setCancelable(false)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

											}
										});
						AlertDialog alert = builder.create();
						alert.show();

					}
				});

			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Builds a Locale from the language code and applies it to this activity's resources and to
	 * the JVM default locale. On API 17 and up it also sets the layout direction, so right-to-left
	 * languages mirror the layout.
	 */
	public void setLocale(String lang) {

		Locale myLocale = new Locale(lang);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			conf.setLayoutDirection(myLocale);
		}
		Locale.setDefault(myLocale);
		res.updateConfiguration(conf, dm);

	}

}
