/*
 * Binds a list of string maps to grid cells. A cell uses the photo layout when its REVIEW value is
 * empty and the review layout (company image, review text, rating image) otherwise. Each cell has
 * a like overlay. A click on it toggles the like in place: it rebuilds the likers JSON list,
 * adjusts the vote count, writes the map back into data, refreshes the grid and reports the change
 * through PhotoFragment.addLikeFlag. A click on the cell itself puts the whole list, the
 * parameters map and the PostInterface in the DataResult singleton, then starts
 * SingleListViewActivity for a result.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selronex.android.DataResult;
import com.selronex.android.LoginActivity;
import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.SingleListViewActivity;
import com.selronex.android.Utils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyGridViewAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<HashMap<String, String>> data;
    /**
     * Shared scratch field: getView overwrites it with the row being bound, and the item click
     * handler assigns it again at click time before reading it.
     */
    HashMap<String, String> resultp = new HashMap<String, String>();
    private ImageView photo;
    private FrameLayout feed_image_container;
    /**
     * One list shared by all like clicks. It is cleared and refilled from the clicked row's likers
     * JSON on each click, so it only ever holds the latest clicked row's likers.
     */
    private ArrayList<JSONObject> LikersList = new ArrayList<JSONObject>();
    private ImageView coImage;
    private ImageView coRating;
    private ImageView feed_image;
    View itemView;
    private JSONArray jsonArrayLikers;
    TextView review;
    /**
     * Sent to SingleListViewActivity as the offset extra; setOffset lets the owner change it after
     * construction.
     */
    private int offset = 0;
    private Activity act;
    private PostInterface inter;
    private Map<String, String> params;

    /**
     * Keeps the caller's list object rather than a copy, so rows changed by like clicks are seen
     * by the owner too; the inflater is fetched once here and reused by every getView call.
     */
    public CompanyGridViewAdapter(Context context, ArrayList<HashMap<String, String>> arraylist, Activity activity, int Offset, Map<String, String> parameters, PostInterface inter) {
        this.context = context;
        act = activity;
        data = arraylist;
        offset = Offset;
        params = parameters;
        this.inter = inter;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null here and 0 from getItemId for every position; handlers read rows from data
        // by position instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is never reused, so no state from
        // an earlier row can leak into this cell.
        resultp = data.get(position);

        // An empty REVIEW string selects the photo layout; any other value selects the review
        // layout.
        if (resultp.get(PhotoFragment.REVIEW).equals("")) {
            itemView = inflater.inflate(R.layout.grid_item_photo, parent,false);
            photo = (ImageView) itemView.findViewById(R.id.photo);
            Glide.with(context).load(resultp.get(PhotoFragment.IMAGE)).into(photo);
        } else {
            itemView = inflater.inflate(R.layout.grid_item_review, parent,
                    false);
            // Locate the views in grid_item_review.xml
            coImage = (ImageView) itemView.findViewById(R.id.coImage);
            coRating = (ImageView) itemView.findViewById(R.id.rating);
            review = (TextView) itemView.findViewById(R.id.review);

            Glide.with(context).load(resultp.get(PhotoFragment.COMPIMAGE)).into(coImage);
            // Capture position and set results to the TextViews
            review.setText(resultp.get(PhotoFragment.REVIEW));

            // Utils.getRatingId turns the RATING string into the drawable id shown as the rating
            // image.
            coRating.setImageResource(Utils.getRatingId(resultp.get(PhotoFragment.RATING)));
        }

        // Both layouts must contain feed_image_container and feed_image, because these lookups run
        // after either branch.
        feed_image_container = (FrameLayout) itemView.findViewById(R.id.feed_image_container);
        feed_image = (ImageView) itemView.findViewById(R.id.feed_image);
        feed_image_container.setVisibility(View.VISIBLE);
        // The position tag lets the click handler find its row from the clicked view v.
        feed_image_container.setTag(position);
        // The overlay shows only on photo cells posted by other members; own posts and all review
        // cells hide it. Its icon is the active one only when ISLIKED is exactly the string true.
        if (resultp.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id)) {
            feed_image_container.setVisibility(View.GONE);
        } else if (resultp.get(PhotoFragment.REVIEW).equals("")) {
            feed_image_container.setVisibility(View.VISIBLE);
            if (resultp.get(PhotoFragment.ISLIKED).equals("true")) {
                feed_image.setImageResource(R.drawable.feed_like_grid_active);
            } else {
                feed_image.setImageResource(R.drawable.feed_like_grid);
            }
        } else {
            feed_image_container.setVisibility(View.GONE);
        }
        feed_image_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are sent to LoginActivity and the row is left unchanged.
                if (Utils.isGuest()){
                    Intent i = new Intent(act, LoginActivity.class);
                    act.startActivity(i);
                    return;
                }
                // Get the position
                int position = 0;
                position = (int) v.getTag();
                HashMap<String, String> resultp = data.get(position);
                try {
                    // Rebuilds LikersList from the row's likers JSON string; on a parse error the
                    // stack trace is printed and the list keeps whatever entries were added before
                    // the failure.
                    LikersList.clear();
                    jsonArrayLikers = new JSONArray(resultp.get("likers"));
                    for (int j = 0; j < jsonArrayLikers.length(); j++) {
                        LikersList.add(jsonArrayLikers.getJSONObject(j));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (resultp.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id)) {
                    Toast.makeText(context, act.getResources().getString(R.string.like_my_post_error), Toast.LENGTH_LONG).show();
                } else {
                    // Only the exact string false counts as not liked; any other value takes the
                    // unlike branch.
                    if (resultp.get(PhotoFragment.ISLIKED).equals("false")) {
                        if (Utils.checkInternetConnection(act)) {
                            // The overlay is disabled while the row is updated, which blocks
                            // repeat taps, and it is enabled again after addLikeFlag returns.
                            v.setEnabled(false);
                            // The row changes at once, before the server is told. Writes here use
                            // literal keys while reads use PhotoFragment constants, so the toggle
                            // shows on the next bind only if those constants name the same keys.
                            resultp.put("is_liked", "true");
                            if (resultp.get(PhotoFragment.REVIEW).equals("")) {
                                ((ImageView) v.findViewById(R.id.feed_image)).setImageResource(R.drawable.feed_like_grid_active);
                            } else {
                                ((ImageView) v.findViewById(R.id.feed_image)).setImageResource(R.drawable.feed_useful_active);
                            }

                            // The current user, as username and member_id, is added to the likers.
                            // The list is stored back via toString, which gives a bracketed,
                            // comma-separated form that JSONArray parses on the next click.
                            JSONObject object = new JSONObject();
                            try {
                                object.put("username", MainActivity.username);

                                object.put("member_id", MainActivity.member_id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            LikersList.add(object);
                            resultp.put("likers", LikersList.toString());
                            // The vote count is parsed, raised by one and stored as text, e.g. 4
                            // becomes 5; a count that is not a number throws
                            // NumberFormatException.
                            resultp.put("vote_numbers", String.valueOf(Integer.valueOf(resultp.get(PhotoFragment.VOTENUMBERS)) + 1));

                            // notifyDataSetChanged runs getView again for visible cells, which
                            // redraws the overlay from the updated map.
                            data.set(position, resultp);
                            CompanyGridViewAdapter.this.notifyDataSetChanged();

                            // addLikeFlag gets the review id, the post owner's id and the current
                            // member id. The final argument is false on this like path and true on
                            // the unlike path.
                            PhotoFragment.addLikeFlag("like", resultp.get(PhotoFragment.REVID), resultp.get(PhotoFragment.MEMBERID),
                                    MainActivity.member_id, "false", act);
                            v.setEnabled(true);
                        } else {
                            Toast.makeText(act, R.string.no_network,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (Utils.checkInternetConnection(act)) {
                            feed_image_container.setEnabled(true);
                            resultp.put("is_liked", "false");
                            if (resultp.get(PhotoFragment.REVIEW).equals("")) {
                                ((ImageView) v.findViewById(R.id.feed_image)).setImageResource(R.drawable.feed_like_grid);
                            } else {
                                ((ImageView) v.findViewById(R.id.feed_image)).setImageResource(R.drawable.feed_useful);
                            }
                            JSONObject object = new JSONObject();
                            try {
                                object.put("username", MainActivity.username);

                                object.put("member_id", MainActivity.member_id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Removes likers whose username matches the current user; an entry
                            // with no username only prints a stack trace.
                            for (int k = 0; k < LikersList.size(); k++) {
                                try {
                                    if (LikersList.get(k).getString("username").equals(MainActivity.username)) {
                                        LikersList.remove(k);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            resultp.put("likers", LikersList.toString());
                            // Lowers the stored count by one, e.g. 5 becomes 4.
                            resultp.put("vote_numbers", String.valueOf(Integer.valueOf(resultp.get(PhotoFragment.VOTENUMBERS)) - 1));
                            data.set(position, resultp);
                            CompanyGridViewAdapter.this.notifyDataSetChanged();

                            PhotoFragment.addLikeFlag("like", resultp.get(PhotoFragment.REVID), resultp.get(PhotoFragment.MEMBERID),
                                    MainActivity.member_id, "true", act);
                            feed_image_container.setEnabled(true);
                        } else {
                            Toast.makeText(act, R.string.no_network,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        // Pad each item by its column in the three-column grid
        int modulo = position % 3;
        // Column 0 pads two-thirds of a dp on the right, column 1 a third on each side, and column
        // 2 two-thirds on the left. Each gap between neighbours then totals one dp. Outer columns
        // also pad a third of a dp at the bottom.
        if (modulo == 0) {
            itemView.setPadding(0, 0, Utils.dpToPx((float) 0.66666667), Utils.dpToPx((float) 0.33333334));
        }
        if (modulo == 1) {
            itemView.setPadding(Utils.dpToPx((float) 0.33333334), 0, Utils.dpToPx((float) 0.33333334), 0);
        }
        if (modulo == 2) {
            itemView.setPadding(Utils.dpToPx((float) 0.66666667), 0, 0, Utils.dpToPx((float) 0.33333334));
        }
        // Capture item click
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get the item at this position
                resultp = data.get(position);
                // The list, parameters and interface go through the DataResult singleton rather
                // than the Intent, so the started activity works on the same list object as this
                // adapter.
                DataResult.getInstance().setData(data);
                DataResult.getInstance().setParameters(params);
                DataResult.getInstance().setInterface(inter);
                // Started from act with request code 2, so act's onActivityResult receives the
                // outcome; offset is read when the click happens.
                Intent intent = new Intent(context,
                        SingleListViewActivity.class);
                intent.putExtra("source", "CompanyActivity");
                intent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                intent.putExtra("position", position);
                intent.putExtra("title", "All photos of " + resultp.get(PhotoFragment.CONAME));
                intent.putExtra("offset", offset);
                // Start SingleListViewActivity
                act.startActivityForResult(intent, 2);
            }
        });
        return itemView;
    }

    /**
     * Affects only clicks made after the call, since the click handler reads the field when it
     * runs.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }
}
