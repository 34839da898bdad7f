/*
 * Shows the app's About screen with the installed version and buttons that open support, privacy
 * and terms pages in SimpleWebviewActivity, compose an email, or ask the server whether a newer
 * version exists. onCreate wires the buttons to this activity as one shared click listener, and
 * onClick dispatches on the clicked view's id. The version stored in onCreate is sent later by
 * checkForUpdate, which posts through VolleyController and answers with a dialog built in its
 * callback. The page URLs are assembled from session values held in static fields of MainActivity.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click listener itself, so every button registered in onCreate lands in the single
 * onClick switch.
 */
public class AboutActivity extends Activity implements View.OnClickListener {

    /**
     * Installed version name, set in onCreate and sent as app_version by checkForUpdate; it stays
     * null if the package lookup fails.
     */
    private String version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ImageView back = (ImageView) findViewById(R.id.action_bar_button_back);
        ImageView logo = (ImageView) findViewById(R.id.nav_logo);
        // The logo is hidden so only the back arrow and this screen's title show in the bar.
        logo.setVisibility(View.GONE);
        TextView mytitle = (TextView) findViewById(R.id.action_bar_textview_title);
        mytitle.setText(R.string.title_activity_about);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow behaves like the system back key.
                onBackPressed();
            }
        });

        TextView support = (TextView) findViewById(R.id.support_button);
        support.setOnClickListener(this);

        TextView privacy_policy = (TextView) findViewById(R.id.privacy_policy_button);
        privacy_policy.setOnClickListener(this);

        TextView terms_of_services = (TextView) findViewById(R.id.terms_of_services_button);
        terms_of_services.setOnClickListener(this);

        TextView contact_us_button = (TextView) findViewById(R.id.contact_us_button);
        contact_us_button.setOnClickListener(this);

        TextView write_us_review_button = (TextView) findViewById(R.id.write_us_review_button);
        write_us_review_button.setVisibility(View.GONE);

        Button check_for_update_button = (Button) findViewById(R.id.check_for_update_button);
        check_for_update_button.setOnClickListener(this);

        TextView version_textview = (TextView) findViewById(R.id.version);
        try {
            // Flag 0 requests no extra PackageInfo data, since only versionName is needed.
            this.version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version_textview.setText("Version " + this.version);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the label keeps its layout text and version stays null.
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // The case labels need the R.id values to be compile-time constants, which holds for an
        // application module's R class.
        switch (v.getId()) {
            case R.id.check_for_update_button:
                // The update check needs the network, so without a connection only a short toast
                // appears and no request is made.
                if (Utils.checkInternetConnection(this)) {
                    checkForUpdate();
                } else {
                    Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.contact_us_button:
                // ACTION_SENDTO with a mailto Uri lets only email apps handle the intent, and the
                // chooser lets the user pick one each time.
                Intent contactus_intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "contact@mail.example", null));
                contactus_intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
                        R.string.contact_us_subject));
                startActivity(Intent.createChooser(contactus_intent, "Send email..."));
                break;
            case R.id.privacy_policy_button:
                Intent privacy_policy_intent = new Intent(this, SimpleWebviewActivity.class);
                privacy_policy_intent.putExtra("url",
                        PhotoFragment.ENDPOINT + "privacy?webview&uid=" + MainActivity.member_uniqID + "&t="
                                + MainActivity.key + "&email=" + Uri.encode(MainActivity.email, "@") + "&lang=" + MainActivity.lang);
                privacy_policy_intent.putExtra("action", "privacy");
                startActivity(privacy_policy_intent);
                break;
            case R.id.support_button:
                Intent support_intent = new Intent(this, SimpleWebviewActivity.class);
                // Same query layout as the privacy page; only the path and the action extra
                // differ.
                support_intent.putExtra("url",
                        PhotoFragment.ENDPOINT + "support?webview&uid=" + MainActivity.member_uniqID + "&t="
                                + MainActivity.key + "&email=" + Uri.encode(MainActivity.email, "@") + "&lang=" + MainActivity.lang);
                support_intent.putExtra("action", "support");
                startActivity(support_intent);
                break;
            case R.id.terms_of_services_button:
                Intent terms_of_services_intent = new Intent(this, SimpleWebviewActivity.class);
                // Same query layout again, with the terms path and action.
                terms_of_services_intent.putExtra("url",
                        PhotoFragment.ENDPOINT + "terms?webview&uid=" + MainActivity.member_uniqID + "&t="
                                + MainActivity.key + "&email=" + Uri.encode(MainActivity.email, "@") + "&lang=" + MainActivity.lang);
                terms_of_services_intent.putExtra("action", "terms");
                startActivity(terms_of_services_intent);
                break;
            case R.id.write_us_review_button:
                String appPackageName = getPackageName();
                try {
                    // Tries the store app's market scheme first; if no app handles it, the
                    // ActivityNotFoundException falls back to the store's web page in a browser.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
            default:
                break;
        }

    }

    private void checkForUpdate() {

        // Posts the action name, the member id and the current version, so the server decides
        // whether an update is needed.
        final String url = PhotoFragment.ENDPOINT_APP + "check_app_version.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "check_app_version");
        params.put(PhotoFragment.MEMBERIDRX, MainActivity.member_id);
        params.put("app_version", this.version);

        VolleyCallback callback = new VolleyCallback() {

            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                // A reply that arrives after the user has left shows no dialog on the closed screen.
                if (isFinishing()) {
                    return;
                }

                // getString throws JSONException when message or need_to_update is missing, and
                // onSuccess passes it to its caller without showing any dialog.
                String message = response.getString("message");

                // Only the exact text "true" means an update is needed; Android's getString turns
                // a JSON boolean true into that same text, and any other value shows the
                // up-to-date dialog.
                if (response.getString("need_to_update").equals("true")) {
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(AboutActivity.this, R.style.MyDialogTheme);
                    alt_bld.setTitle("Check For Update"); // title
                    // Not cancelable, so the user must choose Update or Cancel rather than tap
                    // outside or press back.
                    alt_bld.setMessage(message).setCancelable(false)
                            .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    // open the store page for this app
                                    final String appPackageName = getPackageName();
                                    try {
                                        // Same market-then-web fallback as the review button in
                                        // onClick.
                                        AboutActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        AboutActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id="
                                                        + appPackageName)));
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = alt_bld.create();
                    alert.show();

                } else {

                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(AboutActivity.this, R.style.MyDialogTheme);
                    alt_bld.setTitle(getResources().getString(R.string.check_for_update)); // title
                    // This dialog only informs, so tapping outside or pressing back dismisses it.
                    alt_bld.setMessage(message).setCancelable(true)
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = alt_bld.create();
                    alert.show();
                }

            }

            @Override
            public void onError(String message) throws Exception {
                // Only the no_network error is reported to the user; any other error message
                // leaves the screen unchanged.
                if (message.equals("no_network"))
                    Toast.makeText(AboutActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        };

        // Sends the request through the shared VolleyController instance; the reply arrives later
        // in the callback above, after onClick has returned.
        VolleyController.getInstance(this).makeRequest(url, params, "check_update", null, callback);

    }

}
