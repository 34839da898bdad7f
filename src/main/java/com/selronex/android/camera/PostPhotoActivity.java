/*
 * Edits an existing photo post: it shows the image and caption from the launching intent, lets the
 * user change the caption and audience, and sends an edit_photo request. On success it writes the
 * new caption and privacy codes into the passed row and finishes. The audience lives in users and
 * friendsPending. The intent's codes pick the radio button; a post shared with chosen friends
 * fetches its saved list through loadFriends; and a local broadcast from the friends picker
 * replaces that list. save refuses an anonymous post while the list is still pending.
 */
package com.selronex.android.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selronex.android.FriendsListViewActivity;
import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.Utils;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the caption and audience of a photo post ("edit_photo" from the feed's edit item). It
 * returns RESULT_OK with the updated row as "resultp" and its "position". Photos are added through
 * MultiplePostPhotoActivity.
 */
public class PostPhotoActivity extends Activity {

    /**
     * Sent to both requests under the short keys rd, cd and cu.
     */
    private String revid, comp_id, uniqid;
    /**
     * Null when the launcher passes no "result"; save then sets no result before finishing.
     */
    private HashMap<String, String> resultp;
    /**
     * -1 when absent; it is handed back unchanged with the result.
     */
    private int position;
    /** The friends who may see an anonymous post; ["all_friends"] or empty means all of them. */
    private List<String> users = new ArrayList<>();
    /** True while the post's saved friends have not arrived and none have been chosen. */
    private boolean friendsPending;
    private EditText et_caption;
    private RadioGroup who_can_see_radio_group;
    private Button action_button;
    private ProgressBar actionbar_progress;

    /**
     * The picker's answer replaces users and clears friendsPending, so a later loadFriends reply
     * is ignored; if the extra is not a list, the exception is swallowed and the old state stays.
     */
    private BroadcastReceiver friendsSelectedBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                users = (List<String>) intent.getSerializableExtra("users");
                friendsPending = false;
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_photo);

        revid = getIntent().getStringExtra("revid");
        comp_id = getIntent().getStringExtra("comp_id");
        uniqid = getIntent().getStringExtra("uniqid");
        resultp = (HashMap<String, String>) getIntent().getSerializableExtra("result");
        position = getIntent().getIntExtra("position", -1);

        findViewById(R.id.nav_logo).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.action_bar_textview_title)).setText(R.string.title_activity_edit_photo);
        findViewById(R.id.action_bar_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        actionbar_progress = (ProgressBar) findViewById(R.id.actionbar_progress);
        action_button = (Button) findViewById(R.id.action_button_warp);
        action_button.setVisibility(View.VISIBLE);
        // Upper-cased in the device's locale, unlike the address form's button.
        action_button.setText(getResources().getString(R.string.done).toUpperCase(Locale.getDefault()));
        action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        Glide.with(this).load(getIntent().getStringExtra("imageUrl")).into((ImageView) findViewById(R.id.photo_image_view));
        et_caption = (EditText) findViewById(R.id.et_caption);
        et_caption.setText(getIntent().getStringExtra("caption"));

        // The feed's codes: "2" or private_friends "true" is friends (anonymous), "1" no one.
        who_can_see_radio_group = (RadioGroup) findViewById(R.id.who_can_see_radio_group);
        RadioButton friends_list_radio = (RadioButton) findViewById(R.id.friends_list_radio);
        String privacy = getIntent().getStringExtra("private");
        if ("2".equals(privacy)) {
            friends_list_radio.setChecked(true);
            // The all_friends marker means the whole friend list, so no fetch is needed.
            users.add("all_friends");
        } else if ("true".equals(getIntent().getStringExtra("private_friends"))) {
            friends_list_radio.setChecked(true);
            loadFriends();
        } else if ("1".equals(privacy)) {
            ((RadioButton) findViewById(R.id.none_radio)).setChecked(true);
        } else {
            ((RadioButton) who_can_see_radio_group.getChildAt(0)).setChecked(true);
        }
        // A click listener rather than a checked-change listener, so every tap opens the picker,
        // even when the button is already checked.
        friends_list_radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSelectFriends();
            }
        });

        // Paired with the unregister in onDestroy, so picks broadcast while this screen is in the
        // background still update users.
        LocalBroadcastManager.getInstance(this).registerReceiver(friendsSelectedBroadcast, new IntentFilter("friendsSelectedBroadcast"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(friendsSelectedBroadcast);
    }

    /**
     * The post's saved friends, so that saving without opening the picker keeps them.
     */
    private void loadFriends() {
        // Set before the request, so save blocks an anonymous post until either this reply or the
        // picker's broadcast arrives.
        friendsPending = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "getPostPF");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put("rd", revid);
        params.put("cd", comp_id);
        params.put("cu", uniqid);
        params.put("k2", MainActivity.key);
        VolleyController.getInstance(this).makeRequest(PhotoFragment.ENDPOINT_APP + "photo_review_action.php", params, "edit_photo_friends", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                // When the picker has already answered, the server list is dropped so the user's
                // choice wins.
                if (!friendsPending) {
                    return;
                }
                // The list is comma-separated and empty pieces are skipped: "12,,34" gives [12,
                // 34], and "" gives an empty list, which save treats as all friends.
                for (String user : result.getString("private_friends").split(",")) {
                    if (!user.equals("")) {
                        users.add(user);
                    }
                }
                friendsPending = false;
            }

            // On error friendsPending stays true, so an anonymous save shows the no-network toast
            // until the user picks friends.
            @Override
            public void onError(String result) {
            }
        });
    }

    /**
     * The friends screen in edit mode starts from the post's saved audience.
     */
    private void openSelectFriends() {
        Intent intent = new Intent(this, FriendsListViewActivity.class);
        intent.putExtra("action", "edit");
        intent.putExtra("type", "photo");
        intent.putExtra("revid", revid);
        intent.putExtra("comp_id", comp_id);
        intent.putExtra("uniqID", uniqid);
        // Copied, so the picker's extra never shares the users list; an empty list is sent as the
        // all_friends marker.
        ArrayList<String> selected = new ArrayList<>(users);
        if (selected.size() == 0) {
            selected.add("all_friends");
        }
        intent.putExtra("users", selected);
        // Not started for a result: the answer comes back through friendsSelectedBroadcast.
        startActivity(intent);
    }

    /**
     * Sends the caption and the audience as MultiplePostPhotoSubmitFragment builds them: child 0
     * of the group is normal, 1 anonymous (to the chosen friends), 2 none.
     */
    private void save() {
        Utils.hideKeyboard(this);
        // Turns the checked button's id into its index among the group's children, which the codes
        // below rely on.
        int pos = who_can_see_radio_group.indexOfChild(findViewById(who_can_see_radio_group.getCheckedRadioButtonId()));
        if (pos == 1 && friendsPending) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        final String post_type = pos == 0 ? "normal" : (pos == 1 ? "anonymous" : "none");
        // An empty list, or one whose first entry is the marker, means every friend. Example:
        // anonymous with [all_friends] sends all_friends "true" and post_friends ""; with [12, 34]
        // it sends "false" and "12,34". Normal and none always send "false" and "".
        final boolean to_all_friends = users.size() == 0 || users.get(0).equals("all_friends");
        final String all_friends = (post_type.equals("anonymous") && to_all_friends) ? "true" : "false";
        final String post_friends = (post_type.equals("anonymous") && !to_all_friends) ? TextUtils.join(",", users) : "";
        final String caption = et_caption.getText().toString().trim();

        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "edit_photo");
        params.put("rd", revid);
        params.put("cd", comp_id);
        params.put("cu", uniqid);
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put("caption", caption);
        params.put("post_type", post_type);
        params.put("all_friends", all_friends);
        params.put("post_friends", post_friends);
        params.put("k", MainActivity.key);
        params.put("email", MainActivity.email);
        params.put("lang", MainActivity.lang);

        actionbar_progress.setVisibility(View.VISIBLE);
        action_button.setVisibility(View.GONE);
        VolleyController.getInstance(this).makeRequest(PhotoFragment.ENDPOINT_APP + "photo_review_action.php", params, "edit_photo", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                actionbar_progress.setVisibility(View.GONE);
                action_button.setVisibility(View.VISIBLE);
                if (!result.getString("status").equals("success")) {
                    Toast.makeText(PostPhotoActivity.this, result.optString("message"), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(PostPhotoActivity.this, R.string.post_updated_successfully, Toast.LENGTH_LONG).show();
                // The row takes the codes the feed reads, as PostReviewActivity writes them.
                if (resultp != null) {
                    // normal gives "0", anonymous to all friends gives "2", and everything else
                    // gives "1". Both none and anonymous to chosen friends become "1", and
                    // PRIVATEFRIENDS is what tells them apart when onCreate reads them back.
                    String privacy = post_type.equals("normal") ? "0" : (all_friends.equals("true") ? "2" : "1");
                    resultp.put(PhotoFragment.CAPTION, caption);
                    resultp.put(PhotoFragment.PRIVATE, privacy);
                    resultp.put(PhotoFragment.PRIVATEFRIENDS, post_friends.equals("") ? "false" : "true");
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("resultp", resultp);
                    returnIntent.putExtra("position", position);
                    setResult(RESULT_OK, returnIntent);
                }
                // Also reached when resultp is null; with no setResult call the caller gets
                // RESULT_CANCELED.
                finish();
            }

            @Override
            public void onError(String result) {
                actionbar_progress.setVisibility(View.GONE);
                action_button.setVisibility(View.VISIBLE);
                // As in loadFriends, every request error is reported as no network.
                Toast.makeText(PostPhotoActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
