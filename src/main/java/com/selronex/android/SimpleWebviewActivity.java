package com.selronex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.activity.MainActivity;

import java.io.File;
import java.util.Set;

import org.apache.http.util.EncodingUtils;

public class SimpleWebviewActivity extends Activity  implements  SwipeRefreshLayout.OnRefreshListener{
    private WebView webView;
    private String action;
    private String url;
    private SwipeRefreshLayout swipeView;
    private Bundle webViewBundle;
    private RelativeLayout loading_progressbar_container;
    /**
     * True when the launching Intent carried a "post_data" extra; it is set once in onCreate and
     * read by onRefresh to choose how the page is reloaded.
     */
    private boolean post_data = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_webview);

        url = getIntent().getStringExtra("url");
        action = getIntent().getStringExtra("action");
        // Only the presence of the extra counts, so any value, even false, switches the first load
        // below to a POST.
        if (getIntent().hasExtra("post_data")){
            post_data = true;
        }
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
        // With the header hidden, the refresh container's margins are zeroed so the page fills the
        // freed space; if the layout params are not margin params, the cast throws and the margins
        // are left as they were.
        if (getIntent().hasExtra("hide_action_bar")){
            View action_bar_header = findViewById(R.id.action_bar_header);
            action_bar_header.setVisibility(View.GONE);
            try{
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) swipeView.getLayoutParams();
                p.setMargins(0, 0, 0, 0);
                swipeView.setLayoutParams(p);
            }catch (Exception ex){

            }
        }
        // The menu page gets pinch zoom without the on-screen zoom buttons.
        if (action.equals("company_menu")){
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }
        TextView title = this.findViewById(R.id.action_bar_textview_title);
        // Each known action maps to a title; actions not listed keep the layout's default title
        // and leave pull-to-refresh enabled. For "push", "company_menu" and "webview" the title
        // comes from the "page_title" extra, if present.
        if (action.equals("add_company")){
            title.setText(R.string.title_add_company);
        }else if (action.equals("edit_company")){
            title.setText(R.string.title_edit_company);
        }else if (action.equals("delete_company")){
            title.setText(R.string.title_delete_company);
        }else if (action.equals("terms")){
            title.setText(R.string.terms_of_service);
        }else if (action.equals("support")){
            title.setText(R.string.support);
        }else if (action.equals("faq")){
            title.setText(R.string.faq);
        }else if (action.equals("help_rewards")){
            title.setText(R.string.how_it_works);
        }else if (action.equals("help_orders")){
            title.setText(R.string.how_it_works);
        }else if (action.equals("manage_notifications")){
            title.setText(R.string.manage_notifications);
        }else if (action.equals("selronex_score")){
            swipeView.setEnabled(false); ///not allow refresh on this page
            title.setText(R.string.member_level_and_saving);

        }else if (action.equals("push")){
            if (getIntent().hasExtra("page_title")){
                title.setText(getIntent().getStringExtra("page_title"));
            }

        }else if (action.equals("online_order")){
            title.setText(R.string.make_your_selection);
            swipeView.setEnabled(false); ///not allow refresh on this page
        }else if (action.equals("my_orders")){
            title.setText(R.string.your_orders);
            swipeView.setEnabled(false); ///not allow refresh on this page
        }else if (action.equals("company_menu")){
            if (getIntent().hasExtra("page_title")){
                title.setText(getIntent().getStringExtra("page_title"));
            }
            swipeView.setEnabled(false); ///not allow refresh on this page
        }else if (action.equals("webview")){
            if (getIntent().hasExtra("page_title")){
                title.setText(getIntent().getStringExtra("page_title"));
            }
            swipeView.setEnabled(false); ///not allow refresh on this page
        }else if (action.equals("content_guidelines")){
            title.setText(R.string.content_guidelines_title);
            swipeView.setEnabled(false); ///not allow refresh on this page
        }
        // Every branch of shouldOverrideUrlLoading returns true, so the WebView never follows a
        // link on its own; ordinary web links are loaded explicitly with view.loadUrl, which puts
        // the connectivity check in front of each navigation.
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                if (Utils.checkInternetConnection(SimpleWebviewActivity.this)) {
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
                        // A new screen opens only when both title and url are non-empty;
                        // close_activity is checked separately, so close_activity=1 on its own
                        // just finishes this screen.
                        if (!activity_title.equals("") && !url_to_open.equals("")) {
                            Intent i = new Intent(SimpleWebviewActivity.this, SimpleWebviewActivity.class);
                            i.putExtra("url", url_to_open);
                            i.putExtra("action", "webview");
                            i.putExtra("page_title", activity_title);
                            startActivity(i);
                        }
                        if (close_activity.equals("1")){
                            finish();
                        }

                        return true;

                    }else if (url.contains("selronex://inbox")){
                        Intent i = new Intent(SimpleWebviewActivity.this, PrivateMessageListActivity.class);
                        startActivity(i);

                        return true;
                    }else if (url.contains("selronex://")){
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        startActivity(browserIntent);

                        return true;

                    }else {
                            Uri reference = Uri.parse(url);
                            String scheme = reference.getScheme();

                            // Store links go to an installed store app. When no app handles the
                            // market scheme, the link is rebuilt for the web store: a market link
                            // with host "details" and query "id=abc" becomes the web path
                            // store/apps/details?id=abc.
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
                                    view.loadUrl("http://play.google.com/store/apps/" + packageName + "?" + query);
                                    return true;
                                }
                            }else {
                                view.loadUrl(url);
                            }

                    }
                }else{
                    // When offline, the bundled error page replaces the content, and any running
                    // refresh spinner is stopped so it does not keep spinning.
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
                // On a load error the view first steps back in history if it can, then still loads
                // the bundled error page on top and stops the refresh spinner.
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
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Forces a redraw shortly after the page finishes. The loading overlay from the
                // layout is hidden here, and nothing in this class shows it again.
                webView.postInvalidateDelayed(200);
                // Hide loading mask here!
                loading_progressbar_container.setVisibility(View.GONE);
                if (swipeView.isRefreshing()) {
                    swipeView.setRefreshing(false);
                }

            }
        });
        // The app cache is off and LOAD_NO_CACHE is set below, so every load and refresh goes to
        // the network.
        webView.getSettings().setAppCacheEnabled(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Geolocation is enabled, but each origin must still pass
        // onGeolocationPermissionsShowPrompt below; permission data is kept in the app's private
        // files directory.
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setGeolocationDatabasePath( getFilesDir().getPath() );
        //Setup the WebChromeClient for the WebView
        webView.setWebChromeClient(new WebChromeClient() {

            // Shared upload path. It stores the legacy single-URI callback and creates a public
            // Pictures subfolder if needed. It names a file IMG_<millis>.jpg there as the camera's
            // output target. It then opens a chooser for image content, with camera capture
            // offered as an extra option. The answer comes back in onActivityResult under
            // FILECHOOSER_RESULTCODE.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                try {
                    File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");
                    if (!imageStorageDir.exists()) {
                        imageStorageDir.mkdirs();
                    }
                    File file = new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                    mCapturedImageURI = Uri.fromFile(file);
                    final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
                    startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);

                } catch (Exception e) {
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                        mFilePathCallback = null;
                    }
                    Toast.makeText(getBaseContext(), "Exception:" + e,
                            Toast.LENGTH_LONG).show();
                }
            }

            // Older WebView entry points without @Override; both pass through to the two-argument
            // version, and the capture argument is ignored.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType,
                                        String capture) {
                openFileChooser(uploadMsg, acceptType);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                openFileChooser(null, "");
                return true;
            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                //do nothing

                onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
                return true;
            }

            public void onConsoleMessage(String message, int lineNumber, String sourceID) {

            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Permission is granted only when the requesting origin's host equals the host of
                // this screen's starting url, and it is not remembered (retain is false). Example:
                // with a start url on host a.com, an origin on a.com gets true and one on b.com
                // gets false; a null host on either side denies.
                String host = Uri.parse(origin).getHost();
                boolean allow = host != null && url != null && host.equals(Uri.parse(url).getHost());
                callback.invoke(origin, allow, false);

                Log.i("TEst",    "onGeolocationPermissionsShowPrompt()");
            }

        });
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The POST body fields come from MainActivity's static member values, each passed through
        // encodeParam; the same member id fills both useruid and uid.
        String postData="";
        if (getIntent().hasExtra("post_data")){
            postData = "useruid="+ encodeParam(MainActivity.member_uniqID)
                    +"&uid="+ encodeParam(MainActivity.member_uniqID)
                    +"&t="+encodeParam(MainActivity.key)
                    +"&email="+encodeParam(MainActivity.email)
                    +"&lang="+encodeParam(MainActivity.lang)
                    +"&country_code="+ encodeParam(MainActivity.countryCode);
            // Only this first load is a POST; links followed later through
            // shouldOverrideUrlLoading are loaded with loadUrl.
            webView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
        }else{
            webView.loadUrl(url);

        }
    }
    /**
     * Request code used both to launch the chooser and to recognise its answer in
     * onActivityResult; the two must match.
     */
    private static final int FILECHOOSER_RESULTCODE = 2888;
    /**
     * Pending upload callbacks: mUploadMessage for the legacy openFileChooser path and
     * mFilePathCallback for onShowFileChooser; onActivityResult answers and then clears both.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;

    static String encodeParam(Object value) {
        return Uri.encode(String.valueOf(value), "@");
    }
    public Uri imageUri;

    /**
     * Where the camera was told to write its picture; used as the result when the returned Intent
     * carries no data URI.
     */
    private Uri mCapturedImageURI = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // A chooser result is ignored when no upload callback is waiting.
            if (null == mUploadMessage && null == mFilePathCallback)
                return;
            Uri result = null;
            // A cancelled pick leaves result null, and null is still delivered so the page's input
            // is released. A successful pick uses the returned data URI if there is one, otherwise
            // the camera file.
            if (resultCode == RESULT_OK) {
                try {
                    result = (intent == null || intent.getData() == null) ? mCapturedImageURI : intent.getData();
                } catch (Exception e) {
                }
            }
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
            }
            if (mFilePathCallback != null) {
                // The array callback receives null, not an empty array, when nothing was chosen.
                mFilePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            }
            // Both callbacks are cleared so a later result cannot answer an old request a second
            // time.
            mUploadMessage = null;
            mFilePathCallback = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // save the state of the WebView when the app is paused
        webViewBundle = new Bundle();
        webView.saveState(webViewBundle);
    }

    @Override
    public void onBackPressed() {
        // When online, back walks the WebView history first and leaves the screen only at the
        // start of that history; when offline, it always leaves the screen at once.
        if (Utils.checkInternetConnection(SimpleWebviewActivity.this)) {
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
        // A page that started as a POST is reloaded through page script with location.reload(true)
        // rather than WebView.reload(); other pages use the plain reload. In either case
        // onPageFinished or an error path stops the spinner.
        if (post_data) {
            webView.loadUrl("javascript:window.location.reload( true )");
        }else{
            webView.reload();
        }
    }
}
