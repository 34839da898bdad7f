/*
 * Runs the settings screen, a menu whose rows open profile editing, login, notification and FAQ
 * web pages, the intro, language and country pickers, rating, sharing and logout. setupMenuItems
 * wires every row to the single onClick dispatcher and switches between guest rows and member
 * rows. It runs in onCreate and again whenever a local "user-login", "user-logout" or
 * "update-profile" broadcast arrives. Settings live in the "userIDS" shared preferences, while the
 * session and language live in static fields of MainActivity, so language, country and logout
 * changes write to both. Logout clears the session locally at once and reports to the server on a
 * background thread.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selronex.android.activity.MainActivity;
import com.facebook.login.LoginManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.impl.client.BasicResponseHandler;

public class MoreTabActivity extends Activity implements View.OnClickListener {

    /**
     * Opened in onCreate before the first setupMenuItems call, which reads the saved country from
     * it; any method that uses it depends on that order.
     */
    SharedPreferences myPrefs;

    /**
     * Kept as a field so the delayed flag runnable and the country dialog's click handler can
     * still update the same button after setupMenuItems has returned.
     */
    private TextView change_country_button;


    /**
     * This receiver and the two below only re-run setupMenuItems, so the guest and member rows
     * match the session after a login, logout or profile change. They are registered in onCreate
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver userLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupMenuItems();
        }
    };

    private BroadcastReceiver userProfileUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupMenuItems();
        }
    };

    private BroadcastReceiver userLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupMenuItems();
        }
    };


    private BroadcastReceiver updateBadge = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_tab);
        // Must come before setupMenuItems at the end of onCreate, because that method reads the
        // current country name and icon from these preferences.
        myPrefs = getSharedPreferences("userIDS", Context.MODE_PRIVATE);

        TextView page_title = (TextView) findViewById(R.id.action_bar_textview_title);
        page_title.setText(R.string.settings);
        ImageView nav_logo = (ImageView) findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);

        // go back
        ImageView nav_back = (ImageView) findViewById(
                R.id.action_bar_button_back);
        // The on-screen back arrow goes through the same path as the system back key, which by
        // default finishes this activity.
        nav_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Called before the receivers are registered, so the first layout does not depend on any
        // broadcast arriving.
        setupMenuItems();

        // LocalBroadcastManager delivers only broadcasts sent inside this app process, and it
        // delivers them on the main thread, so setupMenuItems can touch views directly.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(userLogin, new IntentFilter("user-login"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(userLogout, new IntentFilter("user-logout"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(userProfileUpdate, new IntentFilter("update-profile"));

        LocalBroadcastManager.getInstance(this).
                registerReceiver(updateBadge, new IntentFilter("updateBadge"));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each of the four registrations from onCreate is removed here. Otherwise the manager
        // would keep a reference to the destroyed activity and call setupMenuItems on its views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userLogin);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userLogout);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userProfileUpdate);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateBadge);
    }

    /**
     * Looks the views up again on every call and re-attaches this activity as their listener, so
     * repeated calls leave the same wiring. However, each call posts its own delayed flag
     * runnable.
     */
    private void setupMenuItems() {
        RelativeLayout drawer_user_profile_container = (RelativeLayout) findViewById(R.id.drawer_user_profile_container);

        TextView edit_profile_button = (TextView) findViewById(R.id.edit_profile_button);
        edit_profile_button.setOnClickListener(this);

        LinearLayout login_ll = (LinearLayout) findViewById(R.id.login_ll);
        TextView login_button = (TextView) findViewById(R.id.login_button);
        login_button.setOnClickListener(this);

        FrameLayout notifications_item = (FrameLayout) findViewById(R.id.notifications_item);
        notifications_item.setOnClickListener(this);

        FrameLayout about_item = (FrameLayout) findViewById(R.id.about_item);
        about_item.setOnClickListener(this);

        FrameLayout intro_item = (FrameLayout) findViewById(R.id.intro_item);
        intro_item.setOnClickListener(this);

        FrameLayout logout_item = (FrameLayout) findViewById(R.id.logout_item);
        logout_item.setOnClickListener(this);

        TextView faq_button = (TextView) findViewById(R.id.faq_button);
        faq_button.setOnClickListener(this);

        TextView change_language_button = (TextView) findViewById(R.id.change_language_button);
        change_language_button.setOnClickListener(this);

        TextView rate_us_button = (TextView) findViewById(R.id.rate_us_button);
        rate_us_button.setOnClickListener(this);

        TextView share_app_button = (TextView) findViewById(R.id.share_app_button);
        share_app_button.setOnClickListener(this);

        change_country_button = (TextView) findViewById(R.id.change_country_button);
        change_country_button.setOnClickListener(this);

        // Shows the saved country name, or the fixed default name when nothing has been saved yet.
        change_country_button.setText(myPrefs.getString("current_country_name", "Bahrain"));
        // The Handler is created on the calling thread, which is the main thread here, so the
        // runnable runs there 400 ms after the label is set.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            public void run() {
                // The saved icon name, or the default one, is resolved to a drawable id. A result
                // of 0 is treated as no drawable, and the button keeps no flag.
                int flagID = Utils.getDrawableByName(myPrefs.getString("current_country_icon", "cic_bh"), getBaseContext());
                if (flagID != 0) {
                    // With lang "en" the flag is placed at the right end of the text. Any other
                    // language value, such as "ar", places it on the left.
                    if (MainActivity.lang.equals("en")) {
                        change_country_button.setCompoundDrawablesWithIntrinsicBounds(0, 0, flagID, 0);
                    } else {
                        change_country_button.setCompoundDrawablesWithIntrinsicBounds(flagID, 0, 0, 0);
                    }
                }
                change_country_button.requestLayout();
            }
        }, 400L);




        // A guest sees only the login row. A member sees the profile block, notifications and
        // logout instead. The other rows are shown in both cases.
        if (Utils.isGuest()) {
            login_ll.setVisibility(View.VISIBLE);
            drawer_user_profile_container.setVisibility(View.GONE);
            notifications_item.setVisibility(View.GONE);
            logout_item.setVisibility(View.GONE);
        } else {
            login_ll.setVisibility(View.GONE);
            drawer_user_profile_container.setVisibility(View.VISIBLE);
            notifications_item.setVisibility(View.VISIBLE);
            logout_item.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A single dispatcher for every row wired in setupMenuItems; the clicked view's id picks the
     * action, and unknown ids fall through to default and do nothing.
     */
    @Override
    public void onClick(View view) {
        Intent mIntent;
        String myURL = "";

        switch (view.getId()) {


            case R.id.edit_profile_button:
                mIntent = new Intent(this, EditProfileActivity.class);
                mIntent.putExtra("source", "profile");
                // Started for a result with request code 1, and tagged with source "profile" so
                // the editor knows where it was opened from.
                startActivityForResult(mIntent, 1);
                break;
            case R.id.login_button:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.notifications_item:
                // if logged in
                if (!Utils.isGuest()) {
                    myURL = PhotoFragment.ENDPOINT + "settings/notification?webview&uid=" + MainActivity.member_uniqID + "&t=" + MainActivity.key + "&email=" + Uri.encode(MainActivity.email, "@") + "&lang=" + MainActivity.lang;
                    mIntent = new Intent(this, SimpleWebviewActivity.class);
                    mIntent.putExtra("url", myURL);
                    mIntent.putExtra("action", "manage_notifications");
                    startActivity(mIntent);
                } else {
                    // it means that it's a guest who clicked on notifications
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.about_item:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.intro_item:
                mIntent = new Intent(this, WelcomeActivity.class);
                mIntent.putExtra("from_settings", true);
                startActivity(mIntent);
                break;
            case R.id.logout_item:
                // Logout happens only after the positive button; the negative button has no
                // listener and just closes the dialog.
                new AlertDialog.Builder(this, R.style.MyDialogTheme)
                        .setTitle(R.string.logout)
                        .setMessage(R.string.logout_confirm_message)
                        .setPositiveButton(R.string.yes_im_sure, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                doLogOut();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            case R.id.faq_button:
                // Unlike notifications, this case has no guest check. After a logout, the session
                // fields used here are empty strings.
                myURL = PhotoFragment.ENDPOINT + "help/faq?webview&uid=" + MainActivity.member_uniqID + "&t=" + MainActivity.key + "&email=" + Uri.encode(MainActivity.email, "@") + "&lang=" + MainActivity.lang;
                mIntent = new Intent(this, SimpleWebviewActivity.class);
                mIntent.putExtra("url", myURL);
                mIntent.putExtra("action", "faq");
                startActivity(mIntent);
                break;
            case R.id.change_language_button:
                showLanguageAlert();
                break;
            case R.id.rate_us_button:
                final String app_package_name = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // The market scheme asks an installed store app to open this package's page.
                    // If no activity handles it, ActivityNotFoundException sends the same request
                    // to the web page instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_package_name)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app_package_name)));
                }
                break;
            case R.id.share_app_button:
                // The share text embeds the current username. The chooser below lets the user pick
                // any app that accepts plain text.
                String DownloadFlixster = "Join me on Selronex! im on Selronex as @"
                        + MainActivity.username
                        + ". Install the app to follow photos and reviews which I keep for businesses in my area.\n"
                        + "http://goo.gl/ecHMNa";
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, DownloadFlixster);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.invite_friends_via)));
                break;
            case R.id.change_country_button:
                showCountryAlert();
                break;
            default:
                break;
        }
    }

    /**
     * Offers two rows whose indexes follow the array order: 0 is English and 1 is Arabic. Each
     * choice asks for a second confirmation before saving "lang" and calling setLocale.
     */
    private void showLanguageAlert() {
        String[] the_languages = new String[]{getResources().getString(R.string.english),
                getResources().getString(R.string.arabic)};

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, the_languages);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(getResources().getString(R.string.change_language));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    new AlertDialog.Builder(MoreTabActivity.this, R.style.MyDialogTheme)
                            .setTitle(R.string.change_language)
                            .setMessage(R.string.confirm_change_language_english)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses the same preferences file as myPrefs. This branch
                                    // writes with apply, which returns before the write reaches
                                    // disk, while the Arabic branch below uses commit, which
                                    // writes synchronously.
                                    SharedPreferences mySharedPreferences = getSharedPreferences("userIDS", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor myEditor = mySharedPreferences.edit();
                                    myEditor.putString("lang", "en");
                                    myEditor.apply();
                                    setLocale("en");
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();

                } else if (which == 1) {
                    new AlertDialog.Builder(MoreTabActivity.this, R.style.MyDialogTheme)
                            .setTitle(R.string.change_language)
                            .setMessage(R.string.confirm_change_language_arabic)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor myEditor = myPrefs.edit();
                                    myEditor.putString("lang", "ar");
                                    myEditor.commit();
                                    setLocale("ar");
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();

                }
            }
        });
        final AlertDialog dialog = builder.create();
        // Tapping outside the list dismisses it without changing anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Lists the countries from TabHomeActivity.countries in a custom dialog. A pick updates the
     * static country code, the saved preferences and the button, then returns to MainActivity's
     * home tab and announces the change.
     */
    private void showCountryAlert() {
        LayoutInflater inflater_city = getLayoutInflater();
        View dialogView = inflater_city.inflate(R.layout.layout_listview, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                this, R.style.MyDialogTheme);
        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);

        ListView default_listview = (ListView) dialogView
                .findViewById(R.id.listview);

        CountryAlertAdapter countryAlertAdapter = new CountryAlertAdapter(MoreTabActivity.this, TabHomeActivity.countries);

        default_listview.setAdapter(countryAlertAdapter);
        default_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The pick is applied only when TabHomeActivity.countryList is non-empty. In every
                // case the dialog is hidden at the end of the handler.
                if (TabHomeActivity.countryList.size() > 0) {
                    // The clicked position indexes the same list that feeds the adapter, so row 2
                    // reads the third map's "country_code", "country" and "icon".
                    HashMap<String, String> hsCountries = TabHomeActivity.countries.get(position);
                    MainActivity.countryCode = hsCountries.get("country_code");
                    SharedPreferences mySharedPreferences = getSharedPreferences("userIDS", Context.MODE_PRIVATE);
                    SharedPreferences.Editor myEditor = mySharedPreferences.edit();
                    myEditor.putString("current_country_code", hsCountries.get("country_code"));
                    myEditor.putString("current_country_name", hsCountries.get("country"));
                    myEditor.putString("current_country_icon", hsCountries.get("icon"));
                    // The three keys are committed synchronously before the navigation and
                    // broadcast below, so anything reading preferences afterwards sees the new
                    // country.
                    myEditor.commit();
                    change_country_button.setText(hsCountries.get("country"));
                    int flagID = Utils.getDrawableByName(hsCountries.get("icon"), getBaseContext());
                    // Uses the same placement rule as the delayed runnable in setupMenuItems, so
                    // the flag sits on the same side whichever path set it.
                    if (flagID != 0) {
                        if (MainActivity.lang.equals("en")) {
                            change_country_button.setCompoundDrawablesWithIntrinsicBounds(0, 0, flagID, 0);
                        } else {
                            change_country_button.setCompoundDrawablesWithIntrinsicBounds(flagID, 0, 0, 0);
                        }
                    }

                    Intent mIntent = new Intent(MoreTabActivity.this, MainActivity.class);
                    mIntent.putExtra("change_tab", "home");
                    // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the
                    // activities above it are closed and it receives the "change_tab" extra.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mIntent);

                    Toast.makeText(MoreTabActivity.this,
                            getResources().getString(R.string.change_country_message, hsCountries.get("country")), Toast.LENGTH_LONG).show();

                    // Sent last, after the static code and preferences hold the new country, so
                    // any receiver of "changeCountryBroadcast" reads the updated values.
                    Intent broadCastChangeCountry = new Intent("changeCountryBroadcast");
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(broadCastChangeCountry);
                }
                dialog.hide();
            }
        });

        dialog.show();
    }


    /**
     * Switches the app's resources and the JVM default locale to the given language code, stores
     * it in MainActivity.lang, and starts MainActivity with "change_language" set. Views that are
     * already inflated keep their old text until they are rebuilt.
     */
    public void setLocale(String lang) {

        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        // setLayoutDirection exists only from API 17. From there on, a right-to-left language such
        // as "ar" also flips the layout direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLayoutDirection(myLocale);
        }
        Locale.setDefault(myLocale);
        // updateConfiguration applies the new locale to this Resources object, so strings loaded
        // afterwards come from the chosen language.
        res.updateConfiguration(conf, dm);

        MainActivity.lang = lang;

        Intent refresh = new Intent(this, MainActivity.class);
        refresh.putExtra("change_language", "true");
        startActivity(refresh);
    }

    /**
     * The server is told only when a connection is available, but the local sign-out below always
     * runs, so logging out offline still clears the session on the device.
     */
    private void doLogOut() {
        if (Utils.checkInternetConnection(this)) {
            // logout the user on the server end, with the ids read before they are cleared below
            final String[] ids = {MainActivity.member_id, MainActivity.member_uniqID, MainActivity.email, MainActivity.key};
            // Runs the request off the main thread, which Android requires for network calls.
            // Nothing waits for this thread or checks its result.
            Thread thread = new Thread(new Runnable() {

                public void run() {
                    logout(ids);
                }
            });
            thread.start();
        }

        // Keys are overwritten with empty strings, and user_weight with 0, instead of being
        // removed. commit writes synchronously before the menu is rebuilt.
        SharedPreferences settings = getSharedPreferences("userIDS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("member_id", "");
        editor.putString("member_uniqID", "");
        editor.putString("username", "");
        editor.putString("level", "");
        editor.putString("email", "");
        editor.putString("password", "");

        editor.putString("k", "");
        editor.putInt("user_weight", 0);

        editor.putString("score_color", "");
        editor.putString("score_level", "");
        editor.putString("score_level_title", "");
        editor.putString("score_points_left", "");
        editor.putString("score_points_left_text", "");

        editor.commit();

        MainActivity.member_uniqID = "";
        MainActivity.member_id = "";
        // level is reset to "0" rather than to an empty string, unlike the other session fields.
        MainActivity.level = "0";
        MainActivity.email = "";
        MainActivity.password = "";
        MainActivity.username = "";
        MainActivity.key = "";
        MainActivity.noRev = "";
        MainActivity.noPhoto = "";

        MainActivity.scoreColor = "";
        MainActivity.scoreLevel = "";
        MainActivity.scoreLevelTitle = "";
        MainActivity.scorePointsLeft = "";
        MainActivity.scorePointsLeftText = "";

        MainActivity.guest = true;

        // refresh the menu items
        setupMenuItems();

        // This activity is itself registered for "user-logout", so setupMenuItems runs again when
        // the broadcast is delivered, after the direct call above.
        Intent broadCastLogin = new Intent("user-logout");
        LocalBroadcastManager.getInstance(MoreTabActivity.this).sendBroadcast(broadCastLogin);

        // simply logout from Facebook if the user logged in from Facebook.
        // doesn't affect other users who didn't use FB to login
        LoginManager.getInstance().logOut();

        // Opens the login screen on top of this one. This activity is not finished and stays in
        // the back stack.
        Intent mIntent = new Intent(MoreTabActivity.this, LoginActivity.class);
        startActivity(mIntent);
    }

    // no need to wait for it
    private void logout(String[] ids) {
        try {
            // Reads the device id through the application context, from the same "userIDS" file
            // used elsewhere.
            SharedPreferences myPrefs2 = getApplication().getSharedPreferences("userIDS", Context.MODE_PRIVATE);
            String current_udid = myPrefs2.getString("udid", "");

            String postLoc = PhotoFragment.ENDPOINT_APP + "logout_user.php";
            Map<String, String> parms = new HashMap<String, String>();
            parms.put(PhotoFragment.ACTION, "logout");
            // The array order is fixed by doLogOut: index 0 is member_id, 1 is member_uniqID sent
            // as "rq", 2 is email and 3 is key sent as "k".
            parms.put(PhotoFragment.MYMEMBERID, ids[0]);
            parms.put("rq", ids[1]);
            parms.put("email", ids[2]);
            parms.put("k", ids[3]);
            parms.put("device_os", "android");
            parms.put("udid", current_udid);
            parms.put("lang", MainActivity.lang);
            new BasicResponseHandler();
            // The response is not read. Any exception is printed and swallowed, so a failed server
            // logout never affects the local sign-out, which has already happened.
            ServerConnection.sendPostRequest(postLoc, parms);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }


}
