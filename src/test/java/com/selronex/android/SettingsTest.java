package com.selronex.android;

import static com.selronex.android.AccountRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.selronex.android.activity.MainActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userIDS", Context.MODE_PRIVATE);
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String loadedUrl(Activity webPage) {
        return shadowOf((WebView) webPage.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void firstRunWelcomeSlidesEndInTheLocationPermissionScreen() {
        AppRun.serve();
        prefs().edit().putString("lang", "en").commit();
        AppRun.startMain();
        AppRun.startNext(); // LoginActivity, which starts the slides
        WelcomeActivity welcome = (WelcomeActivity) AppRun.startNext();
        Button next = welcome.findViewById(R.id.btn_next);
        for (int page = 1; page < 4; page++) {
            next.performClick();
            AppRun.settle();
            assertEquals(page, ((ViewPager) welcome.findViewById(R.id.view_pager)).getCurrentItem());
        }
        assertEquals(AccountRun.text(R.string.welcome_join), next.getText().toString());
        assertEquals(View.GONE, welcome.findViewById(R.id.btn_skip).getVisibility());
        next.performClick();
        assertTrue(welcome.isFinishing());

        LocationPermissionActivity permission = (LocationPermissionActivity) AppRun.startNext();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        permission.findViewById(R.id.btn_ok).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(permission.isFinishing());
        permission.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(permission.isFinishing());
    }

    @Test
    public void introFromSettingsTakesAMemberBackToTheHomeTab() {
        AppRun.returningMember("sara");
        ActivityController<MainActivity> main = AccountRun.startMain();
        MoreTabActivity settings = AccountRun.settings(main.get());
        settings.findViewById(R.id.intro_item).performClick();
        WelcomeActivity welcome = (WelcomeActivity) AppRun.startNext();
        welcome.findViewById(R.id.btn_skip).performClick();
        Intent home = next();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        main.newIntent(home);
        assertEquals("home", main.get().getTabHost().getCurrentTabTag());
        assertTrue(MainActivity.tab_home.isChecked());
    }

    @Test
    public void firstRunInArabicStoresTheCountryAndTurnsTheLayoutRightToLeft() {
        ActivityController<MainActivity> main = AccountRun.startMain();
        ChangeLanguageActivity language = (ChangeLanguageActivity) AppRun.startNext();
        Spinner countries = language.findViewById(R.id.country_spinner);
        AppRun.until("countries", () -> countries.getCount() == StubServer.store().countries.size());
        countries.setSelection(2);
        AppRun.settle();
        language.findViewById(R.id.button_arabic).performClick();
        assertEquals("ar", prefs().getString("lang", ""));
        assertEquals("kw", prefs().getString("current_country_code", ""));
        assertEquals("الكويت", prefs().getString("current_country_name", ""));

        main.newIntent(next());
        MainActivity again = (MainActivity) AppRun.startNext();
        assertEquals(View.LAYOUT_DIRECTION_RTL, again.getResources().getConfiguration().getLayoutDirection());
        AppRun.startNext(); // LoginActivity(first_time_guest), which starts the slides
        WelcomeActivity welcome = (WelcomeActivity) AppRun.startNext();
        assertEquals(180f, welcome.findViewById(R.id.view_pager).getRotationY(), 0f);
    }

    @Test
    public void englishFromSettingsRestartsTheTabsLeftToRight() {
        AppRun.returningMember("sara");
        prefs().edit().putString("lang", "ar").commit();
        ActivityController<MainActivity> main = AccountRun.startMain();
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.get().getResources().getConfiguration().getLayoutDirection());
        MoreTabActivity settings = AccountRun.settings(main.get());
        settings.findViewById(R.id.change_language_button).performClick();
        ListView languages = ((AlertDialog) AccountRun.dialog()).getListView();
        languages.performItemClick(languages.getChildAt(0), 0, 0);
        ((AlertDialog) AccountRun.dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals("en", prefs().getString("lang", ""));

        Intent restart = next();
        assertEquals("true", restart.getStringExtra("change_language"));
        main.newIntent(restart);
        assertTrue(main.get().isFinishing());
        MainActivity again = (MainActivity) AppRun.startNext();
        assertEquals(View.LAYOUT_DIRECTION_LTR, again.getResources().getConfiguration().getLayoutDirection());
    }

    @Test
    public void changingTheCountryStoresItAndGoesHome() {
        AppRun.returningMember("omar");
        ActivityController<MainActivity> main = AccountRun.startMain();
        AppRun.until("home countries", () -> TabHomeActivity.countries.size() == StubServer.store().countries.size());
        MoreTabActivity settings = AccountRun.settings(main.get());
        settings.findViewById(R.id.change_country_button).performClick();
        ListView list = AccountRun.first(AccountRun.dialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);

        assertEquals("qa", MainActivity.countryCode);
        assertEquals("qa", prefs().getString("current_country_code", ""));
        assertEquals("Qatar", ((TextView) settings.findViewById(R.id.change_country_button)).getText().toString());
        assertEquals("Country changed to Qatar", ShadowToast.getTextOfLatestToast());
        Intent home = next();
        assertEquals("home", home.getStringExtra("change_tab"));
    }

    @Test
    public void editProfileSavesTheNamesOnTheServer() {
        Store.Member m = AccountRun.newMember("g1rana");
        AppRun.returningMember("g1rana");
        ActivityController<MainActivity> main = AccountRun.startMain();
        MoreTabActivity settings = AccountRun.settings(main.get());
        settings.findViewById(R.id.edit_profile_button).performClick();
        EditProfileActivity edit = (EditProfileActivity) AppRun.startNext();
        EditText username = edit.findViewById(R.id.edit_profile_username);
        AppRun.until("profile", () -> username.getText().toString().equals("g1rana"));
        type(edit, R.id.edit_profile_fname, "Rana");
        type(edit, R.id.edit_profile_mobile, "+97333334444");
        edit.findViewById(R.id.action_button).performClick();
        AppRun.until("saved", edit::isFinishing);

        assertEquals("Rana", m.fname);
        assertEquals("+97333334444", m.mobile);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Rana", MainActivity.fname);
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndOnTheDevice() {
        Store.Member m = AccountRun.newMember("g1bye");
        AppRun.returningMember("g1bye");
        ActivityController<MainActivity> main = AccountRun.startMain();
        AppRun.until("session checked", () -> !MainActivity.guest && !m.device.isEmpty());
        MoreTabActivity settings = AccountRun.settings(main.get());
        settings.findViewById(R.id.logout_item).performClick();
        ((AlertDialog) AccountRun.dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        AppRun.until("device dropped on the server", () -> m.device.isEmpty());
        assertTrue(MainActivity.guest);
        assertEquals("", prefs().getString("member_id", "x"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.login_ll).getVisibility());
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionChecksForAnUpdateAndOpensTheServicePages() {
        Store.Member sara = AppRun.returningMember("sara");
        ActivityController<MainActivity> main = AccountRun.startMain();
        AccountRun.settings(main.get()).findViewById(R.id.about_item).performClick();
        AboutActivity about = (AboutActivity) AppRun.startNext();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.findViewById(R.id.check_for_update_button).performClick();
        AppRun.until("version answer", () -> AccountRun.dialogMessage().contains("latest version"));

        int[] buttons = {R.id.support_button, R.id.privacy_policy_button, R.id.terms_of_services_button};
        String[] pages = {"support", "privacy", "terms"};
        for (int i = 0; i < 3; i++) {
            about.findViewById(buttons[i]).performClick();
            assertEquals(PhotoFragment.ENDPOINT + pages[i] + "?webview&uid=" + sara.uniq + "&t=" + sara.key + "&email="
                    + sara.email + "&lang=en", loadedUrl(AppRun.startNext()));
        }
    }

    @Test
    public void notificationSettingsAndFaqOpenTheServicesPages() {
        Store.Member sara = AppRun.returningMember("sara");
        ActivityController<MainActivity> main = AccountRun.startMain();
        MoreTabActivity settings = AccountRun.settings(main.get());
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
        AppRun.returningMember("sara");
        ActivityController<MainActivity> main = AccountRun.startMain();
        AccountRun.settings(main.get()).findViewById(R.id.share_app_button).performClick();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("@sara"));
    }
}
