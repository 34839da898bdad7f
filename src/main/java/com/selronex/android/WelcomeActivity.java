/*
 * Shows a four-slide intro in a ViewPager with a row of bullet dots and Skip/Next buttons.
 * onCreate builds each slide's image name, title and description into a WelcomeFragment through
 * its arguments, then attaches the pager. Leaving, by Skip or by Next on the last slide, goes to
 * one of three screens depending on from_settings and guest status. In Arabic mode the pager is
 * mirrored horizontally, and each slide mirrors itself back.
 */
package com.selronex.android;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selronex.android.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class WelcomeActivity extends FragmentActivity {

	private ViewPager viewPager;
	private MyPagerAdapter viewpageAdapter;
	private LinearLayout dotsLayout;
	private TextView[] dots;
	private ArrayList<HashMap<String, String>> data;
	private Button btnSkip, btnNext;
	private ArrayList<WelcomeFragment> fragments;
	/**
	 * When true, leaving goes to login (guests, with "signup_tab" = "1") or to the main screen
	 * (with "change_tab" = "home"). When false, leaving goes to the location permission screen.
	 */
	private boolean from_settings = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		if (getIntent().hasExtra("from_settings")) {
			from_settings = getIntent().getBooleanExtra("from_settings", false);
		}
		// Each map's "image" is a drawable name that WelcomeFragment resolves at display time, not
		// a resource id.
		data = new ArrayList<HashMap<String, String>>();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("image", "mobile_feature_01");
		map.put("title", getResources().getString(R.string.welcome_title_1));
		map.put("description", getResources().getString(R.string.welcome_text_1));
		data.add(map);

		map = new HashMap<String, String>();
		
		map.put("image", "mobile_feature_02");
		map.put("title",getResources().getString(R.string.welcome_title_2));
		map.put("description", getResources().getString(R.string.welcome_text_2));
		data.add(map);

		map = new HashMap<String, String>();
		map.put("image", "mobile_feature_03");
		map.put("title",
				getResources().getString(R.string.welcome_title_3));
		map.put("description",
				getResources().getString(R.string.welcome_text_3));
		data.add(map);

		map = new HashMap<String, String>();
		map.put("image", "mobile_feature_04");
		map.put("title",
				getResources().getString(R.string.welcome_title_4));

		map.put("description",
				getResources().getString(R.string.welcome_text_4));
		data.add(map);
		

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
		btnSkip = (Button) findViewById(R.id.btn_skip);
		btnNext = (Button) findViewById(R.id.btn_next);

		viewpageAdapter = new MyPagerAdapter(getSupportFragmentManager());

		// The fragments list must be filled before the adapter is attached and before
		// addBottomDots runs, since both read its size.
		fragments = new ArrayList<>();

		for (int i = 0; i < data.size(); i++) {
			WelcomeFragment tab = new WelcomeFragment();

			Bundle bundle = new Bundle();
			bundle.putString("position", String.valueOf(i));

			bundle.putString("image", data.get(i).get("image"));
			bundle.putString("title", data.get(i).get("title"));
			bundle.putString("description", data.get(i).get("description"));
			tab.setArguments(bundle);
			fragments.add(tab);

		}

		viewPager.setAdapter(viewpageAdapter);
		if (MainActivity.lang.equals("ar")){
		
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// Rotating the pager by 180 degrees about Y mirrors the swipe direction. Each
				// WelcomeFragment applies the same rotation to its own view, which reverses the
				// mirroring of the slide content.
				viewPager.setRotationY(180);
			}
		}
		
		// adding bottom dots
		addBottomDots(0);

		viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

		btnSkip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				// Uses the same three-way exit as Next on the last slide.
				if (from_settings) {

					if (Utils.isGuest()) {

						// user is not logged in redirect him to Login Activity
						finish();
						Intent search_intent = new Intent(
								WelcomeActivity.this, LoginActivity.class);
						search_intent.putExtra("signup_tab", "1");
						startActivity(search_intent);
					} else {
						// Launch main activity
						finish();
						Intent search_intent = new Intent(
								WelcomeActivity.this, MainActivity.class);
						search_intent.putExtra("change_tab", "home");
						startActivity(search_intent);

					}
				} else {
					finish();
					Intent i = new Intent(WelcomeActivity.this,
							LocationPermissionActivity.class);
					startActivity(i);
				}
			
			}

		});

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// move to the next page, or leave the welcome screen after the last one
				int current = getItem(+1);
				// With four slides on index 3, current is 4, which is not below 4, so the screen
				// is left instead of paging.
				if (current < fragments.size()) {
					// move to next screen
					viewPager.setCurrentItem(current);

				} else {

					if (from_settings) {

						if (Utils.isGuest()) {

							// user is not logged in redirect him to Login
							// Activity
							finish();
							Intent search_intent = new Intent(
									WelcomeActivity.this, LoginActivity.class);
							search_intent.putExtra("signup_tab", "1");
							startActivity(search_intent);
						} else {
							// Launch main activity
							finish();
							Intent search_intent = new Intent(
									WelcomeActivity.this, MainActivity.class);
							search_intent.putExtra("change_tab", "home");
							startActivity(search_intent);

						}
					} else {
						finish();
						Intent i = new Intent(WelcomeActivity.this,
								LocationPermissionActivity.class);
						startActivity(i);
					}
				}
			}
		});

	}

	/**
	 * Rebuilds every dot on each call, using only the first colour of each colour array.
	 * currentPage must be below fragments.size().
	 */
	private void addBottomDots(int currentPage) {
		dots = new TextView[fragments.size()];

		int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
		int[] colorsInactive = getResources().getIntArray(
				R.array.array_dot_inactive);

		dotsLayout.removeAllViews();
		for (int i = 0; i < dots.length; i++) {
			dots[i] = new TextView(this);
			dots[i].setText(Html.fromHtml("&#8226;"));
			dots[i].setTextSize(35);
			dots[i].setTextColor(colorsInactive[0]);
			dotsLayout.addView(dots[i]);
		}

		if (dots.length > 0)
			dots[currentPage].setTextColor(colorsActive[0]);
	}

	ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// On the last slide Next shows the join text and Skip is hidden. Any earlier slide
			// restores "Next" and shows Skip.
			addBottomDots(position);

			// changing the next button text and the skip button visibility
			if (position == fragments.size() - 1) {
				// last page: show the join text and hide skip
				btnNext.setText(getString(R.string.welcome_join));
				btnSkip.setVisibility(View.GONE);
			} else {
				// still pages are left
				btnNext.setText(getString(R.string.next));
				btnSkip.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	/**
	 * Returns the current pager index shifted by i. For example, index 2 with i = +1 gives 3.
	 */
	private int getItem(int i) {
		return viewPager.getCurrentItem() + i;
	}

	/**
	 * Serves the fragments prebuilt in onCreate by position, with empty page titles.
	 */
	private class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}
	}

}
