/*
 * Fetches an invitation code for one offer and lets the user copy it or share an invitation
 * message. onCreate reads offer_uid, comp_id, coName and comp_image from the intent, shows the
 * company name and image, and starts DownloadJSON when a connection is present; swipe-to-refresh
 * repeats the request. DownloadJSON posts the ids, key and email as one form-encoded string and
 * stores the reply's fields in activity fields. onPostExecute then reveals the invite section,
 * shows the server's error dialog, or shows a toast, depending on the success value. The copy and
 * share buttons read invitation_code and invitation_share_message, which stay "" until a reply
 * sets them.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.activity.MainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONObject;

public class ShareRewardActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private String offer_uid = "";
    private ProgressBar loadingProgressBar;
    private ImageView offer_image;
    private TextView coName_tv;
    private ImageView coImage;
    private TextView invitation_info_tv;
    private TextView invitation_code_tv;
    private TextView copy_invitation_code_tv;
    private RelativeLayout invite_friend_rl;
    private RelativeLayout invite_friend_btn;
    private String comp_id = "";
    private String coName = "";
    private String comp_image = "";
    private SwipeRefreshLayout swipeView;
    private FrameLayout progress_container;

    /**
     * Written in doInBackground and read in onPostExecute and onClick. These fields are not reset
     * before each request, so an optional key missing from a later reply keeps the earlier value.
     */
    private String invitation_code = "";
    private String invitation_info = "";
    private String offer_image_link = "";
    private String invitation_share_message = "";
    /**
     * "true", "false", or "" after an exception; this value alone chooses the branch in
     * onPostExecute.
     */
    private String success = "";
    private String error_message_title = "";
    private String error_message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_share_reward);

        // getStringExtra returns null for a missing extra. offer_uid and comp_id are later passed
        // to URLEncoder.encode, which throws on null, so the request then fails in the catch.
        offer_uid = getIntent().getStringExtra("offer_uid");
        comp_id = getIntent().getStringExtra("comp_id");
        coName = getIntent().getStringExtra("coName");
        comp_image = getIntent().getStringExtra("comp_image");

        ImageView btnBack = (ImageView) findViewById(R.id.action_bar_button_back);
        ImageView action_bar_image_view = (ImageView) findViewById(R.id.nav_logo);
        action_bar_image_view.setVisibility(View.GONE);
        TextView action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setText(getResources().getString(R.string.get_free_points));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_view);
        // The swipe view stays hidden until a reply with success "true" reveals it.
        swipeView.setVisibility(View.GONE);
        swipeView.setOnRefreshListener(this);
        progress_container = (FrameLayout) findViewById(R.id.progress_container);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
        offer_image = (ImageView) findViewById(R.id.offer_image);
        coName_tv = (TextView) findViewById(R.id.coName_tv);
        coImage = (ImageView) findViewById(R.id.coImage);
        invitation_info_tv = (TextView) findViewById(R.id.invitation_info_tv);
        invitation_code_tv = (TextView) findViewById(R.id.invitation_code_tv);
        copy_invitation_code_tv = (TextView) findViewById(R.id.copy_invitation_code_tv);
        copy_invitation_code_tv.setOnClickListener(this);
        invite_friend_rl = (RelativeLayout) findViewById(R.id.invite_friend_rl);
        invite_friend_btn = (RelativeLayout) findViewById(R.id.invite_friend_btn);
        invite_friend_rl.setVisibility(View.GONE);
        invite_friend_btn.setOnClickListener(this);

        coName_tv.setText(coName);
        // Loads the company image through the shared ImageLoader singleton with display options
        // kept in MainActivity.
        ImageLoader.getInstance().displayImage(comp_image, coImage, MainActivity.options);

        // Without a connection no request is made: the spinner is hidden and a toast explains why.
        if(Utils.checkInternetConnection(this)){
            loadingProgressBar.setVisibility(View.VISIBLE);
            new DownloadJSON().execute();
        } else {
            loadingProgressBar.setVisibility(View.GONE);
            Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRefresh() {
        if(Utils.checkInternetConnection(this)){
            new DownloadJSON().execute();
            // The refresh indicator is turned on here and cleared in onPostExecute, whatever the
            // reply.
            swipeView.setRefreshing(true);
        } else {
            Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        // One listener serves both clickable views and is dispatched by view id.
        switch(view.getId()) {
            case R.id.copy_invitation_code_tv:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The first argument is only the clip's label; the copied text is the current
                // invitation_code.
                ClipData clip = ClipData.newPlainText("Selronex Invitation code", invitation_code);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, getResources().getString(R.string.invitation_code_copied), Toast.LENGTH_LONG).show();
                break;
            case R.id.invite_friend_btn:
                // Opens a chooser for any app that accepts plain text, carrying the
                // server-supplied share message.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, invitation_share_message);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.invite_friends)));
                break;
        }
    }


    // ---------- use AsyncTask to show content after connecting to server ---------- //
    private class DownloadJSON extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        @Override
        protected void onPreExecute(){
            // The UI is already prepared by the callers, onCreate and onRefresh.
            super.onPreExecute();
        }
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params)
        {
            try
            {
                //build the POST parameters with UTF-8 encoding
                String action = PhotoFragment.ACTION + "=" + URLEncoder.encode("getInvitationCode", "UTF-8");
                String key = "&k="+ URLEncoder.encode(MainActivity.key,"UTF-8");
                String mymemberid = "&"+ PhotoFragment.MYMEMBERID +"=" + URLEncoder.encode(MainActivity.member_id, "UTF-8");
                // The local comp_id shadows the field, so the field is reached through
                // ShareRewardActivity.this.
                String comp_id = "&"+ PhotoFragment.COMPID +"=" + URLEncoder.encode(ShareRewardActivity.this.comp_id, "UTF-8");
                String offer_uid = "&offer_uid=" + URLEncoder.encode(ShareRewardActivity.this.offer_uid, "UTF-8");
                String email = "&email=" + URLEncoder.encode(MainActivity.email, "UTF-8");

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // The form string is passed separately from the URL, in the same way as the key
                // parameter in the category request.
                final JSONObject json = JSONFunctions1.getJSONfromURL(PhotoFragment.ENDPOINT_APP + "invite_friends_offer.php", action+key+mymemberid+comp_id+offer_uid+email);

                // These three keys are required: getString throws if one is absent, and the catch
                // below then clears success.
                invitation_info = json.getString("invitation_info");
                invitation_code = json.getString("invitation_code");
                invitation_share_message = json.getString("invitation_share_message");
                // Optional keys are read only when present; otherwise the previous value,
                // initially "", remains.
                if(json.has("offer_image")) {
                    offer_image_link = json.getString("offer_image");
                }
                // success is required as well. If it or any earlier required key is missing, the
                // catch sets success to "".
                success = json.getString("success");
                if(json.has("error_message_title")) {
                    error_message_title = json.getString("error_message_title");
                }
                if(json.has("error_message")) {
                    error_message = json.getString("error_message");
                }
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                success = "";
            }
            // onPostExecute ignores this result and reads the fields set above.
            return null;   //just return null because we do not need it
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> unused) {
            // The spinners are cleared for every outcome. Any value other than "true" and "false",
            // such as "" after an exception, is told with a toast; the page keeps what it showed.
            swipeView.setRefreshing(false);
            // Hides the full-screen progress container for every outcome, including errors.
            progress_container.setVisibility(View.GONE);

            //check sucess tag just to make sure that is a success response
            if(success.equals("true")){
                //show the invitation page
                invite_friend_rl.setVisibility(View.VISIBLE);
                // The invite section and swipe view appear only on success, so a later refresh can
                // be pulled only after one success.
                swipeView.setVisibility(View.VISIBLE);
                // Fills in the code and info text that the copy button and page display rely on.
                invitation_code_tv.setText(invitation_code);
                invitation_info_tv.setText(invitation_info);
                //load the offer image
                if(!offer_image_link.equals("")) {
                    ImageLoader.getInstance().displayImage(offer_image_link, offer_image, MainActivity.options);
                }
            } else if(success.equals("false")){
                // Shows the server's own title and message. Either may be "" when the reply
                // omitted it, and tapping OK simply dismisses the dialog.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShareRewardActivity.this, R.style.MyDialogTheme);
                // set title
                alertDialogBuilder.setTitle(error_message_title);
                // set dialog message
                alertDialogBuilder
                        .setMessage(error_message)
                        .setCancelable(true)
                        .setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it, unless the user has already left the screen
                if (!isFinishing()) {
                    alertDialog.show();
                }
            } else {
                Toast.makeText(getBaseContext(), R.string.could_not_complete_your_request, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
