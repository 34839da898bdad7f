/*
 * Shows a list of reward offers, one row per map of strings, and handles the taps on each row.
 * getView inflates a row, sets its texts and the visibility of its tags and buttons from the row's
 * map, and attaches click handlers. Tapping the row or the company name opens CompanyActivity.
 * Share opens ShareRewardActivity, and join opens LoginActivity for guests. Otherwise join shows
 * the shared progress dialog and runs join_business on a new thread. join_business posts the join
 * request, then closes that dialog and shows the server's message on the UI thread.
 */
package com.selronex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ListViewGiftAdapter extends BaseAdapter {

    private Context context;
    private Activity act;
    private ArrayList<HashMap<String, String>> data;
    /**
     * A latitude of 0.0 means no location has been read yet. Both fields live as long as the
     * adapter, so once a lookup succeeds, later joins reuse the same coordinates.
     */
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    private SharedPreferences myPrefs;
    private ProgressDialog Asycdialog;
    /**
     * Points at whichever row map getView or a tap handler touched last. Each getView call
     * overwrites it, so handlers fetch their own row with data.get(position) before reading it.
     */
    private HashMap<String, String> resultp = new HashMap<String, String>();
    private LayoutInflater inflater;

    public ListViewGiftAdapter(Context context, ArrayList<HashMap<String, String>> arraylist, Activity activity) {
        this.context = context;
        act = activity;
        data = arraylist;
        myPrefs = activity.getSharedPreferences("userIDS", Context.MODE_PRIVATE);
        // One dialog is shared by all rows. Outside touches can't close it, so it stays up until a
        // join_business path dismisses it.
        Asycdialog = new ProgressDialog(activity);
        Asycdialog.setCanceledOnTouchOutside(false);

    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns null for every position. Rows read their map from data by position instead.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Declare View Components
        final TextView offer_title, tv_branch_distance, coName, join_button_tv, new_offer_tv, categories, points_collected, company_statistic_tv;
        ImageView offer_image, coAvatar, share_button, order_available_icon;

        // Each call inflates a new row and ignores convertView, so every listener below is
        // attached to a fresh view.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.listview_item_reward_order, parent, false);
        resultp = data.get(position);

        offer_title = (TextView) itemView.findViewById(R.id.offer_title);

        offer_image = (ImageView) itemView.findViewById(R.id.offer_image);
        tv_branch_distance = (TextView) itemView.findViewById(R.id.branch_distance);

        coName = (TextView) itemView.findViewById(R.id.coName);
        coAvatar = (ImageView) itemView.findViewById(R.id.coAvatar);


        join_button_tv = (TextView) itemView.findViewById(R.id.join_button);
        share_button = (ImageView) itemView.findViewById(R.id.share_button);
        new_offer_tv = itemView.findViewById(R.id.new_offer_tv);

        categories = itemView.findViewById(R.id.categories);
        // The map must hold categories, show_join_button, show_share_button, show_new_tag and
        // company_stats, because get(...).equals is called on them directly. has_delivery is
        // optional and is checked with containsKey first.
        if (!resultp.get("categories").equals("")){
            categories.setVisibility(View.VISIBLE);
            categories.setText(resultp.get("categories"));
        }else{
            categories.setVisibility(View.GONE);
        }
        points_collected = itemView.findViewById(R.id.points_collected);

        // The join button and the points text are mutually exclusive. "true" shows join, and any
        // other value shows the remaining points.
        if (resultp.get("show_join_button").equals("true")) {
            join_button_tv.setVisibility(View.VISIBLE);
            points_collected.setVisibility(View.GONE);
        } else {
            join_button_tv.setVisibility(View.GONE);
            points_collected.setVisibility(View.VISIBLE);
        }

        if (resultp.get("show_share_button").equals("true")) {
            share_button.setVisibility(View.VISIBLE);
        } else {
            share_button.setVisibility(View.GONE);
        }
        if (resultp.get("show_new_tag").equals("true")) {
            new_offer_tv.setVisibility(View.VISIBLE);
        } else {
            new_offer_tv.setVisibility(View.GONE);
        }


        // When has_delivery is absent, the icon keeps the visibility set in the layout.
        if (resultp.containsKey("has_delivery")) {
            order_available_icon = itemView.findViewById(R.id.order_available_icon);
            if (resultp.get("has_delivery").equals("true")) {
                order_available_icon.setVisibility(View.VISIBLE);
            } else {
                order_available_icon.setVisibility(View.GONE);
            }
        }
        Glide.with(context)
                .load(resultp.get(PhotoFragment.IMAGE))
                .into(coAvatar);
        points_collected.setText(resultp.get("my_total_remaining_points_text"));

        // Capture position and set results to the TextViews
        offer_title.setText(resultp.get("offer_item_text"));
        coName.setText(resultp.get(PhotoFragment.CONAME));

        String distance = "";
        if (resultp.get(PhotoFragment.DISTANCE) != null && !resultp.get(PhotoFragment.DISTANCE).equals("")) {
            distance = resultp.get(PhotoFragment.DISTANCE);
        }
        tv_branch_distance.setText(distance);
        // Example: LOCATION "Downtown" with DISTANCE "2 km" gives "Downtown (2 km)". LOCATION ""
        // gives "(2 km)", or "()" when there is no distance. A null LOCATION leaves just the
        // distance text set above.
        if (resultp.get(PhotoFragment.LOCATION) != null) {
            if (resultp.get(PhotoFragment.LOCATION).equals("")) {
                tv_branch_distance.setText("(" + distance + ")");
            } else {
                if (!distance.equals("")) {
                    tv_branch_distance.setText(resultp.get(PhotoFragment.LOCATION) + " (" + distance + ")");
                } else {
                    tv_branch_distance.setText(resultp.get(PhotoFragment.LOCATION));
                }
            }
        }

        // The stats line is hidden when the text is empty, so no blank space is left in the row.
        if (!resultp.get("company_stats").equals("")) {
            company_statistic_tv = (TextView) itemView.findViewById(R.id.company_statistic_tv);
            company_statistic_tv.setVisibility(View.VISIBLE);
            company_statistic_tv.setText(resultp.get("company_stats"));
        } else {
            company_statistic_tv = (TextView) itemView.findViewById(R.id.company_statistic_tv);
            company_statistic_tv.setVisibility(View.GONE);
        }
        // share button on click listener
        share_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Guests are sent to log in, and nothing is shared.
                if (Utils.isGuest()){
                    Intent intent_search_offer = new Intent(act, LoginActivity.class);
                    act.startActivity(intent_search_offer);
                    return;
                }

                // Uses the position captured for this row rather than resultp, which may by now
                // hold a different row's map.
                HashMap<String, String> resultph = data.get(position);

                Intent sign_in_option = new Intent(context, ShareRewardActivity.class);
                sign_in_option.putExtra("comp_id", resultph.get(PhotoFragment.COMPID));
                sign_in_option.putExtra("offer_uid", resultph.get("offer_uid"));
                sign_in_option.putExtra("coName", resultph.get("coName"));
                sign_in_option.putExtra("comp_image", resultph.get(PhotoFragment.IMAGE));
                act.startActivity(sign_in_option);

            }


        });


        join_button_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isGuest()){
                    Intent intent = new Intent(act, LoginActivity.class);
                    act.startActivity(intent);
                    return;
                }

                final HashMap<String, String> resultph = data.get(position);
                // Connectivity is checked before the dialog is shown, so offline taps only get a
                // toast. The request runs on a new thread to keep network work off the UI thread.
                if (Utils.checkInternetConnection(act)) {
                    Asycdialog.setMessage(act.getResources().getString(R.string.joining_saving_first_free_point) + " " + resultph.get("coName"));
                    Asycdialog.show();
                    new Thread(new Runnable() {
                        public void run() {
                            // Only the company id is passed. join_business reads the member id and
                            // key from MainActivity.
                            join_business(resultph.get(PhotoFragment.COMPID));
                        }
                    }).start();
                } else {
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });

        coName.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The shared field is reset to this row's map before its values go into the
                // intent.
                resultp = data.get(position);
                Intent go_comp = new Intent(context, CompanyActivity.class);
                go_comp.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                go_comp.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                go_comp.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                go_comp.putExtra("image", resultp.get(PhotoFragment.IMAGE));
                act.startActivity(go_comp);
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                resultp = data.get(position);
                Intent go_comp = new Intent(context, CompanyActivity.class);
                go_comp.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                go_comp.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                go_comp.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                go_comp.putExtra("image", resultp.get(PhotoFragment.IMAGE));
                act.startActivity(go_comp);
            }
        });
        return itemView;
    }

    /**
     * Runs on the background thread started by the join button. Every dialog, toast and broadcast
     * here is posted to the UI thread with runOnUiThread.
     */
    private void join_business(String comp_id) {

        // runOnUiThread does not block this thread, so the request below reads latitude and
        // longitude as they are when params are built. Because of the zero check, a lookup is
        // tried only while latitude is still 0.0.
        act.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (latitude == 0.0) {
                        GPSTracker tracker = new GPSTracker(act);
                        if (tracker.canGetLocation()) {
                            latitude = tracker.getLatitude();
                            longitude = tracker.getLongitude();
                        }
                        tracker.stopUsingGPS();
                    }
                } catch (Exception e) {

                }
            }
        });

       try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);
            Map<String, String> params = new HashMap<>();
           // The POST carries the action, member id, company id, coordinates as strings, and key.
           final String url = PhotoFragment.ENDPOINT_APP + "join_business_club.php";
           params.put(PhotoFragment.ACTION, "join");
           params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
           params.put("cd", comp_id);
           params.put("userlat", String.valueOf(latitude));
           params.put("userlng", String.valueOf(longitude));
           params.put("k", MainActivity.key);
           JSONObject jsonObj = null;
           new BasicResponseHandler();
            // If this throws or returns null, the getString call below fails. The outer catch then
            // closes the dialog and shows the no-network toast.
            jsonObj = ServerConnection.sendPostRequest(url, params);

           // The status field picks the branch. "success" shows success_message, and any other
           // value shows error_message.
           if (jsonObj.getString("status").equals("success")) {
               // When the activity is finishing, both branches skip the dialog work. The check at
               // the end of the method then dismisses the progress dialog.
               if (!act.isFinishing()) {
                   final JSONObject finalJsonObj = jsonObj;
                   act.runOnUiThread(new Runnable() {
                       public void run() {
                           Asycdialog.dismiss();

                           final AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme);
                           try {
                               builder.setMessage(finalJsonObj.getString("success_message")).setCancelable(false).setPositiveButton(act.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {

                                   }
                               });
                               AlertDialog alert11 = builder.create();
                               alert11.show();
                               // Sent only after a successful join, so listeners for
                               // "refreshRewardActivity" can reload the rewards.
                               Intent intent = new Intent("refreshRewardActivity");
                               LocalBroadcastManager.getInstance(act).sendBroadcast(intent);
                           } catch (JSONException e1) {
                               e1.printStackTrace();
                           }

                       }
                   });
               }
           } else {
               if (!act.isFinishing()) {
                   final JSONObject finalJsonObj = jsonObj;
                   act.runOnUiThread(new Runnable() {
                       public void run() {
                           if (Asycdialog != null)
                               Asycdialog.dismiss();
                           final AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme);
                           try {
                               builder.setMessage(finalJsonObj.getString("error_message")).setCancelable(false).setPositiveButton(act.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                   }
                               });
                               AlertDialog alert11 = builder.create();
                               alert11.show();
                           } catch (JSONException e1) {
                               e1.printStackTrace();
                           }
                       }


                   });
               }
           }
        } catch (Exception e) {

            // Reached on any failure in building, sending or reading the request. The dialog is
            // closed first, and the toast appears only while the activity is still live.
            act.runOnUiThread(new Runnable() {
                public void run() {
                    if (Asycdialog != null)
                        Asycdialog.dismiss();
                    if (!act.isFinishing())
                        Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            });

        }
        // Covers the finishing-activity case, where the branches above skipped dismissing the
        // progress dialog.
        if (act.isFinishing()) {
            act.runOnUiThread(new Runnable() {
                public void run() {

                    if (Asycdialog != null)
                        Asycdialog.dismiss();
                }
            });

        }

    }
}
