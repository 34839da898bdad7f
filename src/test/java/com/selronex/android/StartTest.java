/*
 * Robolectric tests for the app's start path: the first run as a guest, which picks a country and
 * a language, restarts in Arabic and walks through login and welcome; a country list that fails
 * once and is then retried; and a signed-in member's five-tab main screen. Each test first drives
 * real activities through the AppRun helpers, which start the next activity and let pending work
 * finish. It then checks shared preferences, intents and views. The first test changes the app
 * language, so the JVM default Locale is saved per test and put back after it.
 */
package com.selronex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;
import android.widget.TabHost;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.TabLatestActivity;
import com.selronex.android.activity.UserProfileActivity;
import com.selronex.android.tabs.TabGroupActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.Outage;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit makes a new instance for each test method, so this holds the default Locale as it was
     * before that test ran.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Put back after every test because choosing Arabic in the first test can leave a
        // non-English default behind for later tests.
        Locale.setDefault(locale);
    }

    @Test
    public void firstRunChoosesCountryAndLanguageThenWelcomesTheGuest() {
        AppRun.serve();
        ActivityController<MainActivity> main = AppRun.launch();
        // Guest state is read from static fields on MainActivity, so the test waits on the field
        // rather than on a view before asserting guest mode.
        AppRun.until("guest session", () -> "-2".equals(MainActivity.member_uniqID));
        assertTrue(MainActivity.guest);

        ChangeLanguageActivity language = AppRun.startNext();
        Spinner countries = language.findViewById(R.id.country_spinner);
        AppRun.until("countries", () -> countries.getCount() == stubserver.StubServer.store().countries.size());
        // Index 2 is the third country the stub server returns, and the preference checks below
        // expect it to be saved as code "kw" with its Arabic display name.
        countries.setSelection(2);
        AppRun.settle();
        language.findViewById(R.id.button_arabic).performClick();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userIDS", Context.MODE_PRIVATE);
        assertEquals("ar", prefs.getString("lang", ""));
        assertEquals("kw", prefs.getString("current_country_code", ""));
        assertEquals("الكويت", prefs.getString("current_country_name", ""));

        // Picking a language hands back a restart intent flagged with change_language; giving it
        // to the running MainActivity must make that instance finish.
        Intent restart = AppRun.next();
        assertEquals("true", restart.getStringExtra("change_language"));
        main.newIntent(restart);
        assertTrue(main.get().isFinishing());

        // The relaunched MainActivity has to come up right to left, and the guest chain then goes
        // login, welcome, location permission.
        MainActivity again = AppRun.startNext();
        assertEquals(View.LAYOUT_DIRECTION_RTL, again.getResources().getConfiguration().getLayoutDirection());
        LoginActivity login = AppRun.startNext();
        assertTrue(login.getIntent().hasExtra("first_time_guest"));
        WelcomeActivity welcome = AppRun.startNext();
        // Under the RTL layout the welcome pager is expected to be mirrored with a 180 degree Y
        // rotation and not re-laid out.
        assertEquals(180f, welcome.findViewById(R.id.view_pager).getRotationY(), 0f);
        welcome.findViewById(R.id.btn_skip).performClick();
        assertTrue(AppRun.startNext() instanceof LocationPermissionActivity);
    }

    @Test
    public void aCountryListTheServerFailsOffersARetry() {
        AppRun.serve();
        // Makes the stub server fail the next country-list request only, so the screen's first
        // load fails and the retry button's load succeeds.
        Outage.next("get_country_list.php");
        ChangeLanguageActivity language = AppRun.start(AppRun.intent(ChangeLanguageActivity.class));
        View retry = language.findViewById(R.id.stateful_button);
        AppRun.until("the retry", retry::isShown);
        retry.performClick();
        Spinner countries = language.findViewById(R.id.country_spinner);
        AppRun.until("countries", () -> countries.getCount() == stubserver.StubServer.store().countries.size());
    }

    @Test
    public void aMemberGetsTheFiveTabsAndBackWalksTheirHistory() {
        MainActivity main = AppRun.startMain("sara");
        assertTrue(!MainActivity.guest);
        TabHost tabs = main.getTabHost();
        assertEquals(5, tabs.getTabWidget().getTabCount());
        assertTrue(AppRun.tab(main, "home") instanceof TabHomeActivity);
        assertTrue(AppRun.tab(main, R.id.tab_activity, "latest") instanceof TabLatestActivity);
        assertTrue(AppRun.tab(main, R.id.tab_profile, "profile") instanceof UserProfileActivity);
        assertTrue(AppRun.tab(main, R.id.tab_all, "recent") instanceof MainSearchActivity);

        ((TabGroupActivity) main.getLocalActivityManager().getActivity("recent")).onBackPressed();
        AppRun.settle();
        assertEquals("profile", tabs.getCurrentTabTag());
        ((TabGroupActivity) main.getLocalActivityManager().getActivity("profile")).onBackPressed();
        AppRun.settle();
        assertEquals("latest", tabs.getCurrentTabTag());
    }
}
