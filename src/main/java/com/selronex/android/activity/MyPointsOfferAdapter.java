/*
 * Feeds a list of reward offers, each one a string map, into a ListView and handles taps on the
 * rows. getView builds each row from the map at its position: an optional company header, an
 * optional "view more" link, the offer text, and a progress bar weighted by remaining points over
 * required points. Tapping "view more" opens the company screen. Tapping elsewhere sends guests to
 * login, opens the QR camera when the row's show_reward_button is "true", or else shows the
 * remaining-points message in a dialog. Flags are compared with equals against the string "true",
 * so each row map must carry show_title, show_more_button and show_reward_button.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selronex.android.LoginActivity;
import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.Utils;
import com.selronex.android.qr.QRCameraActivity;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

public class MyPointsOfferAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the row last built by getView; each call replaces it, so it only has meaning inside
     * that call.
     */
    private View itemView;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Latitude and longitude start at 0.0 and are sent as the lat and lng extras by openQRCamera.
     */
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    private Activity act;
    /**
     * Shared by getView and both click listeners. getView points it at the row being built, so by
     * the time a listener runs it may belong to a later row, which is why each listener reloads it
     * from data by position.
     */
    private HashMap<String, String> resultp = new HashMap<>();

    public MyPointsOfferAdapter(Context context, ArrayList<HashMap<String, String>> data, Activity act){
        this.context = context;
        this.data = data;
        this.act = act;
    }

    @Override
    public int getCount() {
        // One row per map; data is held by reference, so changes to the caller's list appear after
        // notifyDataSetChanged.
        return data.size();
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertview, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertview is not reused, so no state carries
        // over from another row, and the text colours set below need no reset in the else case.
        itemView = inflater.inflate(R.layout.listview_multi_offer_item, parent, false);
        resultp = data.get(position);

        LinearLayout company_row = (LinearLayout) itemView.findViewById(R.id.company_row);
        TextView coName = (TextView) itemView.findViewById(R.id.coName);
        ImageView coImage = (ImageView) itemView.findViewById(R.id.coImage);
        // Only a show_title of "true" shows the company name and the logo, which Glide loads from
        // comp_image; any other value hides the whole header.
        if (resultp.get("show_title").equals("true")) {
            coName.setText(resultp.get("coName"));
            Glide.with(context).load(resultp.get("comp_image")).into(coImage);
            company_row.setVisibility(View.VISIBLE);
        } else {
            company_row.setVisibility(View.GONE);
        }

        LinearLayout view_more = (LinearLayout) itemView.findViewById(R.id.view_more);
        if (resultp.get("show_more_button").equals("true")) {
            view_more.setVisibility(View.VISIBLE);
        } else {
            view_more.setVisibility(View.GONE);
        }

        TextView offer_item_tv = (TextView) itemView.findViewById(R.id.offer_item_tv);
        View points_bar_remaining_active = itemView.findViewById(R.id.points_bar_remaining_active);
        // my points status bar
        float this_point = Float.valueOf(resultp.get("my_total_remaining_points"));
        // Both values must parse as floats, otherwise Float.valueOf throws NumberFormatException
        // and the row is not built.
        float total_point = Float.valueOf(resultp.get("offer_scan_required"));

        // The bar gets width 0 and a layout weight of remaining over required, so its size comes
        // from that weight: 3 remaining of 10 required gives a weight of 0.3.
        LinearLayout.LayoutParams params_remaining_points = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (this_point/total_point));
        points_bar_remaining_active.setLayoutParams(params_remaining_points);

        offer_item_tv.setText(resultp.get("offer_item_text"));
        // Rows with a claimable reward get white text on a green_5 background; other rows keep the
        // colours from the layout.
        if (resultp.get("show_reward_button").equals("true")) {
            offer_item_tv.setTextColor(act.getResources().getColor(R.color.white));
            offer_item_tv.setBackgroundColor(act.getResources().getColor(R.color.green_5));
        }

        // "view more" opens the company of this offer
        view_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultp = data.get(position);

                // The company's uniqid, id, name and image are read through PhotoFragment's key
                // constants and passed to CompanyActivity.
                Intent intent = new Intent(context, CompanyActivity.class);
                intent.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                intent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                intent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                intent.putExtra("image", resultp.get(PhotoFragment.IMAGE));
                act.startActivity(intent);
            }
        });

        // when user taps anywhere on this offer
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultp = data.get(position);

                // if user is not logged in
                if (Utils.isGuest()) {
                    Intent intent_login = new Intent(act, LoginActivity.class);
                    act.startActivity(intent_login);
                } else {
                    if (resultp.get("show_reward_button").equals("true")) {
                        Intent camera_qr = new Intent(context, QRCameraActivity.class);
                        camera_qr.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                        camera_qr.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                        camera_qr.putExtra("offer_uid", resultp.get("offer_uid"));
                        camera_qr.putExtra("b_ac_id", resultp.get("b_ac_id"));
                        camera_qr.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                        camera_qr.putExtra("image", resultp.get(PhotoFragment.IMAGE));

                        // The camera opens without a skip button, whatever the row holds.
                        camera_qr.putExtra("show_skip_button", false);
                        // reward_scan is true only when redeem is "1" and reward is "0"; for
                        // example, redeem "1" with reward "1" gives false. Both keys must be
                        // present in rows whose reward flag is "true".
                        if (resultp.get("redeem").equals("1") && resultp.get("reward").equals("0")) {
                            camera_qr.putExtra("reward_scan", true);
                        } else {
                            camera_qr.putExtra("reward_scan", false);
                        }
                        act.startActivity(camera_qr);
                    } else {
                        // reward not available yet, show the remaining points message
                        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme);
                        // The message text comes straight from the row map. The dialog cannot be
                        // cancelled by back or an outside touch, so OK, which just dismisses it,
                        // is the only way to close it.
                        builder.setMessage(resultp.get("offer_remaining_points_message"))
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // cancel
                                    }
                                });
                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    }
                }
            }
        });

        return itemView;
    }

    /**
     * Opens the QR camera only when the map's offer is "1" and can_confirm_review is true, and
     * does nothing otherwise. Unlike the row tap, it sends comp_name, comp_image, categories, the
     * offer text and info, and the latitude and longitude fields.
     */
    private void openQRCamera(HashMap<String, String> resulst, boolean can_confirm_review) {
        String offer = resulst.get("offer");
        if (offer.equals("1") && can_confirm_review) {
            Intent camera_qr = new Intent(context, QRCameraActivity.class);
            camera_qr.putExtra("comp_id", resulst.get(PhotoFragment.COMPID));
            camera_qr.putExtra("uniqid", resulst.get(PhotoFragment.UNIQID));
            camera_qr.putExtra("comp_name", resulst.get(PhotoFragment.CONAME));
            camera_qr.putExtra("comp_image", resulst.get("image"));
            camera_qr.putExtra("lat", latitude);
            camera_qr.putExtra("lng", longitude);
            camera_qr.putExtra("categories", resulst.get(PhotoFragment.CATEGORIES));
            camera_qr.putExtra("offer", resulst.get("offer"));
            camera_qr.putExtra("offer_text", resulst.get(PhotoFragment.OFFERTEXT));
            camera_qr.putExtra("offer_info", resulst.get(PhotoFragment.OFFERINFO));
            act.startActivity(camera_qr);
        }
    }

}
