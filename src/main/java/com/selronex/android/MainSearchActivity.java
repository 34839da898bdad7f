/*
 * Hosts a three-page search screen (businesses, tags, people) where one search box drives the
 * fragments inside a ViewPager, mostly through local broadcasts. On creation it reads one GPS fix
 * and hands it to the business page, then wires the box, the tab strip and a suggestion list that
 * temporarily replaces the tabs. Typing is debounced: each keystroke cancels the pending Timer,
 * and the text watcher calls performSearch(false), which after 500 ms either fetches business
 * suggestions over Volley or broadcasts the term to the tag or people page. Submitting, clearing
 * the box, picking a suggestion or receiving a "searchBarFocus" broadcast runs performSearch(true)
 * or sends an equivalent broadcast with forceSearch set. The shared fields currentTab and
 * doAutoCompleteSearch decide which action each broadcast uses and whether a text change asks for
 * suggestions.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.astuetz.PagerSlidingTabStrip;
import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.bizmap.SearchCompanyMapActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.SearchEditText;
import com.selronex.ui.SearchEditText.KeyImeChange;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each place that shows the suggestion overlay hides the tab strip and pager, and each place that
 * hides it shows them again, so the four visibilities always change together.
 */
public class MainSearchActivity extends FragmentActivity {

	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private MyPagerAdapter adapter;
	private LinearLayout mTabsLinearLayout;

	private FrameLayout listview_autocomplete_container;
	private ListView listview_autocomplete;
	private AutoCompleteAdapter autoCompleteAdapter;
	/**
	 * One map per suggestion, keyed by the JSON field names read in getSearchSugg; this same list
	 * object is cleared and refilled, and fresh adapters are built around it.
	 */
	private ArrayList<HashMap<String, String>> autoCompleteArray;
	private SearchEditText row_search_edit_text;
	private RadioButton rad;

	/**
	 * Static, so other classes can read it; this class only ever sets it to true, once a fix with
	 * a non-zero latitude is read.
	 */
	public static boolean isGPSEnabled = false;
	
	private GPSTracker gps;
	/**
	 * Stay 0 unless onCreate reads a fix; MyPagerAdapter.getItem copies them into page 0's
	 * arguments, so they are set before the pager adapter is created.
	 */
	private double latitude = 0;
	private double longitude = 0;

	/**
	 * Holds the pending debounce task; onTextChanged cancels it on every keystroke and
	 * performSearch replaces it.
	 */
	private Timer timer = new Timer();
	private final long DELAY = 500; // in ms
	/**
	 * Selected page index (0 businesses, 1 tags, 2 people), kept in step by onPageSelected and
	 * reset to 0 by searchBarFocus; it picks the broadcast action and limits suggestions to page
	 * 0.
	 */
	private int currentTab = 0;

	private String broad = "com.bizioenr.android.MainSearchActivity.search";

	/**
	 * Cleared around text set by code so the text watcher does not request suggestions for text
	 * the user did not type; each such site sets it back to true right after.
	 */
	private boolean doAutoCompleteSearch = true;
	private int sdk = android.os.Build.VERSION.SDK_INT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pager);
		// Runs after setContentView, so only strings fetched from here on, such as the hint and
		// title below, use the selected language.
		setLocale(MainActivity.lang);
		
		ImageView back = (ImageView) findViewById(R.id.action_bar_button_back);
		// The back button is hidden yet still gets a listener, so showing it again needs no
		// further wiring.
		back.setVisibility(View.GONE);

		ImageView logo= (ImageView) findViewById(R.id.nav_logo);
		logo.setVisibility(View.GONE);
	
		TextView textViewTitle = (TextView) findViewById(R.id.action_bar_textview_title);
		textViewTitle.setVisibility(View.GONE);
		textViewTitle.setText(getString(R.string.title_activity_check_ins));

		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		listview_autocomplete = (ListView) findViewById(R.id.listview_autocomplete);
		listview_autocomplete_container = (FrameLayout) findViewById(R.id.listview_autocomplete_container);
		// Tapping the overlay container drops focus and the keyboard and brings the tabs back.
		listview_autocomplete_container.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				View view = MainSearchActivity.this.getCurrentFocus();
				if (view != null) {
					view.clearFocus();
				}
				Utils.hideKeyboard(MainSearchActivity.this);
				tabs.setVisibility(View.VISIBLE);
				pager.setVisibility(View.VISIBLE);
				listview_autocomplete.setVisibility(View.GONE);
				listview_autocomplete_container.setVisibility(View.GONE);
			}
		});
		// No adapter is set on the list here; it first gets one when suggestions arrive or the box
		// is cleared.
		autoCompleteArray = new ArrayList<HashMap<String, String>>();
		autoCompleteAdapter = new AutoCompleteAdapter(this, autoCompleteArray,
				this);

		LinearLayout searchLinearlayout = (LinearLayout) findViewById(R.id.search);
		searchLinearlayout.setVisibility(View.VISIBLE);
		row_search_edit_text = (SearchEditText) findViewById(R.id.row_search_edit_text);
		row_search_edit_text.setHint(getResources().getString(
				R.string.search_business));
		// When the keyboard is dismissed with back, focus is cleared so the box no longer looks
		// active.
		row_search_edit_text
				.setKeyImeChangeListener(new KeyImeChange() {

					@Override
					public void onKeyIme(int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							View view = MainSearchActivity.this
									.getCurrentFocus();
							if (view != null) {
								view.clearFocus();
							}
						}
					}
				});

		// Index 2 of getCompoundDrawables is the right-hand drawable, the clear icon; this call
		// throws if the layout gives the box no right drawable.
		row_search_edit_text.getCompoundDrawables()[2].setColorFilter(
				getResources().getColor(R.color.grey_5), PorterDuff.Mode.MULTIPLY);
		// Detects a tap on the clear icon by position, clears the box and forces an empty search
		// on the business page.
		row_search_edit_text.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				// Compound drawables come ordered left, top, right, bottom; for Arabic on API 17
				// and up the icon is taken from index 0 instead of index 2.
				int drawableRight = 2;
				if (MainActivity.lang.equals("ar") && sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
					drawableRight= 0;
				}
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP) {
					if (MainActivity.lang.equals("ar") && sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
						// Right-to-left hit test: the release must fall within one icon width of
						// the box's left edge, e.g. left 0 and a 48 px icon accept rawX up to 48.
						if (event.getRawX() <= (row_search_edit_text.getLeft() + row_search_edit_text
								.getCompoundDrawables()[drawableRight].getBounds()
								.width())) {
							
							row_search_edit_text.setText("");
							Intent intent = new Intent(
									"com.bizioenr.android.MainSearchActivity.search");
							intent.putExtra("searchTerm", "");
							intent.putExtra("doSearch", true);
							intent.putExtra("forceSearch", true);
							LocalBroadcastManager.getInstance(MainSearchActivity.this).sendBroadcast(intent);
							// Only page 0 shows suggestions, so only there is the list emptied and
							// a fresh adapter set.
							if (currentTab == 0) {
								autoCompleteArray.clear();
								autoCompleteAdapter = new AutoCompleteAdapter(MainSearchActivity.this, autoCompleteArray, MainSearchActivity.this);
								listview_autocomplete.setAdapter(autoCompleteAdapter);
								autoCompleteAdapter.notifyDataSetChanged();
							}
							// Returning false lets the EditText still handle the touch itself.
							return false;
						}
					} else {
						// Left-to-right hit test: with right edge 1000 and a 48 px icon, a release
						// at rawX 952 or more counts as a tap on the icon.
						if (event.getRawX() >= (row_search_edit_text.getRight() - row_search_edit_text.getCompoundDrawables()[drawableRight]
								.getBounds().width())) {
							
							row_search_edit_text.setText("");
							Intent intent = new Intent("com.bizioenr.android.MainSearchActivity.search");
							intent.putExtra("searchTerm", "");
							intent.putExtra("doSearch", true);
							intent.putExtra("forceSearch", true);
							LocalBroadcastManager.getInstance(MainSearchActivity.this).sendBroadcast(intent);
							if (currentTab == 0) {
								autoCompleteArray.clear();
								autoCompleteAdapter = new AutoCompleteAdapter(MainSearchActivity.this, autoCompleteArray, MainSearchActivity.this);
								listview_autocomplete.setAdapter(autoCompleteAdapter);
								autoCompleteAdapter.notifyDataSetChanged();
							}
						}
					}
				}
				return false;
				
			}
		});

		// Reused as a map button: the map drawable is placed on top and a tap opens the business
		// map.
		Button searchImage = (Button) findViewById(R.id.search_edit_text_button);
		searchImage.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.nav_map, 0, 0);
		searchImage.setVisibility(View.VISIBLE);
		searchImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The map opens only once DataResult holds company data; otherwise the tap does
				// nothing.
				if (DataResult.getInstance().getCompanyData() != null) {
					Intent intent = new Intent(MainSearchActivity.this,
							SearchCompanyMapActivity.class);
					intent.putExtra("source", "main_search");
					intent.putExtra("title", getResources().getString(R.string.title_activity_search_biz_map));
					startActivity(intent);
				}

			}
		});
		// The keyboard's search action closes the overlay and forces a search on the current page.
		row_search_edit_text
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							tabs.setVisibility(View.VISIBLE);
							pager.setVisibility(View.VISIBLE);
							listview_autocomplete.setVisibility(View.GONE);
							listview_autocomplete_container.setVisibility(View.GONE);
							
							// Cancelling the debounce timer and any in-flight suggestion request
							// keeps a late suggestion reply from reopening the overlay after the
							// forced search.
							if (currentTab == 0) {
								try {
									if (timer != null) {
										timer.cancel();
									}
									VolleyController
											.getInstance(
													MainSearchActivity.this)
											.getRequestQueue()
											.cancelAll("main_search_sugg");
								} catch (Exception e) {

								}
							}
							Utils.hideKeyboard(MainSearchActivity.this);
							performSearch(true);
							return true;
						}
						return false;
					}
				});

		// onTextChanged runs before afterTextChanged, so the old timer is cancelled before
		// performSearch schedules a new one.
		row_search_edit_text.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (currentTab == 0) {
					if (row_search_edit_text.getText().length() > 0) {
						// The Volley cancel drops an older suggestion request, since only the
						// latest text matters.
						if (doAutoCompleteSearch) {
							VolleyController
									.getInstance(MainSearchActivity.this)
									.getRequestQueue()
									.cancelAll("main_search_sugg");
							performSearch(false);
						}
					} else {
						// An emptied box on page 0 closes the overlay and forces a search with an
						// empty term, whatever doAutoCompleteSearch holds.
						tabs.setVisibility(View.VISIBLE);
						pager.setVisibility(View.VISIBLE);
						listview_autocomplete.setVisibility(View.GONE);
						listview_autocomplete_container.setVisibility(View.GONE);
						performSearch(true);
					}

				} else {
					// On the tag and people pages every change goes through the same debounce.
					performSearch(false);
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (timer != null) {
					timer.cancel();
				}
			}
		});

		// A single location read: the tracker is stopped and released in both branches, so the fix
		// is not refreshed while the screen stays open.
		gps = new GPSTracker(MainSearchActivity.this);
		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
			// A latitude of 0 is taken to mean no fix, so neither the flag nor the nearby
			// broadcast is sent then.
			if (latitude != 0) {
				isGPSEnabled = true;
				if (Utils.checkInternetConnection(MainSearchActivity.this)) {
					Intent intent = new Intent("com.selronex.android.MainSearchActivity.nearby");
					intent.putExtra("lat", latitude);
					intent.putExtra("lng", longitude);
					LocalBroadcastManager.getInstance(MainSearchActivity.this).sendBroadcast(intent);
				} else {
					Toast.makeText(MainSearchActivity.this, R.string.no_network, Toast.LENGTH_LONG).show();
				}
			} 
			gps.stopUsingGPS();
			gps = null;
		}else{
			gps.stopUsingGPS();
			gps = null;
		}

		tabs = (PagerSlidingTabStrip) findViewById(R.id.indicator);
		tabs.setTextColor(getResources().getColor(R.color.grey_6));
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		// 4 dp in pixels, truncated to int; on a screen with density 2.0 this gives 8 px.
		final int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		
		pager.setPageMargin(pageMargin);
		// With three pages a limit of 3 keeps every page within range, so all three fragments stay
		// created while swiping.
		pager.setOffscreenPageLimit(3);
		if (MainActivity.lang.equals("ar") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Mirrors the pager for Arabic on API 17 and up.
			pager.setRotationY(180);
		}
		tabs.setViewPager(pager);
		// Must run after setViewPager, which builds the tab views it recolours.
		setUpTabStrip();
		tabs.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int position, float position_offset,
					int position_offset_pixels) {
			}

			@Override
			public void onPageSelected(int position) {

				if (position == 0) {
					row_search_edit_text.setHint(getResources().getString(
							R.string.search_business));
					currentTab = 0;
					// Skipped while doAutoCompleteSearch is false, as during the category reset in
					// searchBarFocus, so only that category search is sent for page 0.
					if (doAutoCompleteSearch) {
						Intent intent = new Intent(
								"com.bizioenr.android.MainSearchActivity.search");
						intent.putExtra(
								"searchTerm",
								row_search_edit_text.getText().toString().trim());
						intent.putExtra("doSearch", true);
						LocalBroadcastManager.getInstance(
								MainSearchActivity.this).sendBroadcast(intent);
					}
				} else if (position == 1) { 
					row_search_edit_text.setHint(getResources().getString( R.string.search_hashtag));
					currentTab = 1;
					Intent intent = new Intent("com.bizioenr.android.MainSearchActivity.searchhashtag");
					intent.putExtra("searchTerm", row_search_edit_text.getText().toString().trim());
					intent.putExtra("doSearch", true);
					LocalBroadcastManager.getInstance(MainSearchActivity.this).sendBroadcast(intent);
				} else if (position == 2) { 
					row_search_edit_text.setHint(getResources().getString(R.string.search_people));
					currentTab = 2;
					Intent intent = new Intent("com.bizioenr.android.MainSearchActivity.searchuser");
					intent.putExtra("searchTerm", row_search_edit_text.getText().toString().trim());
					intent.putExtra("doSearch", true);
					LocalBroadcastManager.getInstance(MainSearchActivity.this).sendBroadcast(intent);
				} 

				// Recolours every tab label so only the selected one uses the selected colour; any
				// failure, such as a child that is not a TextView, is swallowed.
				try {
					for (int i = 0; i < mTabsLinearLayout.getChildCount(); i++) {
						TextView textView = (TextView) mTabsLinearLayout
								.getChildAt(i);
						if (i == position) {
							textView.setTextColor(getResources().getColor(
									R.color.tabstrip_selected_textcolor));
						} else {
							textView.setTextColor(getResources().getColor(
									R.color.tabstrip_textcolor));
						}

					}
				} catch (Exception e) {

				}
			}
		});
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(searchBarFocus, 
				new IntentFilter("searchBarFocus"));
	}
	
	/**
	 * Inner class so it can read the activity's resources and the stored coordinates.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Built when the adapter is constructed; its order and length define the page order and
		 * the page count of 3.
		 */
		private final String[] TITLES = {
				getResources().getString(R.string.businesses),
				getResources().getString(R.string.tags),
				getResources().getString(R.string.people) }; 

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// A position outside 0 to 2 throws ArrayIndexOutOfBoundsException.
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				// The business page gets the coordinates read in onCreate, which are 0 and 0 when
				// there was no fix.
				Bundle bundle = new Bundle();
				bundle.putDouble("lat", latitude);
				bundle.putDouble("lng", longitude);
				SearchCompanyFragment searchCompanyFragment = new SearchCompanyFragment();
				searchCompanyFragment.setArguments(bundle);
				return searchCompanyFragment;
			case 1:
				return new SearchHashtagsFragment();
			case 2:
				return new SearchUsersFragment();
			// Unreachable while getCount returns 3.
			default:
				return null;

			}
		}
	}

	/**
	 * Gives the first tab the selected colour at startup, matching currentTab 0.
	 */
	private void setUpTabStrip() {
		try {
			// The strip's first child holds one TextView per tab; it is kept for onPageSelected to
			// recolour later.
			mTabsLinearLayout = (LinearLayout) tabs.getChildAt(0);
			for (int i = 0; i < mTabsLinearLayout.getChildCount(); i++) {

				TextView textView = (TextView) mTabsLinearLayout.getChildAt(i);
				if (i == 0) {
					textView.setTextColor(getResources().getColor(
							R.color.tabstrip_selected_textcolor));
				} else {
					textView.setTextColor(getResources().getColor(
							R.color.tabstrip_textcolor));
				}
			}

		} catch (Exception e) {

		}
	}
	

	/**
	 * Answers "searchBarFocus" in two ways: with a "cat_id" extra it runs a category search,
	 * otherwise it resets to an empty business search and opens the keyboard.
	 */
	private BroadcastReceiver searchBarFocus = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {

			if (intent.hasExtra("cat_id")) {
				doAutoCompleteSearch = false;
				currentTab = 0;
				// Local broadcasts are delivered on the main thread, so runOnUiThread runs this at
				// once, while doAutoCompleteSearch is still false.
				runOnUiThread(new Runnable() {
					public void run() {
						pager.setCurrentItem(0);
						row_search_edit_text.clearFocus();
						// Clearing the text here fires the text watcher, which with the flag false
						// skips the suggestion request.
						row_search_edit_text.getText().clear();
						autoCompleteArray.clear();
						autoCompleteAdapter = new AutoCompleteAdapter(
								MainSearchActivity.this, autoCompleteArray,
								MainSearchActivity.this);
						listview_autocomplete.setAdapter(autoCompleteAdapter);
						autoCompleteAdapter.notifyDataSetChanged();
					}
				});
				// Restored only after the clear above, so later typing requests suggestions again.
				doAutoCompleteSearch = true;
				Intent intent1 = new Intent(
						"com.bizioenr.android.MainSearchActivity.search");
				// A category search carries type "cat", the category id as type_id and the
				// category name as the term.
				intent1.putExtra("sugg_id", "");
				intent1.putExtra("type", "cat");
				intent1.putExtra("type_id", intent.getStringExtra("cat_id"));
				intent1.putExtra("searchTerm", intent.getStringExtra("cat"));
				intent1.putExtra("doSearch", true);
				intent1.putExtra("forceSearch", true);
				LocalBroadcastManager.getInstance(MainSearchActivity.this)
						.sendBroadcast(intent1);
			} else {
				
                
				// Switching to page 0 first makes the text watcher treat the clear below as a page
				// 0 change.
				currentTab = 0;
				pager.setCurrentItem(0);
				autoCompleteArray.clear();
				autoCompleteAdapter = new AutoCompleteAdapter(
						MainSearchActivity.this, autoCompleteArray,
						MainSearchActivity.this);
				// With the box emptied on page 0, the text watcher closes the overlay and runs
				// performSearch(true) with an empty term.
				row_search_edit_text.setText("");
				Intent intent1 = new Intent(
						"com.bizioenr.android.MainSearchActivity.search");
				intent1.putExtra("searchTerm", "");
				intent1.putExtra("doSearch", true);
				intent1.putExtra("forceSearch", true);

				if (currentTab == 0) {
					autoCompleteArray.clear();
					autoCompleteAdapter = new AutoCompleteAdapter(
							MainSearchActivity.this, autoCompleteArray,
							MainSearchActivity.this);
					listview_autocomplete.setAdapter(autoCompleteAdapter);
					autoCompleteAdapter.notifyDataSetChanged();
				}

				// SHOW_FORCED keeps the keyboard open even though the focus was requested by code.
				row_search_edit_text.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

			}
		}
	};
	

	/**
	 * Broadcasts the trimmed term to the current page; a forced call also asks that page to search
	 * now, otherwise the work waits 500 ms behind the debounce timer.
	 */
	private void performSearch(Boolean forceSearch) {
		// Example: currentTab 2 picks the "searchuser" action; any value other than 1 or 2 keeps
		// the business action.
		broad = "com.bizioenr.android.MainSearchActivity.search";
		if (currentTab == 1) {
			broad = "com.bizioenr.android.MainSearchActivity.searchhashtag";
		} else if (currentTab == 2) {
			broad = "com.bizioenr.android.MainSearchActivity.searchuser";
		}

		// This first broadcast carries only the term, with no doSearch extra, on every call,
		// forced or not.
		Intent intent = new Intent(broad);
		intent.putExtra("searchTerm", row_search_edit_text.getText().toString().trim());
		LocalBroadcastManager.getInstance(MainSearchActivity.this).sendBroadcast(intent);

		if (forceSearch) {

			if (currentTab == 0) {

				// On page 0 any in-flight suggestion request is dropped and the overlay closed
				// before the real search runs.
				VolleyController.getInstance(this).getRequestQueue()
						.cancelAll("main_search_sugg");

				runOnUiThread(new Runnable() {
					public void run() {
						tabs.setVisibility(View.VISIBLE);
						pager.setVisibility(View.VISIBLE);
						listview_autocomplete.setVisibility(View.GONE);
						listview_autocomplete_container.setVisibility(View.GONE);
					}
				});

				Intent intent1 = new Intent(
						"com.bizioenr.android.MainSearchActivity.search");
				intent1.putExtra("searchTerm",
						row_search_edit_text.getText().toString().trim());
				intent1.putExtra("doSearch", true);
				// forceSearch is always true in this branch.
				intent1.putExtra("forceSearch", forceSearch);
				LocalBroadcastManager.getInstance(MainSearchActivity.this)
						.sendBroadcast(intent1);
			} else if (currentTab == 1) {
				Intent intent1 = new Intent(
						"com.bizioenr.android.MainSearchActivity.searchhashtag");
				intent1.putExtra("searchTerm",
						row_search_edit_text.getText().toString().trim());
				intent1.putExtra("doSearch", true);
				intent1.putExtra("forceSearch", forceSearch);
				LocalBroadcastManager.getInstance(MainSearchActivity.this)
						.sendBroadcast(intent1);
			} else if (currentTab == 2) {
				Intent intent1 = new Intent(
						"com.bizioenr.android.MainSearchActivity.searchuser");
				intent1.putExtra("searchTerm",
						row_search_edit_text.getText().toString().trim());
				intent1.putExtra("doSearch", true);
				intent1.putExtra("forceSearch", forceSearch);
				LocalBroadcastManager.getInstance(MainSearchActivity.this)
						.sendBroadcast(intent1);
			}
		} else {

			// This is the debounce: the task runs DELAY (500 ms) after the last keystroke, because
			// any later keystroke cancels this Timer first. It fires on the Timer's own thread and
			// does its work on the UI thread.
			timer = new Timer();
			// A fresh Timer is needed here because onTextChanged has cancelled the previous one,
			// and a cancelled Timer throws IllegalStateException on schedule.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {

					// currentTab is read when the task fires, so a page change during the 500 ms
					// wait sends the work to the new page.
					if (currentTab == 0) {

						VolleyController
								.getInstance(MainSearchActivity.this)
								.getRequestQueue()
								.cancelAll("main_search_sugg");

						// A term that is empty after trimming makes no suggestion request; the
						// overlay stays as it was.
						if (!row_search_edit_text.getText().toString().trim()
								.equals("")) {

							getSearchSugg(row_search_edit_text.getText()
									.toString().trim());
						}
					} else if (currentTab == 1) {
						Intent intent1 = new Intent(
								"com.bizioenr.android.MainSearchActivity.searchhashtag");
						intent1.putExtra("searchTerm", row_search_edit_text
								.getText().toString().trim());
						intent1.putExtra("doSearch", true);
						// forceSearch is false in this branch, so the page is told the search came
						// from typing.
						intent1.putExtra("forceSearch", forceSearch);
						LocalBroadcastManager.getInstance(
								MainSearchActivity.this).sendBroadcast(intent1);
					} else if (currentTab == 2) {
						Intent intent1 = new Intent(
								"com.bizioenr.android.MainSearchActivity.searchuser");
						intent1.putExtra("searchTerm", row_search_edit_text
								.getText().toString().trim());
						intent1.putExtra("doSearch", true);
						intent1.putExtra("forceSearch", forceSearch);
						LocalBroadcastManager.getInstance(
								MainSearchActivity.this).sendBroadcast(intent1);
					}
						}
					});
				}
			}, DELAY);
		}

	}

	@Override
	public void onBackPressed() {
		// isShown also checks the parents, so the first back press closes a visible overlay and
		// only a later one leaves the screen.
		if (listview_autocomplete.isShown()) {
			tabs.setVisibility(View.VISIBLE);
			pager.setVisibility(View.VISIBLE);
			listview_autocomplete.setVisibility(View.GONE);
			listview_autocomplete_container.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		// Hides the keyboard before the activity loses the foreground so it does not stay over the
		// next screen.
		Utils.hideKeyboard(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here stops searchBarFocus from reaching views of a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(searchBarFocus);

		try {
			if (timer != null) {
				// Cancelling drops a pending debounce task so it cannot touch views after
				// destruction.
				timer.cancel();
				timer = null;
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Row adapter for the suggestion list; data is the shared autoCompleteArray, not a copy.
	 */
	public class AutoCompleteAdapter extends BaseAdapter {
		Context context;
		Activity act;
		ArrayList<HashMap<String, String>> data;
		/**
		 * Overwritten by each getView call, so it holds the last bound row, not the clicked one.
		 */
		HashMap<String, String> resultp = new HashMap<String, String>();
		LayoutInflater inflater;

		RelativeLayout photoContainer;

		/**
		 * Every construction in this class passes the activity as both context and act.
		 */
		public AutoCompleteAdapter(Context context,
				ArrayList<HashMap<String, String>> arraylist, Activity act) {
			this.context = context;
			this.act = act;
			data = arraylist;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Neither value is used here; rows are read straight from data by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new row is inflated on every call and convertView is ignored, so nothing is
			// recycled.
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.row_search_item, parent,
					false);
			resultp = data.get(position);
			TextView title = (TextView) itemView.findViewById(R.id.search_title);
			TextView subtitle = (TextView) itemView.findViewById(R.id.search_subtitle);
			TextView label = (TextView) itemView.findViewById(R.id.search_label);
			ImageView company_image = (ImageView) itemView.findViewById(R.id.search_image);

			title.setText(resultp.get("title"));
			// An empty subtitle hides its view, so the title has the row to itself.
			if (!resultp.get("subtitle").equals("")) {
				subtitle.setText(resultp.get("subtitle"));
				subtitle.setVisibility(View.VISIBLE);
			} else {
				subtitle.setVisibility(View.GONE);
			}

			label.setText(resultp.get("label"));

			// An empty comp_image hides the image; otherwise ImageLoader loads it with the shared
			// options.
			if (!resultp.get("comp_image").equals("")) {
				company_image.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage( resultp.get(PhotoFragment.COMPIMAGE), company_image,MainActivity.options);
			} else {
				company_image.setVisibility(View.GONE);
			}
			
			try {

				String searchTerm = row_search_edit_text.getText().toString().trim();
				String title_check = resultp.get("title");
				// Case-insensitive match of the typed term in the title, e.g. title "Blue Cafe"
				// and term "cafe" give start 5 and end 9, so "Cafe" is bolded.
				int titleStartIndex = title_check.toLowerCase(Locale.US).indexOf(searchTerm.toLowerCase(Locale.US));
				int titleEndIndex = titleStartIndex + searchTerm.length();
				if (titleStartIndex != -1) {
					
					Spannable spannable = new SpannableString(title_check);
					// A single-state list with no conditions, so the span paints the match black
					// in every state.
					ColorStateList blueColor = new ColorStateList(new int[][] { new int[] {} },new int[] { Color.BLACK });
					TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, blueColor, null);
					spannable.setSpan(highlightSpan, titleStartIndex,titleEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					title.setText(spannable);
				}else{
					// Without a match the title keeps plain text; if setSpan throws, the catch
					// leaves the plain title set above.
					title.setText(title_check);
				}

			} catch (Exception e) {

			}
			
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Re-reads the row for this position because resultp may now belong to another
					// row.
					resultp = data.get(position);

					tabs.setVisibility(View.VISIBLE);
					pager.setVisibility(View.VISIBLE);
					listview_autocomplete.setVisibility(View.GONE);
					listview_autocomplete_container.setVisibility(View.GONE);

					// Suggestions act only on the business page; on other pages a tap just closes
					// the overlay.
					if (currentTab == 0) {
						Utils.hideKeyboard(act);
						// open_company_profile must be the exact string "true" to jump straight to
						// the company screen.
						if (resultp.get("open_company_profile").equals("true")) {
							Intent intent = new Intent(context, CompanyActivity.class);
							intent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
							intent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
							intent.putExtra("image", resultp.get(PhotoFragment.COMPIMAGE));
							startActivity(intent);
						} else {
							// The title is written into the box with the flag cleared, so the text
							// watcher does not request suggestions for it.
							doAutoCompleteSearch = false;
							row_search_edit_text.clearFocus();
							row_search_edit_text.setText(resultp.get("title"));
							doAutoCompleteSearch = true;
							Intent intent1 = new Intent("com.bizioenr.android.MainSearchActivity.search");
							intent1.putExtra("sugg_id", resultp.get("sugg_id"));
							intent1.putExtra("type", resultp.get("type"));
							intent1.putExtra("type_id", resultp.get("type_id"));
							intent1.putExtra("searchTerm", resultp.get("title"));
							intent1.putExtra("doSearch", true);
							intent1.putExtra("forceSearch", true);
							// The forced search carries the suggestion's id, type and type_id
							// along with its title.
							LocalBroadcastManager.getInstance(MainSearchActivity.this).sendBroadcast(intent1);

						}
					}

				}
			});
			return itemView;
		}
	}

	/**
	 * Shows the overlay right away, then fills it from the suggestion endpoint.
	 */
	private void getSearchSugg(String query) {
		runOnUiThread(new Runnable() {
			public void run() {
				tabs.setVisibility(View.GONE);
				pager.setVisibility(View.GONE);
				listview_autocomplete.setVisibility(View.VISIBLE);
				listview_autocomplete_container.setVisibility(View.VISIBLE);
			}
		});
		String url = PhotoFragment.ENDPOINT_APP + "get_search_suggestions.php";
		final Map<String, String> params = new HashMap<String, String>();
		params.put(PhotoFragment.ACTION, "getSearchSuggestion");
		params.put("q", query);
		params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
		params.put("autocomplete", "true");

		// Tagged "main_search_sugg" so the cancelAll calls elsewhere can drop this request if a
		// newer one or a forced search follows.
		VolleyController.getInstance(this).makeRequest(url, params, "main_search_sugg", null, new VolleyCallback() {

			@Override
			public void onSuccess(JSONObject object) throws  JSONException {
				
				ArrayList<HashMap<String, String>> map = new ArrayList<HashMap<String, String>>();

				// getJSONArray and each getString throw JSONException when a key is missing, and
				// that exception leaves this method before the list is touched.
				JSONArray jsonArray = object.getJSONArray("result");

				// An empty result changes nothing, so the overlay keeps any earlier suggestions.
				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						HashMap<String, String> map2 = new HashMap<String, String>();
						JSONObject object3 = jsonArray.getJSONObject(i);

						map2.put("sugg_id", object3.getString("sugg_id"));
						map2.put("type", object3.getString("type"));
						map2.put("type_id", object3.getString("type_id"));
						map2.put("title", object3.getString("title"));
						map2.put("subtitle", object3.getString("subtitle"));
						map2.put("label", object3.getString("label"));
						map2.put("coName", object3.getString("coName"));
						map2.put("comp_image",
								object3.getString("comp_image"));
						map2.put("comp_id",
								object3.getString("comp_id"));
						map2.put("open_company_profile",
								object3.getString("open_company_profile"));

						map.add(map2);
					}
					try {
						if (map.size() > 0) {
							autoCompleteArray.clear();
							autoCompleteArray.addAll(map);
							tabs.setVisibility(View.GONE);
							pager.setVisibility(View.GONE);
							listview_autocomplete
									.setVisibility(View.VISIBLE);
							listview_autocomplete_container.setVisibility(View.VISIBLE);
						}

						// A fresh adapter is built and set on every non-empty reply, even when the
						// list is unchanged.
						autoCompleteAdapter = new AutoCompleteAdapter(
								MainSearchActivity.this, autoCompleteArray,
								MainSearchActivity.this);
						listview_autocomplete
								.setAdapter(autoCompleteAdapter);
						autoCompleteAdapter.notifyDataSetChanged();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onError(String message) throws Exception {
				// Only a "no_network" error shows a message; other errors are ignored.
				if (message.equals("no_network")) {
					Toast.makeText(MainSearchActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	
	
	/**
	 * Changes the locale of the shared Resources configuration and makes it the JVM default, so
	 * later string lookups use it.
	 */
	public void setLocale(String lang){
		 Locale myLocale = new Locale(lang);
		 Resources res = getResources();
		 DisplayMetrics dm = res.getDisplayMetrics();
		 Configuration conf = res.getConfiguration();
		 conf.locale = myLocale;
		 if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
		  // Layout direction follows the locale only from API 17, the same level the Arabic checks
		  // above use.
		  conf.setLayoutDirection(myLocale);
		 }
		 Locale.setDefault(myLocale);
		 res.updateConfiguration(conf, dm);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Applied again on each start, so a language change made while this screen was stopped
		// takes effect for strings fetched afterwards.
		setLocale(MainActivity.lang);
		
	}
	
}
