/*
 * Shows the signed-in user's loyalty rewards as a web page in a WebView. The page is fetched by a
 * form POST carrying the member's id, key, email, language, country and a one-off location fix.
 * Guests see an empty-state panel with a login button instead. Links in the page that contain a
 * selronex marker are intercepted and opened as native screens: other web pages, alerts, points
 * history, a company page, the scan camera, or a confirm-then-scan reward redemption. Local
 * broadcasts for login, logout and refresh switch between the two states or reload the page while
 * the view exists.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.MyPointsHistoryActivity;
import com.selronex.android.qr.QRCameraActivity;
import com.selronex.ui.StatefulView;

import org.apache.http.util.EncodingUtils;

import java.util.Iterator;
import java.util.Set;

/**
 * Acts as its own pull-to-refresh listener, so the swipe gesture and the refreshRewardActivity
 * broadcast both end in onRefresh.
 */
public class MyRewardsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Host activity, captured in onCreateView before the WebView client, listeners and receivers
     * are set up, all of which use it.
     */
    private Activity act;
    private View myFragmentView;
    private WebView webView;
    private Bundle webViewBundle;

    private SwipeRefreshLayout swipeView;
    boolean all_loaded = false;
    boolean flag_loading;
    boolean is_refreshing = false;

    private RelativeLayout loading_progressbar_container;

    private StatefulView statefulView;
    private LinearLayout empty_post;
    private TextView empty_state_view_title, empty_state_view_subtitle;
    private Button empty_state_view_button_2;

    private BroadcastReceiver userLogin;
    private BroadcastReceiver userLogout;

    private GPSTracker gps;
    /**
     * These stay 0 unless the single GPS reading in onCreateView gives a non-zero latitude. They
     * are posted as they are, so a missing fix is sent as lat=0.0&lng=0.0.
     */
    private double userlat = 0;
    private double userlng = 0;

    /**
     * Read from the fragment arguments. When comp_id is non-empty, loadUrl adds it to the request
     * body; otherwise nothing is added.
     */
    private String comp_id = "";
    private String uniqid = "";

    /**
     * Kept between the reward_scan link and its dialog. offer_item and quantity only feed the
     * dialog text, while the Continue button passes the other three to the camera screen.
     */
    private String redeem_comp_id = "", b_ac_id = "", offer_uid = "", offer_item = "", quantity = "";

    /**
     * The login and logout receivers are built here but registered only in onCreateView, after act
     * is set. Both post their UI changes to the main thread through act.
     */
    public MyRewardsFragment() {
        this.userLogin = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyRewardsFragment.this.act.runOnUiThread(new Runnable() {
                    public void run() {
                        // Undoes what the logout receiver and the guest branch of onCreateView
                        // changed: the login button is hidden, the title and default subtitle
                        // return, and the pull-to-refresh container is shown again.
                        empty_state_view_button_2.setVisibility(View.GONE);
                        empty_state_view_title.setText(getResources().getString(R.string.nothing_here_yet));
                        empty_state_view_title.setVisibility(View.VISIBLE);
                        empty_state_view_subtitle.setText(getResources().getString(R.string.my_rewards_activity_empty_text));
                        swipeView.setVisibility(View.VISIBLE);
                        empty_post.setVisibility(View.GONE);
                        // With no connection nothing is fetched, and the WebView keeps whatever it
                        // showed before.
                        if (Utils.checkInternetConnection(getActivity())){
                            loadUrl();
                        }
                    }
                });
            }
        };
        this.userLogout = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyRewardsFragment.this.act.runOnUiThread(new Runnable() {
                    public void run() {
                        // Matches the guest branch of onCreateView, and also hides the
                        // pull-to-refresh container that the guest branch never showed.
                        swipeView.setVisibility(View.GONE);
                        empty_post.setVisibility(View.VISIBLE);
                        // String.replace swaps every "%s" for the loyalty_points text. For
                        // example, "Log in to view your %s" becomes that sentence with the points
                        // wording in place of %s.
                        empty_state_view_subtitle.setText(getResources().getString(R.string.login_or_signup_to_view).replace("%s", getResources().getString(R.string.loyalty_points)));
                        empty_state_view_title.setVisibility(View.GONE);
                        empty_state_view_button_2.setText(getResources().getString(R.string.login_or_signup));
                        empty_state_view_button_2.setVisibility(View.VISIBLE);
                        empty_state_view_button_2.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent i = new Intent(MyRewardsFragment.this.act, LoginActivity.class);
                                startActivity(i);
                            }
                        });
                    }
                });
            }
        };
    }

    /**
     * Lets other screens ask for a reload by sending "refreshRewardActivity". The broadcast is
     * ignored while offline, so it never raises the no-network toast that onRefresh would show.
     */
    private BroadcastReceiver refreshRewardActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.checkInternetConnection(getActivity())) {
                MyRewardsFragment.this.act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRefresh();
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.myFragmentView = inflater.inflate(R.layout.fragment_webview, container, false);

        // Mirror the layout for right-to-left Arabic
        if(MainActivity.lang.equals("ar") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            myFragmentView.setRotationY(180);
        }

        // getArguments() must be non-null here, so the fragment needs an arguments Bundle even
        // when no company is given. uniqid is read only when comp_id is present.
        if (getArguments().containsKey("comp_id")) {
            comp_id = getArguments().getString("comp_id", "");
            uniqid = getArguments().getString("uniqid", "");
        }

        act = getActivity();

        // Takes one location reading and stops the tracker at once in both branches. The
        // coordinates therefore stay fixed for this view's lifetime, including refreshes and
        // logins. A latitude of exactly 0 counts as no fix.
        gps = new GPSTracker(getActivity());
        if (gps.canGetLocation()) {
            if (gps.getLatitude() != 0) {
                userlat = gps.getLatitude();
                userlng = gps.getLongitude();
            }
            gps.stopUsingGPS();
            gps = null;
        } else {
            gps.stopUsingGPS();
            gps = null;
        }

        statefulView = (StatefulView) myFragmentView.findViewById(R.id.statefulView);
        // Stays hidden until loadUrl shows loading or handleNoNetwork shows the retry state.
        statefulView.hide();

        this.webView = (WebView) myFragmentView.findViewById(R.id.webview);
        this.loading_progressbar_container = (RelativeLayout) myFragmentView.findViewById(R.id.loading_progressbar_container);

        // Every path of shouldOverrideUrlLoading returns true, so the WebView never follows a link
        // by itself. Ordinary links are loaded again through loadUrl(String), a GET, not the POST
        // used for the first page.
        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                // Offline, any tapped link replaces the page with the bundled error page instead
                // of being followed.
                if (Utils.checkInternetConnection(act)) {
                    // Matching uses contains, so the marker can appear anywhere in the URL, and
                    // the first branch that matches wins.
                    if (url.contains("selronex://webview")) {
                        Uri uri = Uri.parse(url);
                        String activity_title = "";
                        String page_url = "";
                        String close_activity = "";
                        // A parameter missing from the link leaves its local empty. If a name
                        // repeats, getQueryParameter returns its first value.
                        Set<String> args = uri.getQueryParameterNames();
                        Iterator<String> temp = args.iterator();
                        while (temp.hasNext()) {
                            String para_name = temp.next();
                            String para_value = uri.getQueryParameter(para_name);
                            if (para_name.equals("activity_title")) {
                                activity_title = para_value;
                            } else if (para_name.equals("url")) {
                                page_url = para_value;
                            } else if (para_name.equals("close_activity")) {
                                close_activity = para_value;
                            }
                        }
                        // Both a title and a url are required. Without them the link is consumed
                        // without opening anything.
                        if (!activity_title.equals("") && !page_url.equals("")) {
                            Intent i = new Intent(act, SimpleWebviewActivity.class);
                            i.putExtra("url", page_url);
                            i.putExtra("action", "webview");
                            i.putExtra("page_title", activity_title);
                            startActivity(i);
                        }
                        return true;
                    } else if (url.contains("selronex://alert")) {
                        Uri uri = Uri.parse(url);
                        String message = "";
                        Set<String> args = uri.getQueryParameterNames();
                        Iterator<String> temp = args.iterator();
                        while (temp.hasNext()) {
                            String para_name = temp.next();
                            String para_value = uri.getQueryParameter(para_name);
                            if (para_name.equals("message")) {
                                message = para_value;
                            }
                        }
                        // The dialog cannot be cancelled, so it closes only through OK. The empty
                        // listener relies on the dialog dismissing itself when a button is
                        // pressed. A link without a message shows an empty dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme);
                        builder.setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(act.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        return true;
                    } else if (url.contains("selronex://scan_history")) {
                        // For guests, this link and the other account links (level, scan,
                        // reward_scan) open the login screen instead.
                        if (Utils.isGuest()) {
                            Intent i = new Intent(act, LoginActivity.class);
                            startActivity(i);
                        } else {
                            Intent i = new Intent(act, MyPointsHistoryActivity.class);
                            // The literal "all" is sent for both ids, not this fragment's own
                            // comp_id or uniqid.
                            i.putExtra("comp_id", "all");
                            i.putExtra("uniqid", "all");
                            act.startActivity(i);
                        }
                        return true;
                    } else if (url.contains("selronex://biz")) {
                        // These locals shadow the fields of the same names, so opening a company
                        // from a link leaves this fragment's comp_id and uniqid unchanged. The cd
                        // and cu parameters map to comp_id and uniqid, and missing ones are sent
                        // as empty strings.
                        String uniqid = "";
                        String comp_id = "";
                        Uri uri = Uri.parse(url);
                        Set<String> args = uri.getQueryParameterNames();
                        Iterator<String> temp = args.iterator();
                        while (temp.hasNext()) {
                            String para_name = temp.next();
                            String para_value = uri.getQueryParameter(para_name);
                            if (para_name.equals("cd")) {
                                comp_id = para_value;
                            } else if (para_name.equals("cu")) {
                                uniqid = para_value;
                            }
                        }
                        Intent i = new Intent(act, CompanyActivity.class);
                        i.putExtra("uniqid", uniqid);
                        i.putExtra("comp_id", comp_id);
                        startActivity(i);
                        return true;
                    } else if (url.contains("selronex://level")) {
                        if (Utils.isGuest()) {
                            Intent i = new Intent(act, LoginActivity.class);
                            startActivity(i);
                        } else {
                            // Opens a fixed statistics page in SimpleWebviewActivity; the action
                            // and post_data extras are left for that activity to interpret.
                            Intent i = new Intent(act, SimpleWebviewActivity.class);
                            i.putExtra("url", "https://portal.example/web/user/statistics");
                            i.putExtra("action", "selronex_score");
                            i.putExtra("post_data", "1");
                            startActivity(i);
                        }
                        return true;
                    } else if (url.contains("selronex://scan")) {
                        if (Utils.isGuest()) {
                            Intent i = new Intent(act, LoginActivity.class);
                            startActivity(i);
                        } else {
                            Intent i = new Intent(act, QRCameraActivity.class);
                            act.startActivity(i);
                        }
                        return true;
                    } else if (url.contains("selronex://reward_scan")) {
                        if (Utils.isGuest()) {
                            Intent i = new Intent(act, LoginActivity.class);
                            startActivity(i);
                        } else {
                            redeem_comp_id = ""; b_ac_id = ""; offer_uid = ""; offer_item = ""; quantity = "";
                            Uri uri = Uri.parse(url);
                            Set<String> args = uri.getQueryParameterNames();
                            Iterator<String> temp = args.iterator();
                            while (temp.hasNext()) {
                                String para_name = temp.next();
                                String para_value = uri.getQueryParameter(para_name);
                                if (para_name.equals("cd")) {
                                    // These are fields, not locals, so the dialog's button
                                    // listener can read them after this method returns. They are
                                    // reset before each link is read, so a parameter missing from
                                    // a link stays empty.
                                    redeem_comp_id = para_value;
                                } else if (para_name.equals("b_ac_id")) {
                                    b_ac_id = para_value;
                                } else if (para_name.equals("offer_uid")) {
                                    offer_uid = para_value;
                                } else if (para_name.equals("offer_item")) {
                                    offer_item = para_value;
                                } else if (para_name.equals("quantity")) {
                                    quantity = para_value;
                                }
                            }
                            // Example: offer_item "Coffee" and quantity "50" turn %s into "Coffee"
                            // and %x into "50 " plus the points word, followed by two line
                            // separators and the second message part.
                            String message = act.getResources().getString(R.string.confirm_redemption_message_p1).replace("%s", offer_item).replace("%x", quantity + " " + act.getResources().getString(R.string.points)) + System.getProperty("line.separator") + System.getProperty("line.separator") + act.getResources().getString(R.string.confirm_redemption_message_p2);
                            AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme);
                            builder
                                    .setTitle(R.string.confirm_redemption)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(act, QRCameraActivity.class);
                                            i.putExtra("comp_id", redeem_comp_id);
                                            i.putExtra("offer_uid", offer_uid);
                                            i.putExtra("b_ac_id", b_ac_id);
                                            i.putExtra("show_skip_button", false);
                                            i.putExtra("reward_scan", true);
                                            act.startActivity(i);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        }
                        return true;
                    } else {
                        Uri uri = Uri.parse(url);
                        if (uri.getScheme().equals("market")) {
                            try {
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.setData(Uri.parse(url));
                                ((Activity) webView.getContext()).startActivity(intent);
                                return true;
                            } catch (ActivityNotFoundException e) {
                                Uri uri2 = Uri.parse(url);
                                webView.loadUrl("http://play.google.com/store/apps/" + uri2.getHost() + "?" + uri2.getQuery());
                                return true;
                            }
                        } else {
                            webView.loadUrl(url);
                            return true;
                        }
                    }
                } else {
                    MyRewardsFragment.this.webView.loadUrl("file:///android_asset/error.html");
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // Steps back in history when it can, clears the spinner and loading state, then
                // shows the bundled error page and a toast.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                statefulView.hide();
                swipeView.setRefreshing(false);
                MyRewardsFragment.this.webView.loadUrl("file:///android_asset/error.html");
                Toast.makeText(act, R.string.no_network, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                // Clears every loading indicator, both after the first POST and after a
                // pull-to-refresh reload. postInvalidateDelayed asks for one more redraw 300 ms
                // later.
                swipeView.setRefreshing(false);
                webView.postInvalidateDelayed(300L);
                loading_progressbar_container.setVisibility(View.GONE);
                statefulView.hide();
            }
        });

        // With the app cache off and LOAD_NO_CACHE, every load goes to the network. JavaScript is
        // needed at least for the javascript: reload that onRefresh uses.
        this.webView.getSettings().setAppCacheEnabled(false);
        this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.requestFocus(View.FOCUS_DOWN);

        // Sets up the empty-state panel with the signed-in texts by default; the guest branch
        // below and the logout receiver override them.
        this.empty_post = (LinearLayout) this.myFragmentView.findViewById(R.id.layout_empty_state);
        this.empty_state_view_title = (TextView) this.empty_post.findViewById(R.id.empty_state_view_title);
        this.empty_state_view_title.setText(this.getResources().getString(R.string.nothing_here_yet));
        this.empty_state_view_subtitle = (TextView) this.empty_post.findViewById(R.id.empty_state_view_subtitle);
        this.empty_state_view_subtitle.setVisibility(View.VISIBLE);
        this.empty_state_view_subtitle.setText(this.getResources().getString(R.string.my_rewards_activity_empty_text));
        this.empty_state_view_button_2 = (Button) this.empty_post.findViewById(R.id.empty_state_view_button_2);
        ImageView empty_state_view_image = (ImageView) this.empty_post.findViewById(R.id.empty_state_view_image);
        empty_state_view_image.setImageResource(R.drawable.empty_state_checkin);

        swipeView = (SwipeRefreshLayout) myFragmentView.findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);

        flag_loading = true;

        // Guests never trigger a fetch here. The page is first loaded by the userLogin receiver
        // once a login broadcast arrives.
        if (Utils.isGuest()) {
            statefulView.hide();
            empty_post.setVisibility(View.VISIBLE);
            empty_state_view_subtitle.setText(getResources().getString(R.string.login_or_signup_to_view).replace("%s", getResources().getString(R.string.loyalty_points)));
            empty_state_view_button_2.setText(getResources().getString(R.string.login_or_signup));
            empty_state_view_title.setVisibility(View.GONE);
            empty_state_view_button_2.setVisibility(View.VISIBLE);
            empty_state_view_button_2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(act, LoginActivity.class);
                    startActivity(i);
                }
            });
        } else {
            // A signed-in user who is offline gets the retry state from handleNoNetwork instead of
            // a request.
            if (Utils.checkInternetConnection(getActivity())) {
                loadUrl();
            } else {
                handleNoNetwork();
                Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        }

        // These receivers are registered when the view is created and unregistered when it is destroyed.
        LocalBroadcastManager.getInstance(act).registerReceiver(this.userLogin, new IntentFilter("user-login"));
        LocalBroadcastManager.getInstance(act).registerReceiver(this.userLogout, new IntentFilter("user-logout"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshRewardActivity, new IntentFilter("refreshRewardActivity"));

        return this.myFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering in onDestroyView matches registering in onCreateView, so the receivers
        // stop before the views they change are released.
        LocalBroadcastManager.getInstance(act).unregisterReceiver(refreshRewardActivity);
        LocalBroadcastManager.getInstance(act).unregisterReceiver(this.userLogin);
        LocalBroadcastManager.getInstance(act).unregisterReceiver(this.userLogout);
    }

    @Override
    public void onRefresh() {
        // Reloads whatever page the WebView currently shows through JavaScript, instead of calling
        // loadUrl(), so a page the user navigated to is reloaded in place. Offline, it only stops
        // the spinner the swipe gesture started.
        if (Utils.checkInternetConnection(getActivity())) {
            swipeView.setRefreshing(true);
            is_refreshing = true;
            flag_loading = true;
            all_loaded = false;
            webView.loadUrl("javascript:window.location.reload( true )");
        } else {
            swipeView.setRefreshing(false);
            Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a form-style body and POSTs it; the language is sent both in the query string and in
     * the body. Only the key and the email are URL-encoded, with "@" left as it is in the email.
     * For example, lang "en", comp_id "7" and no location fix end the body with
     * lang=en&country_code=…&lat=0.0&lng=0.0&comp_id=7.
     */
    private void loadUrl() {
        // The loading state is cleared by onPageFinished or onReceivedError.
        statefulView.showLoading();
        String comp_pat = "";
        if (!comp_id.equals("")) {
            comp_pat = "&comp_id=" + comp_id;
        }
        String postData = "uid=" + MainActivity.member_uniqID + "&" + "t=" + Uri.encode(MainActivity.key) + "&" + "email=" + Uri.encode(MainActivity.email, "@") + "&" + "lang=" + MainActivity.lang + "&" + "country_code=" + MainActivity.countryCode + "&" + "lat=" + userlat + "&" + "lng=" + userlng + comp_pat;
        webView.postUrl("https://portal.example/web/reward/your_loyalty?lang=" + MainActivity.lang, EncodingUtils.getBytes(postData, "BASE64"));
        webView.requestFocus(View.FOCUS_DOWN);
    }

    /**
     * The retry button checks the connection again before posting. If it is still offline, it only
     * shows a toast and leaves the retry state in place.
     */
    private void handleNoNetwork() {
        statefulView.showNoNetwork(new View.OnClickListener() {
            public void onClick(View v) {
                if (Utils.checkInternetConnection(act)){
                    is_refreshing = true;
                    all_loaded = false;
                    flag_loading = true;
                    loadUrl();
                } else {
                    swipeView.setRefreshing(false);
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
