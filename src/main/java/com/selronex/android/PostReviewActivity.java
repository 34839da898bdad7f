/*
 * Runs the screen for writing or editing a business review. PostReviewFragment is shown first, and
 * PostReviewSubmitFragment is stacked on top of it. The fragments store the text, rating, privacy
 * choices and company in this activity through its setters, and read them back through its
 * getters. Local broadcasts from the company and friend pickers overwrite the company fields and
 * the users list. postReview checks that a company is set and works out the friend fields. It then
 * posts on a background thread, may publish a Facebook story, and either returns the edited row or
 * opens MainActivity. Receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selronex.android.activity.MainActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the review state shared between the fragments and the network post.
 */
public class PostReviewActivity extends FragmentActivity{

    private String comp_id="";
    private String comp_uniqID="";
    private String coName="";
    private HttpClient httpclient;
    private HttpPost httppost;
    private List<NameValuePair> nameValuePairs;
    private HashMap<String, String> resultp;
    private CallbackManager callbackmanager;

    private String location="";
    private String comp_image="";
    /**
     * Replaced in onCreate by the stored "member_id" preference, which can be null when the
     * preference is absent.
     */
    private String member_id="0";
    private String action = "";
    private String review_text="";
    private String rating_value ="";
    private String revid = "";
    /**
     * The values read in this activity are "normal", "anonymous" and "none"; updatePhotosAnony
     * sets it.
     */
    private String post_type = "normal";
    private String post_friends = "";
    /**
     * Kept as the strings "true" and "false" because they are sent as POST form values.
     */
    private String all_friends = "false";
    private String share_on_facebook = "false";
    /**
     * Row position passed in when editing and returned with the result; -1 when not editing.
     */
    private int position = -1;
    /**
     * Member ids of chosen friends, or the single marker "all_friends".
     */
    private List<String> users = new ArrayList<>();
    /**
     * Zero-based rating index; it is sent as index+1, so the default -1 sends "0".
     */
    private int index = -1;
    private String review="";
    private boolean did_select_biz = false;

    /**
     * Takes a company chosen in the picker. A missing uniqid or location resets to "" so values
     * from an earlier choice don't linger. It then pushes the name to any attached submit
     * fragment.
     */
    private BroadcastReceiver companySelectedBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            comp_id = intent.getStringExtra("comp_id");
            if(intent.hasExtra("uniqid")) {
                comp_uniqID = intent.getStringExtra("uniqid");
            } else {
                comp_uniqID = "";
            }
            coName = intent.getStringExtra("coName");
            if(intent.hasExtra("location")) {
                location = intent.getStringExtra("location");
            } else {
                location = "";
            }

            // Only this receiver marks a selection; companyAddedBroadcast updates the same fields
            // but leaves did_select_biz unchanged.
            did_select_biz = true;
            List<Fragment> frags = getSupportFragmentManager().getFragments();
            for(Fragment fragment: frags) {
                if(fragment instanceof PostReviewSubmitFragment) {
                    PostReviewSubmitFragment postReviewSubmitFragment = (PostReviewSubmitFragment)fragment;
                    postReviewSubmitFragment.setCompany(coName, location);
                }
            }
        }
    };

    private BroadcastReceiver companyAddedBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            comp_id = intent.getStringExtra("comp_id");
            if(intent.hasExtra("uniqid")) {
                comp_uniqID = intent.getStringExtra("uniqid");
            } else {
                comp_uniqID = "";
            }
            coName = intent.getStringExtra("coName");
            if(intent.hasExtra("location")) {
                location = intent.getStringExtra("location");
            } else {
                location = "";
            }

            List<Fragment> frags = getSupportFragmentManager().getFragments();
            for(Fragment fragment: frags) {
                if(fragment instanceof PostReviewSubmitFragment) {
                    PostReviewSubmitFragment postReviewSubmitFragment = (PostReviewSubmitFragment)fragment;
                    postReviewSubmitFragment.setCompany(coName, location);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the callback manager is created from it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fragment_container);
        callbackmanager = CallbackManager.Factory.create();
        this.setLocale(MainActivity.lang);
        action = getIntent().getStringExtra("action");
        comp_id = getIntent().getStringExtra("comp_id");
        comp_uniqID = getIntent().getStringExtra("uniqid");
        coName = getIntent().getStringExtra("coName");
        revid = getIntent().getStringExtra("revid");
        try {
            // When the "action" extra is missing, equals throws and the catch leaves resultp null
            // and position -1.
            if(action.equals("edit_review")) {
                resultp = (HashMap<String, String>) getIntent().getSerializableExtra("result");
                position = getIntent().getIntExtra("position", -1);
            }
        } catch (Exception ignore) {

        }


        SharedPreferences pref0= getSharedPreferences("userIDS", Context.MODE_PRIVATE);
        member_id = pref0.getString("member_id", null);

        PostReviewFragment postReviewFragment = new PostReviewFragment();
        Bundle args = new Bundle();
        postReviewFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentParentViewGroup, postReviewFragment).commit();
        // Receivers listen by action name only; onDestroy must unregister all three with the same
        // instances.
        LocalBroadcastManager.getInstance(this).registerReceiver(companySelectedBroadcast, new IntentFilter("companySelectedBroadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(companyAddedBroadcast, new IntentFilter("companyAddedBroadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(friendsSelectedBroadcast, new IntentFilter("friendsSelectedBroadcast"));
    }



    /**
     * Replaces users with the list sent by the friend picker; if the cast fails the previous list
     * stays.
     */
    private BroadcastReceiver friendsSelectedBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                users = (List<String>) intent.getSerializableExtra("users");

            } catch (Exception e) {

            }
        }
    };


    @Override
    public void onBackPressed() {
        // The submit fragment sits on the back stack, so back first returns to the review
        // fragment. Only at the root is the unsaved-changes dialog shown.
        if(getSupportFragmentManager().getBackStackEntryCount()> 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            if(didChangeReview()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PostReviewActivity.this, R.style.MyDialogTheme);
                builder.setTitle(R.string.unsaved_changes);
                builder.setMessage(R.string.add_company_alert_leave_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.stay, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on so the Facebook callback manager can finish login or share flows
        // started from the fragments.
        callbackmanager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(companySelectedBroadcast);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(companyAddedBroadcast);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(friendsSelectedBroadcast);
    }

    public void openSelectFriends() {
        Intent intent = new Intent(this, FriendsListViewActivity.class);
        intent.putExtra("action", "photo");
        intent.putExtra("revid", "");
        intent.putExtra("comp_id", comp_id);
        intent.putExtra("uniqID", comp_uniqID);
        // This later put replaces the "photo" action, so the started screen receives "add".
        intent.putExtra("action", "add");
        intent.putExtra("type", "review");
        // Sends a copy of users. An empty list is sent as ["all_friends"], so the picker starts
        // with every friend chosen.
        ArrayList<String> users_to_send = new ArrayList<>();
        for(String user: users) {
            users_to_send.add(user);
        }
        if(users_to_send.size() == 0) {
            users_to_send.add("all_friends");
        }
        intent.putExtra("users", users_to_send);
        startActivity(intent);
    }


    /**
     * The first PostReviewFragment found decides; with none attached, the review counts as
     * unchanged.
     */
    public boolean didChangeReview() {
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        for(Fragment fragment: frags) {
            if(fragment instanceof PostReviewFragment) {
                PostReviewFragment postReviewFragment = (PostReviewFragment)fragment;
                return postReviewFragment.didChangeReview();
            }
        }
        return false;
    }

    public void setRating(int index) {
        this.index = index;
    }
    public void setReview(String review) {
        this.review = review;
    }

    /**
     * Stores the caller's list itself, not a copy.
     */
    public void setUsers(ArrayList<String> users) {
        this.users = users;
    }

    public void setRevID(String revid) {
        this.revid = revid;
    }

    public void setAction(String action) {
        this.action = action;
    }
    public void setArea(String location) {
        this.location = location;
    }
    public void setcoName(String coName) { this.coName = coName; }
    
    public String getCompID() {
        return comp_id;
    }

    public String getCompUID() {
        return comp_uniqID;
    }

    public String getcoName() { return coName; }

    public String getArea() {
        return location;
    }

    public String getPostType() {
        return post_type;
    }

    public String getAllFriends() {
        return all_friends;
    }

    /**
     * Also true when the list holds only the "all_friends" marker.
     */
    public boolean getHasSelectedFriends() {
        return users.size() > 0;
    }

    public String getRevID() {
        return revid;
    }

    public boolean getDidSelectBiz() {
        return did_select_biz;
    }

    public CallbackManager getCallbackmanager() {
        return callbackmanager;
    }

    /**
     * Stores the privacy choices; postReview may later overwrite all_friends and post_friends from
     * users.
     */
    public void updatePhotosAnony(String post_type, String all_friends, String post_friends, String share_on_facebook) {

        this.post_type = post_type;
        this.all_friends = all_friends;
        this.post_friends = post_friends;
        this.share_on_facebook = share_on_facebook;
    }

    public void selectBiz() {
        Intent intent2 = new Intent(this, AddPhotoCompanyListActivity.class);
        intent2.putExtra("source", "post_photo_activity");
        intent2.putExtra("source_type", "post_photo");
        startActivity(intent2);
    }

    /**
     * Leaves location and did_select_biz as they were.
     */
    public void clearBiz() {
        comp_id="";
        comp_uniqID="";
        coName = "";
    }

    public void openSubmitFragment() {
        PostReviewSubmitFragment postReviewSubmitFragment = new PostReviewSubmitFragment();
        // Added rather than replaced and pushed on the back stack, so PostReviewFragment stays
        // alive for didChangeReview and back returns to it.
        getSupportFragmentManager().beginTransaction().add(R.id.fragmentParentViewGroup, postReviewSubmitFragment).addToBackStack(null).commit();
    }

    /**
     * Needs a company id; without one, only a toast is shown and nothing is sent.
     */
    public void postReview() {
        if(TextUtils.isEmpty(comp_id)) {
            Toast.makeText(this, getResources().getString(R.string.select_the_business), Toast.LENGTH_LONG).show();
        } else {
            // Friend fields come from users. With ["7","9"], post_friends becomes "7,9", and for
            // anonymous posts all_friends becomes "false". With ["all_friends"], post_friends is
            // "" and an anonymous post gets all_friends "true".
            if (users.size() > 0) {
                if (post_type.equals("anonymous")) {
                    all_friends = "false";
                    if (users.get(0).equals("all_friends")) {
                        all_friends = "true";
                    }
                }
                if (!users.get(0).equals("all_friends")) {
                    post_friends = TextUtils.join(",",users);
                } else {
                    post_friends = "";
                }
            } else {
                // With no users, an anonymous post goes to all friends. For other post types,
                // all_friends keeps the value set by updatePhotosAnony.
                if (post_type.equals("anonymous")) {
                    all_friends = "true";
                }
                post_friends = "";
            }
            // The loader is shown on the calling thread before the network work starts on its own
            // thread, away from the UI thread.
            showFragmentLoader(true);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    postReview(action);
                }
            });
            thread.start();
        }

    }

    /**
     * Runs on the background thread. It sends the review form, hides the loader on the UI thread,
     * and on "success" optionally shares to Facebook, then finishes on the UI thread.
     */
    public void postReview(final String action) {
        try {
            final JSONObject json;
            final BasicResponseHandler responseHandler = new BasicResponseHandler();
            Map<String, String> postData = new HashMap<String, String>();
            //http post
            String serverurl = PhotoFragment.ENDPOINT_APP+"review_action.php";

            postData.put(PhotoFragment.ACTION, action);
            postData.put("rd", revid);
            postData.put("cd", comp_id);
            postData.put(PhotoFragment.MYMEMBERID, member_id);
            postData.put("cu", comp_uniqID);
            postData.put("review", review);
            // Converts the zero-based index to the sent rating, so index 3 sends "4".
            postData.put("rating", String.valueOf(index+1));
            postData.put("post_type", post_type);
            postData.put("all_friends", all_friends);
            postData.put("post_friends", post_friends);
            postData.put("k", MainActivity.key);
            postData.put("email", MainActivity.email);
            postData.put("lang", MainActivity.lang);

            json = ServerConnection.sendPostRequest(serverurl, postData);
            final String status = json.getString("status");
            // The loader is hidden for any status, before the status is checked; a non-success
            // status does nothing more.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFragmentLoader(false);
                }
            });
            if(status.equals("success")) {
                if(share_on_facebook.equals("true")) {
                    // Builds an Open Graph business object from fields in the server reply. A
                    // missing field stops the chain, and the request is still sent with what was
                    // filled.
                    JSONObject facebook_post = new JSONObject();
                    try {
                        facebook_post.put("og:type", "business.business")
                                .put("business:contact_data:street_address", json.getString("address"))
                                .put("business:contact_data:locality", json.getString("country"))
                                .put("business:contact_data:postal_code", "0")
                                .put("business:contact_data:country_name",json.getString("country"))
                                .put("og:description", review)
                                .put("og:url", json.getString("biz_url"))
                                .put("og:title", json.getString("coName"))
                                .put("og:image", json.getString("biz_logo"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Bundle params = new Bundle();
                    params.putString("business", facebook_post.toString());
                    params.putString("message", review);
                    params.putBoolean("fb:explicitly_shared", true);
                    GraphRequest request = new GraphRequest(
                            AccessToken.getCurrentAccessToken(),
                            "me/selronex:review",
                            params,
                            HttpMethod.POST);

                    // Blocks until Facebook answers, which is allowed here because this runs off
                    // the UI thread.
                    request.executeAndWait();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For edits, it rebuilds the row's privacy code: "0" for normal, "1" for
                        // anonymous or none, and "2" for anonymous to all friends. private_friends
                        // is "true" only when named friends remain.
                        if(action.equals("edit_review")) {
                            if(post_type.equals("normal") || all_friends == "true") {
                                post_friends = "";
                            }
                            String privacy = "0";
                            if(post_type.equals("anonymous") || post_type.equals("none")) {
                                privacy = "1";
                            }
                            if(post_type.equals("anonymous") && all_friends.equals("true")) {
                                privacy = "2";
                            }
                            String private_friends = "true";
                            if(post_friends.equals("")) {
                                private_friends = "false";
                            }
                            Toast.makeText(PostReviewActivity.this, getResources().getString(R.string.post_updated_successfully), Toast.LENGTH_LONG).show();

                            try {
                                if (resultp != null) {
                                    resultp.put("review", review);
                                    resultp.put("rating", String.valueOf(index+1));
                                    resultp.put("private", privacy);
                                    resultp.put("private_friends", private_friends);
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("resultp", resultp);
                                    returnIntent.putExtra("position", position);
                                    setResult(Activity.RESULT_OK, returnIntent);
                                }
                            } catch(Exception e) {
                            }
                            // finish does not stop this method, so the broadcasts below are still
                            // sent for edits.
                            finish();
                        }
                        // Tells listeners that this review changed, with action "edit" for edits
                        // and "" otherwise.
                        Intent intent = new Intent("update-post");
                        intent.putExtra("revid", revid);
                        intent.putExtra("action", "");
                        if(action.equals("edit_review")) {
                            intent.putExtra("action", "edit");
                        }

                        LocalBroadcastManager.getInstance(PostReviewActivity.this).sendBroadcast(intent);
                        Intent intent2 = new Intent("my-event");
                        intent2.putExtra("message", "data");
                        LocalBroadcastManager.getInstance(PostReviewActivity.this).sendBroadcast(intent2);
                        if(action.equals("add_review")) {
                            Intent intent_to_activity = new Intent(PostReviewActivity.this, MainActivity.class);
                            intent_to_activity.putExtra("change_tab", "activity");
                            intent_to_activity.putExtra("activity_tab", "all");
                            intent_to_activity.putExtra("post", "review");
                            // Clear-top with single-top brings an existing MainActivity forward,
                            // dropping screens above it, and opens its activity tab.
                            intent_to_activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent_to_activity);
                        }
                    }
                });

            }
        } catch (Exception e) {
            // Any network, JSON or missing-status failure only hides the loader; no message is
            // shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFragmentLoader(false);
                }
            });
        }
    }

    /**
     * Does nothing when no submit fragment is attached.
     */
    public void showFragmentLoader(boolean show) {
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        for(Fragment fragment: frags) {
            if(fragment instanceof PostReviewSubmitFragment) {
                PostReviewSubmitFragment postReviewSubmitFragment = (PostReviewSubmitFragment) fragment;
                postReviewSubmitFragment.showLoader(show);
            }
        }
    }

    /**
     * Sets both the resource configuration and the JVM default locale. Layout direction, for
     * right-to-left languages, is set only on API 17 and up.
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLayoutDirection(myLocale);
        }
        Locale.setDefault(myLocale);
        res.updateConfiguration(conf, dm);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplied on every start, so resources follow the current MainActivity.lang and not only
        // the value seen in onCreate.
        this.setLocale(MainActivity.lang);
    }
}
