/*
 * Sets up an action bar with a back button and a two-tab pager over the member's and friends'
 * activity fragments. It then zeroes the shared activities count and broadcasts a badge update.
 * Last, it may forward to SingleItemActivity for a post named in the starting intent. The pager's
 * inner adapter reads its tab titles from the activity's resources.
 */
package com.selronex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.SingleItemActivity;

/**
 * The member's activities ("You") and friends' activities in two tabs. An "openPost" action with a
 * revid other than "0" opens that post on top. Opening the screen clears the activities badge.
 */
public class NotificationActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_activity);

        findViewById(R.id.nav_logo).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.action_bar_textview_title)).setText(R.string.activities);
        View back = findViewById(R.id.action_bar_button_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The adapter takes the activity's support fragment manager, so the tab fragments belong
        // to this activity.
        pager.setAdapter(new ActivitiesPagerAdapter(getSupportFragmentManager()));
        ((PagerSlidingTabStrip) findViewById(R.id.indicator)).setViewPager(pager);
        // The fragments mirror themselves for Arabic, so the pager is mirrored too, as in the feed.
        if (MainActivity.lang.equals("ar")) {
            pager.setRotationY(180);
        }

        // The count is zeroed before the broadcast, so a receiver that reads it then already sees
        // "0".
        MainActivity.totalActivities = "0";
        Intent badge = new Intent("updateBadge");
        badge.putExtra("action", "decrease");
        LocalBroadcastManager.getInstance(this).sendBroadcast(badge);

        String revid = getIntent().getStringExtra("revid");
        // A null savedInstanceState limits the forward to the first creation, so a recreated
        // screen does not open the post again; a revid of "0" or a missing revid opens nothing.
        if (savedInstanceState == null && "openPost".equals(getIntent().getStringExtra("action"))
                && revid != null && !revid.equals("0")) {
            Intent post = new Intent(this, SingleItemActivity.class);
            post.putExtra("revid", revid);
            startActivity(post);
        }
    }

    private class ActivitiesPagerAdapter extends FragmentPagerAdapter {
        /**
         * Built when the adapter is constructed, from the enclosing activity's resources; its
         * length also sets the tab count.
         */
        private final String TITLES[] = {getResources().getString(R.string.my_activity),
                getResources().getString(R.string.friends_activity)};

        public ActivitiesPagerAdapter(FragmentManager fragmentManager) {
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
            if (position == 0) {
                // FragmentPagerAdapter calls getItem only for a position whose fragment it does
                // not already hold, so each call makes a fresh fragment; position 0 is the
                // member's own list, and every other position is the friends' list.
                return new MyLatestActivityFragment();
            }
            return new FriendsLatestActivityFragment();
        }
    }
}
