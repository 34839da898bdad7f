/*
 * Turns a list of string maps, one per listed company, into list rows, and sends each row's tap to
 * a follow-up screen. Each map's "source" value chooses both the layout getView inflates and the
 * branch the click listener takes. This lets one adapter serve several pickers: photo posting,
 * reviews, check-ins and plain browsing. The resultp field is shared between rendering and clicks
 * and is overwritten on each getView call. addCheckin keeps the device position in latitude and
 * longitude across taps, with 0.0 standing for no fix yet.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.camera.MultiplePostPhotoActivity;
import com.selronex.android.qr.QRCameraActivity;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ListViewAdapter extends BaseAdapter {

    private Context context;
    private Activity act;
    /**
     * The list is kept by reference, so the caller's later changes show up here. Every map must
     * hold a "source" entry, because both getView and the click listener call equals on it.
     */
    private ArrayList<HashMap<String, String>> data;
    /**
     * Cached device position used by addCheckin. A latitude of 0.0 means no fix has been taken, so
     * GPS is queried only until a nonzero latitude is stored.
     */
    private Double longitude = 0.0;
    private Double latitude = 0.0;
    private LayoutInflater inflater = null;
    /**
     * Holds the map of the row most recently rendered or clicked. Later getView calls replace it,
     * so the click listener reloads the map for its own position instead of trusting this field.
     */
    private HashMap<String, String> resultp = new HashMap<String, String>();
    private SharedPreferences myPrefs;

    public ListViewAdapter(Context context, ArrayList<HashMap<String, String>> arraylist, Activity CompanyMenu) {
        // Intents are built with context but started through act, which also supplies preferences,
        // resources and the finish call.
        this.context = context;
        this.act=CompanyMenu;
        data = arraylist;
        // Mode 0 is Context.MODE_PRIVATE. The same preference file is read again in the click
        // listener to get the gallery photo path.
        myPrefs = act.getSharedPreferences("userIDS",
                0);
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
        View vi = view;
        // A fresh row is inflated on every call and the passed-in view is not reused, so no
        // visibility state from an earlier row carries into this one.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        resultp = data.get(position);
        // Rows from the photo-posting picker and the review menu use the compact search layout.
        // Every other source gets the full company layout with offer, rating and delivery details.
        if(resultp.get("source").equals("post_photo_activity")||resultp.get("source").equals("add_review_menu_button")){
            vi = inflater.inflate(R.layout.row_search_item, parent, false);
            TextView title = (TextView) vi.findViewById(R.id.search_title);
            TextView address = (TextView) vi.findViewById(R.id.search_subtitle);
            TextView label = (TextView) vi.findViewById(R.id.search_label);
            ImageView coImage = (ImageView) vi.findViewById(R.id.search_image);

            title.setText(resultp.get("coName"));
            // With no "details_text" key, the label keeps the visibility the layout gives it. An
            // empty value hides it.
            if(resultp.containsKey("details_text")) {
                if (!resultp.get("details_text").equals("")) {
                    label.setText(resultp.get("details_text"));
                    label.setVisibility(View.VISIBLE);
                } else {
                    label.setVisibility(View.GONE);
                }
            }
            // A missing or empty location hides the subtitle; otherwise the location text is shown
            // as is.
            if(resultp.get(PhotoFragment.LOCATION)!=null)
            {
                if(resultp.get(PhotoFragment.LOCATION).equals("")) {
                    address.setVisibility(View.GONE);
                }
                else {
                    address.setVisibility(View.VISIBLE);
                    address.setText("" + resultp.get(PhotoFragment.LOCATION));
                }

            }
            else{
                address.setVisibility(View.GONE);
            }
            // This branch needs an image entry in every map, since equals is called on it. An
            // empty string hides the image view instead of loading it.
            if(!resultp.get(PhotoFragment.IMAGE).equals("")){
                coImage.setVisibility(View.VISIBLE);
                Glide.with(context).load(resultp.get(PhotoFragment.IMAGE)).into(coImage);
            }
            else{
                coImage.setVisibility(View.GONE);
            }
        }else {
            vi = inflater.inflate(R.layout.listview_item, parent, false);
            // Locate the TextViews in listview_item.xml
            TextView title = (TextView) vi.findViewById(R.id.coName);
            TextView address = (TextView) vi.findViewById(R.id.location);
            TextView categories = (TextView) vi.findViewById(R.id.categories);
            TextView statistic = (TextView) vi.findViewById(R.id.company_statistic_tv);
            TextView offer_title = (TextView) vi.findViewById(R.id.offer_title);
            ImageView order_available_icon = (ImageView) vi.findViewById(R.id.order_available_icon);
            final LinearLayout order_reward_container = (LinearLayout) vi.findViewById(R.id.order_reward_container);
            RelativeLayout offer_title_rl = (RelativeLayout) vi.findViewById(R.id.offer_title_rl);
            // The offer title is changed only when the map has an "offer" key; with no key it
            // keeps its layout default. The reward container below is hidden in that case instead.
            if (resultp.containsKey("offer")) {
                if (resultp.get("offer").equals("1")) {
                    offer_title_rl.setVisibility(View.VISIBLE);
                    offer_title.setText(resultp.get("offer_item_text"));
                    offer_title.setVisibility(View.VISIBLE);
                } else {
                    offer_title.setVisibility(View.GONE);
                    offer_title_rl.setVisibility(View.GONE);
                }
            }
            // Only the exact string "1" shows the reward container. Any other value, or a missing
            // key, hides it.
            if (resultp.containsKey("offer")) {
                if (resultp.get("offer").equals("1")) {
                    order_reward_container.setVisibility(View.VISIBLE);
                } else {
                    order_reward_container.setVisibility(View.GONE);
                }
            } else {
                order_reward_container.setVisibility(View.GONE);
            }


            ImageView coImage = (ImageView) vi.findViewById(R.id.coImage);
            ImageView ratingImage = (ImageView) vi.findViewById(R.id.rating);

            String rating = resultp.get(PhotoFragment.RATING);
            // The distance stays "" when the entry is missing or empty, and that "" later decides
            // whether a bracketed distance is appended.
            String dist="";
            if(resultp.get(PhotoFragment.DISTANCE)!=null) {
                if(!resultp.get(PhotoFragment.DISTANCE).equals("")) {
                    dist = resultp.get(PhotoFragment.DISTANCE);
                }
            }
            // Example: location "Main St" with distance "2 km" shows "Main St (2 km)". An empty
            // location with "2 km" shows "(2 km)". An empty location with no distance hides the
            // line, and a missing location hides it even when a distance is known.
            if(resultp.get(PhotoFragment.LOCATION) !=null){
                if(resultp.get(PhotoFragment.LOCATION).equals("")){
                    address.setVisibility(View.GONE);
                    if(!dist.equals("")){
                        address.setText("("+dist+")");
                        address.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    address.setVisibility(View.VISIBLE);
                    address.setText((resultp.get(PhotoFragment.LOCATION) + (dist.equals("") ? "" : " ("+dist+")")));
                }
            }
            else{
                address.setVisibility(View.GONE);
            }
            title.setText(resultp.get(PhotoFragment.CONAME));
            categories.setText(resultp.get(PhotoFragment.CATEGORIES));
            // Every map shown with this layout must carry a "company_stats" entry; an empty one
            // hides the statistic line.
            if(!resultp.get("company_stats").equals("")){
                statistic.setVisibility(View.VISIBLE);
                statistic.setText(resultp.get("company_stats"));
            }
            else{
                statistic.setVisibility(View.GONE);
            }
            // The delivery icon changes only when "has_delivery" is present, and only the exact
            // string "true" shows it.
            if (resultp.containsKey("has_delivery"))
                if (resultp.get("has_delivery").equals("true")) {
                    order_available_icon.setVisibility(View.VISIBLE);
                } else {
                    order_available_icon.setVisibility(View.GONE);
                }
            Glide.with(context).load(resultp.get(PhotoFragment.IMAGE)).into(coImage);
            // The rating entry must be present. The string "0.0" hides the rating image; any other
            // value is mapped by Utils.getRatingSmallId to a small rating drawable.
            if(rating.equals("0.0")){
                ratingImage.setVisibility(View.GONE);
            }
            else {
                ratingImage.setVisibility(View.VISIBLE);
                ratingImage.setImageResource(Utils.getRatingSmallId(rating));
            }

        }


        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map is fetched again for the captured position, because resultp may by now
                // hold the last row getView rendered. The same field is then used for all branch
                // checks below.
                resultp = data.get(position);
                if(resultp.get("source").equals("add_photo_menu_button")) {
                    // Guests are sent to login before any of the four action sources (photo menu,
                    // gallery, review, check-in) can proceed. The return stops the rest of that
                    // branch.
                    if(Utils.isGuest()){
                        Intent i = new Intent(act,
                                LoginActivity.class);
                        act.startActivity(i);
                        return;
                    }
                    try {
                        // The photo option is offered only when the host activity's simple class
                        // name matches AddPhotoCompanyListActivity, which lets the cast below
                        // succeed. Any exception thrown inside is discarded, and the tap then does
                        // nothing.
                        if (act.getClass().getSimpleName().equals(AddPhotoCompanyListActivity.class.getSimpleName())) {
                            AddPhotoCompanyListActivity cLA = (AddPhotoCompanyListActivity) act;
                            cLA.showAddPhotoOption(resultp.get(PhotoFragment.COMPID), resultp.get(PhotoFragment.UNIQID), resultp.get(PhotoFragment.CONAME));
                        }
                    } catch (Exception e) {
                    }
                }
                else if(resultp.get("source").equals("add_photo_gallery")) {
                    if(Utils.isGuest()){
                        Intent i = new Intent(act,
                                LoginActivity.class);
                        act.startActivity(i);
                        return;
                    }
                    // Preferences are read again at tap time so the path stored under
                    // "add_photo_path" is current. If none is stored, the photo list holds a
                    // single empty string.
                    myPrefs = act.getSharedPreferences("userIDS",
                            0);

                    Intent i = new Intent(context, MultiplePostPhotoActivity.class);
                    i.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                    i.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                    i.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                    i.putExtra("photos", new ArrayList<String>(Collections.singletonList(myPrefs.getString("add_photo_path", ""))));
                    i.putExtra("location", resultp.get(PhotoFragment.LOCATION));
                    act.startActivity(i);
                }
                else if(resultp.get("source").equals("add_review_menu_button")){
                    if(Utils.isGuest()){
                        Intent i = new Intent(act,
                                LoginActivity.class);
                        act.startActivity(i);
                        return;
                    }
                    Intent i = new Intent(context, PostReviewActivity.class);
                    i.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                    i.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                    i.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                    i.putExtra("action", "add_review");
                    act.startActivity(i);

                } else if(resultp.get("source").equals("add_checkin_menu_button")){
                    if(Utils.isGuest()){
                        Intent i = new Intent(act,
                                LoginActivity.class);
                        act.startActivity(i);
                        return;
                    }
                    addCheckin(resultp, false);
                }
                else if (resultp.get("source").equals("post_photo_activity")){
                    // Instead of opening a screen, the chosen company is sent as a local broadcast
                    // named "companySelectedBroadcast". The hosting activity is then finished, so
                    // the picker closes after the selection is sent.
                    Intent broadcastIntent = new Intent("companySelectedBroadcast");
                    broadcastIntent.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                    broadcastIntent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                    broadcastIntent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                    broadcastIntent.putExtra("location", resultp.get(PhotoFragment.LOCATION));
                    LocalBroadcastManager.getInstance(act).sendBroadcast(broadcastIntent);
                    act.finish();
                }
            else{
                // Any source not matched above opens the company's own page, with its image passed
                // along.
                Intent i = new Intent(context, CompanyActivity.class);
                i.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                i.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                i.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                i.putExtra("image", resultp.get(PhotoFragment.IMAGE));
                act.startActivity(i);
            }
            }
        });
        return vi;
    }

    /**
     * Chooses where a check-in tap leads: the QR camera when fromnearlist is true and the offer
     * flag is "1", a toast when no distance is known, or otherwise a GPS-checked check-in screen.
     * The map must contain "offer" and the distance entry, since both are compared with equals.
     */
    private void addCheckin(HashMap<String, String> resultp, boolean fromnearlist){
        if(resultp.get("offer").equals("1")&&fromnearlist) {
            Intent i = new Intent(context,QRCameraActivity.class);
            i.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
            i.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
            i.putExtra("comp_name", resultp.get(PhotoFragment.CONAME));
            i.putExtra("comp_image", resultp.get("image"));
            i.putExtra("lat", latitude);
            i.putExtra("lng", longitude);
            i.putExtra("categories", resultp.get(PhotoFragment.CATEGORIES));
            i.putExtra("offer", resultp.get("offer"));
            i.putExtra("offer_text", resultp.get(PhotoFragment.OFFERTEXT));
            i.putExtra("offer_info", resultp.get(PhotoFragment.OFFERINFO));
            act.startActivity(i);
        }else if(resultp.get(PhotoFragment.DISTANCE).equals("")){

            // An empty distance entry ends the check-in here with a long toast, before any GPS
            // work is done.
            Toast.makeText(context,act.getResources().getString(R.string.location_not_available), Toast.LENGTH_LONG).show();

        }
        else {
            // A fix is requested only while latitude is still 0.0, and once a nonzero value is
            // stored it is reused for later taps on this adapter. If the tracker can locate but
            // returns 0.0, or cannot locate at all, the settings alert is shown. stopUsingGPS runs
            // in both cases.
            if(latitude==0.0) {
                GPSTracker gps = new GPSTracker(act);
                if (gps.canGetLocation()) {
                    latitude = gps.getLatitude();
                    longitude = gps.getLongitude();
                    if (latitude == 0.0) {
                        gps.showSettingsAlert(act);
                    }
                } else {
                    gps.showSettingsAlert(act);
                }
                gps.stopUsingGPS();
            }
            // Only a nonzero latitude reaches the distance check, so a failed fix ends the tap
            // after the settings alert. The comp_lat and comp_lng entries must parse as doubles.
            if (latitude!=0.0){
                double distance = Utils.distance(latitude,longitude , Double.parseDouble(resultp.get("comp_lat")),Double.parseDouble(resultp.get("comp_lng")));
                // Check-in opens only when Utils.distance returns less than 1, in whatever unit it
                // uses. Otherwise a short toast says the company is too far away.
                if(distance<1){
                    Intent i = new Intent(context, CompanyCheckInActivity.class);
                    i.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                    i.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                    i.putExtra("comp_name", resultp.get(PhotoFragment.CONAME));
                    i.putExtra("comp_image", resultp.get("image"));
                    i.putExtra("lat",latitude);
                    i.putExtra("lng",longitude);
                    i.putExtra("categories", resultp.get(PhotoFragment.CATEGORIES));
                    i.putExtra("offer", resultp.get("offer"));
                    i.putExtra("offer_text", resultp.get(PhotoFragment.OFFERTEXT));
                    i.putExtra("offer_info", resultp.get(PhotoFragment.OFFERINFO));
                    act.startActivity(i);
                }else {
                    Toast.makeText(act, act.getResources().getString(R.string.far_away_to_checkin), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
