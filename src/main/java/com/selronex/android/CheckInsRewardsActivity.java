/*
 * Shows a two-page rewards screen: a swipeable pager bound to a tab strip, with available rewards
 * on page 0 and the member's rewards on page 1. The launching intent's "comp_id" and "uniqid"
 * extras are stored in fields before the adapter is created, and the adapter copies them into page
 * 1's arguments when it builds that fragment. The action bar gets a back button, a map launcher
 * and a help button that opens a web view. Tab text colors are set once after the strip is bound,
 * then updated by a page-change listener that shares the tab layout found during that setup.
 */
package com.selronex.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.offermap.OfferMapActivity;

public class CheckInsRewardsActivity extends FragmentActivity {

	private MyPagerAdapter adapter;
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private LinearLayout mTabsLinearLayout;
	/**
	 * uniqid is only read when comp_id is present, so a missing uniqid extra then becomes null
	 * rather than the empty default.
	 */
	private String comp_id = "", uniqid = "";
	private Button open_map;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		setContentView(R.layout.activity_pager);
		
		
		if (getIntent().hasExtra("comp_id")) {
			this.comp_id = getIntent().getStringExtra("comp_id");
			this.uniqid = getIntent().getStringExtra("uniqid");
		}
		
		final ImageView action_back_button = (ImageView) findViewById(R.id.action_bar_button_back);
		action_back_button.setVisibility(View.VISIBLE);
		
		final ImageView homeIcon = (ImageView)findViewById(R.id.nav_logo);
		homeIcon.setVisibility(View.GONE);
		
		final TextView action_bar_title = (TextView) findViewById(R.id.action_bar_textview_title);
		
		action_back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		action_bar_title.setText(getResources().getString(R.string.title_activity_rewards));
		
		
		
		open_map = (Button)findViewById(R.id.action_button);
		open_map.setVisibility(View.VISIBLE);
		// Only a start-side drawable; the three zeros leave top, end and bottom empty.
		open_map.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_map, 0, 0, 0);
		open_map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CheckInsRewardsActivity.this, OfferMapActivity.class);
				startActivity(intent);
			}
		});
		
		Button info_button = (Button)findViewById(R.id.actionbar_button);
		info_button.setVisibility(View.VISIBLE);
		info_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_info, 0, 0, 0);
		info_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CheckInsRewardsActivity.this, SimpleWebviewActivity.class);
				// Built from static MainActivity fields; the key goes through String.valueOf
				// before encoding, so null becomes "null", and the email is encoded with '@' left
				// literal.
				intent.putExtra("url", "https://loyalty-app.example/web/help/rewards?webview&uid="+MainActivity.member_uniqID+"&t="+Uri.encode(String.valueOf(MainActivity.key))+"&email="+Uri.encode(String.valueOf(MainActivity.email), "@")+"&lang="+MainActivity.lang);
				intent.putExtra("action", "help_rewards");
				startActivity(intent);
			}
		});
		
		
		// Set up the tab strip and the adapter
		tabs = (PagerSlidingTabStrip) findViewById(R.id.indicator);
		tabs.setTextColor(getResources().getColor(R.color.grey_6));
		tabs.setShouldExpand(true);
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		// Apply margin to pager
		final int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		// Converts 4 dp to pixels using the screen density, e.g. density 2.0 gives 8 px between
		// pages.
		pager.setPageMargin(pageMargin);
		// With only two pages this keeps both fragments alive while swiping.
		pager.setOffscreenPageLimit(2);// keep 2 pages on each side of the
										// current one

		// Bind the tabs with the viewpager
		tabs.setViewPager(pager);

		// mirror the pager for right-to-left swiping
		if(MainActivity.lang.equals("ar") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			// Rotating 180° around the Y axis mirrors the pager for Arabic; applied only on API 17
			// or later.
			pager.setRotationY(180);
		}
		
		// Initial tab text colors
		setUpTabStrip();

		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// set selected tab text color
				try {
					// Recolors every tab so that only the tab at the selected position uses the
					// selected color.
					for (int i = 0; i < mTabsLinearLayout.getChildCount(); i++) {
						TextView textViewTab = (TextView) mTabsLinearLayout
								.getChildAt(i);
						if(i == position){
							textViewTab.setTextColor(getResources().getColor(R.color.tabstrip_selected_textcolor));
						}else{
							textViewTab.setTextColor(getResources().getColor(R.color.tabstrip_textcolor));
						}
					}
				} catch (Exception ex) {
				}
			}
		});
		
		if (getIntent().hasExtra("open_activity_tab")) {
			// Only the value "myRewards" opens page 1; any other value leaves page 0 selected.
			if ( getIntent().getStringExtra("open_activity_tab").equals("myRewards")	)  {
				pager.setCurrentItem(1);
			}
		}
		
	}

	private void setUpTabStrip() {
		try {
			// Takes the strip's first child as the row of tab TextViews; if this fails, the catch
			// leaves colors unchanged and the listener's own catch then absorbs the same failure.
			mTabsLinearLayout = ((LinearLayout) tabs.getChildAt(0));
			
			for (int i = 0; i < mTabsLinearLayout.getChildCount(); i++) {
				TextView textViewTab = (TextView) mTabsLinearLayout.getChildAt(i);
				if (i == 0) {
					textViewTab.setTextColor(getResources().getColor(R.color.tabstrip_selected_textcolor));
				} else {
					textViewTab.setTextColor(getResources().getColor(R.color.tabstrip_textcolor));
				}
			}
		} catch (Exception ex) {
		}
	}
	
	public class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Resolved from the activity's resources when the adapter is built; the order matches the
		 * positions in getItem.
		 */
		private final String[] TITLES = { 
				getResources().getString(R.string.available_rewards), 
				getResources().getString(R.string.your_loyalty_points) };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public Fragment getItem(int position) {
			// The pager asks for a fragment only when none exists yet for that position, so page
			// 1's arguments hold the extras' values as they were at that time.
			switch (position) {
			case 0:
				return new AvailableRewardsFragment();
			case 1:
				MyRewardsFragment fragment = new MyRewardsFragment();
				Bundle bundle = new Bundle();
				bundle.putString("comp_id", comp_id);
				bundle.putString("uniqid", uniqid);
				fragment.setArguments(bundle);
				return fragment;
			}
			return null;
		}

		@Override
		public int getCount() {
			return 2;
		}

	}
}
