/*
 * Shows a reward-redemption screen for one company from values passed in the Intent, reports the
 * redemption to the server at the end of onCreate, and runs a two-minute countdown. When the
 * countdown ends or the user taps the button, a thank-you toast is shown and MainActivity is
 * brought forward to open the myRewards tab. The timer field is shared by onCreate, the button
 * handler, onBackPressed and onDestroy, and any of them may cancel it.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInsCertificateAwardActivity extends Activity {
    private String comp_id = "", uniqid = "", coName = "", categories = "", comp_image = "";
    private String offer_item_reward = "", reward_date = "", location = "", offer_scan_required = "", redemption_uid = "", offer_scan_required_text;
    private ImageView coImage;
    private TextView tv_coName, tv_categories, tv_offer_item, tv_reward_date, tv_offer_item_points, tv_time_remaining;
    private Button got_it_button;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin_certificate_award);
        TextView action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setVisibility(View.GONE);
        ImageView action_bar_button_back = (ImageView) findViewById(R.id.action_bar_button_back);
        action_bar_button_back.setVisibility(View.GONE);

        // uniqid is read only when comp_id is present, so without comp_id both stay empty.
        if (getIntent().hasExtra("comp_id")) {
            comp_id = getIntent().getStringExtra("comp_id");
            uniqid = getIntent().getStringExtra("uniqid");

        }
        redemption_uid = getIntent().getStringExtra("redemption_uid");
        coName = getIntent().getStringExtra("coName");
        categories = getIntent().getStringExtra("categories");
        if (getIntent().hasExtra("location")) {
            location = getIntent().getStringExtra("location");
        }
        comp_image = getIntent().getStringExtra("comp_image");
        offer_item_reward = getIntent().getStringExtra("offer_item_reward");
        offer_scan_required = getIntent().getStringExtra("offer_scan_required");
        offer_scan_required_text = getIntent().getStringExtra("offer_scan_required_text");
        reward_date = getIntent().getStringExtra("reward_date");

        coImage = (ImageView) findViewById(R.id.coImage);
        tv_coName = (TextView) findViewById(R.id.coName);
        tv_categories = (TextView) findViewById(R.id.categories);
        tv_offer_item = (TextView) findViewById(R.id.tv_offer_item);
        tv_offer_item_points = (TextView) findViewById(R.id.tv_offer_item_points);
        tv_reward_date = (TextView) findViewById(R.id.tv_reward_date);
        tv_time_remaining = (TextView) findViewById(R.id.tv_time_remaining);
        got_it_button = (Button) findViewById(R.id.got_it_button);

        tv_coName.setText(coName);
        tv_categories.setText(location);
        tv_offer_item.setText(offer_item_reward);
        tv_reward_date.setText(reward_date);
        tv_offer_item_points.setText(offer_scan_required_text);

        final String time_remaining = getResources().getString(R.string.time_remaining);
        // TIMER
        timer = new CountDownTimer(120000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time, e.g. 75000 ms gives sec 75, then min 1 and sec 15,
                // shown as "1m 15sec"; 42000 ms gives min 0, shown as "42sec".
                long sec = millisUntilFinished / 1000;
                long min = sec / 60;
                sec = sec % 60;
                // under a minute left: show seconds only
                if (min == 0) {
                    tv_time_remaining.setText(time_remaining + " " + sec + "sec");
                } else {
                    tv_time_remaining.setText(time_remaining + " " + min + "m " + sec + "sec");
                }
            }
            public void onFinish() {
                try {
                    Toast.makeText(CheckInsCertificateAwardActivity.this, getResources().getString(R.string.thank_you_to_redeem), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
                // Return to Original View
                Intent intent = new Intent(CheckInsCertificateAwardActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("open_activity", "CheckInsRewardsActivity");
                intent.putExtra("open_activity_tab", "myRewards");
                startActivity(intent);
            }
        }.start();

        Glide.with(this)
                .load(comp_image)
                .into(coImage);

        got_it_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Cancel Timer
                try {
                    // Cancelled first so onFinish cannot open MainActivity a second time after
                    // this tap.
                    timer.cancel();
                } catch (Exception e) {

                }
                try {
                    Toast.makeText(CheckInsCertificateAwardActivity.this, getResources().getString(R.string.thank_you_to_redeem), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
                Intent intent = new Intent(CheckInsCertificateAwardActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("open_activity", "CheckInsRewardsActivity");
                intent.putExtra("open_activity_tab", "myRewards");
                intent.putExtra("comp_id", comp_id);
                intent.putExtra("uniqid", uniqid);
                startActivity(intent);
            }
        });

        sendData();
    }
    @Override
    public void onBackPressed() {
        // Cancelling after leaving stops onFinish from reopening MainActivity once the user has
        // gone back.
        super.onBackPressed();
        try{
            timer.cancel();
        }catch(Exception e){

        }
    }
    @Override
    protected void onDestroy() {
        // The null check covers destruction before the timer was created in onCreate.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
    private void sendData() {
        // Reports the redemption to qr_code_after_reward.php, sending the company id under the key
        // "cd".
        String url = PhotoFragment.ENDPOINT_APP + "qr_code_after_reward.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "reward");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put("cd", comp_id);
        params.put("redemption_uid", redemption_uid);
        System.out.println(params);
        // Both callbacks are empty, so the countdown and screen behave the same whether the
        // request succeeds or fails.
        VolleyController.getInstance(this).makeRequest(url, params, "scan_qr_reward", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject resultObject) throws JSONException {

            }

            @Override
            public void onError(String result) throws Exception {

            }
        });
    }
}
