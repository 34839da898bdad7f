/*
 * Hosts the feed screen: a three-page swipeable pager of post lists with a tab strip, a map
 * shortcut in the action bar, and local-broadcast hooks that switch tabs or open other screens.
 * onCreate applies the app language, builds the pager and its adapter, binds the tab strip and
 * colors the tabs, then registers three receivers that onDestroy unregisters. The selected tab's
 * text color follows the pager: setUpTabStrip sets it for the first page, and the page-change
 * listener updates it afterwards. When the app language is Arabic, the pager is mirrored.
 */
package com.selronex.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.selronex.android.FollowingPostFragment;
import com.selronex.android.NearbyPostFragment;
import com.selronex.android.R;
import com.selronex.android.RecentPostFragment;
import com.selronex.android.photomap.PhotoMapActivity;

import java.util.Locale;

public class TabLatestActivity extends FragmentActivity {

    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private MyPagerAdapter viewpageAdapter;
    /**
     * Holds the launching intent's "action" extra, or the empty string when the intent carries
     * none.
     */
    private String action = "";
    /**
     * Index of the page last selected, updated by the page-change listener and by the changeTab
     * receiver; it matches the adapter's positions: 0 recent, 1 nearby, 2 following.
     */
    public int currentSelectedItem = 0;
    /**
     * Row of tab views inside the strip, found by setUpTabStrip; if that lookup fails it stays
     * null, and the listener's recoloring then throws and is swallowed.
     */
    private LinearLayout mTabsLinearLayout;
    private RadioButton rad;
    private TextView action_bar_textview_title;
    private Button photo_map_button;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_activity);

        // Applied before any string is looked up below, so the title, the tab titles and the pages
        // resolve in the app language; the layout itself was inflated with the configuration in
        // place before this call.
        setLocale(MainActivity.lang);

        ImageView back = findViewById(R.id.action_bar_button_back);
        back.setVisibility(View.GONE);

        ImageView icon = findViewById(R.id.nav_logo);
        icon.setVisibility(View.GONE);

        action_bar_textview_title = findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setText(R.string.feed);

        photo_map_button = findViewById(R.id.action_button);
        photo_map_button.setVisibility(View.VISIBLE);
        photo_map_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_map, 0, 0, 0);
        photo_map_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent photoMapIntent = new Intent(TabLatestActivity.this, PhotoMapActivity.class);
                startActivity(photoMapIntent);
            }
        });

        if (getIntent().getStringExtra("action") != null) {
            action = getIntent().getStringExtra("action");
        }

        tabs = findViewById(R.id.indicator);

        tabs.setTextColor(getResources().getColor(R.color.grey_6));

        pager = (ViewPager) findViewById(R.id.pager);

        viewpageAdapter = new MyPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(viewpageAdapter);

        Resources r = getResources();
        // Converts 4 dp to pixels for the gap between pages; at a density of 2.0 this gives 8 px,
        // and the cast drops any fraction.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, r.getDisplayMetrics());
        pager.setPageMargin(px);

        // With three pages and a limit of 5, no page ever falls outside the limit, so none are
        // torn down when the user swipes away from them.
        pager.setOffscreenPageLimit(5);

        // Bind the tabs to the ViewPager
        tabs.setViewPager(pager);

        // For Arabic the pager is flipped around its vertical axis so paging runs right to left;
        // this uses the same API 17 check that setLocale uses for layout direction.
        if (MainActivity.lang.equals("ar")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                pager.setRotationY(180);//rotated grid view
            }
        }

        // Must run after setViewPager, which creates the tab views that setUpTabStrip recolors.
        this.setUpTabStrip();

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int selectedPosition) {
                // Every other tab is reset to the normal color, so only the selected tab shows the
                // selected color.
                currentSelectedItem = selectedPosition;
                try {
                    for (int j = 0; j < mTabsLinearLayout.getChildCount(); ++j) {
                        TextView tv = (TextView) mTabsLinearLayout.getChildAt(j);
                        if (j == selectedPosition) {
                            tv.setTextColor(getResources().getColor(R.color.tabstrip_selected_textcolor));
                        } else {
                            tv.setTextColor(getResources().getColor(R.color.tabstrip_textcolor));
                        }
                    }
                } catch (Exception e) {

                }
            }

        });

        try {
            // Reaches two activity levels up to find the radio button that selects this screen in
            // the host's tab bar; tapping it again returns to page 0 and broadcasts
            // "refresh-activity" for local listeners. When the parents are absent, the lookup
            // throws and no handler is set.
            rad = (RadioButton) this.getParent().getParent().findViewById(R.id.tab_activity);
            rad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // force the User back to the beginning of the ViewPager
                    try {
                        pager.setCurrentItem(0);
                    } catch (Exception e) {

                    }
                    Intent intent = new Intent("refresh-activity");
                    LocalBroadcastManager.getInstance(TabLatestActivity.this).sendBroadcast(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

        }

        // These receivers get only broadcasts sent through the app's local broadcast manager; each
        // one is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("updateActivities"));
        LocalBroadcastManager.getInstance(this).registerReceiver(changeTab, new IntentFilter("change_activity_tab"));
        LocalBroadcastManager.getInstance(this).registerReceiver(openFriendChecin, new IntentFilter("open_friend_check_in"));
    }

    /**
     * Colors tab 0 as selected and the rest as normal, matching the pager's first page; it assumes
     * the strip's first child is the LinearLayout of tab TextViews, and any cast or null failure
     * is swallowed, leaving the tabs uncolored.
     */
    private void setUpTabStrip() {
        try {
            mTabsLinearLayout = (LinearLayout) tabs.getChildAt(0);
            for (int i = 0; i < mTabsLinearLayout.getChildCount(); ++i) {
                TextView tv = (TextView) mTabsLinearLayout.getChildAt(i);
                if (i == 0) {
                    tv.setTextColor(getResources().getColor(R.color.tabstrip_selected_textcolor));
                } else {
                    tv.setTextColor(getResources().getColor(R.color.tabstrip_textcolor));
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Supplies the three pages; TITLES is built when onCreate constructs the adapter, after
     * setLocale, so the titles are in the app language, and getCount follows its length.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        private final String TITLES[] = {getResources().getString(R.string.all), getResources().getString(R.string.nearby),
                getResources().getString(R.string.following)};

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a fresh fragment for each position; FragmentPagerAdapter keeps the fragments
            // it has created in the FragmentManager and calls this only for a position that has
            // none. Positions outside 0 to 2 return null, and getCount never reaches them.
            switch (position) {

                case 0:
                    return new RecentPostFragment();
                case 1:
                    return new NearbyPostFragment();
                case 2:
                    return new FollowingPostFragment();
                default:
                    return null;
            }
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For "openPost", a revid of "0" opens nothing and any other value opens
            // SingleItemActivity for that revid.
            String action = intent.getStringExtra("action");

            if (action.equals("openMessage")) {

            } else if (action.equals("openPost")) {
                String revid = intent.getStringExtra("revid");

                if (!revid.equals("0")) {
                    Intent a = new Intent(context, SingleItemActivity.class);
                    a.putExtra("revid", revid);
                    startActivity(a);
                }
            }
        }
    };
    private BroadcastReceiver changeTab = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "all" (page 0) and "following" (page 2) switch pages; any other value, nearby
            // included, leaves the pager where it is.
            String tab = intent.getStringExtra("tab");

            if (tab.equals("all")) {
                currentSelectedItem = 0;
                pager.setCurrentItem(0);
            } else if (tab.equals("following")) {
                currentSelectedItem = 2;
                pager.setCurrentItem(2);
            }
        }
    };
    private BroadcastReceiver openFriendChecin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards the friend's id, unique id, first name and username to the profile screen
            // and asks it to open on its check-in tab.
            String friendMemberId = intent.getStringExtra("member_id");
            String friendUniqid = intent.getStringExtra("member_uniqid");
            String friendFname = intent.getStringExtra("fname");
            String friendUsername = intent.getStringExtra("username");

            Intent i = new Intent(TabLatestActivity.this, UserProfileActivity.class);
            i.putExtra("member_id", friendMemberId);
            i.putExtra("member_uniqid", friendUniqid);
            i.putExtra("username", friendUsername);
            i.putExtra("fname", friendFname);
            i.putExtra("open_activity_tab", "checkin");
            startActivity(i);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is removed here, so the manager keeps no reference
        // to the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(openFriendChecin);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeTab);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Switches the app's resources to the given language code and, on API 17 and later, takes the
     * layout direction from it; the process default locale changes too, so later locale-dependent
     * formatting follows it.
     */
    public void setLocale(String lang) {
        Locale locale = new Locale(lang);

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLayoutDirection(locale);
        }
        Locale.setDefault(locale);
        res.updateConfiguration(conf, dm);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplied on every start so the resources match the current MainActivity.lang whenever
        // the activity becomes visible.
        setLocale(MainActivity.lang);
    }

}
