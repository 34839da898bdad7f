/*
 * Opens the system camera when the screen first starts, writing the picture to fileUri.
 * onActivityResult then decodes the QR code from that file and picks one of three routes from the
 * caller's extras. Redeem and lookup go through send(), which shows the progress bar and disables
 * the scan button until the server replies, and hands on only a "success" reply. Every route that
 * leaves the screen goes through openCheckIn(), which also finishes it. A cancelled camera, a
 * missing code or a failed request leaves the screen open for another try with the scan button.
 */
package com.selronex.android.qr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selronex.android.CheckInsCertificateAwardActivity;
import com.selronex.android.CompanyCheckInActivity;
import com.selronex.android.ImageUtils;
import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a picture with the system camera, reads the QR code in it and hands the text on as
 * "qr_code". With reward_scan the reward is redeemed and shown; with a company ("offer" extra) the
 * check-in opens with the caller's extras; otherwise the server names the business of the code
 * and its check-in opens.
 */
public class QRCameraActivity extends Activity {

    /**
     * Matched in onActivityResult to pick out the camera's result.
     */
    private static final int CAMERA_PIC_REQUEST = 9;
    /**
     * Where the camera writes the picture: set by openCamera, kept across recreation through the
     * saved state, and read after the camera returns.
     */
    private Uri fileUri;
    private TextView qr_message;
    private Button qr_scan_button;
    private ProgressBar qr_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_camera);

        ImageView nav_logo = (ImageView) findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.action_bar_textview_title);
        title.setText(R.string.scan_qr_code);
        findViewById(R.id.action_bar_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        qr_message = (TextView) findViewById(R.id.qr_message);
        qr_progress = (ProgressBar) findViewById(R.id.qr_progress);
        qr_scan_button = (Button) findViewById(R.id.qr_scan_button);
        qr_scan_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });

        // Skipping goes on to the company's check-in without a code, so it needs a company.
        Button qr_skip_button = (Button) findViewById(R.id.qr_skip_button);
        // show_skip_button defaults to true, so callers pass it only to hide the button.
        if (getIntent().getBooleanExtra("show_skip_button", true) && getIntent().hasExtra("offer")) {
            qr_skip_button.setVisibility(View.VISIBLE);
            qr_skip_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCheckIn(new Intent(QRCameraActivity.this, CompanyCheckInActivity.class).putExtras(getIntent()));
                }
            });
        }

        // The camera opens only on first creation. When the screen is rebuilt, the saved uri is
        // restored so the coming camera result can still be read.
        if (savedInstanceState == null) {
            openCamera();
        } else {
            fileUri = savedInstanceState.getParcelable("fileUri");
        }
    }

    private void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            fileUri = CompanyActivity.getOutputMediaFileUri(CompanyActivity.MEDIA_TYPE_IMAGE, this);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, CAMERA_PIC_REQUEST);
        } catch (Exception e) {
            // A failure to create the file or to start a camera app only shows a message; the scan
            // button stays for another try.
            Toast.makeText(this, R.string.unable_to_open_camera, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera leaves the screen as it is.
        if (requestCode != CAMERA_PIC_REQUEST || resultCode != RESULT_OK) {
            return;
        }
        String qr_code = decode(fileUri.getPath());
        if (qr_code == null) {
            qr_message.setText(R.string.qr_no_code_found);
        } else if (getIntent().getBooleanExtra("reward_scan", false)) {
            redeem(qr_code);
        } else if (getIntent().hasExtra("offer")) {
            // The check-in gets every extra of this screen's intent plus the decoded code.
            Intent intent = new Intent(this, CompanyCheckInActivity.class).putExtras(getIntent());
            intent.putExtra("qr_code", qr_code);
            openCheckIn(intent);
        } else {
            lookup(qr_code);
        }
    }

    /**
     * Returns the text of the QR code in the picture, or null when there is none.
     */
    private String decode(String path) {
        try {
            // From here on, any failure, including the reader finding no code, is caught below and
            // gives null, which the caller reports as no code found.
            Bitmap bitmap = ImageUtils.getInstant().getCompressedBitmap(path, 1080);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            // getPixels fills one ARGB int per pixel, row by row with stride width;
            // RGBLuminanceSource turns these into grey levels for HybridBinarizer.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            // TRY_HARDER makes the reader search more thoroughly at the cost of speed.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            return new QRCodeReader().decode(binaryBitmap, hints).getText();
        } catch (Exception e) {
            return null;
        }
    }

    private void openCheckIn(Intent intent) {
        // Finishing removes the scanner from the back stack, so Back from the opened screen does
        // not return here.
        startActivity(intent);
        finish();
    }

    /**
     * Free scan: the server names the business of the code, then its check-in opens with the code.
     */
    private void lookup(final String qr_code) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "lookup");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put("k", MainActivity.key);
        params.put("qr_code", qr_code);
        // A missing lat or lng is sent as 0.0.
        params.put(PhotoFragment.USERLAT, String.valueOf(getIntent().getDoubleExtra("lat", 0)));
        params.put(PhotoFragment.USERLNG, String.valueOf(getIntent().getDoubleExtra("lng", 0)));
        send("qr_code_after_scan.php", params, "scan_qr_lookup", new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                // Each field is read with getString, so a reply missing any of them throws. send
                // then shows the reply's message instead of opening the check-in.
                Intent intent = new Intent(QRCameraActivity.this, CompanyCheckInActivity.class);
                intent.putExtra("comp_name", result.getString("coName"));
                intent.putExtra("comp_id", result.getString("comp_id"));
                intent.putExtra("comp_image", result.getString("comp_image"));
                intent.putExtra("lat", getIntent().getDoubleExtra("lat", 0));
                intent.putExtra("lng", getIntent().getDoubleExtra("lng", 0));
                intent.putExtra("categories", result.getString("categories"));
                intent.putExtra("location", result.getString("location"));
                intent.putExtra("offer", result.getString("offer"));
                intent.putExtra("offer_text", result.getString("offer_text"));
                intent.putExtra("offer_info", result.getString("offer_info"));
                intent.putExtra("qr_code", qr_code);
                openCheckIn(intent);
            }

            @Override
            public void onError(String result) {
            }
        });
    }

    /**
     * Reward scan: the code redeems the offer, then the reward is shown to the staff.
     */
    private void redeem(String qr_code) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "redeem");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put("k", MainActivity.key);
        // The company, offer and account ids come from the caller's intent. A missing one is null
        // here and is sent as an empty value by VolleyController.
        params.put("cd", getIntent().getStringExtra("comp_id"));
        params.put("offer_uid", getIntent().getStringExtra("offer_uid"));
        params.put("b_ac_id", getIntent().getStringExtra("b_ac_id"));
        params.put("qr_code", qr_code);
        send("qr_code_after_reward.php", params, "scan_qr_redeem", new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                Intent intent = new Intent(QRCameraActivity.this, CheckInsCertificateAwardActivity.class);
                // The company id is passed on from the caller; everything else shown on the award
                // screen comes from the reply, whose uniqID is renamed uniqid.
                intent.putExtra("comp_id", getIntent().getStringExtra("comp_id"));
                intent.putExtra("uniqid", result.getString("uniqID"));
                intent.putExtra("redemption_uid", result.getString("redemption_uid"));
                intent.putExtra("coName", result.getString("coName"));
                intent.putExtra("comp_image", result.getString("comp_image"));
                intent.putExtra("categories", result.getString("categories"));
                intent.putExtra("location", result.getString("location"));
                intent.putExtra("offer_item_reward", result.getString("offer_item_reward"));
                intent.putExtra("offer_scan_required", result.getString("offer_scan_required"));
                intent.putExtra("offer_scan_required_text", result.getString("offer_scan_required_text"));
                intent.putExtra("reward_date", result.getString("reward_date"));
                openCheckIn(intent);
            }

            @Override
            public void onError(String result) {
            }
        });
    }

    /**
     * Posts to the endpoint; a reply whose status is "success" goes to done, any other shows the
     * server's message (or no_network) and leaves the screen ready for another picture.
     */
    private void send(String endpoint, Map<String, String> params, String tag, final VolleyCallback done) {
        // The scan button is off while a request runs, so a second picture cannot start a second
        // request; each callback below turns it back on.
        qr_progress.setVisibility(View.VISIBLE);
        qr_scan_button.setEnabled(false);
        VolleyController.getInstance(this).makeRequest(PhotoFragment.ENDPOINT_APP + endpoint, params, tag, null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                qr_progress.setVisibility(View.GONE);
                qr_scan_button.setEnabled(true);
                // Only a status of exactly "success" goes on. An exception from done is logged and
                // the code falls through to show the reply's message, which optString makes empty
                // when absent.
                if (result.getString("status").equals("success")) {
                    try {
                        done.onSuccess(result);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                qr_message.setText(result.optString("message"));
            }

            @Override
            public void onError(String result) {
                qr_progress.setVisibility(View.GONE);
                qr_scan_button.setEnabled(true);
                // Any request failure, including a reply that is not JSON, shows the same
                // no_network text here.
                qr_message.setText(R.string.no_network);
            }
        });
    }
}
