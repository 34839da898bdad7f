/*
 * Shows a full-screen update page from the server in a WebView, passing the member id and unique
 * id as query parameters. A "skip" button closes the screen through onBackPressed unless the
 * intent's show_force_update_skip extra is present and not "true". Links with the market scheme
 * open in an external app, with a Play Store web URL as fallback. Other links load inside the
 * WebView behind a progress overlay, or raise a dialog when offline. Load errors replace the page
 * with a bundled error page.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selronex.android.activity.MainActivity;

import java.util.Locale;

public class ForceUpdateActivity extends Activity {

    private WebView webView;
    private RelativeLayout loading_progressbar_container;
    private Button action_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_webview);
        webView = (WebView) findViewById(R.id.webview);
        ImageView action_bar_button_back = (ImageView) findViewById(R.id.action_bar_button_back);
        action_bar_button_back.setVisibility(View.GONE);
        loading_progressbar_container = (RelativeLayout) findViewById(R.id.loading_progressbar_container);
        action_button = (Button) findViewById(R.id.action_button);
        // Skip is visible by default. It is hidden only when the extra exists and holds something
        // other than "true".
        action_button.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams lp_text = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        action_button.setLayoutParams(lp_text);
        action_button.setTextSize(12);
        action_button.setTypeface(action_button.getTypeface(), Typeface.BOLD);
        action_button.setTextColor(getResources().getColor(R.color.white));
        action_button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        action_button.setText(getResources().getString(R.string.skip).toUpperCase(Locale.ENGLISH));
        if (getIntent().hasExtra("show_force_update_skip")) {
            if (getIntent().getStringExtra("show_force_update_skip").equals("true")) {
                action_button.setVisibility(View.VISIBLE);
            } else {
                action_button.setVisibility(View.GONE);
            }
        }
        action_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Skip goes through onBackPressed, the same path as the back key.
                onBackPressed();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Utils.checkInternetConnection(ForceUpdateActivity.this)) {
                    final Uri uri = Uri.parse(url);
                    // Market links go to whatever app handles ACTION_VIEW for that URI, normally a
                    // store app.
                    if (uri.getScheme().equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            ((Activity) view.getContext()).startActivity(intent);
                            return true;

                        } catch (ActivityNotFoundException anfe) {
                            Uri playStoreUri = Uri.parse(url);
                            view.loadUrl("http://play.google.com/store/apps/" + playStoreUri.getHost() + "?" + playStoreUri.getQuery());
                            return true;
                        }
                    }
                    view.loadUrl(url);
                    // The overlay shown here is hidden again by onPageFinished.
                    loading_progressbar_container.setVisibility(View.VISIBLE);
                } else {
                    // Offline taps load nothing and only show a cancelable dialog.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ForceUpdateActivity.this, R.style.MyDialogTheme);
                    alertDialogBuilder.setMessage("No Internet Connection");
                    alertDialogBuilder.setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // on pressing cancel button
                            dialog.cancel();
                        }
                    });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Goes back one page, then loads the bundled error page on top, whatever the error
                // code.
                if (view.canGoBack()) {
                    view.goBack();
                }

                webView.loadUrl("file:///android_asset/error.html");
                Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loading_progressbar_container.setVisibility(View.GONE);
            }
        });

        // JavaScript is enabled because the server page is loaded as an interactive page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Initial request: rm carries the member id and rq the member unique id, both read from
        // MainActivity's static fields.
        webView.loadUrl(PhotoFragment.ENDPOINT_APP + "force_update.php?from=app&rm=" + MainActivity.member_id + "&rq=" + MainActivity.member_uniqID);
    }

}
