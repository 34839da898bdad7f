/*
 * Acts as the app's tabbed home screen and as the entry point for normal launches, gallery shares,
 * push notifications and deep links. onCreate loads the saved session from the "userIDS"
 * preferences into public static fields and applies the saved language. It then either registers a
 * guest or re-validates the saved login with the server after getting a Firebase push token, and
 * builds five tabs driven by a radio group. Intents carrying push extras, share actions or VIEW
 * links are routed to other screens, both in onCreate and later in onNewIntent. A floating button
 * reveals a menu whose items check guest state, location or camera permission; camera and gallery
 * results return through onActivityResult to the multi-photo post screen, while local broadcasts
 * keep the badge counts in static fields.
 */
package com.selronex.android.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.selronex.android.AddCompanyActivity;
import com.selronex.android.AddPhotoCompanyListActivity;
import com.selronex.android.SelronexApplication;
import com.selronex.android.ChangeLanguageActivity;
import com.selronex.android.CheckInsRewardsActivity;
import com.selronex.android.ForceUpdateActivity;
import com.selronex.android.GPSTracker;
import com.selronex.android.LoginActivity;
import com.selronex.android.NotificationActivity;
import com.selronex.android.OrderWebviewActivity;
import com.selronex.android.PhotoFragment;
import com.selronex.android.PostReviewActivity;
import com.selronex.android.PrivateMessageListActivity;
import com.selronex.android.R;
import com.selronex.android.SimpleWebviewActivity;
import com.selronex.android.Utils;
import com.selronex.android.camera.MultiplePostPhotoActivity;
import com.selronex.android.qr.QRCameraActivity;
import com.selronex.android.tabs.TabGroup1Activity;
import com.selronex.android.tabs.TabGroup2Activity;
import com.selronex.android.tabs.TabGroup3Activity;
import com.selronex.android.tabs.TabGroup4Activity;
import com.selronex.android.tabs.TabGroup5Activity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.BadgeDrawable;
import com.selronex.ui.animation.ViewAnimationUtils;
import com.selronex.utils.BaseUtils;
import com.facebook.FacebookSdk;
import com.freshchat.consumer.sdk.Freshchat;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.tangxiaolv.telegramgallery.GalleryActivity;
import com.tangxiaolv.telegramgallery.GalleryConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built on the legacy TabActivity, so each tab hosts a whole activity rather than a fragment. It
 * implements the click listener shared by every menu item and the floating button, and the
 * permission callback used for the location and camera requests.
 */
public class MainActivity extends TabActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * The "userIDS" preferences, opened in onCreate. setUserData re-reads every session field from
	 * here, so this must be assigned before any login callback can run.
	 */
	private SharedPreferences myPrefs;
	/**
	 * Editor taken once in onCreate. The first-time-guest flag is written through it, and a
	 * rejected login clears and commits the whole preference file through this same editor.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Set to this instance in onCreate before any network call. The guest and login callbacks use
	 * it to read the package version, open the preferences and start the force-update screen.
	 */
	public static Activity act;
	/**
	 * Assigned only once the share-intent checks in onCreate have passed. setSelectedTab, the push
	 * routing and the deep links all switch tabs through it.
	 */
	public static TabHost tabHost;

	/**
	 * Position of the checked radio button inside the group, rewritten on every checked change and
	 * used directly as the tab index.
	 */
	public static int index;

	/**
	 * True when onCreate finds no saved unique id. A valid login sets it to false; a rejected
	 * saved login sets it back to true.
	 */
	public static boolean guest = false;
	/**
	 * Raised whenever a single or multiple image share is handled here; nothing in this class sets
	 * it back to false.
	 */
	public static boolean shareFromGallery = false;

	private GPSTracker gps;
	/**
	 * Stay at 0.0 until isUserGPSEnable reads a location. loginUser sends them as user_lat and
	 * user_lng, so a login sent before any fix carries zeros.
	 */
	public static double user_longitude = 0.0;
	public static double user_latitude = 0.0;

	/**
	 * Session fields loaded from preferences in onCreate, refreshed by setUserData after a valid
	 * login and blanked when the server rejects the saved key. An empty member_uniqID at startup
	 * is what marks the user as a guest.
	 */
	public static String member_id = "";
	public static String member_uniqID = "";
	public static String level = "0";
	public static String email = "";
	public static String password = "";
	public static String username = "";
	/**
	 * Loaded from the "k" preference and sent as "token" in loginUser. Each valid login replaces
	 * both this field and the stored value with the server's "k".
	 */
	public static String key = "";
	/**
	 * Language code applied by setLocale in onCreate and on every resume, and sent with the login
	 * request; it defaults to "en".
	 */
	public static String lang = "en";
	/**
	 * Unlike the fields around them, these three have no initializer and stay null until onCreate
	 * reads the preferences.
	 */
	public static String noRev ;
	public static String noPhoto ;
	public static String avatar ;
	public static String scoreColor = "";
	/**
	 * User score meter
	 */
	public static String scoreLevel = "";
	public static String scoreLevelTitle = "";
	public static String fname = "";
	public static String lname = "";
	public static String countryCode = "";
	/**
	 * Compared with the "pcuid" of each incoming private message. A message whose pcuid equals
	 * this value is not added to the unread count; this class only reads the field.
	 */
	public static String currentPcuid = "";
	/**
	 * Filled from the package's versionName in onCreate; it stays empty if the package lookup
	 * fails.
	 */
	public static String version = "";
	/**
	 * Built by getDeviceName in onCreate; any exception there is swallowed and the field stays
	 * empty.
	 */
	public static String device_model = "";
	public static String system_version = "";
	/**
	 * Per-instance, unlike most session fields. It is read from preferences in onCreate and
	 * setUserData and defaults to 0.
	 */
	private int user_weight = 0;
	public static String memberSaving = "";

	public static String memberSavingSubtitle = "";
	/**
	 * How many points user needs to hit next level
	 */
	public static String scorePointsLeft = "";

	/**
	 * Next level title
	 */
	public static String scorePointsLeftText = "";

	/**
	 * Read from preferences only. loginUser stores a new value only when the response contains
	 * "total_offers", so otherwise the last saved count survives.
	 */
	public static int total_offers = 0;
	public static String didViewOffers = "";
	public static String didViewOrders = "";
	//screen width
	public static String displayWidthS = "";
	/**
	 * Together with displayWidthS and densityS, set in onCreate as strings from the default
	 * display size and density. They remain empty if that lookup throws.
	 */
	public static String displayHeightS = "";
	public static String densityS = "";

	/**
	 * Target file for the camera capture. It is saved and restored with the instance state because
	 * onActivityResult needs it after the camera app returns, possibly into a recreated activity.
	 */
	private Uri fileUri ;
	/**
	 * Screen size in pixels from onCreate. The floating button's circular reveal uses it to place
	 * the circle's centre.
	 */
	private Point size;
	/**
	 * Radio group standing in for the tab widget. Its children must be in the same order as the
	 * tabs added to tabHost, because a child's position is used as the tab index.
	 */
	public static RadioGroup tabs;
	/**
	 * Static so that setSelectedTab can check them. Checking any of them fires the group listener,
	 * which switches the tab.
	 */
	public static RadioButton tab_home ,tab_recent,  tab_profile, tab_action, tab_activity;

	/**
	 * Unread activity count kept as a decimal string. mPushUpdate parses it and adds one, and
	 * getTotalNotification overwrites it with the server's value.
	 */
	public static String totalActivities = "0";

	/**
	 * Only ever reset to "0" here, when a private-message push is opened from onNewIntent.
	 */
	public static String totalMessages = "0";
	/**
	 * Unread private-message count as a decimal string. privateMessageReciever increments it and
	 * getTotalNotification overwrites it.
	 */
	public static String totalPrivateMessages = "0";

	protected int mPreviousVisibleItem = 0;

	/**
	 * View the circular reveal animates; tapping it closes the menu.
	 */
	private FrameLayout menu_container;

	/**
	 * Floating button that toggles the menu. It is rotated to 45 degrees while the menu is open
	 * and back to 0 on every close path.
	 */
	private RelativeLayout fab_action_button;
	/**
	 * Its visibility is the menu's open or closed state; isShown() is what the click and tab
	 * handlers test.
	 */
	private FrameLayout menu_reveal_layout;
	/**
	 * Read from preferences right after the token helper runs in the guest branch of onCreate and
	 * sent as "device_id" in the guest registration; it stays empty if that step throws.
	 */
	private String udid = "";

	public static int selectedPosition = -1;
	/**
	 * When a caller sets this to false before checking a radio button, that one tab change is left
	 * out of the history in t. The listener always resets it to true afterwards.
	 */
	public static boolean fromTab = true;
	/**
	 * History of visited tab indices, ordered by last visit and free of duplicates. It is seeded
	 * with 0 for the home tab.
	 */
	public static ArrayList<Integer> t ;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout is inflated before setLocale runs below. That is why the tab labels and menu
		// texts are assigned again in code later, from the chosen locale's resources.
		setContentView(R.layout.activity_main_tab);
		//image loader configuration
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.build();

		// Installs a VM policy built with no detections enabled, which replaces any VM-level
		// StrictMode policy set earlier in the process.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		try
		{
			// The version name is read from this app's own package info; NameNotFoundException
			// only leaves version empty.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		// Called for its side effect of filling user_latitude and user_longitude before loginUser
		// sends them; the returned flag is ignored here.
		isUserGPSEnable();
		//get screen size and density
		try
		{
			Display display = getWindowManager().getDefaultDisplay();
			size = new Point();
			display.getSize(size);
			displayWidthS = String.valueOf(size.x);
			displayHeightS = String.valueOf(size.y);

			Resources rs = getResources();
			densityS = String.valueOf(rs.getDisplayMetrics().density);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			// getDeviceName joins manufacturer and model; any exception leaves device_model empty
			// rather than stopping startup.
			device_model = getDeviceName();
		}
		catch (Exception e){
			
		}
		system_version = Build.VERSION.RELEASE;

		FacebookSdk.sdkInitialize(getApplicationContext());

		// Must be set before guestUser or loginUser, since their asynchronous callbacks
		// dereference act.
		act = this;

		//SharedPreferences
		myPrefs = getSharedPreferences("userIDS",MODE_PRIVATE);
		// Session values below are read with defaults of "" for strings, "0" for level, "bh" for
		// the country code, "en" for the language and 0 for the integers.
		editor = myPrefs.edit();

		member_uniqID = myPrefs.getString("member_uniqID", "");
		member_id = myPrefs.getString("member_id", "");
		username = myPrefs.getString("username", "");
		level = myPrefs.getString("level", "0");
		email = myPrefs.getString("email", "");
		countryCode = myPrefs.getString("current_country_code", "bh");
		key = myPrefs.getString("k", "");

		noRev = myPrefs.getString("noRev", "");
		noPhoto = myPrefs.getString("noPhoto", "");
		avatar = myPrefs.getString("avatar", "");
		user_weight = myPrefs.getInt("user_weight", 0);
		total_offers = myPrefs.getInt("total_offers", 0);

		scoreColor = myPrefs.getString("score_color", "");
		scoreLevel = myPrefs.getString("score_level", "");
		scoreLevelTitle = myPrefs.getString("score_level_title", "");
		scorePointsLeft = myPrefs.getString("score_points_left", "");
		scorePointsLeftText = myPrefs.getString("score_points_left_text", "");
		didViewOffers = myPrefs.getString("did_view_offers", "");
		didViewOrders = myPrefs.getString("did_view_orders", "");

		memberSaving = myPrefs.getString("member_saving", "");
		memberSavingSubtitle = myPrefs.getString("member_saving_subtitle", "");

		fname = myPrefs.getString("fname", "");
		lname = myPrefs.getString("lname", "");

		lang = myPrefs.getString("lang","en");

		// Applied before any string resource is read below, so the tab and menu texts come out in
		// the saved language.
		setLocale(lang);

		// An empty unique id marks a guest. The guest registration below only sets static fields,
		// so the stored id stays empty and the next cold start takes this branch again.
		if (member_uniqID.equals(""))
		{
			guest = true;
			//check if the guest-login screen showed before and redirect
			if (!myPrefs.contains("first_time_guest"))
			{
				// With no saved language the chooser opens and first_time_guest is not written.
				// The guest login prompt is therefore offered on a later launch, once a language
				// is stored.
				if(!myPrefs.contains("lang")){
					startActivity(new Intent(this, ChangeLanguageActivity.class));
				}else{

					Intent i = new Intent(this, LoginActivity.class);
					i.putExtra("first_time_guest","true");
					startActivity(i);
					// Written only when the login screen is shown, so that prompt appears once per
					// install unless the preferences are cleared.
					editor.putString("first_time_guest", "1");
					editor.apply();
				}

			}
			try
			{
				// Any exception from the token helper or the preference read is swallowed, leaving
				// udid empty for the guest request.
				BaseUtils.generateAndSaveFirebaseToken(this);
				udid = myPrefs.getString("udid", "");
			}
			catch (Exception e){
				
			}
			//check if there is internet connection establish
			if (Utils.checkInternetConnection(this))
				guestUser();
			else
				Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// A logged-in user without a saved language still gets the chooser, but the login
			// check below runs regardless.
			if(!myPrefs.contains("lang")){
				startActivity(new Intent(this, ChangeLanguageActivity.class));
			}
			//check if there is internet connection establish
			if (Utils.checkInternetConnection(this))
				loginUser();
			else
				Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
		}
		//************ Process INTENT **********//
		Bundle extras = getIntent().getExtras();
		// The share handling below runs before the tabs exist, so a successful share can finish
		// this activity without ever building them.
		String action = getIntent().getAction();

		// The user counts as logged out only when both the numeric id and the unique id are empty.
		// In that case the login screen opens and startup continues into the tab setup.
		if (Intent.ACTION_SEND.equals(action))
		{
			//open new post activity from gallery
			SharedPreferences myPrefs = getSharedPreferences("userIDS", MODE_PRIVATE);
			String id = myPrefs.getString("member_id", "");
			String uniq = myPrefs.getString("member_uniqID", "");
			if (id.equals("") && uniq.equals(""))
			{
				Toast.makeText(this, getResources().getString(R.string.you_must_login_to_share), Toast.LENGTH_LONG).show();
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			else if (extras.containsKey(Intent.EXTRA_STREAM))
			{
				// The flag is raised only when a stream is actually present, unlike the
				// multiple-share branch, which raises it first.
				shareFromGallery = true;
				//get image
				Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
				// The shared content Uri is turned into a file path by Utils.getPath, and that
				// path is the single entry in the "photos" list.
				String filePath = Utils.getPath(this, uri);
				ArrayList<String> imagesEncodedList = new ArrayList<String>();
				imagesEncodedList.add(filePath);
				Intent posIntent = new Intent(this, MultiplePostPhotoActivity.class);
				posIntent.putExtra("photos", imagesEncodedList);
				posIntent.putExtra("comp_id", "");
				posIntent.putExtra("uniqid", "");
				posIntent.putExtra("coName", "");
				posIntent.putExtra("location", "");
				posIntent.putExtra("source", "gallery");
				posIntent.putExtra("current", 0);
				startActivity(posIntent);
				// Empties the image loader's in-memory cache before this activity finishes.
				ImageLoader.getInstance().clearMemoryCache();
				finish();
				// Returning here skips the tab setup, the receiver registrations and the push
				// routing for this launch.
				return;
			}
		}
		else if (Intent.ACTION_SEND_MULTIPLE.equals(action))
		{
			// Set before the login check, so it is raised even when the user is sent to log in.
			shareFromGallery = true;
			//open new post activity from gallery
			SharedPreferences myPrefs = getSharedPreferences("userIDS", MODE_PRIVATE);
			String id = myPrefs.getString("member_id", "");
			String uniq = myPrefs.getString("member_uniqID", "");
			if (id.equals("") && uniq.equals(""))
			{
				Toast.makeText(this, getResources().getString(R.string.you_must_login_to_share), Toast.LENGTH_LONG).show();
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			else if (extras.containsKey(Intent.EXTRA_STREAM))
			{
				//get image
				ArrayList<Uri> parcelableArrayList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
				ArrayList<String> imagesEncodedList = new ArrayList<String>();
				// Every Uri is converted, but at most 10 paths are kept: the add stops once the
				// list holds 10. For example, 13 shared images give the first 10 paths.
				for (Uri uri : parcelableArrayList)
				{
					String filePath = Utils.getPath(this, uri);
					if (imagesEncodedList.size() != 10)
						imagesEncodedList.add(filePath);
				}
				// When the stream list is empty, no post screen opens and the activity is not
				// finished, yet the return below still skips the tab setup.
				if (imagesEncodedList.size() > 0)
				{
					Intent posIntent = new Intent(this, MultiplePostPhotoActivity.class);
					posIntent.putExtra("photos", imagesEncodedList);
					posIntent.putExtra("comp_id", "");
					posIntent.putExtra("uniqid", "");
					posIntent.putExtra("coName", "");
					posIntent.putExtra("location", "");
					posIntent.putExtra("source", "gallery");
					posIntent.putExtra("current", 0);
					startActivity(posIntent);
					finish();
				}
				return;
			}
		}
		// Tabs are added in a fixed order (home 0, recent 1, action 2, latest 3, profile 4).
		// setSelectedTab, the push routing and the deep links all rely on these numbers.
		tabHost = getTabHost();
		// Seeded with 0 because the activity opens on the home tab.
		t = new ArrayList<>();
		t.add(0);
		// Tab for Home
		TabSpec HomeSpec = tabHost.newTabSpec("home");
		HomeSpec.setIndicator("HOME");
		Intent homeIntent = new Intent(this, TabGroup1Activity.class);
		HomeSpec.setContent(homeIntent);
		tabHost.addTab(HomeSpec);

		// Tab for Recent
		TabSpec RecentSpec = tabHost.newTabSpec("recent");
		// setting Title for the Tab
		RecentSpec.setIndicator("RECENT");
		Intent RecentIntent = new Intent(this, TabGroup2Activity.class);
		RecentSpec.setContent(RecentIntent);
		tabHost.addTab(RecentSpec);

		// Tab for Action
		TabSpec ActionSpec = tabHost.newTabSpec("action");
		// setting Title for the Tab
		ActionSpec.setIndicator("ACTION");
		Intent ActionIntent = new Intent(this, TabGroup3Activity.class);
		ActionSpec.setContent(ActionIntent);
		tabHost.addTab(ActionSpec);

		// Tab for Latest
		TabSpec activitySpec = tabHost.newTabSpec("latest");
		activitySpec.setIndicator("LATEST");
		Intent activityIntent = new Intent(this, TabGroup4Activity.class);
		activitySpec.setContent(activityIntent);
		tabHost.addTab(activitySpec);



		// Tab for Profile
		TabSpec ProfileSpec = tabHost.newTabSpec("profile");
		// setting Title for the Tab
		ProfileSpec.setIndicator("PROFILE");
		Intent ProfileIntent = new Intent(this, TabGroup5Activity.class);
		ProfileSpec.setContent(ProfileIntent);
		tabHost.addTab(ProfileSpec);

		// Opens on home. The matching radio button's initial checked state comes from the layout,
		// not from this call.
		tabHost.setCurrentTab(0);

		// tab_recent is bound to the tab_all view and labelled "search", while tab_activity is
		// labelled "feed". The variable names do not match the visible labels.
		tab_home = (RadioButton) findViewById(R.id.tab_home);
		tab_recent = (RadioButton) findViewById(R.id.tab_all);
		tab_action = (RadioButton) findViewById(R.id.tab_action);
		tab_activity = (RadioButton) findViewById(R.id.tab_activity);
		tab_profile = (RadioButton) findViewById(R.id.tab_profile);

		// Only four labels are set here; the action button keeps whatever text the layout gives
		// it.
		tab_home.setText(getResources().getString(R.string.home));
		tab_profile.setText(getResources().getString(R.string.title_activity_profile));

		tab_recent.setText(getResources().getString(R.string.search));
		tab_activity.setText(getResources().getString(R.string.feed));

		tabs = (RadioGroup) findViewById(R.id.tabs_rg);
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override

			public void onCheckedChanged(RadioGroup group, int checkedId)

			{
				// The checked button's position within the group becomes the tab index. Any
				// non-button child placed between the buttons in the layout would shift every
				// index after it.
				index = tabs.indexOfChild(findViewById(tabs.getCheckedRadioButtonId()));
				// The counters of the first four tab groups are set back to 1 on every switch;
				// TabGroup5Activity's is not touched.
				TabGroup4Activity.counter = 1;
				TabGroup3Activity.counter = 1;
				TabGroup2Activity.counter = 1;
				TabGroup1Activity.counter = 1;
				// Switching tabs while the action menu is open closes it and turns the button
				// back.
				if(menu_reveal_layout.isShown())
				{
					menu_reveal_layout.setVisibility(View.INVISIBLE);
					fab_action_button.animate().rotation(0).start();
				}
				// Selecting the profile tab restores its plain label, which removes any unread
				// badge span set by getTotalNotification.
				if (index == 4)
				{
					tab_profile.setText(getResources().getString(R.string.title_activity_profile));

				}
				tabHost.setCurrentTab(index);
				if(fromTab){
					// Arrays.asList boxes the int, so removeAll removes the value rather than a
					// position. For example, t = [0, 2, 4] with index 2 becomes [0, 4, 2].
					t.removeAll(Arrays.asList(index));
					t.add(index);
				}
				fromTab = true;
			}
		});

		// Menu views are looked up after the tab setup. A share that returned early never reaches
		// here, so onClick is not wired in that case.
		fab_action_button = (RelativeLayout) findViewById(R.id.fab_action_button);
		menu_reveal_layout = (FrameLayout) findViewById(R.id.menu_reveal_layout);
		menu_container = (FrameLayout) findViewById(R.id.menu_container);

		RelativeLayout menu_item_qr_scan = (RelativeLayout) findViewById(R.id.menu_item_qr_scan);
		RelativeLayout menu_item_check_in = (RelativeLayout) findViewById(R.id.menu_item_check_in);
		RelativeLayout menu_item_upload_photo = (RelativeLayout) findViewById(R.id.menu_item_upload_photo);
		RelativeLayout menu_item_write_review = (RelativeLayout) findViewById(R.id.menu_item_write_review);
		RelativeLayout menu_item_add_biz = (RelativeLayout) findViewById(R.id.menu_item_add_biz);
		// The menu labels are looked up inside the reveal layout and, like the tab labels, are set
		// after setLocale.
		TextView qr_scan = (TextView) menu_reveal_layout.findViewById(R.id.qr_scan_icontv);
		TextView add_biz = (TextView) menu_reveal_layout.findViewById(R.id.add_biz_icontv);
		TextView write_review = (TextView) menu_reveal_layout.findViewById(R.id.write_review_icontv) ;
		TextView upload_photo = (TextView) menu_reveal_layout.findViewById(R.id.upload_photo_icontv) ;
		TextView check_in = (TextView) menu_reveal_layout.findViewById(R.id.check_in_icontv);
		qr_scan.setText(getResources().getString(R.string.scan_qr_code));
		add_biz.setText(getResources().getString(R.string.add_a_missing_business));
		write_review.setText(getResources().getString(R.string.write_a_review));
		upload_photo.setText(getResources().getString(R.string.upload_a_photo));
		check_in.setText(getResources().getString(R.string.check_in));

		// All five menu items, the floating button and the backdrop go to onClick, which switches
		// on the view id.
		menu_item_qr_scan.setOnClickListener(this);
		menu_item_check_in.setOnClickListener(this);
		menu_item_upload_photo.setOnClickListener(this);
		menu_item_write_review.setOnClickListener(this);
		menu_item_add_biz.setOnClickListener(this);
		fab_action_button.setOnClickListener(this);
		menu_container.setOnClickListener(this);

		// Each receiver registered in onCreate is unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(TabHomeReceiver, new IntentFilter("update-post"));

		//open activity when push is receive and the app is closed
		if (getIntent().getStringExtra("location") != null)
		{
			// Every branch calls getStringExtra again. A missing "push_type" on the tab_profile
			// branch, or a missing "revid" in the fallback, throws a NullPointerException that the
			// catch only prints, so nothing opens.
			try
			{
				// A check-in push opens the sender's profile on its check-in tab. Any other
				// push_type with this location switches to tab 3, the feed, not to the profile
				// tab.
				if (getIntent().getStringExtra("location").equals("tab_profile"))
				{
					if (getIntent().getStringExtra("push_type").equals("checkin_message"))
					{
						Intent userIntent = new Intent(MainActivity.this, UserProfileActivity.class);
						userIntent.putExtra("member_id", getIntent().getStringExtra("member_id"));
						userIntent.putExtra("member_uniqid", getIntent().getStringExtra("member_uniqID"));
						userIntent.putExtra("fname", getIntent().getStringExtra("fname"));
						userIntent.putExtra("username", getIntent().getStringExtra("username"));
						userIntent.putExtra("open_activity_tab", "checkin");
						MainActivity.this.startActivity(userIntent);
					}else{
						tabHost.setCurrentTab(3);
						setSelectedTab(3);
					}

				}
				else if (getIntent().getStringExtra("location").equals("webview_activity"))
				{
					// The page URL and title are taken straight from the push extras.
					Intent simpleWebviewIntent = new Intent(MainActivity.this, SimpleWebviewActivity.class);
					simpleWebviewIntent.putExtra("url", getIntent().getStringExtra("url"));
					simpleWebviewIntent.putExtra("action", "push");
					simpleWebviewIntent.putExtra("page_title", getIntent().getStringExtra("page_title"));
					MainActivity.this.startActivity(simpleWebviewIntent);
				}
				else if (getIntent().getStringExtra("location").equals("offers_activity"))
				{
					// Offers open the rewards screen on its default tab; the rewards location adds
					// "open_activity_tab" = "myRewards".
					startActivity(new Intent(MainActivity.this, CheckInsRewardsActivity.class));
				}
				else if (getIntent().getStringExtra("location").equals("rewards_activity"))
				{
					Intent rewardsIntent = new Intent(MainActivity.this, CheckInsRewardsActivity.class);
					rewardsIntent.putExtra("open_activity_tab", "myRewards");
					startActivity(rewardsIntent);
				}
				else if (getIntent().getStringExtra("location").equals("add_review_activity"))
				{
					// Review pushes map cid, cuid and comp_name onto the comp_id, uniqid and
					// coName extras that the review screen reads, and start it in a new task.
					Intent reviewIntent = new Intent(MainActivity.this, PostReviewActivity.class);
					reviewIntent.putExtra("comp_id", getIntent().getStringExtra("cid"));
					reviewIntent.putExtra("uniqid", getIntent().getStringExtra("cuid"));
					reviewIntent.putExtra("coName", getIntent().getStringExtra("comp_name"));
					reviewIntent.putExtra("action", "add_review");
					reviewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(reviewIntent);
				}
				else if (getIntent().getStringExtra("location").equals("bizio_level_activity"))
				{
					// From a push, "post_data" is sent as "true", while the equivalent deep links
					// below send "1".
					Intent statisticsIntent = new Intent(MainActivity.this, SimpleWebviewActivity.class);
					statisticsIntent.putExtra("url", "https://portal.example/web/user/statistics");
					statisticsIntent.putExtra("action", "selronex_score");
					statisticsIntent.putExtra("post_data", "true");
					startActivity(statisticsIntent);
				}else if (getIntent().getStringExtra("location").equals("bizio_saving_activity"))
				{
					Intent statisticsIntent = new Intent(MainActivity.this, SimpleWebviewActivity.class);
					statisticsIntent.putExtra("url", "https://portal.example/web/user/statistics?member_saving");
					statisticsIntent.putExtra("action", "selronex_score");
					statisticsIntent.putExtra("post_data", "true");
					startActivity(statisticsIntent);
				}
				else if (getIntent().getStringExtra("location").equals("biz_category_activity"))
				{
					// The category list is opened in "home_cat" mode with the category id from the
					// push.
					String catId = getIntent().getStringExtra("cat_id");
					Intent addPhotoIntent = new Intent(MainActivity.this, AddPhotoCompanyListActivity.class);
					addPhotoIntent.putExtra("source", "main");
					addPhotoIntent.putExtra("cat_id", catId);
					addPhotoIntent.putExtra("cat", "");
					addPhotoIntent.putExtra("source_type", "home_cat");
					startActivity(addPhotoIntent);
				}else if (getIntent().getStringExtra("location").equals("profile_activity"))
				{
					// Tab 4 is the profile tab in the order the tabs were added.
					tabHost.setCurrentTab(4);
					setSelectedTab(4);
				}
				else if (getIntent().getStringExtra("location").equals("feed_activity"))
				{
					tabHost.setCurrentTab(3);
					setSelectedTab(3);
				}
				else if (getIntent().getStringExtra("location").equals("nearby_activity"))
				{
					// The nearby list reuses the category list screen with cat_id "-2" and
					// source_type "home_nearby".
					Intent nearbyIntent = new Intent(MainActivity.this, AddPhotoCompanyListActivity.class);
					nearbyIntent.putExtra("source", "main");
					nearbyIntent.putExtra("cat_id", "-2");
					nearbyIntent.putExtra("cat", "");
					nearbyIntent.putExtra("source_type", "home_nearby");
					startActivity(nearbyIntent);
				}
				else if (getIntent().getStringExtra("location").equals("update"))
				{
					final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
					try
					{
						// Opens the store app through a market URI. When no activity can handle
						// that URI, the catch falls back to the store's web page.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					} catch (android.content.ActivityNotFoundException anfe)
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
					}
				}
				else if (getIntent().getStringExtra("location").equals("post_activity"))
				{
					// The post screen receives both the numeric id and the unique id from the
					// push.
					Intent i = new Intent(MainActivity.this, SingleItemActivity.class);

					i.putExtra("revid", getIntent().getStringExtra("revid"));
					i.putExtra("revuid", getIntent().getStringExtra("revuid"));
					MainActivity.this.startActivity(i);
				}
				else if (getIntent().getStringExtra("location").equals("company_activity"))
				{
					// cid, cuid, comp_name and comp_image are renamed to the extras the company
					// screen reads.
					Intent compIntent = new Intent(MainActivity.this, CompanyActivity.class);
					compIntent.putExtra("uniqid", getIntent().getStringExtra("cuid"));
					compIntent.putExtra("comp_id", getIntent().getStringExtra("cid"));
					compIntent.putExtra("coName", getIntent().getStringExtra("comp_name"));
					compIntent.putExtra("image", getIntent().getStringExtra("comp_image"));
					MainActivity.this.startActivity(compIntent);
				}
				else if (getIntent().hasExtra("member_id"))
				{
					// This test comes before "main" and the fallback, so any push with a member_id
					// extra and an unmatched location opens the private-message list.
					Intent i = new Intent(MainActivity.this, PrivateMessageListActivity.class);
					i.putExtra("member_id", getIntent().getStringExtra("member_id").toString());
					MainActivity.this.startActivity(i);
				}
				else if (getIntent().getStringExtra("location").equals("main"))
				{
					// Here "main" means the feed tab (3), whereas the "main" deep link in
					// manageUrlScheme opens home (0).
					tabHost.setCurrentTab(3);
					setSelectedTab(3);
				}
				else
				{
					// Any other location is treated as a post notification, and revid must be
					// present.
					Intent i = new Intent(MainActivity.this, NotificationActivity.class);
					i.putExtra("action", "openPost");
					i.putExtra("revid", getIntent().getStringExtra("revid").toString());
					MainActivity.this.startActivity(i);
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		//open tab if it's send by push
		if (getIntent().hasExtra("change_tab"))
		{
			//if parameter is exist then change tab
			String location = getIntent().getStringExtra("change_tab");
			// The current button is unchecked first. Only "activity" checks a new one; any other
			// value leaves no button checked while the current tab stays.
			RadioButton checkedRadioButton = (RadioButton) findViewById(tabs.getCheckedRadioButtonId());
			checkedRadioButton.setChecked(false);
			if (location.equals("activity"))
			{
				tabHost.setCurrentTab(3);
				// Checking the button fires the group listener, which sets the tab again and
				// records it in the history.
				tab_activity.setChecked(true);
			}
		}
		// Registered only on launches that reach this point; a share that returned early skips
		// them.
		LocalBroadcastManager.getInstance(this).registerReceiver(mPushUpdate, new IntentFilter("mPushUpdate"));
		LocalBroadcastManager.getInstance(this).registerReceiver(privateMessageReciever, new IntentFilter("com.selronex.android.PrivateMessageActivity.UPDATE"));
		LocalBroadcastManager.getInstance(this).registerReceiver(openLoyaltyDialogReciever, new IntentFilter("open-loyalty-point-dialog"));
		// Deep links are handled last, after any push routing above has already started its
		// screen.
		manageUrlScheme(getIntent());
	}
	/**
	 * Receives "open-loyalty-point-dialog" broadcasts and shows the supplied title and message,
	 * with a button that leads to the user's rewards.
	 */
	private BroadcastReceiver openLoyaltyDialogReciever  = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String dialog_title = intent.getStringExtra("dialog_title");
			final String dialog_message = intent.getStringExtra("dialog_message");
			// Posting to the UI thread keeps the dialog on the main thread whichever thread
			// delivers the broadcast.
			runOnUiThread(new Runnable() {

				public void run() {
					try {
						// No dialog is shown once the activity is finishing, and any exception
						// while showing it is swallowed.
						if (!isFinishing()) {
							new AlertDialog.Builder(MainActivity.this,R.style.MyDialogTheme)
									.setTitle(dialog_title)
									.setMessage(dialog_message)
									.setPositiveButton("View", new DialogInterface.OnClickListener() {
										// "View" opens the rewards screen on its myRewards tab;
										// the negative button has no listener and only dismisses.
										public void onClick(DialogInterface dialog, int whichButton) {
											Intent rewardsIntent = new Intent(MainActivity.this, CheckInsRewardsActivity.class);
											rewardsIntent.putExtra("open_activity_tab", "myRewards");
											startActivity(rewardsIntent);
										}
									}).setNegativeButton("Okay, thanks!", null).show();
						}
					}
					catch (Exception e) {

					}
				}
			});

		}
	};
	/**
	 * When the model already starts with the manufacturer (case-sensitive), only the model is
	 * used. For example, "acme" with model "X1" gives "Acme X1", and model "acme X1" gives "Acme
	 * X1" as well.
	 */
	private String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}
	/**
	 * Null or empty input gives "". A first character that is already upper case returns the
	 * string unchanged; otherwise only that first character is upper-cased.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Changes the app's resource configuration and the JVM default locale, so strings and
	 * formatting read afterwards follow the given language code.
	 */
	public void setLocale(String lang) {
		Locale myLocale = new Locale(lang);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		// Layout direction is only settable from API 17, so older devices keep their existing
		// direction.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			conf.setLayoutDirection(myLocale);
		}
		Locale.setDefault(myLocale);
		// updateConfiguration applies the locale to already loaded resources without recreating
		// the activity, which is why labels set earlier must be set again.
		res.updateConfiguration(conf, dm);		
	}
	/**
	 * Set current selected tab
	 */
	public static void setSelectedTab(int position)
	{
		// Needs the static buttons assigned in onCreate. Checking a button fires the group
		// listener, which switches the tab itself; positions outside 0 to 4 do nothing.
		switch (position)
		{
		case 0:
			tab_home.setChecked(true);
			break;
		case 1:
			tab_recent.setChecked(true);
			break;		
		case 2:
			tab_action.setChecked(true);
			break;
		case 3:
			tab_activity.setChecked(true);
			break;
		case 4:
			tab_profile.setChecked(true);
			// Resets the profile label, dropping any unread badge span.
			tab_profile.setText(R.string.title_activity_profile);
			break;
		default:
			break;
		}

	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Non-guests are re-validated only when the application marks itself as having been in the
		// background. The flag is cleared afterwards, even when there was no network.
		if (!Utils.isGuest())
		{
			if (SelronexApplication.IsInBackground())
			{
				//check if there is internet connection establish
				if (Utils.checkInternetConnection(this))
				{
					// The location is refreshed first, so the login request carries current
					// coordinates.
					isUserGPSEnable();
					loginUser();	
				}
				else
					Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
				SelronexApplication.setInBackground(false);
			}
		}
		try
		{
			// Re-applied on each resume, with any exception ignored.
			setLocale(lang);

		}
		catch (Exception e){
			
		}
		// The unread count is fetched only when the unique id is not "-2" and an email is known,
		// which leaves guests out.
		if (!member_uniqID.equals("-2") && !email.equals(""))
		{
			//check if there is internet connection establish
			if (Utils.checkInternetConnection(this))
			{
				getTotalNotification();
			}
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keeps the camera output Uri, because the camera result can arrive in a recreated
		// activity.
		outState.putParcelable("fileUri", fileUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the Uri that onActivityResult will read on the camera path.
		fileUri = savedInstanceState.getParcelable("fileUri");
	}

	@Override
	protected void onDestroy()
	{
		// The four local receivers registered in onCreate are unregistered before super.onDestroy.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(TabHomeReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushUpdate);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(privateMessageReciever);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(openLoyaltyDialogReciever);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 66 is the camera capture started by openCamera. The photo sits at fileUri, so
		// only its path is passed on, and only when the result is RESULT_OK.
		if (requestCode == 66)
		{
			if (resultCode == RESULT_OK)
			{
				ArrayList<String> imagesEncodedList = new ArrayList<String>();
				imagesEncodedList.add(fileUri.getPath());
				Intent posIntent = new Intent(MainActivity.this, MultiplePostPhotoActivity.class);
				posIntent.putExtra("photos", imagesEncodedList);
				posIntent.putExtra("comp_id", "");
				posIntent.putExtra("uniqid", "");
				posIntent.putExtra("coName", "");
				posIntent.putExtra("location", "");
				posIntent.putExtra("source", "gallery");
				posIntent.putExtra("current", 0);
				this.startActivity(posIntent);
				ImageLoader.getInstance().clearMemoryCache();
			}
		}
		else if (requestCode == 9)
		{
			if (data != null)
			{
				if (data.hasExtra("PHOTOS"))
				{
					// The picker returns its selection as a serializable list of path strings,
					// which is copied into an ArrayList for the post screen.
					List<String> assetList = (List<String>) data.getSerializableExtra("PHOTOS");
					ArrayList<String> imagesEncodedList = new ArrayList<String>();
					//add paths to array
					for (String asset : assetList)
					{
						imagesEncodedList.add(asset);
					}
					//open new post activity
					Intent posIntent = new Intent(MainActivity.this, MultiplePostPhotoActivity.class);
					posIntent.putExtra("photos", imagesEncodedList);
					posIntent.putExtra("comp_id", "");
					posIntent.putExtra("uniqid", "");
					posIntent.putExtra("coName", "");
					posIntent.putExtra("location", "");
					posIntent.putExtra("source", "gallery");
					posIntent.putExtra("current", 0);
					this.startActivity(posIntent);
					ImageLoader.getInstance().clearMemoryCache();
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// An "update_home" action is turned into change_tab = "home", so the change_tab handling
		// below switches to the home tab.
		if ("update_home".equals(intent.getStringExtra("action"))) intent.putExtra("change_tab", "home");
		//open activity when push is receives
		if (intent.hasExtra("location"))
		{
			// Same routing as in onCreate, but read from the new intent. Private-message pushes
			// are matched on push_type after "main" here, instead of on a member_id extra.
			try
			{
				if (intent.getStringExtra("location").equals("tab_profile"))
				{
					if (intent.getStringExtra("push_type").equals("checkin_message"))
					{
						Intent userIntent = new Intent(MainActivity.this, UserProfileActivity.class);
						userIntent.putExtra("member_id", intent.getStringExtra("member_id"));
						userIntent.putExtra("member_uniqid", intent.getStringExtra("member_uniqID"));
						userIntent.putExtra("fname", intent.getStringExtra("fname"));
						userIntent.putExtra("username", intent.getStringExtra("username"));
						userIntent.putExtra("open_activity_tab", "checkin");
						MainActivity.this.startActivity(userIntent);
					}else{
						tabHost.setCurrentTab(3);
						setSelectedTab(3);
					}

				}
				else if (intent.getStringExtra("location").equals("webview_activity"))
				{
					Intent simpleWebviewIntent = new Intent(MainActivity.this, SimpleWebviewActivity.class);
					simpleWebviewIntent.putExtra("url", intent.getStringExtra("url"));
					simpleWebviewIntent.putExtra("action", "push");
					simpleWebviewIntent.putExtra("page_title", intent.getStringExtra("page_title"));
					MainActivity.this.startActivity(simpleWebviewIntent);
				}
				else if (intent.getStringExtra("location").equals("offers_activity"))
				{
					startActivity(new Intent(MainActivity.this, CheckInsRewardsActivity.class));
				}
				else if (intent.getStringExtra("location").equals("rewards_activity"))
				{
					Intent rewardsIntent = new Intent(MainActivity.this, CheckInsRewardsActivity.class);
					rewardsIntent.putExtra("open_activity_tab", "myRewards");
					startActivity(rewardsIntent);
				}
				else if (intent.getStringExtra("location").equals("add_review_activity"))
				{
					Intent reviewIntent = new Intent(MainActivity.this, PostReviewActivity.class);
					reviewIntent.putExtra("comp_id", intent.getStringExtra("cid"));
					reviewIntent.putExtra("uniqid", intent.getStringExtra("cuid"));
					reviewIntent.putExtra("coName", intent.getStringExtra("comp_name"));
					reviewIntent.putExtra("action", "add_review");
					reviewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(reviewIntent);
				}
				else if (intent.getStringExtra("location").equals("bizio_level_activity"))
				{
					Intent statisticsIntent = new Intent(MainActivity.this, SimpleWebviewActivity.class);
					statisticsIntent.putExtra("url", "https://portal.example/web/user/statistics");
					statisticsIntent.putExtra("action", "selronex_score");
					statisticsIntent.putExtra("post_data", "true");
					startActivity(statisticsIntent);
				}else if (intent.getStringExtra("location").equals("bizio_saving_activity"))
				{
					Intent statisticsIntent = new Intent(MainActivity.this, SimpleWebviewActivity.class);
					statisticsIntent.putExtra("url", "https://portal.example/web/user/statistics?member_saving");
					statisticsIntent.putExtra("action", "selronex_score");
					statisticsIntent.putExtra("post_data", "true");
					startActivity(statisticsIntent);
				}
				else if (intent.getStringExtra("location").equals("biz_category_activity"))
				{
					String catId = intent.getStringExtra("cat_id");
					Intent addPhotoIntent = new Intent(MainActivity.this, AddPhotoCompanyListActivity.class);
					addPhotoIntent.putExtra("source", "main");
					addPhotoIntent.putExtra("cat_id", catId);
					addPhotoIntent.putExtra("cat", "");
					addPhotoIntent.putExtra("source_type", "home_cat");
					startActivity(addPhotoIntent);
				}else if (intent.getStringExtra("location").equals("profile_activity"))
				{
					tabHost.setCurrentTab(4);
					setSelectedTab(4);
				}
				else if (intent.getStringExtra("location").equals("feed_activity"))
				{
					tabHost.setCurrentTab(3);
					setSelectedTab(3);
				}
				else if (intent.getStringExtra("location").equals("nearby_activity"))
				{
					Intent nearbyIntent = new Intent(MainActivity.this, AddPhotoCompanyListActivity.class);
					nearbyIntent.putExtra("source", "main");
					nearbyIntent.putExtra("cat_id", "-2");
					nearbyIntent.putExtra("cat", "");
					nearbyIntent.putExtra("source_type", "home_nearby");
					startActivity(nearbyIntent);
				}
				else if (intent.getStringExtra("location").equals("update"))
				{
					final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					} catch (android.content.ActivityNotFoundException anfe)
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
					}
				}
				else if (intent.getStringExtra("location").equals("post_activity"))
				{
					Intent i = new Intent(MainActivity.this, SingleItemActivity.class);
					i.putExtra("revid", intent.getStringExtra("revid"));
					i.putExtra("revuid", intent.getStringExtra("revuid"));
					MainActivity.this.startActivity(i);
				}
				else if (intent.getStringExtra("location").equals("company_activity"))
				{
					Intent compIntent = new Intent(MainActivity.this, CompanyActivity.class);
					compIntent.putExtra("uniqid", intent.getStringExtra("cuid"));
					compIntent.putExtra("comp_id", intent.getStringExtra("cid"));
					compIntent.putExtra("coName", intent.getStringExtra("comp_name"));
					compIntent.putExtra("image", intent.getStringExtra("comp_image"));
					MainActivity.this.startActivity(compIntent);
				}
				else if (intent.getStringExtra("location").equals("main"))
				{
					tabHost.setCurrentTab(3);
					setSelectedTab(3);
				}
				else if (intent.getStringExtra("push_type").equals("private_message"))
				{
					// Opening the message list also broadcasts a badge decrease and resets
					// totalMessages to "0".
					Intent i = new Intent(MainActivity.this, PrivateMessageListActivity.class);
					i.putExtra("member_id", intent.getStringExtra("member_id").toString());
					MainActivity.this.startActivity(i);
					Intent intents = new Intent("updateBadge");
					intents.putExtra("action", "decrease");
					LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intents);
					totalMessages = "0";
				}
				else
				{
					Intent i = new Intent(MainActivity.this, NotificationActivity.class);
					i.putExtra("action", "openPost");
					i.putExtra("revid", intent.getStringExtra("revid").toString());
					MainActivity.this.startActivity(i);
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}

		if (intent.hasExtra("change_language"))
		{
			// Relaunches this activity with clear-top and new-task flags, so the new instance's
			// onCreate reloads the preferences and reapplies the language.
			Intent i = new Intent(MainActivity.this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			finish();
			MainActivity.this.startActivity(i);
		}
		//Spacial case:
		if (intent.hasExtra("open_activity"))
		{
			String openActivity = intent.getStringExtra("open_activity");
			// "open_activity" routes the screens below, independently of any "location" handled
			// above.
			if (openActivity.equals("openCompanyProfile"))
			{
				Intent compIntent = new Intent(MainActivity.this, CompanyActivity.class);
				compIntent.putExtra("uniqid", intent.getStringExtra("comp_uniqid"));
				compIntent.putExtra("comp_id", intent.getStringExtra("comp_id"));
				compIntent.putExtra("coName", intent.getStringExtra("coName"));
				MainActivity.this.startActivity(compIntent);
			}
			else if(openActivity.equals("CheckInsActivity")){
				// The check-in list opens for the signed-in user, using the static member fields
				// rather than intent extras.
				Intent userIntent = new Intent(MainActivity.this, UserProfileActivity.class);
				userIntent.putExtra("member_id", member_id);
				userIntent.putExtra("member_uniqid", member_uniqID);
				userIntent.putExtra("open_activity_tab", "checkin");
				MainActivity.this.startActivity(userIntent);

			}else if(openActivity.equals("CheckInsRewardsActivity")){
				String open_activity_tab = intent.getStringExtra("open_activity_tab");
				Intent i = new Intent(MainActivity.this, CheckInsRewardsActivity.class);
				i.putExtra("open_activity_tab", open_activity_tab);
				// The company ids are forwarded only when the caller supplied comp_id.
				if (intent.hasExtra("comp_id"))
				{
					i.putExtra("comp_id", intent.getStringExtra("comp_id"));
					i.putExtra("uniqid", intent.getStringExtra("uniqid"));
				}
				MainActivity.this.startActivity(i);

			}
		}
		//open tab if it's send by push
		if (intent.hasExtra("change_tab"))
		{
			//if parameter is exist then change tab
			String location = intent.getStringExtra("change_tab");
			try
			{
				// Unlike in onCreate, this is guarded, because no button may be checked and
				// findViewById can return null.
				RadioButton checkedRadioButton = (RadioButton) findViewById(tabs.getCheckedRadioButtonId());
				checkedRadioButton.setChecked(false);
			}
			catch (Exception e){
				
			}
			if (location.equals("activity"))
			{
				tabHost.setCurrentTab(3);
				setSelectedTab(3);
				//change tab
				Intent i = new Intent("change_activity_tab");
				// An empty "tab" is sent unless the intent names one, so receivers of
				// "change_activity_tab" always get the key.
				i.putExtra("tab", "");
				if (intent.hasExtra("activity_tab"))
					i.putExtra("tab", intent.getStringExtra("activity_tab"));
				if (intent.hasExtra("post"))
					i.putExtra("post", intent.getStringExtra("post"));
				LocalBroadcastManager.getInstance(this).sendBroadcast(i);

			}
			else if (location.equals("search"))
			{
				// The search tab's button is checked directly, and a "searchBarFocus" broadcast
				// follows, optionally carrying a category.
				tabHost.setCurrentTab(1);
				tab_recent.setChecked(true);
				//change tab
				Intent i = new Intent("searchBarFocus");
				if (intent.hasExtra("cat_id"))
				{
					i.putExtra("cat_id", intent.getStringExtra("cat_id"));
					i.putExtra("cat", intent.getStringExtra("cat"));
				}
				LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(i);
			}else if (location.equals("home")){
				// "home" switches to tab 0 and checks its button; any other value changes nothing
				// beyond the unchecking above.
				tabHost.setCurrentTab(0);
				tab_home.setChecked(true);
			}
		}

		//open new post activity from gallery
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		// The same share handling as in onCreate; a successful share finishes this activity and
		// returns before deep links are handled.
		if (Intent.ACTION_SEND.equals(action))
		{
			shareFromGallery = true;
			SharedPreferences myPrefs = getSharedPreferences("userIDS", MODE_PRIVATE);
			String id = myPrefs.getString("member_id", "");
			String uniq = myPrefs.getString("member_uniqID", "");
			if (id.equals("") && uniq.equals(""))
			{
				Toast.makeText(this, getResources().getString(R.string.you_must_login_to_share), Toast.LENGTH_LONG).show();
				Intent loginIntent = new Intent(this, LoginActivity.class);
				startActivity(loginIntent);
			}
			else if (extras.containsKey(Intent.EXTRA_STREAM))
			{
				//get image
				Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
				String filePath = Utils.getPath(this, uri);
				ArrayList<String> imagesEncodedList = new ArrayList<String>();
				imagesEncodedList.add(filePath);
				Intent posIntent = new Intent(this, MultiplePostPhotoActivity.class);
				posIntent.putExtra("photos", imagesEncodedList);
				posIntent.putExtra("comp_id", "");
				posIntent.putExtra("uniqid", "");
				posIntent.putExtra("coName", "");
				posIntent.putExtra("location", "");
				posIntent.putExtra("source", "gallery");
				posIntent.putExtra("current", 0);
				startActivity(posIntent);
				ImageLoader.getInstance().clearMemoryCache();
				finish();
				return;
			}
		}
		else if (Intent.ACTION_SEND_MULTIPLE.equals(action))
		{
			shareFromGallery = true;
			//open new post activity from gallery
			SharedPreferences myPrefs = getSharedPreferences("userIDS", MODE_PRIVATE);
			String id = myPrefs.getString("member_id", "");
			String uniq = myPrefs.getString("member_uniqID", "");
			if (id.equals("") && uniq.equals(""))
			{
				Toast.makeText(this, getResources().getString(R.string.you_must_login_to_share), Toast.LENGTH_LONG).show();
				Intent loginIntent = new Intent(this, LoginActivity.class);
				startActivity(loginIntent);
			}
			else if (extras.containsKey(Intent.EXTRA_STREAM))
			{
				//get image
				ArrayList<Uri> parcelableArrayList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				ArrayList<String> imagesEncodedList = new ArrayList<String>();
				// Same 10-path cap as in onCreate, but the list is read through
				// getParcelableArrayListExtra on the intent.
				for (Uri uri : parcelableArrayList)
				{
					String filePath = Utils.getPath(this, uri);
					if (imagesEncodedList.size() != 10)
						imagesEncodedList.add(filePath);
				}
				if (imagesEncodedList.size() > 0)
				{
					Intent posIntent = new Intent(this, MultiplePostPhotoActivity.class);
					posIntent.putExtra("photos", imagesEncodedList);
					posIntent.putExtra("comp_id", "");
					posIntent.putExtra("uniqid", "");
					posIntent.putExtra("coName", "");
					posIntent.putExtra("location", "");
					posIntent.putExtra("source", "gallery");
					posIntent.putExtra("current", 0);
					startActivity(posIntent);
					ImageLoader.getInstance().clearMemoryCache();
					finish();
				}
				return;
			}
		}
		// Reached only when no share returned early.
		manageUrlScheme(intent);
	}
	/**
	 * Handles ACTION_VIEW intents by dispatching on the Uri host. Query parameters become extras,
	 * a missing data Uri or host returns, and an unknown host does nothing.
	 */
	private void manageUrlScheme(Intent intent)
	{
		if (Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			Uri uri = intent.getData();
			if (uri == null)
				return;
			if (uri.getHost() == null)
				return;
			if (uri.getHost().equals("webview"))
			{
				// A missing "activity_title" is passed through as a null page title.
				String activity_title = uri.getQueryParameter("activity_title");
				String url = uri.getQueryParameter("url");
				// Only the service's own pages open in the app's web view, whoever sent the link.
				if (url == null || !Uri.parse(PhotoFragment.ENDPOINT).getHost().equals(Uri.parse(url).getHost()))
					return;
				Intent simpleWebviewIntent = new Intent(MainActivity.this, SimpleWebviewActivity.class);
				simpleWebviewIntent.putExtra("url", url);
				simpleWebviewIntent.putExtra("action", "push");
				simpleWebviewIntent.putExtra("page_title", activity_title);
				MainActivity.this.startActivity(simpleWebviewIntent);
			}
			else if (uri.getHost().equals("biz"))
			{
				// "cd" carries the company id and "cu" its unique id.
				String cd = uri.getQueryParameter("cd");
				String cu = uri.getQueryParameter("cu");
				Intent bizIntent = new Intent(MainActivity.this, CompanyActivity.class);
				bizIntent.putExtra("uniqid", cu);
				bizIntent.putExtra("comp_id", cd);
				MainActivity.this.startActivity(bizIntent);

			}
			else if (uri.getHost().equals("user"))
			{
				// The profile is looked up by username, with member_id sent as "0".
				String username = uri.getQueryParameter("username");

				Intent userIntent = new Intent(MainActivity.this, UserProfileActivity.class);
				userIntent.putExtra("member_id", "0");
				userIntent.putExtra("username", username);
				MainActivity.this.startActivity(userIntent);
			}
			else if (uri.getHost().equals("level"))
			{
				// Statistics, saving and order history require a signed-in user; guests are sent
				// to the login screen instead.
				if (Utils.isGuest())
				{
					startActivity(new Intent(MainActivity.this, LoginActivity.class));
				}
				else
				{
					Intent statisticsIntent = new Intent(MainActivity.this, SimpleWebviewActivity.class);
					statisticsIntent.putExtra("url", "https://portal.example/web/user/statistics");
					statisticsIntent.putExtra("action", "selronex_score");
					statisticsIntent.putExtra("post_data", "1");
					startActivity(statisticsIntent);
				}
			}else if (uri.getHost().equals("saving"))
			{
				if (Utils.isGuest())
				{
					startActivity(new Intent(MainActivity.this, LoginActivity.class));
				}
				else
				{
					Intent statisticsIntent = new Intent(MainActivity.this, SimpleWebviewActivity.class);
					statisticsIntent.putExtra("url", "https://portal.example/web/user/statistics?member_saving");
					statisticsIntent.putExtra("action", "selronex_score");
					statisticsIntent.putExtra("post_data", "1");
					startActivity(statisticsIntent);
				}
			}
			else if (uri.getHost().equals("rewards"))
			{
				// "rewards" opens the rewards screen's default tab, and "points" opens its
				// myRewards tab.
				startActivity(new Intent(MainActivity.this, CheckInsRewardsActivity.class));
			}
			else if (uri.getHost().equals("points"))
			{
				Intent rewardsIntent = new Intent(MainActivity.this, CheckInsRewardsActivity.class);
				rewardsIntent.putExtra("open_activity_tab", "myRewards");
				startActivity(rewardsIntent);
			}

			else if (uri.getHost().equals("inbox"))
			{
				Intent pmIntent = new Intent(MainActivity.this, PrivateMessageListActivity.class);
				startActivity(pmIntent);
			}

			else if (uri.getHost().equals("addreview"))
			{
				String cd = uri.getQueryParameter("cd");
				String cu = uri.getQueryParameter("cu");
				Intent reviewIntent = new Intent(MainActivity.this, PostReviewActivity.class);
				reviewIntent.putExtra("comp_id", cd);
				reviewIntent.putExtra("uniqid", cu);
				reviewIntent.putExtra("action", "add_review");
				reviewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(reviewIntent);
			}else if (uri.getHost().equals("order"))
			{
				// Only the company id is forwarded to the order screen.
				String cd = uri.getQueryParameter("cd");
				String cu = uri.getQueryParameter("cu");
				Intent orderIntent = new Intent(MainActivity.this, OrderWebviewActivity.class);
				orderIntent.putExtra("comp_id", cd);
				startActivity(orderIntent);
			}else if (uri.getHost().equals("yourorder"))
			{
				if (Utils.isGuest())
				{
					startActivity(new Intent(MainActivity.this, LoginActivity.class));
				}
				else
				{
				Intent yourOrderIntent = new Intent(MainActivity.this, SimpleWebviewActivity.class);
				yourOrderIntent.putExtra("url", "https://portal.example/web/order/my_order");
				yourOrderIntent.putExtra("action", "my_orders");
				yourOrderIntent.putExtra("post_data", "1");
				startActivity(yourOrderIntent);}
			}else if (uri.getHost().equals("orderlist"))
			{
				Intent orderIntent = new Intent(MainActivity.this, OrderWebviewActivity.class);
				startActivity(orderIntent);
			}else if (uri.getHost().equals("feed"))
			{
				// In deep links "feed" is tab 3 and "profile" is tab 4, while both "home" and
				// "main" go to tab 0.
				tabHost.setCurrentTab(3);
				setSelectedTab(3);
			}else if (uri.getHost().equals("profile"))
			{
				tabHost.setCurrentTab(4);
				setSelectedTab(4);
			}else if (uri.getHost().equals("home"))
			{
				tabHost.setCurrentTab(0);
				setSelectedTab(0);
			}else if (uri.getHost().equals("main"))
			{
				tabHost.setCurrentTab(0);
				setSelectedTab(0);
			}
			else if (uri.getHost().equals("cat"))
			{
				String catId = uri.getQueryParameter("cat_id");
				Intent addPhotoIntent = new Intent(MainActivity.this, AddPhotoCompanyListActivity.class);
				addPhotoIntent.putExtra("source", "main");
				addPhotoIntent.putExtra("cat_id", catId);
				addPhotoIntent.putExtra("cat", "");
				addPhotoIntent.putExtra("source_type", "home_cat");
				startActivity(addPhotoIntent);
			}
			else if (uri.getHost().equals("nearby"))
			{
				Intent nearbyIntent = new Intent(MainActivity.this, AddPhotoCompanyListActivity.class);
				nearbyIntent.putExtra("source", "main");
				nearbyIntent.putExtra("cat_id", "-2");
				nearbyIntent.putExtra("cat", "");
				nearbyIntent.putExtra("source_type", "home_nearby");
				startActivity(nearbyIntent);
			}else if (uri.getHost().equals("livesupport"))
			{
				// Opens the Freshchat conversation list with the application context.
				Freshchat.showConversations(getApplicationContext());
			}
			else if (uri.getHost().equals("post"))
			{
				// The "id" parameter is treated as the post's unique id, and the numeric id is
				// sent as "0".
				String postUid = uri.getQueryParameter("id");

				Intent postIntent = new Intent(MainActivity.this, SingleItemActivity.class);
				postIntent.putExtra("revid","0");
				postIntent.putExtra("revuid",postUid);
				MainActivity.this.startActivity(postIntent);
			}

		}
	}
	/**
	 * Fetches the unread private-message and activity counts for member_id and shows their sum as
	 * a badge on the profile tab label.
	 */
	private void getTotalNotification()
	{
		String url = PhotoFragment.ENDPOINT_APP + "get_notification_count.php";
		Map<String, String> params = new HashMap<String, String>();
		params.put(PhotoFragment.ACTION, "getNotificationCount");
		params.put(PhotoFragment.MYMEMBERID, member_id);
		VolleyController.getInstance(this).makeRequest(url, params, "notification_count", null, new VolleyCallback()
		{
			@Override
			public void onSuccess(JSONObject j) throws JSONException
			{
				// The counts are stored as strings before any parsing; a missing key throws before
				// the badge code runs.
				totalPrivateMessages = j.getString("count_private_messages");
				totalActivities = j.getString("count_activity");
				try{
				// An "updateBadge" increase is broadcast on every success, even when both counts
				// are zero.
				Intent intent = new Intent("updateBadge");
				intent.putExtra("action", "increase");
				LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);

				// The badge shows the sum of both counts. For example, "2" private messages and
				// "3" activities give a badge of 5; if the sum is 0 the plain label is restored.
				if (Integer.valueOf(totalPrivateMessages) + Integer.valueOf(totalActivities) > 0)
				{
					int notificationCount = Integer.valueOf(totalPrivateMessages) + Integer.valueOf(totalActivities);

					BadgeDrawable badge = null;
					badge = new BadgeDrawable.Builder().type(1).number(notificationCount).
							badgeColor(getResources().getColor(R.color.bizio_green)).
							textSize(Utils.getPixels(0, getResources().getDimension(R.dimen.font_xsmall))).build();


					// The label text is followed by a space and the badge span, all set as the
					// button's text.
					SpannableString ss = new SpannableString(TextUtils.concat(getResources().getString(R.string.title_activity_profile)+" ", badge.toSpannable()));

					tab_profile.setText(ss);
				}
				else
					tab_profile.setText(getResources().getString(R.string.title_activity_profile));
				}catch(Exception e){
					// A non-numeric count makes Integer.valueOf throw, and it lands here, leaving
					// the label unchanged.
					e.printStackTrace();
				}
			}


			@Override
			public void onError(String error) throws Exception
			{

			}
		});
	}

	/***************************** Broadcast reciever *****************************/
	private BroadcastReceiver privateMessageReciever = new BroadcastReceiver()
	{
		// Counts an incoming private message unless it belongs to the conversation held in
		// currentPcuid.
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			try
			{
				// The "message" extra must be a JSON object string; parse errors are caught and
				// printed.
				JSONObject jsonObject = new JSONObject(intent.getStringExtra("message"));

				if (jsonObject.has("pcuid"))
				{
					// String.equals is called with the raw JSON value, so only a string pcuid
					// equal to currentPcuid suppresses the count.
					if (!currentPcuid.equals(jsonObject.get("pcuid")))
					{
						// For example, "4" becomes "5", and an "updateBadge" increase is
						// broadcast.
						totalPrivateMessages = String.valueOf(Integer.valueOf(totalPrivateMessages) + 1);
						Intent intents = new Intent("updateBadge");
						intents.putExtra("action", "increase");
						LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intents);
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	};
	//message reciver
	private BroadcastReceiver mPushUpdate = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every push other than tab_profile or private_message adds one unread activity. Both
			// "location" and "push_type" extras must be present.
			if (!(intent.getStringExtra("location").equals("tab_profile"))&&!(intent.getStringExtra("push_type").equals("private_message")))
			{
				totalActivities = String.valueOf(Integer.valueOf(totalActivities) + 1);
				Intent intents = new Intent("updateBadge");
				intents.putExtra("action", "increase");
				LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intents);
			}
		}

	};
	private BroadcastReceiver TabHomeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
		}
	};
	/****************************** End Broadcast reciever ****************************************/

	/**
	 * Login to application as guest
	 */
	private void guestUser()
	{

		// The token is fetched asynchronously, so the guest registration is sent only after
		// Firebase completes; a failed task is dropped silently.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
		{
			@Override
			public void onComplete(Task<InstanceIdResult> task)
			{
				if (!task.isSuccessful())
				{
					//some thing wrong;
					return;
				}
				//get new push token
				InstanceIdResult idResult = task.getResult();
				if (idResult != null)
				{
					//prepare volley
					String url = PhotoFragment.ENDPOINT_APP + "log_in_verf.php";
					Map<String, String> params = new HashMap<String, String>();
					String token = idResult.getToken();
					// Freshchat gets the same push token that the server receives.
					Freshchat.getInstance(MainActivity.this).setPushRegistrationToken(token);
					params.put("firebase_token", token);
					params.put("action", "guest");
					// udid comes from onCreate; it is empty if reading it failed there.
					params.put("device_id", udid);
					params.put("device", "android");
					String versionName = "";
					try
					{
						// The version is read again through act; a lookup failure sends an empty
						// app_version.
						versionName = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
					}
					catch (PackageManager.NameNotFoundException e)
					{
						
					}
					params.put("app_version", versionName);

					VolleyController.getInstance(act).makeRequest(url, params, "guest_user", Request.Priority.HIGH, new VolleyCallback()
					{
						@Override
						public void onSuccess(JSONObject j) throws JSONException
						{
							// The returned ids and flags are kept in static fields only. Nothing
							// is written to preferences, so the guest identity lasts for this
							// process.
							member_id = j.getString("member_id");
							member_uniqID = j.getString("member_uniqID");
							didViewOffers = j.getString("did_view_offers");
							didViewOrders = j.getString("did_view_orders");
							memberSaving = j.getString("member_saving");

							memberSavingSubtitle = j.getString("member_saving_subtitle");
						}

						@Override
						public void onError(String error) throws Exception
						{
							error.equals("no_network");
						}
					});
				}
				else
				{
					// A null result from a successful task is only logged.
					Log.e("<><><>", "Token NULL");
				}
			}


		});

	}

	private void loginUser()
	{
		// Re-validates the saved login after obtaining the push token, then either refreshes the
		// stored session or clears it and returns the user to the login screen.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
		{
			@Override
			public void onComplete(Task<InstanceIdResult> task)
			{
				if (!task.isSuccessful())
				{
					return;
				}
				//get new push token
				InstanceIdResult idResult = task.getResult();
				if (idResult != null)
				{
					//prepare volley
					String url = PhotoFragment.ENDPOINT_APP + "log_in_verf.php";
					Map<String, String> params = new HashMap<String, String>();
					String token = idResult.getToken();
					Freshchat.getInstance(MainActivity.this).setPushRegistrationToken(token);
					params.put("firebase_token", token);
					// The stored email is sent as "username" and the saved key as "token",
					// together with the language and the last known coordinates.
					params.put("username", email);
					params.put("token", key);
					params.put("lang", lang);
					params.put("user_lat", String.valueOf(user_latitude));
					params.put("user_lng", String.valueOf(user_longitude));
					String versionName = "";
					try
					{
						versionName = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
					}
					catch (PackageManager.NameNotFoundException e)
					{
						
					}
					params.put("app_version", versionName);

					VolleyController.getInstance(act).makeRequest(url, params, "check_login", Request.Priority.HIGH, new VolleyCallback()
					{
						@Override
						public void onSuccess(JSONObject j) throws JSONException
						{
							try{
							String status = j.getString("status");
							if (j.has("status"))
							{
							if (status.equals("valid"))
							{
								// Every key read in this block is required. A missing one throws,
								// and the outer catch discards the whole response before anything
								// is saved.
								String memberId = j.getString("member_id");
								String memberUniqId = j.getString("member_uniqID");
								String userName = j.getString("username");
								String userLevel = j.getString("level");
								String reviewsCount = j.getString("noRev");
								String photosCount = j.getString("noPhoto");
								String userAvatar = j.getString("avatar");
								Integer userWeight = j.getInt("user_weight");
								String firstName = j.getString("fname");
								String lastName = j.getString("lname");
								String userScoreColor = j.getString("score_color");
								String userScoreLevel = j.getString("score_level");

								String userScoreLevelTitle = j.getString("score_level_title");
								String userScorePointsLeft = j.getString("score_points_left");
								String userScorePointsLeftText = j.getString("score_points_left_text");
								String viewedOffers = j.getString("did_view_offers");
								String viewedOrders = j.getString("did_view_orders");
								String saving = j.getString("member_saving");
								String savingSubtitle = j.getString("member_saving_subtitle");

								// Preferences are reached through act, because this code runs
								// inside nested callbacks.
								SharedPreferences.Editor editor = MainActivity.act.getSharedPreferences("userIDS", MODE_PRIVATE).edit();
								editor.putString("member_id", memberId);
								editor.putString("member_uniqID", memberUniqId);
								editor.putString("level", userLevel);
								editor.putString("username", userName);
								editor.putString("fname", firstName);
								editor.putString("lname", lastName);
								editor.putString("email", email);
								editor.putString("noRev", reviewsCount);
								editor.putString("noPhoto", photosCount);
								editor.putString("avatar", userAvatar);
								editor.putInt("user_weight", userWeight);
								editor.putString("score_color", userScoreColor);
								editor.putString("score_level", userScoreLevel);
								editor.putString("score_level_title", userScoreLevelTitle);
								editor.putString("score_points_left", userScorePointsLeft);
								editor.putString("score_points_left_text", userScorePointsLeftText);
								editor.putString("did_view_offers", viewedOffers);
								editor.putString("did_view_orders", viewedOrders);
								editor.putString("did_view_orders", viewedOrders);
								editor.putString("member_saving", saving);
								editor.putString("member_saving_subtitle", savingSubtitle);
								// total_offers is optional in the response; the previously stored
								// value is kept when it is absent.
								if (j.has("total_offers"))
								{
									editor.putInt("total_offers", j.getInt("total_offers"));
								}
								MainActivity.key = j.getString("k");
								editor.putString("k", j.getString("k"));
								// commit writes synchronously before setUserData re-reads these
								// same preferences below.
								editor.commit();

								// force_update is read after the commit. If the key is missing,
								// the exception skips the guest reset and setUserData, although
								// the new values are already stored.
								String force_update = j.getString("force_update");
								if (force_update.equals("true"))
								{
									Intent i = new Intent(MainActivity.this, ForceUpdateActivity.class);
									if (j.has("show_force_update_skip"))
										i.putExtra("show_force_update_skip", j.getString("show_force_update_skip"));
									act.startActivity(i);
								}

								//not a guest
								guest = false;
								// Copies the freshly stored values back into the static fields and
								// broadcasts the login refresh.
								setUserData();
							}
							else
							{
								// clear removes every key in "userIDS", including "lang" and
								// "first_time_guest", so the next cold start shows the language
								// chooser again.
								MainActivity.this.editor.clear();
								MainActivity.this.editor.commit();
								// Only the identity, key and score fields are blanked here; the
								// name, avatar, saving and offer fields keep their previous
								// values.
								member_uniqID = "";
								member_id = "";
								level = "0";
								email = "";
								password = "";
								username = "";
								key = "";
								noRev = "";
								noPhoto = "";
								scoreColor = "";
								scoreLevel = "";
								scoreLevelTitle = "";
								scorePointsLeft = "";
								scorePointsLeftText = "";
								//invalid key
								guest = true;
								//send broadcast
								Intent intent = new Intent("user-logout");
								// Broadcasts "user-logout" before opening the login screen.
								LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
								//open login screen
								Intent i = new Intent(MainActivity.this, LoginActivity.class);
								MainActivity.this.startActivity(i);
							}
							}
							}catch (Exception e){

							}
						}

						@Override
						public void onError(String error) throws Exception
						{

							System.out.println(error);
							error.equals("no_network");
						}
					});
				}
				else
				{
					Log.e("<><><>", "Token NULL");
				}
			}


		});
	}

	/**
	 * Initialize and refresh user data
	 */
	private void setUserData()
	{
		// Re-reads each session field from preferences. It relies on loginUser having committed
		// the response first.
		member_uniqID = myPrefs.getString("member_uniqID", "");
		member_id = myPrefs.getString("member_id", "");
		level = myPrefs.getString("level", "0");
		email = myPrefs.getString("email", "");
		password = myPrefs.getString("password", "");
		username = myPrefs.getString("username", "");
		noRev = myPrefs.getString("noRev", "");
		noPhoto = myPrefs.getString("noPhoto", "");
		avatar = myPrefs.getString("avatar", "");
		user_weight = myPrefs.getInt("user_weight", 0);
		// The country code default here is "", while onCreate defaults it to "bh".
		countryCode = myPrefs.getString("current_country_code", "");
		total_offers = myPrefs.getInt("total_offers", 0);
		scoreColor = myPrefs.getString("score_color", "");
		scoreLevel = myPrefs.getString("score_level", "");
		scoreLevelTitle = myPrefs.getString("score_level_title", "");
		scorePointsLeft = myPrefs.getString("score_points_left", "");
		scorePointsLeftText = myPrefs.getString("score_points_left_text", "");
		didViewOffers = myPrefs.getString("did_view_offers", "");
		didViewOrders = myPrefs.getString("did_view_orders", "");
		memberSaving = myPrefs.getString("member_saving", "");
		memberSavingSubtitle = myPrefs.getString("member_saving_subtitle", "");
		fname = myPrefs.getString("fname", "");
		lname = myPrefs.getString("lname", "");
		//send broadcast - refresh credit points
		Intent intent = new Intent("user-login-foreground");
		// "user-login-foreground" is sent after the fields are refreshed.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**************************** menu tab on click **********************************/
	@Override
	public void onClick(View v)
	{
		// Each menu item first closes the menu and rotates the button back, then acts.
		switch (v.getId())
		{
		case R.id.menu_item_qr_scan:
			fab_action_button.animate().rotation(0).start();
			menu_reveal_layout.setVisibility(View.INVISIBLE);
			// QR scanning is blocked for guests, who are sent to log in.
			if (Utils.isGuest())
			{
				Intent loginIntent = new Intent(this, LoginActivity.class);
				startActivity(loginIntent);
				return;
			}
			// A fresh tracker is used only to read the current coordinates for the scanner and is
			// stopped right after.
			gps = new GPSTracker(this);
			Intent camIntent = new Intent(this, QRCameraActivity.class);
			camIntent.putExtra("lat", gps.getLatitude());
			camIntent.putExtra("lng", gps.getLongitude());
			gps.stopUsingGPS();
			gps = null;
			startActivity(camIntent);
			break;
		case R.id.menu_item_check_in:

			fab_action_button.animate().rotation(0).start();
			menu_reveal_layout.setVisibility(View.INVISIBLE);

			// Check-in needs a usable, non-zero location. Otherwise the dialog from
			// openGPSSettings asks for it.
			if (isUserGPSEnable())
			{
				Intent intent = new Intent(this, AddPhotoCompanyListActivity.class);
				intent.putExtra("source", "add_checkin_menu_button");
				intent.putExtra("source_type", "add_checkin");
				startActivity(intent);
			}
			else
				openGPSSettings();
			break;
		case R.id.menu_item_upload_photo:
			fab_action_button.animate().rotation(0).start();
			menu_reveal_layout.setVisibility(View.INVISIBLE);
			//check if user is guest
			if (Utils.isGuest())
			{
				Intent loginIntent = new Intent(this, LoginActivity.class);
				startActivity(loginIntent);
				return;
			}
			// Upload opens the camera or gallery choice for signed-in users only.
			showAddPhotoOption();
			break;
		case R.id.menu_item_write_review:
			fab_action_button.animate().rotation(0).start();
			menu_reveal_layout.setVisibility(View.INVISIBLE);
			// Writing a review has no guest check here and opens the company list in add_review
			// mode.
			Intent reviewIntent = new Intent(this, AddPhotoCompanyListActivity.class);
			reviewIntent.putExtra("source", "add_review_menu_button");
			reviewIntent.putExtra("source_type", "add_review");
			startActivity(reviewIntent);
			break;
		case R.id.menu_item_add_biz:
			fab_action_button.animate().rotation(0).start();
			menu_reveal_layout.setVisibility(View.INVISIBLE);
			if (Utils.isGuest())
			{
				Intent loginIntent = new Intent(this, LoginActivity.class);
				startActivity(loginIntent);
				return;
			}
			// Adding a business requires a signed-in user.
			Intent bizIntent = new Intent(this, AddCompanyActivity.class);
			startActivity(bizIntent);
			break;
		case R.id.menu_container:
			// Tapping the backdrop outside the items closes the menu.
			menu_reveal_layout.setVisibility(View.INVISIBLE);
			fab_action_button.animate().rotation(0).start();
			break;
		case R.id.fab_action_button:
			// Toggles the menu. Opening it shows the layout, turns the button 45 degrees and plays
			// a circular reveal on the container.
			if (!menu_reveal_layout.isShown())
			{
				menu_reveal_layout.setVisibility(View.VISIBLE);
				fab_action_button.animate().rotation(45).start();
				// previously invisible view

				// get the center for the clipping circle
				int cx = size.x / 2;
				// The circle grows from the horizontal middle of the bottom edge of the screen.
				int cy = size.y;

				// get the final radius for the clipping circle
				float finalRadius = (float) Math.hypot(Math.max(cx, menu_container.getWidth() - cx), Math.max(cy, menu_container.getHeight() - cy));

				// create the animator for this view (the start radius is zero)
				Animator anim =
						ViewAnimationUtils.createCircularReveal(menu_container, cx, cy, 0, finalRadius);
				// The radius is the hypotenuse of the larger horizontal and vertical reaches. For
				// a 1080x1920 screen and container: cx = 540, cy = 1920, hypot(540, 1920) ≈ 1994
				// px, reached in 300 ms.
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.setDuration(300);
				anim.start();

			}
			else
			{
				// Closing hides the layout without animation.
				menu_reveal_layout.setVisibility(View.INVISIBLE);
				fab_action_button.animate().rotation(0).start();
			}
			break;
		}
	}

	/*********************************** GPS data ***********************************/
	/**
	 * Check if user's GPS is enabled
	 */
	private boolean isUserGPSEnable()
	{

		// A new tracker is created on each call and always stopped before returning. The
		// coordinates are stored whenever location can be read, even when the method then reports
		// false.
		gps = new GPSTracker(this);
		// check if GPS enabled
		if (gps.canGetLocation())
		{
			user_latitude = gps.getLatitude();
			user_longitude = gps.getLongitude();
			// lets check if result is 0,0
			if (user_latitude != 0 && user_longitude != 0)
			{
				gps.stopUsingGPS();
				gps = null;
				return true;
			}
			else
			{
				gps.stopUsingGPS();
				gps = null;
			}
		}
		else
		{
			// can't get location
			// GPS or Network is not enabled
			gps.stopUsingGPS();
			gps = null;
		}
		// Reached when no location can be read or when either coordinate is 0.
		return false;

	}


	/**
	 * Function to show settings alert dialog
	 */
	private void openGPSSettings()
	{
		// Shows a dialog explaining location use. OK opens the check-in list when fine location is
		// already granted and requests it otherwise; Cancel does nothing.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,R.style.MyDialogTheme);

		// Setting Dialog Title
		alertDialog.setTitle(getResources().getString(R.string.enable_location));

		// Setting Dialog Message
		alertDialog.setMessage(getResources().getString(R.string.location_permission_dialog_text));
		// On pressing OK button
		alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Permission is checked again at the moment OK is pressed.
				if (checkLocationPermission())
				{
					Intent intent = new Intent(MainActivity.this, AddPhotoCompanyListActivity.class);
					intent.putExtra("source", "add_checkin_menu_button");
					intent.putExtra("source_type", "add_checkin");
					startActivity(intent);
				}
				else
					requestLocationPermission();

			}
		});


		// On pressing cancel button
		alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		// Showing Alert Message
		alertDialog.show();
	}
	/**************************** end menu tab on click **********************************/
	/**************************** Upload a photo **********************************/
	private void requestCameraPermission()
	{
		// Request code 2 is matched as the camera case in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 2);
	}

	private boolean checkCameraPermission()
	{
		// True only when the camera permission is granted.
		int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);

		if (result == PackageManager.PERMISSION_GRANTED)
		{

			return true;

		}
		return false;
	}
	private boolean checkLocationPermission()
	{
		// Only fine location is checked; coarse location alone does not count.
		int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
		if (result == PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}
		return false;
	}

	private void requestLocationPermission()
	{
		// Request code 1 is matched as the location case in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A grant resumes the action that asked for it: location opens the check-in list, and
		// camera opens the camera. A denial does nothing.
		switch (requestCode)
		{
		case 1://location
			// grantResults can be empty when the request is interrupted, hence the length check
			// before reading the first entry.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Intent intent = new Intent(MainActivity.this, AddPhotoCompanyListActivity.class);
				intent.putExtra("source", "add_checkin_menu_button");
				intent.putExtra("source_type", "add_checkin");
				startActivity(intent);
			}
			break;
		case 2://camera
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				openCamera();
			}
			break;
		}
	}

	//show alert dialog with two button "use camera" and "choose from gallery"
	private void showAddPhotoOption()
	{

		// Lists two choices in a cancellable dialog; the item position decides between camera and
		// gallery.
		AlertDialog.Builder AlertText = new AlertDialog.Builder(this,R.style.MyDialogTheme);

		final ArrayAdapter<String> ArrayDisplayText = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ArrayDisplayText.add(getResources().getString(R.string.use_camera));
		ArrayDisplayText.add(getResources().getString(R.string.choose_photo_from_gallery));

		AlertText.setCancelable(true);
		AlertText.setAdapter(ArrayDisplayText, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Position 0 is the camera, which needs permission first; position 1 is the
				// gallery.
				if (which == 0)
				{
					//check if camera permission android 6.x
					if (checkCameraPermission())
						openCamera();
					else
						requestCameraPermission();
				}
				else if (which == 1)
				{
					// The picker allows up to 10 images, filters to image MIME types and shows a
					// hint for the limit.
					GalleryConfig config = new GalleryConfig.Build()
							.limitPickPhoto(10)
							.singlePhoto(false)
							.hintOfPick("Max 10 photos")
							.filterMimeTypes(new String[]{"image/*"})
							.build();
					// Request code 9 brings the picked paths back to onActivityResult.
					GalleryActivity.openActivity(MainActivity.this, 9, config);
				}
			}
		});
		final AlertDialog dialog = AlertText.create();
		// Tapping outside the dialog closes it without a choice.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	private void openCamera()
	{
		try
		{
			// create Intent to take a picture and return control to the calling application
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// The capture file is created by CompanyActivity's helper and remembered in fileUri
			// for the result.
			fileUri = CompanyActivity.getOutputMediaFileUri(CompanyActivity.MEDIA_TYPE_IMAGE, this); // create a file to save the image
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
			// Request code 66 is matched in onActivityResult to post the captured photo.
			this.startActivityForResult(intent, 66);
		}
		catch (ActivityNotFoundException e)
		{
			// No camera app to handle the intent, or any other failure, only shows a toast.
			Toast.makeText(this, getResources().getString(R.string.unable_to_open_camera), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			Toast.makeText(this, getResources().getString(R.string.unable_to_open_camera), Toast.LENGTH_SHORT).show();
		}
	}
	/**************************** end Upload a photo **********************************/

	class UploadProgressViewHolder
	{
		/**
		 * Holds the views of one upload progress row.
		 */
		String uploadId;
		View itemView;
		ProgressBar progressBar;
		TextView uploadTitle;


		/**
		 * Looks up the title and progress bar inside the given row view.
		 */
		UploadProgressViewHolder(View v, String uploadId)
		{
			itemView = v;
			uploadTitle = (TextView) v.findViewById(R.id.uploadTitle); //get title view
			progressBar = (ProgressBar) v.findViewById(R.id.uploadProgress); //get progressBar
		}
	}

	/**
	 * Shared image display options: decode to the exact target size and fade images in over 300
	 * ms. As a static initializer it is ready before onCreate builds the loader configuration with
	 * it.
	 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();

}
