/*
 * Robolectric tests of first-run flows and of the settings tab. They cover the welcome slides and
 * the location permission screen, replaying the intro, switching language and country, editing the
 * profile, logging out, the about page, the web pages settings opens and sharing the app. The
 * "userIDS" SharedPreferences, read through prefs(), hold what the app keeps on the device, such
 * as the language, the country and the member id. The JVM's default Locale is saved before each
 * test and put back after it, since the language tests can change it.
 */
package com.selronex.android;

import static com.selronex.android.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selronex.android.activity.MainActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Read when the test instance is built, before the test runs, so restoreLocale can put the
     * earlier value back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userIDS", Context.MODE_PRIVATE);
    }

    /**
     * The URL last loaded into the web page activity's WebView.
     */
    private static String loadedUrl(Activity webPage) {
        return shadowOf((WebView) webPage.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void firstRunWelcomeSlidesEndInTheLocationPermissionScreen() {
        AppRun.serve();
        // A language is already chosen and no member is signed in, so the app goes to login and
        // from there to the slides.
        prefs().edit().putString("lang", "en").commit();
        AppRun.startMain();
        AppRun.startNext(); // LoginActivity, which starts the slides
        WelcomeActivity welcome = AppRun.startNext();
        Button next = welcome.findViewById(R.id.btn_next);
        // Three clicks move through pages 1 to 3, and each is checked after settle lets the pager
        // move.
        for (int page = 1; page < 4; page++) {
            next.performClick();
            AppRun.settle();
            assertEquals(page, ((ViewPager) welcome.findViewById(R.id.view_pager)).getCurrentItem());
        }
        // On the last page the button reads join and skip is hidden; a further click ends the
        // slides.
        assertEquals(AccountRun.text(R.string.welcome_join), next.getText().toString());
        assertEquals(View.GONE, welcome.findViewById(R.id.btn_skip).getVisibility());
        next.performClick();
        assertTrue(welcome.isFinishing());

        LocationPermissionActivity permission = AppRun.startNext();
        // Denied first, so that OK has to ask for the permission instead of finding it granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        permission.findViewById(R.id.btn_ok).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
        // The screen stays open while the request is unanswered.
        assertFalse(permission.isFinishing());
        // Answers the request as granted, after which the screen finishes.
        permission.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(permission.isFinishing());
    }

    @Test
    public void introFromSettingsTakesAMemberBackToTheHomeTab() {
        AppRun.serve();
        AppRun.returningMember("sara");
        // A controller, not just an activity, so that the intent from the intro can be delivered
        // with newIntent.
        ActivityController<MainActivity> main = AppRun.launch();
        AccountRun.settings(main.get()).findViewById(R.id.intro_item).performClick();
        WelcomeActivity welcome = AppRun.startNext();
        welcome.findViewById(R.id.btn_skip).performClick();
        Intent home = AppRun.next();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The skip intent, sent to the running MainActivity, returns to the home tab.
        main.newIntent(home);
        assertEquals("home", main.get().getTabHost().getCurrentTabTag());
        assertTrue(MainActivity.tab_home.isChecked());
    }

    @Test
    public void englishFromSettingsRestartsTheTabsLeftToRight() {
        AppRun.serve();
        AppRun.returningMember("sara");
        // Arabic is stored before launch, so the app starts right to left.
        prefs().edit().putString("lang", "ar").commit();
        ActivityController<MainActivity> main = AppRun.launch();
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.get().getResources().getConfiguration().getLayoutDirection());
        MoreTabActivity settings = AccountRun.settings(main.get());
        settings.findViewById(R.id.change_language_button).performClick();
        // Picks the first language in the list, English, and confirms the choice.
        AppRun.pick(0);
        AppRun.confirm();
        assertEquals("en", prefs().getString("lang", ""));

        Intent restart = AppRun.next();
        // The restart intent is marked as a language change; MainActivity finishes and starts
        // again, this time left to right.
        assertEquals("true", restart.getStringExtra("change_language"));
        main.newIntent(restart);
        assertTrue(main.get().isFinishing());
        MainActivity again = AppRun.startNext();
        assertEquals(View.LAYOUT_DIRECTION_LTR, again.getResources().getConfiguration().getLayoutDirection());
    }

    @Test
    public void changingTheCountryStoresItAndGoesHome() {
        MainActivity main = AppRun.startMain("omar");
        // Waits until the home tab has loaded every country from the Store, so the pick below uses
        // the full list.
        AppRun.until("home countries", () -> TabHomeActivity.countries.size() == StubServer.store().countries.size());
        MoreTabActivity settings = AccountRun.settings(main);
        settings.findViewById(R.id.change_country_button).performClick();
        AppRun.pick(3);

        // Item 3 is stored as "qa", both in MainActivity's static and in the preferences, and the
        // app goes to the home tab.
        assertEquals("qa", MainActivity.countryCode);
        assertEquals("qa", prefs().getString("current_country_code", ""));
        assertEquals("Qatar", ((TextView) settings.findViewById(R.id.change_country_button)).getText().toString());
        assertEquals("Country changed to Qatar", ShadowToast.getTextOfLatestToast());
        Intent home = AppRun.next();
        assertEquals("home", home.getStringExtra("change_tab"));
    }

    @Test
    public void editProfileSavesTheNamesOnTheServer() {
        AppRun.serve();
        // A fresh member, so that saving the profile changes no seeded member.
        Store.Member m = AppRun.newMember("rana");
        AccountRun.settings(AppRun.startMain("rana")).findViewById(R.id.edit_profile_button).performClick();
        EditProfileActivity edit = AppRun.startNext();
        EditText username = edit.findViewById(R.id.edit_profile_username);
        // Waits for the server's profile to fill the form, so the typed values go onto a loaded
        // form.
        AppRun.until("profile", () -> username.getText().toString().equals("rana"));
        type(edit, R.id.edit_profile_fname, "Rana");
        type(edit, R.id.edit_profile_mobile, "+97333334444");
        edit.findViewById(R.id.action_button).performClick();
        AppRun.until("saved", edit::isFinishing);

        // m is the Store's own object, so the saved names show on it directly.
        assertEquals("Rana", m.fname);
        assertEquals("+97333334444", m.mobile);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The app's static name is updated too, not only the server's copy.
        assertEquals("Rana", MainActivity.fname);
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndOnTheDevice() {
        AppRun.serve();
        Store.Member m = AppRun.newMember("leaver");
        MainActivity main = AppRun.startMain("leaver");
        // Waits for the session check: not a guest, and the Store has a device for the member.
        AppRun.until("session checked", () -> !MainActivity.guest && !m.device.isEmpty());
        MoreTabActivity settings = AccountRun.settings(main);
        settings.findViewById(R.id.logout_item).performClick();
        AppRun.confirm();

        // Logout removes the device on the server, makes the app a guest and clears the stored
        // member id.
        AppRun.until("device dropped on the server", () -> m.device.isEmpty());
        assertTrue(MainActivity.guest);
        // The default "x" is returned only if the key is missing, so this checks that the id was
        // stored as empty.
        assertEquals("", prefs().getString("member_id", "x"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.login_ll).getVisibility());
        assertEquals(LoginActivity.class.getName(), AppRun.next().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionChecksForAnUpdateAndOpensTheServicePages() {
        AccountRun.settings(AppRun.startMain("sara")).findViewById(R.id.about_item).performClick();
        Store.Member sara = StubServer.store().byUsername("sara");
        AboutActivity about = AppRun.startNext();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.findViewById(R.id.check_for_update_button).performClick();
        AppRun.until("version answer", () -> AppRun.dialogMessage().contains("latest version"));

        int[] buttons = {R.id.support_button, R.id.privacy_policy_button, R.id.terms_of_services_button};
        String[] pages = {"support", "privacy", "terms"};
        // Each button opens a web page at PhotoFragment.ENDPOINT plus its path and the member's
        // identity query.
        for (int i = 0; i < 3; i++) {
            about.findViewById(buttons[i]).performClick();
            assertEquals(PhotoFragment.ENDPOINT + pages[i] + "?webview&uid=" + sara.uniq + "&t=" + sara.key + "&email="
                    + sara.email + "&lang=en", loadedUrl(AppRun.startNext()));
        }

        // Closes the update answer; the check is then asked again and the screen left at once, so
        // no dialog may appear afterwards.
        ShadowDialog.getLatestDialog().dismiss();
        about.findViewById(R.id.check_for_update_button).performClick();
        about.onBackPressed();
        AppRun.settle();
        assertEquals("", AppRun.dialogMessage());
    }

    @Test
    public void notificationSettingsAndFaqOpenTheServicesPages() {
        MoreTabActivity settings = AccountRun.settings(AppRun.startMain("sara"));
        Store.Member sara = StubServer.store().byUsername("sara");
        // The identity query that every services page shares: uid, key, email and language.
        String who = "?webview&uid=" + sara.uniq + "&t=" + sara.key + "&email=" + sara.email + "&lang=en";
        settings.findViewById(R.id.notifications_item).performClick();
        Activity page = AppRun.startNext();
        assertEquals(PhotoFragment.ENDPOINT + "settings/notification" + who, loadedUrl(page));
        assertEquals(AccountRun.text(R.string.manage_notifications),
                ((TextView) page.findViewById(R.id.action_bar_textview_title)).getText().toString());
        settings.findViewById(R.id.faq_button).performClick();
        assertEquals(PhotoFragment.ENDPOINT + "help/faq" + who, loadedUrl(AppRun.startNext()));
    }

    @Test
    public void shareTheAppOffersAnInviteWithTheUsername() {
        AccountRun.settings(AppRun.startMain("sara")).findViewById(R.id.share_app_button).performClick();
        Intent chooser = AppRun.next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose text names the member by @username.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("@sara"));
    }
}
