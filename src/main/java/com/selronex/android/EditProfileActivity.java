/*
 * One screen serves two jobs, chosen in onCreate from the "source" extra. In sign-up mode the
 * fields are filled from the intent extras. In profile mode getData() fetches the member's current
 * values, and both modes display them through showProfile(). save() checks the required fields,
 * builds parameters that differ by mode, and posts them to edit_profile.php. A successful reply
 * goes to logIn() for a new account or to saved() for an edit. facebook_user_id and image, set
 * while the screen fills, are read again by save().
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.StatefulView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Source "register" (from LoginActivity, extras email, image, fname, lname, username, mobile,
 * gender, facebook_user_id): creates the account and signs it in as a password login does. Source
 * "profile" (from MoreTabActivity): loads the member's profile and saves it, then broadcasts
 * "update-profile" and returns RESULT_OK.
 */
public class EditProfileActivity extends Activity {

    /**
     * The string keys of a successful login reply that LoginActivity stores in "userIDS".
     */
    private static final String[] LOGIN_KEYS = {"email", "member_id", "member_uniqID", "username", "level", "noRev",
            "noPhoto", "avatar", "fname", "lname", "score_color", "score_level", "score_level_title",
            "score_points_left", "score_points_left_text", "did_view_offers", "did_view_orders", "member_saving",
            "member_saving_subtitle", "k"};

    /**
     * Fixed in onCreate; it decides the title, whether the password field shows, the validation,
     * the request parameters and the success path.
     */
    private boolean register;
    /**
     * An empty facebook_user_id means a password sign-up. image holds the last avatar URL given to
     * showProfile() and is sent on sign-up.
     */
    private String facebook_user_id = "", image = "";
    private EditText username, fname, lname, email, password, mobile;
    private RadioButton male, female;
    private ImageView avatar;
    private StatefulView statefulView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // Calling equals on the literal means a missing "source" extra gives false, which is
        // profile mode.
        register = "register".equals(getIntent().getStringExtra("source"));

        username = (EditText) findViewById(R.id.edit_profile_username);
        fname = (EditText) findViewById(R.id.edit_profile_fname);
        lname = (EditText) findViewById(R.id.edit_profile_lname);
        email = (EditText) findViewById(R.id.edit_profile_email);
        password = (EditText) findViewById(R.id.edit_profile_password);
        mobile = (EditText) findViewById(R.id.edit_profile_mobile);
        male = (RadioButton) findViewById(R.id.edit_profile_male);
        female = (RadioButton) findViewById(R.id.edit_profile_female);
        avatar = (ImageView) findViewById(R.id.edit_profile_avatar);
        statefulView = (StatefulView) findViewById(R.id.statefulView);

        findViewById(R.id.action_bar_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(EditProfileActivity.this);
                onBackPressed();
            }
        });
        findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        ((TextView) findViewById(R.id.action_bar_textview_title))
                .setText(register ? R.string.signup : R.string.edit_profile_title);

        if (register) {
            statefulView.hide();
            facebook_user_id = orEmpty(getIntent().getStringExtra("facebook_user_id"));
            // a Facebook sign-up needs no password
            password.setVisibility(facebook_user_id.equals("") ? View.VISIBLE : View.GONE);
            showProfile(getIntent().getStringExtra("username"), getIntent().getStringExtra("fname"),
                    getIntent().getStringExtra("lname"), getIntent().getStringExtra("email"),
                    getIntent().getStringExtra("mobile"), getIntent().getStringExtra("gender"),
                    getIntent().getStringExtra("image"));
        } else {
            password.setVisibility(View.GONE);
            // The email cannot be edited in profile mode; save() sends the session email, not this
            // field.
            email.setEnabled(false);
            if (Utils.checkInternetConnection(this)) {
                statefulView.showLoading();
                getData();
            } else {
                handleNoNetwork();
            }
        }
    }

    /**
     * Turns a missing extra or value into an empty string, so the fields never show null.
     */
    private static String orEmpty(String extra) {
        return extra == null ? "" : extra;
    }

    private void showProfile(String user, String first, String last, String mail, String phone, String gender,
                             String picture) {
        username.setText(orEmpty(user));
        fname.setText(orEmpty(first));
        lname.setText(orEmpty(last));
        email.setText(orEmpty(mail));
        mobile.setText(orEmpty(phone));
        // Only "m" or "f" checks a button; any other value, null included, leaves both unchecked.
        male.setChecked("m".equals(gender));
        female.setChecked("f".equals(gender));
        image = orEmpty(picture);
        // With an empty URL, Glide is skipped and the avatar keeps the layout's image.
        if (!image.equals("")) {
            Glide.with(this).load(image).into(avatar);
        }
    }

    private String gender() {
        // "-" is sent when neither button is checked.
        return male.isChecked() ? "m" : female.isChecked() ? "f" : "-";
    }

    private void handleNoNetwork() {
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only profile mode reaches the retry view, so retry simply runs getData() again.
                if (Utils.checkInternetConnection(EditProfileActivity.this)) {
                    statefulView.showLoading();
                    getData();
                } else {
                    Toast.makeText(EditProfileActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Loads the signed-in member's current values (profile mode).
     */
    private void getData() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "getUserProfileInfo");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.MEMBERIDRX, MainActivity.member_id);
        VolleyController.getInstance(this).makeRequest(PhotoFragment.ENDPOINT_APP + "get_user_profile_info.php",
                params, "edit_profile", null, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject r) throws JSONException {
                        // Every key is required; getString throws JSONException if the reply lacks
                        // one, before the loading view is hidden.
                        showProfile(r.getString("username"), r.getString("fname"), r.getString("lname"),
                                r.getString("email"), r.getString("mobile"), r.getString("gender"),
                                r.getString("avatar"));
                        statefulView.hide();
                    }

                    @Override
                    public void onError(String error) throws Exception {
                        if (error.equals("no_network")) {
                            // A no_network error replaces the loading view with the retry view and
                            // shows a toast.
                            handleNoNetwork();
                            Toast.makeText(EditProfileActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void save() {
        Utils.hideKeyboard(this);
        String user = username.getText().toString().trim();
        String mail = email.getText().toString().trim();
        String pass = password.getText().toString().trim();
        // Needs a non-empty username and a valid email. A password is needed only in sign-up mode
        // without a Facebook id, so a sign-up with id "123" and an empty password passes.
        if (user.equals("") || !Utils.isEmailValid(mail)
                || (register && facebook_user_id.equals("") && pass.equals(""))) {
            Toast.makeText(this, R.string.fill_required_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Utils.checkInternetConnection(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // Username, names, mobile, gender and language are sent in both modes; the branch below
        // adds the fields for each mode.
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", user);
        params.put("fname", fname.getText().toString().trim());
        params.put("lname", lname.getText().toString().trim());
        params.put("mobile", mobile.getText().toString().trim());
        params.put("gender", gender());
        params.put("lang", MainActivity.lang);
        if (register) {
            params.put(PhotoFragment.ACTION, "register");
            params.put("email", mail);
            params.put("password", pass);
            params.put("facebook_user_id", facebook_user_id);
            params.put("image", image);
        } else {
            params.put(PhotoFragment.ACTION, "edit_profile");
            // Profile edits identify the member through the session id, key and email instead of a
            // password.
            params.put(PhotoFragment.MEMBERIDRX, MainActivity.member_id);
            params.put("k", MainActivity.key);
            params.put("email", MainActivity.email);
        }

        // The loading view covers the form until one of the callbacks hides it.
        statefulView.showLoading();
        VolleyController.getInstance(this).makeRequest(PhotoFragment.ENDPOINT_APP + "edit_profile.php", params,
                "edit_profile", null, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException, MethodNotAllowedException {
                        statefulView.hide();
                        // A failed status shows the server's message in a dialog and keeps the
                        // form open for another try.
                        if (!response.getString("status").equals("success")) {
                            new AlertDialog.Builder(EditProfileActivity.this, R.style.MyDialogTheme)
                                    .setMessage(response.getString("message"))
                                    .setPositiveButton(R.string.ok, null).show();
                        } else if (register) {
                            logIn(response);
                        } else {
                            saved(response);
                        }
                    }

                    @Override
                    public void onError(String error) throws Exception {
                        statefulView.hide();
                        if (error.equals("no_network")) {
                            Toast.makeText(EditProfileActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Stores the new session and fills MainActivity's statics as LoginActivity does after a valid
     * login, then closes this screen and the login screen behind it.
     */
    private void logIn(JSONObject response) throws JSONException, MethodNotAllowedException {
        // Every LOGIN_KEYS string must be present in the reply, and so must the int "user_weight";
        // "total_offers" is optional. commit() writes the values before the statics below are read
        // back.
        SharedPreferences prefs = getSharedPreferences("userIDS", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : LOGIN_KEYS) {
            editor.putString(key, response.getString(key));
        }
        editor.putInt("user_weight", response.getInt("user_weight"));
        if (response.has("total_offers")) {
            editor.putInt("total_offers", response.getInt("total_offers"));
        }
        editor.commit();

        // Keys not written above, such as "password" and "current_country_code", come from
        // whatever "userIDS" already holds, defaulting to "" when absent.
        MainActivity.member_uniqID = prefs.getString("member_uniqID", "");
        MainActivity.member_id = prefs.getString("member_id", "");
        MainActivity.username = prefs.getString("username", "");
        MainActivity.fname = prefs.getString("fname", "");
        MainActivity.lname = prefs.getString("lname", "");
        MainActivity.level = prefs.getString("level", "0");
        MainActivity.email = prefs.getString("email", "");
        MainActivity.password = prefs.getString("password", "");
        MainActivity.countryCode = prefs.getString("current_country_code", "");
        MainActivity.key = prefs.getString("k", "");
        MainActivity.noRev = prefs.getString("noRev", "");
        MainActivity.noPhoto = prefs.getString("noPhoto", "");
        MainActivity.avatar = prefs.getString("avatar", "");
        MainActivity.scoreColor = prefs.getString("score_color", "");
        MainActivity.scoreLevel = prefs.getString("score_level", "");
        MainActivity.scoreLevelTitle = prefs.getString("score_level_title", "");
        MainActivity.scorePointsLeft = prefs.getString("score_points_left", "");
        MainActivity.scorePointsLeftText = prefs.getString("score_points_left_text", "");
        MainActivity.didViewOffers = prefs.getString("did_view_offers", "");
        MainActivity.didViewOrders = prefs.getString("did_view_orders", "");
        MainActivity.memberSaving = prefs.getString("member_saving", "");
        MainActivity.memberSavingSubtitle = prefs.getString("member_saving_subtitle", "");
        // Clearing guest marks the app as signed in for the screens that check MainActivity.
        MainActivity.guest = false;

        Utils.setFreshchatConfig(this);
        // "user-login" is sent first, then "user-signup", both only inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("user-login"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("user-signup"));
        finish();
    }

    /**
     * Keeps the saved names in the session and tells the screens that show them.
     */
    private void saved(JSONObject response) throws JSONException {
        // Only the three name fields are stored locally; mobile and gender stay on the server.
        SharedPreferences.Editor editor = getSharedPreferences("userIDS", MODE_PRIVATE).edit();
        editor.putString("username", response.getString("username"));
        editor.putString("fname", response.getString("fname"));
        editor.putString("lname", response.getString("lname"));
        editor.commit();
        MainActivity.username = response.getString("username");
        MainActivity.fname = response.getString("fname");
        MainActivity.lname = response.getString("lname");

        // Listeners for "update-profile" and the screen that opened this one (through RESULT_OK)
        // both learn of the change.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("update-profile"));
        setResult(RESULT_OK);
        finish();
    }
}
