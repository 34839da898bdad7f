/*
 * Supplies grid cells for a list of post rows, each a string map, using a photo layout when the
 * row's review text is empty and a review layout otherwise. getView inflates a cell, loads images
 * with Glide, and sets the like button, company and avatar header, column padding, and privacy or
 * approval badges. Which of these appear depends on the hosting activity's simple class name.
 * Click handlers find their row again in the shared data list by position, and the like toggle
 * edits that row map in place before calling notifyDataSetChanged and PhotoFragment.addLikeFlag.
 * Tapping a cell hands the list, params and interface to the DataResult singleton, then opens
 * SingleListViewActivity with the position and the offset last set through the constructor or
 * setOffset.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.PostInterface;
import com.selronex.android.activity.TabLatestActivity;
import com.selronex.android.activity.UserProfileActivity;
import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cell view fields and resultp are shared by every getView call, so after binding they point at
 * the most recently bound cell, not at any particular position.
 */
public class RecentGridViewAdapter extends BaseAdapter {

    private Activity act;
    private Context context;
    private LayoutInflater inflater;
    private ImageView photo, coImage, avatar, unapproved, private_post, avatar_private, feed_image, coRating;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Holds the row of the last bound position; click handlers reassign it from data before
     * reading, since later getView calls overwrite it.
     */
    private HashMap<String, String> resultp = new HashMap<String, String>();
    private TextView coName, review;
    /**
     * params and inter are only stored here and handed to DataResult when a cell is tapped.
     */
    private Map<String, String> params;
    private PostInterface inter;
    private FrameLayout feed_image_container;
    private JSONArray jsonArrayLikers;
    /**
     * Rebuilt from the row's "likers" JSON text on every like tap, then serialized back into the
     * row.
     */
    private ArrayList<JSONObject> LikersList = new ArrayList<JSONObject>();
    private View itemView;
    /**
     * Forwarded as the "offset" extra on cell taps; replaced through setOffset.
     */
    private int offset = 0;

    /**
     * The list is kept by reference, so like toggles that edit its maps and call data.set are seen
     * by whoever else holds the same list.
     */
    public RecentGridViewAdapter(Context c, ArrayList<HashMap<String, String>> arraylist, Activity a, int off, Map<String, String> para, PostInterface infs) {
        context = c;
        act = a;
        data = arraylist;
        offset = off;
        params = para;
        inter = infs;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are read from data directly by position; no item objects or stable ids are exposed.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressWarnings("deprecation")
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is not used; a new layout is inflated for every call, so each cell's views
        // are set up from scratch.
        resultp = data.get(position);
        if (resultp.get(PhotoFragment.REVIEW).equals("")) {
            itemView = inflater.inflate(R.layout.grid_item_photo, parent, false);
            photo = (ImageView) itemView.findViewById(R.id.photo);

            new ImageViewAware(photo, false);

            // The spinning drawable stands in for the photo until Glide finishes loading the
            // bitmap.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(5f);
            circularProgressDrawable.setCenterRadius(30f);
            circularProgressDrawable.start();

            Glide.with(context)
                    .asBitmap()
                    .load(resultp.get(PhotoFragment.IMAGE))
                    .placeholder(circularProgressDrawable)
                    .into(photo);
        } else {
            itemView = inflater.inflate(R.layout.grid_item_review, parent, false);
            coImage = itemView.findViewById(R.id.coImage);
            coRating = itemView.findViewById(R.id.rating);
            review = itemView.findViewById(R.id.review);

            Glide.with(context).load(resultp.get(PhotoFragment.COMPIMAGE)).into(coImage);
            review.setText(resultp.get(PhotoFragment.REVIEW));
            // Utils.getRatingId turns the row's rating string into a drawable resource for the
            // rating image.
            coRating.setImageResource(Utils.getRatingId(resultp.get(PhotoFragment.RATING)));


        }


        // Both layouts contain the like container, so the code below runs for photo and review
        // cells alike.
        feed_image_container = itemView.findViewById(R.id.feed_image_container);
        feed_image = itemView.findViewById(R.id.feed_image);
        feed_image_container.setVisibility(View.VISIBLE);
        // The position is stored as a tag so the like handler can find the row from the clicked
        // view.
        feed_image_container.setTag(position);

        // The user's own posts never show the like button; for other posts, photo cells show it as
        // active or inactive from ISLIKED, while review cells hide it.
        if (resultp.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id)) {
            feed_image_container.setVisibility(View.GONE);
        } else {


            if (resultp.get(PhotoFragment.REVIEW).equals("")) {
                feed_image_container.setVisibility(View.VISIBLE);
                if (resultp.get(PhotoFragment.ISLIKED).equals("true")) {
                    feed_image.setImageResource(R.drawable.feed_like_grid_active);
                } else {
                    feed_image.setImageResource(R.drawable.feed_like_grid);
                }

            } else {
                feed_image_container.setVisibility(View.GONE);
            }
        }

        // The company name and avatar header is filled only when the host's simple class name
        // matches one of these two strings, so renaming those activities changes what is shown.
        if (act.getClass().getSimpleName().equals("RecentPostActivity") || act.getClass().getSimpleName().equals("TabLatestActivity")) {
            coName = (TextView) itemView.findViewById(R.id.coName);
            coName.setText(resultp.get(PhotoFragment.CONAME));
            coName.setVisibility(View.VISIBLE);

            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            avatar.setVisibility(View.VISIBLE);
            private_post = (ImageView) itemView.findViewById(R.id.private_post);
            avatar_private = (ImageView) itemView.findViewById(R.id.avatar_private);
            coName.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    // Reads the row again because resultp may belong to another position by the
                    // time of the click.
                    resultp = data.get(position);
                    Intent intent = new Intent(context, CompanyActivity.class);
                    intent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                    intent.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                    intent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                    intent.putExtra("image", resultp.get(PhotoFragment.COMPIMAGE));
                    act.startActivity(intent);
                }
            });

            // A private value of "2" or private_friends "true" shows the friends icon, "1" shows
            // the private icon, and any other value leaves the badge as the layout defines it.
            if (resultp.get("private").equals("2") || resultp.get("private_friends").equals("true")) {
                avatar_private.setVisibility(View.VISIBLE);
                avatar_private.setBackgroundResource(R.drawable.feed_private_friends);
            } else if (resultp.get("private").equals("1")) {
                avatar_private.setVisibility(View.VISIBLE);
                avatar_private.setBackgroundResource(R.drawable.feed_private);
            }

            Glide.with(context).load(resultp.get(PhotoFragment.AVATAR)).into(avatar);
            avatar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    resultp = data.get(position);
                    // Profiles open only when can_view is "true"; otherwise a dialog offers to
                    // send a request.
                    if (resultp.get("can_view").equals("true")) {
                        Intent intent = new Intent(context, UserProfileActivity.class);
                        intent.putExtra("username", resultp.get(PhotoFragment.USERNAME));
                        intent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
                        intent.putExtra("member_uniqid", resultp.get(PhotoFragment.MEMBER_UNIQID));
                        act.startActivity(intent);
                    } else {
                        Activity content = act;
                        // When hosted in TabLatestActivity, the dialog is built on that activity's
                        // parent instead.
                        if (act.getClass().getSimpleName().equals("TabLatestActivity")) {
                            content = act.getParent();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(content, R.style.MyDialogTheme);
                        builder.setTitle(R.string.anonymous_user)
                                .setMessage(R.string.request_message)
                                .setPositiveButton(R.string.yes_give_it_a_shot, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Utils.isGuest()) {
                                            Intent intent = new Intent(act, LoginActivity.class);
                                            act.startActivity(intent);
                                        } else {
                                            // The row is captured before the background thread
                                            // starts, so the request uses the row tapped even if
                                            // resultp changes meanwhile.
                                            final HashMap<String, String> row = data.get(position);
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    PhotoFragment.request(act, "add_request", row.get(PhotoFragment.REVID), row.get(PhotoFragment.MEMBERID), MainActivity.member_id);
                                                }
                                            }).start();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.no_im_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(true)
                                .show();
                    }


                }
            });


            // For a member id of "1" the avatar is removed and the name gets row_header_padding on
            // both sides in its place.
            if (resultp.get(PhotoFragment.MEMBERID).equals("1")) {
                avatar.setVisibility(View.GONE);

                int padding = act.getResources().getDimensionPixelSize(R.dimen.row_header_padding);

                coName.setPadding(padding, coName.getPaddingTop(), padding, coName.getPaddingBottom());
            }


        }

        /**
         * 0 when it is start multiple column
         * 1 when it is middle of the multiple column
         * 2 when it is end of the mutiple column
         */
        if (act.getClass().getSimpleName().equals("RecentPostActivity") || act.getClass().getSimpleName().equals("TabLatestActivity")) {
            // Two-column layout: position 3 gives 3 % 2 = 1, so padding is 2.5dp left and 5dp
            // right; each side then totals 7.5dp, keeping both columns equal with 5dp between
            // them.
            int position_col = position % 2;

            if (position_col == 0) {
                itemView.setPadding(Utils.dpToPx(5), 0, Utils.dpToPx(2.5f), 0);
            } else {
                itemView.setPadding(Utils.dpToPx(2.5f), 0, Utils.dpToPx(5), 0);
            }
        } else if (!resultp.get(PhotoFragment.REVIEW).equals("")) {
            int position_col = position % 2;

            if (position_col == 0) {
                itemView.setPadding(Utils.dpToPx(5), 0, Utils.dpToPx(2.5f), 0);
            } else {
                itemView.setPadding(Utils.dpToPx(2.5f), 0, Utils.dpToPx(5), 0);
            }

        } else {
            // Photo cells elsewhere form three columns: each column gets 2/3dp of horizontal
            // padding in total (0 + 2/3, 1/3 + 1/3, 2/3 + 0), so widths stay equal and each gap is
            // 1dp; position 4 gives 4 % 3 = 1, the middle column.
            int position_col = position % 3;

            if (position_col == 0) {
                itemView.setPadding(0, 0, Utils.dpToPx(0.66666667f), Utils.dpToPx(0.33333334f));
            }

            if (position_col == 1) {
                itemView.setPadding(Utils.dpToPx(0.33333334f), 0, Utils.dpToPx(0.33333334f), 0);
            }

            if (position_col == 2) {
                itemView.setPadding(Utils.dpToPx(0.66666667f), 0, 0, Utils.dpToPx(0.33333334f));
            }
        }


        // The unapproved badge can only become visible on the three profile-type hosts, and only
        // when approved is "false".
        unapproved = (ImageView) itemView.findViewById(R.id.unapproved);
        if (act.getClass().getSimpleName().equals("TabProfileActivity") || act.getClass().getSimpleName().equals("UserProfileActivity") || act.getClass().getSimpleName().equals("FragmentHolderActivity")) {
            if (resultp.get("approved").equals("false")) {
                unapproved.setVisibility(View.VISIBLE);
            }

            // On a profile, the user's own post hides the like button; private "1" shows the
            // friends or private icon according to private_friends, and "2" always shows the
            // friends icon.
            if (resultp.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id)) {
                feed_image_container.setVisibility(View.GONE);
                private_post = (ImageView) itemView.findViewById(R.id.private_post);
                if (resultp.get("private").equals("1")) {
                    private_post.setVisibility(View.VISIBLE);
                    if (resultp.get("private_friends").equals("true")) {
                        private_post.setBackgroundResource(R.drawable.feed_private_friends);
                    } else {
                        private_post.setBackgroundResource(R.drawable.feed_private);
                    }
                } else if (resultp.get("private").equals("2")) {
                    private_post.setVisibility(View.VISIBLE);
                    private_post.setBackgroundResource(R.drawable.feed_private_friends);
                }


            }
        }


        // Tapping the badge shows the row's UNAPPROVEDMSG in a dialog that closes on an outside
        // touch.
        unapproved.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {

                Activity content = act;
                if (act.getClass().getSimpleName().equals("TabLatestActivity")) {
                    content = act.getParent();
                }

                resultp = data.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(content, R.style.MyDialogTheme);
                builder.setMessage(resultp.get(PhotoFragment.UNAPPROVEDMSG));

                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();

            }
        });


        feed_image_container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guests are sent to LoginActivity instead of toggling a like.
                if (Utils.isGuest()) {
                    Intent intent = new Intent(act, LoginActivity.class);
                    act.startActivity(intent);
                } else {

                    // The row comes from the view's tag, set to the position when the cell was
                    // bound.
                    int posi = (int) view.getTag();
                    HashMap<String, String> map = data.get(posi);

                    try {
                        // LikersList is cleared and refilled from the row; if the JSON fails to
                        // parse, only a stack trace is printed and the list keeps whatever was
                        // added before the failure.
                        LikersList.clear();
                        jsonArrayLikers = new JSONArray(map.get("likers"));
                        for (int i = 0; i < jsonArrayLikers.length(); i++)
                            LikersList.add(jsonArrayLikers.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Liking one's own post only shows a toast and changes nothing.
                    if (map.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id)) {
                        Toast.makeText(context, act.getResources().getString(R.string.like_my_post_error), Toast.LENGTH_LONG).show();
                    } else {
                        // ISLIKED "false" takes the like path; anything else takes the unlike
                        // path.
                        if (map.get(PhotoFragment.ISLIKED).equals("false")) {
                            if (Utils.checkInternetConnection(act)) {
                                // The view is disabled while the row is updated and re-enabled
                                // once addLikeFlag has been called.
                                view.setEnabled(false);
                                map.put("is_liked", "true");
                                // Photo cells use the grid like drawable, while review cells use
                                // the useful drawable.
                                if (map.get(PhotoFragment.REVIEW).equals("")) {
                                    ImageView img_like = view.findViewById(R.id.feed_image);
                                    img_like.setImageResource(R.drawable.feed_like_grid_active);
                                } else {
                                    ImageView img_like = view.findViewById(R.id.feed_image);
                                    img_like.setImageResource(R.drawable.feed_useful_active);
                                }


                                // The current user's name and member id form a new likers entry,
                                // added to the list and written back as JSON array text.
                                JSONObject jsonObj = new JSONObject();

                                try {
                                    jsonObj.put("username", MainActivity.username);
                                    jsonObj.put("member_id", MainActivity.member_id);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LikersList.add(jsonObj);
                                map.put("likers", LikersList.toString());

                                // The vote count is parsed and rewritten one higher, for example
                                // "7" becomes "8", under the "vote_numbers" key.
                                map.put("vote_numbers", String.valueOf(Integer.valueOf(map.get(PhotoFragment.VOTENUMBERS)).intValue() + 1));
                                data.set(posi, map);
                                // Rebinding redraws every cell from the edited maps, so the grid
                                // shows the new like state and count.
                                notifyDataSetChanged();
                                // The last argument is the liked state before the tap: "false"
                                // here when liking, and "true" in the unlike branch below.
                                PhotoFragment.addLikeFlag("like", map.get(PhotoFragment.REVID), map.get(PhotoFragment.MEMBERID), MainActivity.member_id, "false", act);
                                view.setEnabled(true);

                            } else {
                                Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (Utils.checkInternetConnection(act)) {
                                feed_image_container.setEnabled(true);
                                // The unlike path mirrors the like path, restoring the inactive
                                // drawable for photo or review cells.
                                map.put("is_liked", "false");
                                if (map.get(PhotoFragment.REVIEW).equals("")) {
                                    ImageView img_like = view.findViewById(R.id.feed_image);
                                    img_like.setImageResource(R.drawable.feed_like_grid);

                                } else {
                                    ImageView img_like = view.findViewById(R.id.feed_image);
                                    img_like.setImageResource(R.drawable.feed_useful);

                                }

                                JSONObject jsonObj = new JSONObject();

                                try {
                                    jsonObj.put("username", MainActivity.username);
                                    jsonObj.put("member_id", MainActivity.member_id);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Removes every likers entry whose username equals the current
                                // user's before the list is written back.
                                for (int i = 0; i < LikersList.size(); i++) {
                                    try {
                                        if (LikersList.get(i).getString("username").equals(MainActivity.username)) {
                                            LikersList.remove(i);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                map.put("likers", LikersList.toString());

                                // The count goes one lower, for example "8" becomes "7".
                                map.put("vote_numbers", String.valueOf(Integer.valueOf(map.get(PhotoFragment.VOTENUMBERS)).intValue() - 1));
                                data.set(posi, map);
                                notifyDataSetChanged();
                                PhotoFragment.addLikeFlag("like", map.get(PhotoFragment.REVID), map.get(PhotoFragment.MEMBERID), MainActivity.member_id, "true", act);
                                feed_image_container.setEnabled(true);
                            } else {
                                Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });


        // Tapping a cell stores the whole list, params and interface in DataResult before starting
        // the detail screen, so that screen reads them from there rather than from intent extras.
        itemView.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                resultp = data.get(position);

                DataResult.getInstance().setData(data);
                DataResult.getInstance().setParameters(params);
                DataResult.getInstance().setInterface(inter);

                Intent intent = new Intent(context, SingleListViewActivity.class);
                // The source extra defaults to the host's simple name; FragmentHolderActivity
                // reports UserProfileActivity, and TabLatestActivity reports a name chosen from
                // currentSelectedItem 0, 1 or 4, keeping its own name for any other value.
                intent.putExtra("source", act.getClass().getSimpleName());
                if (act.getClass().getSimpleName().equals("FragmentHolderActivity")) {
                    intent.putExtra("source", "UserProfileActivity");
                }
                if (act.getClass().getSimpleName().equals("TabLatestActivity")) {

                    int currentSelectedItem = ((TabLatestActivity) act).currentSelectedItem;
                    System.out.println("currentSelectedItem " + currentSelectedItem);
                    if (currentSelectedItem == 0) {
                        intent.putExtra("source", "RecentPostActivity");
                    } else if (currentSelectedItem == 1) {
                        intent.putExtra("source", "PostOfFollowingActivity");
                    } else if (currentSelectedItem == 4) {
                        intent.putExtra("source", "NearbyPostActivity");
                    }

                }
                intent.putExtra("username", resultp.get(PhotoFragment.USERNAME));
                intent.putExtra("fname", resultp.get(PhotoFragment.FNAME));
                intent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
                intent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                // Position and offset are sent together so the detail screen can find this row
                // within the list it gets from DataResult.
                intent.putExtra("position", position);
                intent.putExtra("offset", offset);
                intent.putExtra("request_post", "1");
                // The hashtag extra is added only when the row has a value for it.
                if (resultp.get(PhotoFragment.HASHTAG) != null) {
                    intent.putExtra("hashtag", resultp.get(PhotoFragment.HASHTAG));
                }
                // Request code 2 identifies this launch in the host activity's result callback.
                act.startActivityForResult(intent, 2);
            }
        });

        return itemView;
    }

    /**
     * Replaces the offset sent with later cell taps; already-bound listeners read the field at
     * click time, so they pick up the new value.
     */
    public void setOffset(int page) {
        offset = page;
    }
}
