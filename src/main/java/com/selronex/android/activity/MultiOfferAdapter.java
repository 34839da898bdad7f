/*
 * Builds one card row per offer map in data, showing a company header, a points line and either a
 * redeem panel or a points-still-needed panel. Card backgrounds come from the show_title flags of
 * the row and the row after it, so consecutive rows of one company join into a group with top,
 * middle and bottom shapes. Taps on the header or the view-more strip open CompanyActivity. A tap
 * on the redeem panel sends guests to LoginActivity; other users get a confirmation dialog that
 * opens QRCameraActivity, or a message dialog. The resultp field is shared, so each click handler
 * reads data.get(position) again before using it.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class MultiOfferAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Coordinates that openQRCamera forwards as the lat and lng extras; both start at 0.0.
     */
    private Double latitude = 0.0;
    private Double longitude = latitude;
    private LayoutInflater inflater;
    /**
     * Map of the row bound most recently by getView; each getView call overwrites it, so it does
     * not belong to any one visible row.
     */
    private HashMap<String, String> resultp = new HashMap<String, String>();
    private View itemView;
    private Activity act;
    /**
     * Compared with "certificate" in getView to hide the company header; a null source would make
     * that comparison throw.
     */
    private String source;

    public MultiOfferAdapter(Context context, ArrayList<HashMap<String, String>> arraylist, Activity act, String source) {
        this.context = context;
        this.data = arraylist;
        this.act = act;
        this.source = source;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A new row is inflated on every call, so nothing carries over from the view passed in.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = inflater.inflate(R.layout.listview_multi_offer_item, parent, false);
        resultp = data.get(position);

        TextView offerItemView;
        ImageView coImageView;
        TextView coNameView;
        LinearLayout companyRow;
        FrameLayout cardLayout;

        LinearLayout redeemLayout;
        RelativeLayout offerLayout;
        TextView redeemTextView;
        TextView redeemButton;
        TextView moreOffersTextview;

        companyRow = (LinearLayout) itemView.findViewById(R.id.company_row);
        coNameView = (TextView) itemView.findViewById(R.id.coName);
        coImageView = (ImageView) itemView.findViewById(R.id.coImage);
        redeemLayout = (LinearLayout) itemView.findViewById(R.id.multi_offer_redeem_ll);
        offerLayout = (RelativeLayout) itemView.findViewById(R.id.multi_offer_rl);
        redeemTextView = (TextView) itemView.findViewById(R.id.offer_redeem_tv);
        moreOffersTextview = (TextView) itemView.findViewById(R.id.company_total_points);
        redeemButton = (TextView) itemView.findViewById(R.id.offer_redeem_btn);

        // An info_text entry replaces the default line, which formats my_total_remaining_points
        // into the x_points_collected string.
        if(resultp.containsKey("info_text")) {
            moreOffersTextview.setText(resultp.get("info_text"));
        } else {
            moreOffersTextview.setText(act.getResources().getString(R.string.x_points_collected, resultp.get("my_total_remaining_points")));
        }

        // The header can be shown again below when show_title is "true", because that branch sets
        // it VISIBLE after this check.
        if (source.equals("certificate")) {
            companyRow.setVisibility(View.GONE);
        }

        cardLayout = itemView.findViewById(R.id.card_style);

        // With show_title present, the shape depends on the next row. Example with flags [true,
        // false, false, true]: row 0 gets top, row 1 middle, row 2 bottom (next is titled), row 3
        // dark (titled and last). A titled row followed by another titled row also gets dark, as a
        // one-card group.
        if(resultp.containsKey("show_title")) {
            if(resultp.get("show_title").equals("true")) {
                coNameView.setText(resultp.get("coName"));
                Glide.with(context).load(resultp.get("comp_image")).into(coImageView);
                companyRow.setVisibility(View.VISIBLE);
                cardLayout.setBackgroundResource(R.drawable.card_fg_top);
                if(position + 1 < data.size()) {
                    // Once one entry has show_title, the next entry must have it too, because its
                    // value is compared directly.
                    if(data.get(position + 1).get("show_title").equals("true")) {
                        cardLayout.setBackgroundResource(R.drawable.card_fg_dark);
                    }
                } else {
                    //this is the last one
                    cardLayout.setBackgroundResource(R.drawable.card_fg_dark);
                }

                View separatorView = itemView.findViewById(R.id.list_separator);
                // The separator marks the start of each company group except the first row of the
                // list.
                if(position > 0) {
                    separatorView.setVisibility(View.VISIBLE);
                } else {
                    separatorView.setVisibility(View.GONE);
                }
            } else {
                companyRow.setVisibility(View.GONE);
                if(position + 1 < data.size()) {
                    if(data.get(position + 1).get("show_title").equals("true")) {
                        //this is the last one
                        cardLayout.setBackgroundResource(R.drawable.card_fg_bottom);
                    } else {

                        cardLayout.setBackgroundResource(R.drawable.card_fg_middle);
                    }
                } else {
                    //this is the last one
                    cardLayout.setBackgroundResource(R.drawable.card_fg_bottom);
                }

            }
            LinearLayout viewMoreLayout = (LinearLayout) itemView.findViewById(R.id.view_more);
            // show_more_button must be present whenever show_title is, since its value is compared
            // directly.
            if(resultp.get("show_more_button").equals("true")) {
                viewMoreLayout.setVisibility(View.VISIBLE);
            } else {
                viewMoreLayout.setVisibility(View.GONE);
            }
            companyRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured at bind time; the shared resultp may belong to another
                    // row by now, so the map is read again from data.
                    resultp = data.get(position);
                    Intent intent = new Intent(context, CompanyActivity.class);
                    intent.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                    intent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                    intent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                    intent.putExtra("image", resultp.get(PhotoFragment.IMAGE));
                    act.startActivity(intent);
                }
            });

            viewMoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resultp = data.get(position);
                    Intent intent = new Intent(context, CompanyActivity.class);
                    intent.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                    intent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                    intent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                    intent.putExtra("image", resultp.get(PhotoFragment.IMAGE));
                    act.startActivity(intent);
                }
            });
        } else {
            // Without show_title the whole list is one card: row 0 top, the final row bottom, all
            // others middle. For 3 rows this gives top, middle, bottom; a single row gets top
            // only.
            if(position == 0) {
                cardLayout.setBackgroundResource(R.drawable.card_fg_top);
            } else {
                if(position + 1 < data.size()) {
                    cardLayout.setBackgroundResource(R.drawable.card_fg_middle);
                } else {
                    //this is the last one
                    cardLayout.setBackgroundResource(R.drawable.card_fg_bottom);
                }
            }
        }
        offerItemView = itemView.findViewById(R.id.offer_item_tv);
        itemView.findViewById(R.id.points_bar_remaining_active);
        // show_reward_button must be present in every entry. "true" shows the redeem panel and
        // hides the offer panel; any other value does the reverse.
        if(resultp.get("show_reward_button").equals("true")) {
            redeemTextView.setText(act.getResources().getString(R.string.offer_redeem_text, resultp.get("offer_item_text")));
            redeemButton.setVisibility(View.VISIBLE);
            redeemLayout.setVisibility(View.VISIBLE);
            offerLayout.setVisibility(View.GONE);
        } else {
            redeemButton.setVisibility(View.GONE);
            // The placeholders are filled by plain text replacement, not by formatting: %s takes
            // offer_remaining_points and %x takes offer_item_text.
            offerItemView.setText(act.getResources().getString(R.string.offer_more_points_required)
                    .replace("%s",resultp.get("offer_remaining_points"))
                    .replace("%x",resultp.get("offer_item_text")));
            redeemLayout.setVisibility(View.GONE);
            offerLayout.setVisibility(View.VISIBLE);
        }

        // The listener is attached whatever the panel's visibility, so its handler checks
        // show_reward_button again.
        redeemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                resultp = data.get(position);
                // Guests are sent to login and never reach the confirmation dialog.
                if(Utils.isGuest()) {
                    Intent intentg = new Intent(act, LoginActivity.class);
                    act.startActivity(intentg);
                } else {


                    if (resultp.get("show_reward_button").equals("true")) {
                        // The confirmation text fills %s with the item text and %x with
                        // offer_scan_required plus the localized points word, then adds two line
                        // separators and the second message part.
                        String message = act.getResources().getString(R.string.confirm_redemption_message_p1)
                                .replace("%s", resultp.get("offer_item_text"))
                                .replace("%x", resultp.get("offer_scan_required") + " " + act.getResources().getString(R.string.points))
                                + System.getProperty("line.separator")
                                + System.getProperty("line.separator")
                                + act.getResources().getString(R.string.confirm_redemption_message_p2);
                        new AlertDialog.Builder(act, R.style.MyDialogTheme)
                                .setTitle(R.string.confirm_redemption)
                                .setMessage(message)
                                .setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Read again because the dialog may be confirmed after
                                        // other rows have been bound.
                                        resultp = data.get(position);

                                        Intent intent = new Intent(context, QRCameraActivity.class);
                                        intent.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                                        intent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                                        intent.putExtra("offer_uid", resultp.get("offer_uid"));
                                        intent.putExtra("b_ac_id", resultp.get("b_ac_id"));
                                        intent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                                        intent.putExtra("image", resultp.get(PhotoFragment.IMAGE));
                                        // The camera screen is told to hide its skip button for
                                        // redemptions started here.
                                        intent.putExtra("show_skip_button", false);
                                        // reward_scan is true only when redeem is "1" and reward
                                        // is "0"; for example redeem "1" with reward "1" sends
                                        // false.
                                        if (resultp.get("redeem").equals("1") && resultp.get("reward").equals("0")) {
                                            intent.putExtra("reward_scan", true);
                                        } else {
                                            intent.putExtra("reward_scan", false);
                                        }
                                        act.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme);
                        // The message comes straight from the row data. The dialog cannot be
                        // cancelled, so the user must press OK, whose empty handler just lets the
                        // dialog close.
                        builder.setMessage(resultp.get("offer_remaining_points_message"))
                                .setCancelable(false)
                                .setPositiveButton(act.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        });
        return itemView;
    }

    /**
     * Starts QRCameraActivity only when the offer value is "1" and show_qr_camera is true, passing
     * the company, the offer fields and this adapter's coordinates.
     */
    private void openQRCamera(HashMap<String, String> resultp, boolean show_qr_camera) {
        if (resultp.get("offer").equals("1") && show_qr_camera) {
            Intent intent = new Intent(context, QRCameraActivity.class);
            intent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
            intent.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
            intent.putExtra("comp_name", resultp.get(PhotoFragment.CONAME));
            intent.putExtra("comp_image", resultp.get("image"));
            intent.putExtra("lat", this.latitude);
            intent.putExtra("lng", this.longitude);
            intent.putExtra("categories", resultp.get(PhotoFragment.CATEGORIES));
            intent.putExtra("offer", resultp.get("offer"));
            intent.putExtra("offer_text", resultp.get(PhotoFragment.OFFERTEXT));
            intent.putExtra("offer_info", resultp.get(PhotoFragment.OFFERINFO));
            act.startActivity(intent);
        }
    }

}
