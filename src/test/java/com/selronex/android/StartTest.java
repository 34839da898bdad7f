package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TabHost;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.TabLatestActivity;
import com.selronex.android.activity.UserProfileActivity;
import com.selronex.android.tabs.TabGroupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunChoosesLanguageThenWelcomesTheGuest() {
        AppRun.serve();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        AppRun.until("guest session", () -> "-2".equals(MainActivity.member_uniqID));
        assertTrue(MainActivity.guest);

        ChangeLanguageActivity language = (ChangeLanguageActivity) AppRun.startNext();
        Spinner countries = language.findViewById(R.id.country_spinner);
        AppRun.until("countries", () -> countries.getCount() == stubserver.StubServer.store().countries.size());
        language.findViewById(R.id.button_english).performClick();

        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("true", restart.getStringExtra("change_language"));
        main.newIntent(restart);
        assertTrue(main.get().isFinishing());

        assertTrue(AppRun.startNext() instanceof MainActivity);
        LoginActivity login = (LoginActivity) AppRun.startNext();
        assertTrue(login.getIntent().hasExtra("first_time_guest"));
        WelcomeActivity welcome = (WelcomeActivity) AppRun.startNext();
        welcome.findViewById(R.id.btn_skip).performClick();
        assertTrue(AppRun.startNext() instanceof LocationPermissionActivity);
    }

    @Test
    public void aMemberGetsTheFiveTabsAndBackWalksTheirHistory() {
        AppRun.serve();
        AppRun.returningMember("sara");
        MainActivity main = (MainActivity) AppRun.startMain();
        assertTrue(!MainActivity.guest);
        TabHost tabs = main.getTabHost();
        assertEquals(5, tabs.getTabWidget().getTabCount());
        assertTrue(root(main, "home") instanceof TabHomeActivity);

        main.findViewById(R.id.tab_activity).performClick();
        AppRun.settle();
        assertTrue(root(main, "latest") instanceof TabLatestActivity);
        main.findViewById(R.id.tab_profile).performClick();
        AppRun.settle();
        assertTrue(root(main, "profile") instanceof UserProfileActivity);
        main.findViewById(R.id.tab_all).performClick();
        AppRun.settle();
        assertTrue(root(main, "recent") instanceof MainSearchActivity);

        ((TabGroupActivity) main.getLocalActivityManager().getActivity("recent")).onBackPressed();
        AppRun.settle();
        assertEquals("profile", tabs.getCurrentTabTag());
        ((TabGroupActivity) main.getLocalActivityManager().getActivity("profile")).onBackPressed();
        AppRun.settle();
        assertEquals("latest", tabs.getCurrentTabTag());
    }

    private static Activity root(TabActivity main, String tab) {
        TabGroupActivity group = (TabGroupActivity) main.getLocalActivityManager().getActivity(tab);
        return group.getCurrentActivity();
    }
}
