package com.selronex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.activity.MainActivity;

import java.util.Set;

import org.apache.http.util.EncodingUtils;

public class SimpleWebviewCinemaActivity extends Activity  implements  SwipeRefreshLayout.OnRefreshListener{
    private WebView webView;
    private String action;
    private String url;
    private SwipeRefreshLayout swipeView;
    private Bundle webViewBundle;
    private RelativeLayout loading_progressbar_container;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_webview);

        url = getIntent().getStringExtra("url");
        action = getIntent().getStringExtra("action");

        webView = this.findViewById(R.id.webview);
        ImageView back = this.findViewById(R.id.action_bar_button_back);
        loading_progressbar_container = this.findViewById(R.id.loading_progressbar_container);
        ImageView nav_logo = this.findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);
        swipeView = findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // The menu page gets pinch zoom without the on-screen zoom buttons.
        if (action.equals("company_menu")){
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }
        TextView title = this.findViewById(R.id.action_bar_textview_title);
        // Only the "webview" action sets a title, taken from the "page_title" extra when present;
        // every other action keeps the layout's default title, and refresh stays enabled for all
        // of them.
        if (action.equals("webview")){
            if (getIntent().hasExtra("page_title")){
                title.setText(getIntent().getStringExtra("page_title"));
            }
            swipeView.setEnabled(true); ///allow refresh on this page
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Every HTTP auth challenge, whatever its host or realm, is answered with the same
                // fixed user name and password.
                handler.proceed("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                if (Utils.checkInternetConnection(SimpleWebviewCinemaActivity.this)) {
                    System.out.println(url);
                    if (url.contains("selronex://webview")) {
                        Uri uri = Uri.parse(url);
                        Set<String> paramNames = uri.getQueryParameterNames();
                        String activity_title = "";
                        String url_to_open = "";
                        String close_activity = "";
                        for (String param : paramNames) {
                            String value = uri.getQueryParameter(param);
                            if (param.equals("activity_title")) {
                                activity_title = value;
                            } else if (param.equals("url")) {
                                url_to_open = value;
                            } else if (param.equals("close_activity")) {
                                close_activity = value;
                            }

                        }
                        // A new screen needs both a title and a url; close_activity=1 finishes
                        // this screen whether or not a new one opened.
                        if (!activity_title.equals("") && !url_to_open.equals("")) {
                            Intent i = new Intent(SimpleWebviewCinemaActivity.this, SimpleWebviewCinemaActivity.class);
                            i.putExtra("url", url_to_open);
                            i.putExtra("action", "webview");
                            i.putExtra("page_title", activity_title);
                            startActivity(i);
                        }
                        if (close_activity.equals("1")){
                            finish();
                        }

                        return true;

                    }if (url.contains("selronex://")){
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        startActivity(browserIntent);

                        return true;

                    }else {
                        Uri reference = Uri.parse(url);
                        String scheme = reference.getScheme();
                        // Order matters: market links first, then share_text, ticket and
                        // external-site links, and anything else is loaded in this view.
                        if (scheme.equals("market")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                Activity host = (Activity) view.getContext();
                                host.startActivity(intent);
                                return true;

                            } catch (ActivityNotFoundException anfe) {
                                //if google play is not installed , open url in browser
                                Uri apkURI = Uri.parse(url);
                                String packageName = apkURI.getHost();
                                String query = apkURI.getQuery();
                                // Fallback when no store app handles the market link: its host and
                                // query are reused as the web store path, so host "details" with
                                // query "id=abc" gives store/apps/details?id=abc.
                                view.loadUrl("http://play.google.com/store/apps/" + packageName + "?" + query);
                                return true;
                            }
                        } else if (url.contains("share_text")) {
                            System.out.println("return true");
                            return true;
                        } else if (url.contains("&BHCbuyTicket")) {

                            // The marker is removed before the link is handed to an outside app.
                            // Example: a link ending in ?film=5&BHCbuyTicket opens as ?film=5.
                            String check_url_without_tag = url.replace("&BHCbuyTicket", "");
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(check_url_without_tag));
                            startActivity(intent);
                        } else if (url.contains("imdb.com")) {

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);

                        } else {

                            view.loadUrl(url);
                        }
                    }
                }else{
                    // When offline, the bundled error page replaces the content and any running
                    // refresh spinner is stopped.
                    webView.loadUrl("file:///android_asset/error.html");
                    Toast.makeText(getBaseContext(), R.string.no_network,
                            Toast.LENGTH_LONG).show();
                    if (swipeView.isRefreshing()) {
                        swipeView.setRefreshing(false);
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the view first steps back in history if it can, then loads the
                // bundled error page anyway and stops the spinner.
                if (view.canGoBack()) {
                    view.goBack();
                }
                if (swipeView.isRefreshing()) {
                    swipeView.setRefreshing(false);
                }
                webView.loadUrl("file:///android_asset/error.html");
                Toast.makeText(getBaseContext(), R.string.no_network,
                        Toast.LENGTH_LONG).show();

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Forces a redraw shortly after the page finishes, hides the loading overlay, and
                // clears the refresh spinner on every finished page.
                webView.postInvalidateDelayed(200);
                // Hide loading mask here!
                loading_progressbar_container.setVisibility(View.GONE);
                swipeView.setRefreshing(false);
            }
        });
        webView.getSettings().setAppCacheEnabled(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Page scripts see this object as window.Android; of its methods, only those annotated
        // @JavascriptInterface (here showShare) can be called.
        webView.addJavascriptInterface(new WebAppInterface(getApplicationContext()), "Android");
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Every load posts source=selronex_android along with the member id, language and country
        // code, each percent-encoded by the shared encodeParam; the body is converted to bytes as
        // UTF-8.
        String postData = "source=selronex_android" +
                "&useruid="+ SimpleWebviewActivity.encodeParam(MainActivity.member_uniqID) +
                "&lang="+SimpleWebviewActivity.encodeParam(MainActivity.lang) +
                "&country_code="+ SimpleWebviewActivity.encodeParam(MainActivity.countryCode);
        webView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));

    }

    @Override
    public void onPause() {
        super.onPause();
        // save the state of the WebView when the app is paused
        webViewBundle = new Bundle();
        // Each pause replaces the bundle with the WebView's current back-forward state.
        webView.saveState(webViewBundle);
    }

    @Override
    public void onBackPressed() {
        // When online, back walks the WebView history first and leaves the screen only at its
        // start; when offline, it always leaves at once.
        if (Utils.checkInternetConnection(SimpleWebviewCinemaActivity.this)) {
            if (webView.canGoBack()) {
                webView.goBack();
                webView.postInvalidateDelayed(200);
            } else {
                super.onBackPressed();
            }
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh() {
        swipeView.setRefreshing(true);
        // Refresh always reloads through page script, since every page here starts as a POST.
        webView.loadUrl("javascript:window.location.reload( true )");

    }
    /**
     * Bridge object for page scripts. It is a non-static inner class, so showShare starts its
     * intent through the enclosing activity's startActivity, not through the stored context.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Open a share dialog with text from the web page */
        @JavascriptInterface
        public void showShare(String text) {


            // Builds a plain-text ACTION_SEND carrying the page's text and starts it directly,
            // without a chooser wrapper.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

        }
    }
}
