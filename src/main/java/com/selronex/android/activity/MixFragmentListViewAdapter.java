/*
 * Builds the rows of a feed list in which each row is either a photo post or a written review,
 * taken from a list of string maps, and wires every row's taps to other screens, dialogs and
 * server calls. getView picks the photo or review layout branch from whether the row's review text
 * is empty, then sets badges, header, counters and like state from the map's string flags. Likes,
 * reports and deletes update the same maps in place and call notifyDataSetChanged, so the list
 * shown stays in step with the data the caller passed in. Several fields are shared by every row
 * and are overwritten on each getView call, so click handlers reload their row from data by
 * position instead of trusting those fields.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selronex.android.CommentsActivity;
import com.selronex.android.HashtagsActivity;
import com.selronex.android.LoginActivity;
import com.selronex.android.PhotoFragment;
import com.selronex.android.PostReviewActivity;
import com.selronex.android.R;
import com.selronex.android.SingleImageViewerActivity;
import com.selronex.android.Utils;
import com.selronex.android.camera.PostPhotoActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.CircularProgressBar;
import com.selronex.ui.colorfilter.ColorFilterAlphaImageView;
import com.selronex.ui.imageview.AspectRatioImageView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over a list of string maps in which every row is rendered from its own map; getView
 * needs the keys "private", "private_friends", "can_view" and the review, liked, member id and
 * comment count keys present, because it calls equals on their values without a null check.
 */
public class MixFragmentListViewAdapter extends BaseAdapter {

    /**
     * Activity used to start screens, build dialogs, read resources and run work on the UI thread;
     * its class simple name is also checked to choose a dialog parent and to decide whether to
     * finish after a delete.
     */
    private Activity act;
    /**
     * The caller's row list, held by reference and not copied. Like, report and delete handlers
     * change its maps or contents directly, so the caller sees those changes in the same list
     * instance.
     */
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;
    /**
     * Name of the calling screen, compared against fixed strings in getView to hide the status
     * badges, the user header or the company header for that screen.
     */
    private String source = "";

    /**
     * Row map of the most recent getView call or click. It is shared by all rows and reassigned on
     * every call, so each listener first reloads it with data.get(position) before reading it.
     */
    private HashMap<String, String> resultp = new HashMap<String, String>();
    /**
     * Root view of the row most recently inflated; getView returns it and overwrites it on the
     * next call.
     */
    private View itemView;
    private Context context;

    /**
     * Scratch list of liker objects shared by all rows. It is cleared and rebuilt from the row's
     * "likers" JSON string at the start of every like action, then written back to that row as a
     * string.
     */
    private ArrayList<JSONObject> LikersList = new ArrayList<JSONObject>();
    /**
     * Parsed like and comment arrays; the comments array is read by LikersComments and must be set
     * before that method runs.
     */
    private JSONArray jsonArrayLikers, jsonArrayComments;
    /**
     * Like and comment text views of the row most recently inflated, reassigned by each getView
     * call and used by LikersComments.
     */
    private TextView homePostLikers, homePostComments, view_all_comments;
    private LinearLayout likes_comments_ll;
    private Handler handler = new Handler();
    /**
     * List view that hosts the rows, used by LikersComments to find a row's on-screen view from
     * its position.
     */
    private ListView listview;

    /**
     * Stores the list by reference together with the hosting activity, list view and calling
     * screen name; nothing is inflated here, since inflation happens per row in getView.
     */
    public MixFragmentListViewAdapter(Context context, ArrayList<HashMap<String, String>> arrayList, Activity act, ListView listview, String source) {
        this.context = context;
        this.data = arrayList;
        this.act = act;
        this.listview = listview;
        this.source = source;
    }

    /**
     * Row count follows the backing list, so after a delete empties data and refills it with the
     * remaining rows, the next notifyDataSetChanged shows one row fewer.
     */
    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Returns null and id 0 for every position; rows are reached through data by position in this
     * adapter rather than through these lookups.
     */
    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    /**
     * Every call inflates a new row and ignores convertView, so each row starts from the layout's
     * default visibility and has no listeners from an earlier row. Photo and review rows share the
     * layout and are told apart by whether the review text is empty.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // The inflater is looked up again on each call and stored in the shared field before
        // inflating with the parent for layout parameters, without attaching.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = inflater.inflate(R.layout.layout_home_item, parent, false);
        // Loads this row's map into the shared field; everything from here to the end of the
        // method reads that map.
        resultp = data.get(position);

        likes_comments_ll = (LinearLayout) itemView.findViewById(R.id.likes_comments_ll);
        homePostLikers = (TextView) itemView.findViewById(R.id.home_post_likers);
        homePostComments = (TextView) itemView.findViewById(R.id.home_post_comments);
        view_all_comments = (TextView) itemView.findViewById(R.id.view_all_comments);

        final TextView caption = (TextView) itemView.findViewById(R.id.imageTitle);
        final AspectRatioImageView photo = (AspectRatioImageView) itemView.findViewById(R.id.photo);

        final View image_shadow = itemView.findViewById(R.id.image_shadow);
        final TextView viewedPhoto = (TextView) itemView.findViewById(R.id.viewed_photo_tv);
        final TextView viewedReview = (TextView) itemView.findViewById(R.id.viewed_review_tv);
        final LinearLayout reviewLayout = (LinearLayout) itemView.findViewById(R.id.review_ll);
        final TextView reviewFlowText = (TextView) itemView.findViewById(R.id.review_flowtext);
        final ImageView heart = (ImageView) itemView.findViewById(R.id.heart);
        final ImageView avatarPrivate = (ImageView) itemView.findViewById(R.id.avatar_private);
        final ImageView feed_share = (ImageView) itemView.findViewById(R.id.feed_share);
        final LinearLayout tags_review_ll = (LinearLayout) itemView.findViewById(R.id.tags_review_ll);
        final ImageView privateReview = (ImageView) itemView.findViewById(R.id.private_review);
        final ImageView unapprovedReview = (ImageView) itemView.findViewById(R.id.unapproved_review);
        final LinearLayout tags_image_ll = (LinearLayout) itemView.findViewById(R.id.tags_image_ll);
        final ImageView privateImage = (ImageView) itemView.findViewById(R.id.private_image);
        final ImageView unapprovedImage = (ImageView) itemView.findViewById(R.id.unapproved_image);
        final RelativeLayout home_item_head_rl = (RelativeLayout) itemView.findViewById(R.id.home_item_head_rl);
        final TextView regularCheckin = (TextView) itemView.findViewById(R.id.regular_checkin);

        // Friends-only wins over private: "private" equal to "2" or "private_friends" equal to
        // "true" shows the friends icon, "1" shows the private icon, and any other value leaves
        // the avatar badge as the layout defines it.
        if (resultp.get("private").equals("2") || resultp.get("private_friends").equals("true")) {
            avatarPrivate.setVisibility(View.VISIBLE);
            avatarPrivate.setBackgroundResource(R.drawable.feed_private_friends);
        }
        else if (resultp.get("private").equals("1")) {
            avatarPrivate.setVisibility(View.VISIBLE);
            avatarPrivate.setBackgroundResource(R.drawable.feed_private);
        }

        // The position is stored on the photo so the gesture handlers can read it back when the
        // photo is tapped.
        photo.setTag(position);

        // An empty review string marks a photo post; this branch fills the image, caption and
        // photo badges, and the else branch fills the review text and rating.
        if (resultp.get(PhotoFragment.REVIEW).equals("")) {
            // Three cases: "approved" present and "false" shows the unapproved badge with a tap
            // dialog, present with any other value changes nothing, and absent hides both the
            // badge and its container.
            if (resultp.containsKey("approved")) {
                if (resultp.get("approved").equals("false")) {
                    tags_image_ll.setVisibility(View.VISIBLE);
                    unapprovedImage.setVisibility(View.VISIBLE);
                    unapprovedImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            System.out.println("onclick");
                            resultp = data.get(position);
                            Activity activity = act;
                            // When the hosting activity's simple name is "TabLatestActivity", the
                            // dialog is built on its parent activity instead of on the hosting
                            // activity itself.
                            if (act.getClass().getSimpleName().equals("TabLatestActivity")) {
                                activity = act.getParent();
                            }
                            AlertDialog.Builder adb = new AlertDialog.Builder(activity ,R.style.MyDialogTheme);
                            adb.setMessage(resultp.get(PhotoFragment.UNAPPROVEDMSG));
                            final AlertDialog alert = adb.create();
                            alert.setCanceledOnTouchOutside(true);
                            alert.show();
                        }
                    });
                }
            }
            else {
                unapprovedImage.setVisibility(View.GONE);
                tags_image_ll.setVisibility(View.GONE);
            }
            // The same privacy rule as the avatar badge, applied to the image badge; showing
            // either badge also shows the badge container.
            if (resultp.get("private").equals("2") || resultp.get("private_friends").equals("true")) {
                tags_image_ll.setVisibility(View.VISIBLE);
                privateImage.setVisibility(View.VISIBLE);
                privateImage.setBackgroundResource(R.drawable.feed_private_friends);
            }
            else if (resultp.get("private").equals("1")) {
                tags_image_ll.setVisibility(View.VISIBLE);
                privateImage.setVisibility(View.VISIBLE);
                privateImage.setBackgroundResource(R.drawable.feed_private);
            }
            // For the single-post explore screen all photo badges are hidden after the checks
            // above, so this overrides whatever they set.
            if (source.equals("ExploreUserSinglePost")) {
                privateImage.setVisibility(View.GONE);
                tags_image_ll.setVisibility(View.GONE);
                unapprovedImage.setVisibility(View.GONE);
            }
            reviewLayout.setVisibility(View.GONE);
            image_shadow.setVisibility(View.VISIBLE);
            // A non-empty caption gets clickable mention and hashtag spans; an empty one hides
            // both the caption and the image shadow.
            if (!resultp.get(PhotoFragment.CAPTION).equals("")) {
                caption.setText(resultp.get(PhotoFragment.CAPTION));
                SpannableString spannableString = new SpannableString(resultp.get(PhotoFragment.CAPTION));

                // Matches an @ name made of letters, digits and underscores, with optional
                // dot-separated parts; in "hi @user.name." the match is "@user.name" and the
                // trailing dot is left out.
                Matcher matcher = Pattern.compile("(@[a-zA-Z0-9_]+(\\.[a-zA-Z0-9_]+)*)", Pattern.CASE_INSENSITIVE).matcher(spannableString);
                while (matcher.find()) {
                    SpecialClickableSpan specialClickableSpan = new SpecialClickableSpan(matcher.group().toString());
                    spannableString.setSpan(specialClickableSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Hashtags are # followed by word characters, so in "#food!" the span covers
                // "#food" only; both span kinds open the matching screen through
                // SpecialClickableSpan.
                Matcher matcher2 = Pattern.compile("(#\\w+)", Pattern.CASE_INSENSITIVE).matcher(spannableString);
                while (matcher2.find()) {
                    SpecialClickableSpan specialSpan = new SpecialClickableSpan(matcher2.group().toString());
                    spannableString.setSpan(specialSpan, matcher2.start(), matcher2.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // LinkMovementMethod is needed for taps on the ClickableSpans to reach their
                // onClick; the plain caption set earlier is then replaced with the spanned text.
                caption.setMovementMethod(LinkMovementMethod.getInstance());
                caption.setText(spannableString);
                caption.setTextColor(act.getResources().getColor(R.color.grey_6));
            } else {
                caption.setVisibility(View.GONE);
                image_shadow.setVisibility(View.GONE);
            }

            // The progress bar gets a 0 to 100 range and its colours, and is hidden again right
            // after the image load is started.
            CircularProgressBar bar = (CircularProgressBar) itemView.findViewById(R.id.circularProgressBar);
            bar.setProgress(0);
            bar.setMax(100);
            bar.setBgColor(act.getResources().getColor(R.color.grey_1));
            bar.setProgressColor(act.getResources().getColor(R.color.grey_2));

            // The aspect ratio is parsed from its string before the image is loaded; a missing key
            // skips this, and a value that fails to parse is caught, leaving the view's default
            // ratio.
            try {
                if (resultp.get("image_aspect_ratio") != null) {
                    photo.setAspectRatio(Float.valueOf(resultp.get("image_aspect_ratio")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Glide loads the large image URL asynchronously into the photo view.
            Glide.with(context).load(resultp.get(PhotoFragment.IMAGELARGE)).into(photo);
            bar.setVisibility(View.GONE);

            // Without a "views" key both counters keep their layout state; an empty value hides
            // both, and a non-empty one shows the photo counter with that text.
            if (resultp.containsKey("views")) {
                if (resultp.get("views").equals("")) {
                    viewedPhoto.setVisibility(View.GONE);
                    viewedReview.setVisibility(View.GONE);
                } else {
                    viewedPhoto.setVisibility(View.VISIBLE);
                    viewedPhoto.setText(resultp.get("views"));
                }
            }

            // The header starts hidden for photos and is shown only when "show_crown" is present
            // and "top_info_text" is non-empty; any "show_crown" value other than "true" removes
            // the drawable from the text view.
            regularCheckin.setVisibility(View.GONE);
            home_item_head_rl.setVisibility(View.GONE);
            if (resultp.containsKey("show_crown")) {
                if (!resultp.get("top_info_text").equals("")) {
                    regularCheckin.setVisibility(View.VISIBLE);
                    home_item_head_rl.setVisibility(View.VISIBLE);

                }
                if (!resultp.get("show_crown").equals("true")) {
                    Utils.removeTextViewDrawable(regularCheckin);
                }
                regularCheckin.setText(resultp.get("top_info_text"));
            }

        } else {
            // Same approval rule as the photo branch, applied to the review badge and its
            // container.
            if (resultp.containsKey("approved")) {
                if (resultp.get("approved").equals("false")) {
                    tags_review_ll.setVisibility(View.VISIBLE);
                    unapprovedReview.setVisibility(View.VISIBLE);
                    unapprovedReview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            resultp = data.get(position);
                            Activity activity = act;
                            if (act.getClass().getSimpleName().equals("TabLatestActivity")) {
                                activity = act.getParent();
                            }
                            AlertDialog.Builder adb = new AlertDialog.Builder(activity ,R.style.MyDialogTheme);
                            adb.setMessage(resultp.get(PhotoFragment.UNAPPROVEDMSG));
                            final AlertDialog alert = adb.create();
                            alert.setCanceledOnTouchOutside(true);
                            alert.show();
                        }
                    });
                }
            }
            else {
                unapprovedReview.setVisibility(View.GONE);
                tags_review_ll.setVisibility(View.GONE);
            }
            // Same privacy rule as for photos, shown in the review badge container.
            if (resultp.get("private").equals("2") || resultp.get("private_friends").equals("true")) {
                tags_review_ll.setVisibility(View.VISIBLE);
                privateReview.setVisibility(View.VISIBLE);
                privateReview.setBackgroundResource(R.drawable.feed_private_friends);
            } else if (resultp.get("private").equals("1")) {
                tags_review_ll.setVisibility(View.VISIBLE);
                privateReview.setVisibility(View.VISIBLE);
                privateReview.setBackgroundResource(R.drawable.feed_private);
            }
            if (source.equals("ExploreUserSinglePost")) {
                privateReview.setVisibility(View.GONE);
                tags_review_ll.setVisibility(View.GONE);
                unapprovedReview.setVisibility(View.GONE);
            }
            // Review rows hide the photo, shadow and caption and show the review block instead.
            photo.setVisibility(View.GONE);
            image_shadow.setVisibility(View.GONE);
            caption.setVisibility(View.GONE);
            reviewLayout.setVisibility(View.VISIBLE);

            // The review's position is stored as a tag so the click handler can read it back from
            // the clicked view.
            reviewFlowText.setText(resultp.get(PhotoFragment.REVIEW));
            reviewFlowText.setTag(position);
            reviewFlowText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Any failure while reading the row or starting the screen is caught and
                        // ignored, so a tap that fails does nothing.
                        int position = (Integer) v.getTag();
                        HashMap<String, String> result = data.get(position);

                        Intent intent = new Intent(act, SingleItemActivity.class);
                        intent.putExtra("revid", result.get(PhotoFragment.REVID));
                        intent.putExtra("member_uniqid", result.get(PhotoFragment.MEMBER_UNIQID));
                        intent.putExtra("username", result.get(PhotoFragment.USERNAME));
                        intent.putExtra("avatar", result.get(PhotoFragment.AVATAR));
                        act.startActivity(intent);

                    } catch (Exception e) {

                    }
                }
            });

            // The rating view's background comes from Utils.getRatingBarId applied to the row's
            // rating string.
            View rating = itemView.findViewById(R.id.rating);
            rating.setVisibility(View.VISIBLE);
            rating.setBackgroundResource(Utils.getRatingBarId(resultp.get(PhotoFragment.RATING)));

            TextView ratingTxt = (TextView) itemView.findViewById(R.id.ratingTxt);
            ratingTxt.setVisibility(View.GONE);
            // The rating label starts hidden; it is shown only when "rating_text" exists and is
            // non-empty.
            if (resultp.containsKey("rating_text")) {
                if (!resultp.get("rating_text").equals("")) {
                    ratingTxt.setText(resultp.get("rating_text"));
                    ratingTxt.setVisibility(View.VISIBLE);
                } else {
                    ratingTxt.setText("");
                    ratingTxt.setVisibility(View.GONE);
                }
            }

            // Same "views" rule as photo rows, but the review counter is the one shown.
            if (resultp.containsKey("views")) {
                if (resultp.get("views").equals("")) {
                    viewedPhoto.setVisibility(View.GONE);
                    viewedReview.setVisibility(View.GONE);
                } else {
                    viewedReview.setVisibility(View.VISIBLE);
                    viewedReview.setText(resultp.get("views"));
                }
            }

            regularCheckin.setVisibility(View.GONE);
            // Unlike photo rows, the header of a review row stays visible even without
            // "show_crown"; the crown rules below match the photo branch.
            home_item_head_rl.setVisibility(View.VISIBLE);
            if (resultp.containsKey("show_crown")) {
                if (!resultp.get("top_info_text").equals("")) {
                    regularCheckin.setVisibility(View.VISIBLE);
                    home_item_head_rl.setVisibility(View.VISIBLE);

                }
                if (!resultp.get("show_crown").equals("true")) {
                    Utils.removeTextViewDrawable(regularCheckin);
                }
                regularCheckin.setText(resultp.get("top_info_text"));
            }

        }
        // The like button stores its position as a tag, and its icon and colour filters reflect
        // the current liked state of the row.
        final ColorFilterAlphaImageView feed_image = (ColorFilterAlphaImageView) itemView.findViewById(R.id.feed_image);
        feed_image.setTag(position);
        // Photos use the like icons and reviews the useful icons; both share the same normal and
        // active colours, chosen only by whether the liked value is "true".
        if (resultp.get(PhotoFragment.REVIEW).equals("")) {
            if (resultp.get(PhotoFragment.ISLIKED).equals("true")) {
                feed_image.setImageResource(R.drawable.feed_like_active);
                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like_active));
                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_active_hover));
            } else {
                feed_image.setImageResource(R.drawable.feed_like);
                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like));
                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_hover));
            }
        } else {
            if (resultp.get(PhotoFragment.ISLIKED).equals("true")) {
                feed_image.setImageResource(R.drawable.feed_useful_active);
                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like_active));
                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_active_hover));
            } else {
                feed_image.setImageResource(R.drawable.feed_useful);
                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like));
                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_hover));
            }
        }

        TextView username = (TextView) itemView.findViewById(R.id.username);
        TextView coName = (TextView) itemView.findViewById(R.id.home_biz_name);
        TextView loc = (TextView) itemView.findViewById(R.id.home_biz_area);
        TextView level_title = (TextView) itemView.findViewById(R.id.level_title);

        final TextView duration = (TextView) itemView.findViewById(R.id.duration);
        final TextView compDuration = (TextView) itemView.findViewById(R.id.comp_duration);

        RelativeLayout commentsContainer = (RelativeLayout) itemView.findViewById(R.id.comments_btn);

        final TextView commentsCount = (TextView) itemView.findViewById(R.id.feed_comment_info);

        ImageView flag = (ImageView) itemView.findViewById(R.id.flag);
        ImageView avatar = (ImageView) itemView.findViewById(R.id.avatar);
        ImageView image = (ImageView) itemView.findViewById(R.id.coImage);
        RelativeLayout userHead = (RelativeLayout) itemView.findViewById(R.id.userHeader);
        RelativeLayout compHead = (RelativeLayout) itemView.findViewById(R.id.comp_header);

        TextView bizOwner = (TextView) itemView.findViewById(R.id.by_biz_owner);
        LinearLayout photos_container_ll = (LinearLayout) itemView.findViewById(R.id.photos_container_ll);
        photos_container_ll.setVisibility(View.GONE);
        // Location text is shown only when the key exists and is non-empty; a missing key leaves
        // the view as laid out.
        if (resultp.containsKey("location")) {
            if (resultp.get("location").equals("")) {
                loc.setVisibility(View.GONE);
            } else {
                loc.setVisibility(View.VISIBLE);
                loc.setText(resultp.get("location"));
            }
        }
        // Joins title and level with a space; a missing key shows as the word null because string
        // concatenation turns a null value into that text.
        level_title.setText(resultp.get("score_level_title") + " " + resultp.get("score_level"));
        // When "can_view" is "false" the level is hidden and the username is greyed and
        // underlined; any other value shows the level.
        if (resultp.get("can_view").equals("false")) {
            level_title.setVisibility(View.GONE);
            username.setTextColor(context.getResources().getColor(R.color.grey_2));
            username.setPaintFlags(username.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            level_title.setVisibility(View.VISIBLE);
        }

        // A member id of "1" swaps the user header for the owner label; the header visibility set
        // here can be overridden by the source check below.
        if (resultp.get(PhotoFragment.MEMBERID).equals("1")) {
            bizOwner.setVisibility(View.VISIBLE);
            userHead.setVisibility(View.GONE);
        } else {
            bizOwner.setVisibility(View.GONE);
            userHead.setVisibility(View.VISIBLE);
        }

        // On the profile screen the user header is hidden and the post time moves to the company
        // header's time view.
        if (source.equals("UserProfileActivity")) {
            userHead.setVisibility(View.GONE);
            compDuration.setVisibility(View.VISIBLE);
            compDuration.setText(resultp.get(PhotoFragment.DURATION));
        }

        // Uses the display name when the key holds a value and falls back to the username
        // otherwise.
        if (resultp.get("display_name") != null)
            username.setText(resultp.get("display_name"));
        else
            username.setText(resultp.get(PhotoFragment.USERNAME));

        coName.setText(resultp.get(PhotoFragment.CONAME));

        // A count of "0" hides the label; otherwise it reads, for example, "3 " followed by the
        // localized comments string.
        if (!resultp.get(PhotoFragment.COMMENTSCOUNT).equals("0")) {
            commentsCount.setVisibility(View.VISIBLE);
            commentsCount.setText(resultp.get(PhotoFragment.COMMENTSCOUNT) + " " + act.getResources().getString(R.string.comments));
        } else {
            commentsCount.setVisibility(View.GONE);
        }

        duration.setText(resultp.get(PhotoFragment.DURATION));

        Glide.with(context).load(resultp.get(PhotoFragment.AVATAR)).into(avatar);

        // Company and nearby screens hide the company header and skip loading its image.
        if (source.equals("CompanyActivity") || source.equals("NearbyPostActivity")) {
            compHead.setVisibility(View.GONE);
        } else {
            compHead.setVisibility(View.VISIBLE);
            Glide.with(context).load(resultp.get(PhotoFragment.COMPIMAGE)).into(image);
        }

        // Both time views open a dialog with the row's full date; the row is reloaded by position
        // because resultp may hold another row by the time of the tap.
        compDuration.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resultp = data.get(position);
                AlertDialog.Builder adb = new AlertDialog.Builder(act ,R.style.MyDialogTheme);
                adb.setMessage(resultp.get(PhotoFragment.DATE));
                final AlertDialog alert = adb.create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();
            }
        });

        duration.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resultp = data.get(position);
                AlertDialog.Builder adb = new AlertDialog.Builder(act, R.style.MyDialogTheme);
                adb.setMessage(resultp.get(PhotoFragment.DATE));
                final AlertDialog alert = adb.create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();
            }
        });

        // Opens comments with the whole row map and position for result request code 1, so the
        // hosting activity can receive a result for this row.
        commentsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultp = data.get(position);

                Intent intent = new Intent(context, CommentsActivity.class);

                intent.putExtra("revid", resultp.get(PhotoFragment.REVID));
                intent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
                intent.putExtra("resultp", resultp);
                intent.putExtra("position", position);

                intent.putExtra("activity", "HomeTab");
                act.startActivityForResult(intent, 1);
            }
        });

        // Opens the company screen for this row with its company id, unique id, name and image.
        compHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultp = data.get(position);

                Intent intent = new Intent(context, CompanyActivity.class);
                intent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                intent.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                intent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                intent.putExtra("image", resultp.get(PhotoFragment.COMPIMAGE));
                act.startActivity(intent);
            }
        });
        // Visible members open the profile; for hidden ones a dialog offers to send a request,
        // which sends guests to login first.
        userHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultp = data.get(position);
                // The row is held in a final local because the shared resultp may point at another
                // row by the time the dialog button is pressed.
                final HashMap<String, String> row = resultp;
                if (resultp.get("can_view").equals("true")) {
                    Intent intent = new Intent(act, UserProfileActivity.class);
                    intent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
                    intent.putExtra("member_uniqid", resultp.get(PhotoFragment.MEMBER_UNIQID));
                    intent.putExtra("username", resultp.get(PhotoFragment.USERNAME));
                    intent.putExtra("avatar", resultp.get(PhotoFragment.AVATAR));
                    act.startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme);

                    builder.setTitle(R.string.anonymous_user).setMessage(R.string.request_message)
                            .setPositiveButton(R.string.yes_give_it_a_shot, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (Utils.isGuest()) {
                                        Intent intent = new Intent(act, LoginActivity.class);
                                        act.startActivity(intent);
                                    } else {
                                        // The request runs on a new thread so it does not block
                                        // the UI thread; its outcome is not reported back here.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                PhotoFragment.request(act, "add_request", row.get(PhotoFragment.REVID), row.get(PhotoFragment.MEMBERID), MainActivity.member_id);
                                            }
                                        }).start();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no_im_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(true)
                            .show();
                }
            }
        });


        // Same extras as the comments button, but started without a result request.
        commentsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultp = data.get(position);
                Intent intent = new Intent(context, CommentsActivity.class);
                intent.putExtra("revid", resultp.get(PhotoFragment.REVID));
                intent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
                intent.putExtra("resultp", resultp);
                intent.putExtra("position", position);
                intent.putExtra("activity", "HomeTab");
                act.startActivity(intent);
            }
        });

        // Same as the comment count tap: opens comments for this row without a result request.
        view_all_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultp = data.get(position);
                Intent intent = new Intent(context, CommentsActivity.class);
                intent.putExtra("revid", resultp.get(PhotoFragment.REVID));
                intent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
                intent.putExtra("resultp", resultp);
                intent.putExtra("position", position);
                intent.putExtra("activity", "HomeTab");
                act.startActivity(intent);
            }
        });

        // A gesture detector tells a confirmed single tap apart from a double tap on the photo.
        photo.setOnTouchListener(new View.OnTouchListener() {

            // The detector is created once per row listener, so each row keeps its own gesture
            // state across events.
            private GestureDetector gestureDetector = new GestureDetector(act, new GestureDetector.SimpleOnGestureListener() {
                // Fires only after the double-tap timeout passes without a second tap, then opens
                // the extra-large image in the single image viewer.
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    int position = (Integer) photo.getTag();
                    resultp = data.get(position);
                    Intent intent = new Intent(act, SingleImageViewerActivity.class);
                    intent.putExtra("image_large", resultp.get(PhotoFragment.IMAGEXLARGE));
                    act.startActivity(intent);

                    return true;
                }

                // Double tap likes the post but never unlikes it; the heart animation plays for
                // any signed-in user, even when the post is their own or already liked.
                @Override
                public boolean onDoubleTap(MotionEvent e) {

                    if (Utils.isGuest()) {
                        Intent intent = new Intent(act, LoginActivity.class);
                        act.startActivity(intent);
                        return false;
                    }
                    int position = (Integer) photo.getTag();
                    resultp = data.get(position);

                    try {
                        // The shared liker list is rebuilt from this row's JSON string; a parse
                        // failure is caught and leaves it empty or partly filled.
                        LikersList.clear();
                        jsonArrayLikers = new JSONArray(resultp.get("likers"));
                        for (int j = 0; j < jsonArrayLikers.length(); j++) {
                            LikersList.add(jsonArrayLikers.getJSONObject(j));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    // A user's own post only shows an error toast, and a post already liked only
                    // plays the animation.
                    if (resultp.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id)) {
                        Toast.makeText(context, act.getResources().getString(R.string.like_my_post_error), Toast.LENGTH_LONG).show();
                    } else if (resultp.get(PhotoFragment.ISLIKED).equals("false")) {
                        // With no connection nothing changes except a toast, and the heart
                        // animation still plays.
                        if (Utils.checkInternetConnection(act)) {
                            feed_image.setEnabled(false);
                            // The row is marked liked and the icon switched before the server
                            // call, so the screen changes at once.
                            resultp.put("is_liked", "true");

                            if (resultp.get(PhotoFragment.REVIEW).equals("")) {
                                act.getResources().getString(R.string.likes);
                                feed_image.setImageResource(R.drawable.feed_like_active);
                                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like_active));
                                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_active_hover));
                            } else {
                                act.getResources().getString(R.string.useful);
                                feed_image.setImageResource(R.drawable.feed_useful_active);
                                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like_active));
                                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_active_hover));
                            }

                            JSONObject info = new JSONObject();
                            try {
                                info.put("username", MainActivity.username);
                                info.put("member_id", MainActivity.member_id);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                            // The current user's name and id are added to the likers and the list
                            // is written back as a JSON array string.
                            LikersList.add(info);
                            resultp.put("likers", LikersList.toString());

                            // The vote count is parsed and incremented, for example "4" becomes
                            // "5"; a non-numeric value throws NumberFormatException.
                            int votesnumbers = Integer.valueOf(resultp.get(PhotoFragment.VOTENUMBERS)) + 1;
                            resultp.put("vote_numbers", String.valueOf(votesnumbers));

                            // Puts the same map back at its position in data, which the caller
                            // holds by reference.
                            data.set(position, resultp);

                            // Sends the like for this post, owner and current user; the last
                            // argument is "false" for a like, while the unlike path passes "true".
                            PhotoFragment.addLikeFlag("like", resultp.get(PhotoFragment.REVID), resultp.get(PhotoFragment.MEMBERID), MainActivity.member_id, "false", act);
                            feed_image.setEnabled(true);
                        } else {
                            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Heart is shown when the animation starts and hidden when it ends.
                    final Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.pulse_fade_in);
                    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            heart.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            heart.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    heart.setVisibility(View.VISIBLE);
                    heart.startAnimation(fadeInAnimation);

                    return super.onDoubleTap(e);
                }
            });

            // Returning true consumes every event so the detector receives the whole touch
            // sequence, including the down event it needs to detect taps.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // The like button toggles: a row whose liked value is "false" gets liked, any other value
        // gets unliked; guests are sent to login instead.
        feed_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isGuest()) {
                    Intent intent = new Intent(act, LoginActivity.class);
                    act.startActivity(intent);
                } else {
                    // Position comes from the button's tag set in getView.
                    int position = (Integer) v.getTag();
                    resultp = data.get(position);
                    try {
                        LikersList.clear();
                        jsonArrayLikers = new JSONArray(resultp.get("likers"));
                        for (int j = 0; j < jsonArrayLikers.length(); j++) {
                            LikersList.add(jsonArrayLikers.getJSONObject(j));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    if (resultp.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id)) {
                        Toast.makeText(context, act.getResources().getString(R.string.like_my_post_error), Toast.LENGTH_LONG).show();
                    } else if (resultp.get(PhotoFragment.ISLIKED).equals("false")) {
                        // Like path matches the double tap but leaves the vote count unchanged.
                        if (Utils.checkInternetConnection(act)) {
                            feed_image.setEnabled(false);
                            resultp.put("is_liked", "true");

                            if (resultp.get(PhotoFragment.REVIEW).equals("")) {
                                act.getResources().getString(R.string.likes);
                                feed_image.setImageResource(R.drawable.feed_like_active);
                                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like_active));
                                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_active_hover));
                            } else {
                                act.getResources().getString(R.string.useful);
                                feed_image.setImageResource(R.drawable.feed_useful_active);
                                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like_active));
                                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_active_hover));
                            }

                            JSONObject info = new JSONObject();
                            try {
                                info.put("username", MainActivity.username);
                                info.put("member_id", MainActivity.member_id);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                            LikersList.add(info);
                            resultp.put("likers", LikersList.toString());
                            PhotoFragment.addLikeFlag("like", resultp.get(PhotoFragment.REVID), resultp.get(PhotoFragment.MEMBERID), MainActivity.member_id, "false", act);

                            feed_image.setEnabled(true);
                        } else {
                            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Unlike path: clears the liked flag, restores the plain icons and removes
                        // the current user from the likers.
                        if (Utils.checkInternetConnection(act)) {

                            feed_image.setEnabled(true);
                            resultp.put("is_liked", "false");

                            if (resultp.get(PhotoFragment.REVIEW).equals("")) {
                                act.getResources().getString(R.string.likes);
                                feed_image.setImageResource(R.drawable.feed_like);
                                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like));
                                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_hover));

                            } else {
                                act.getResources().getString(R.string.useful);
                                feed_image.setImageResource(R.drawable.feed_useful);
                                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like));
                                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_hover));
                            }

                            JSONObject info = new JSONObject();
                            try {
                                info.put("username", MainActivity.username);
                                info.put("member_id", MainActivity.member_id);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            // Entries are matched on username against the current user's name;
                            // entries without a username are caught and skipped.
                            for (int i = 0; i < LikersList.size(); i++) {
                                try {
                                    JSONObject object = LikersList.get(i);
                                    String userName=object.getString("username");
                                    if(userName.equals(MainActivity.username)){
                                        LikersList.remove(i);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            resultp.put("likers", LikersList.toString());
                            // Sends the unlike with "true" as the last argument.
                            PhotoFragment.addLikeFlag("like", resultp.get(PhotoFragment.REVID), resultp.get(PhotoFragment.MEMBERID), MainActivity.member_id, "true", act);

                            feed_image.setEnabled(true);

                        } else {
                            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });


        // Shares the post through the system chooser as plain text with the company name and share
        // link.
        feed_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultp = data.get(position);
                // An empty review string makes the text say photo; otherwise it says review.
                String rr = resultp.get(PhotoFragment.REVIEW).equals("") ? "photo" : "review";

                String shareText = "Have a look at this " + rr + " of " + resultp.get(PhotoFragment.CONAME) + "\non @Selronex — " + resultp.get(PhotoFragment.SHARELINK);

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, "Selronex");
                share.putExtra(Intent.EXTRA_TEXT, shareText);

                act.startActivity(Intent.createChooser(share, "Share Using"));
            }
        });

        // Opens the options menu for this row, passing the row map and position.
        flag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resultp = data.get(position);
                initDroppyMenuFromXml(flag, resultp, position, act, data);
            }
        });

        return itemView;
    }

    /**
     * Fills the like and comment text for a row. When listView is true, the row's on-screen view
     * is found from the list first; jsonArrayComments and the comment text view must already be
     * set.
     */
    private void LikersComments(int position, boolean listView) throws JSONException {

        if (listView == true) {

            // Header rows are subtracted so the index counts data rows; with first visible 5, 1
            // header and position 6, the child at index 2 is used. The row must be on screen for
            // getChildAt to return its view.
            int firstVisiblePosition = listview.getFirstVisiblePosition() - listview.getHeaderViewsCount();

            View wantedView = listview.getChildAt(position - firstVisiblePosition);

            Log.e("ERROR", "position " + position);
            Log.e("ERROR", firstVisiblePosition + "");

            homePostLikers = (TextView) wantedView.findViewById(R.id.home_post_likers);
        }

        // Both views are cleared first because the text below is appended rather than set.
        homePostComments.setText("");
        homePostLikers.setText("");
        // The container shows when there is at least one comment or like, and each view shows only
        // if its own list is non-empty.
        if (jsonArrayComments.length() > 0 || LikersList.size() > 0) {
            likes_comments_ll.setVisibility(View.VISIBLE);
        } else {
            likes_comments_ll.setVisibility(View.GONE);
        }

        if(jsonArrayComments.length() > 0){
            homePostComments.setVisibility(View.VISIBLE);
        } else {
            homePostComments.setVisibility(View.GONE);
        }
        // Each comment becomes one line of "username comment" followed by the line separator,
        // appended to the comment view.
        for (int j = 0; j < jsonArrayComments.length(); j++) {
            final JSONObject commentobject = jsonArrayComments.getJSONObject(j);
            final String commentInformation = commentobject.getString(PhotoFragment.USERNAME) + " " + commentobject.getString(PhotoFragment.COMMENT) + System.getProperty("line.separator");
            SpannableString spannableString = new SpannableString(commentInformation);
            // Only the username prefix, from 0 to its length, is clickable and drawn bold in
            // medium blue without underline.
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(act.getResources().getColor(R.color.blue_medium));
                    ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    ds.setUnderlineText(false);
                }

                public void onClick(View view) {
                    try {
                        // A "comment_by" of "biz" opens the company screen from the comment's ids
                        // and name.
                        if (commentobject.getString("comment_by").equals("biz")) {
                            Intent intent = new Intent(context, CompanyActivity.class);
                            intent.putExtra("comp_id", commentobject.getString("member_id"));
                            intent.putExtra("uniqid", commentobject.getString("member_uniqid"));
                            intent.putExtra("coName", commentobject.getString("username"));
                            act.startActivity(intent);
                        } else {
                            // An anonymous name offers the request dialog for the post at this
                            // position, sent from a background thread.
                            if (commentobject.getString("username").equals("anonymous")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme);

                                builder.setTitle("Anonymous User").setMessage(R.string.request_message)
                                        .setPositiveButton(R.string.yes_give_it_a_shot, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        PhotoFragment.request(act, "add_request", data.get(position).get(PhotoFragment.REVID), data.get(position).get(PhotoFragment.MEMBERID), MainActivity.member_id);
                                                    }
                                                }).start();
                                            }
                                        })
                                        .setNegativeButton(R.string.no_im_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setCancelable(true)
                                        .show();
                            } else {
                                // Other names open the profile by username with both ids set to
                                // "0".
                                Intent intent = new Intent(act, UserProfileActivity.class);
                                intent.putExtra("username", commentobject.getString(PhotoFragment.USERNAME));
                                intent.putExtra("member_id", "0");
                                intent.putExtra("member_uniqid", "0");
                                act.startActivity(intent);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }, 0, commentobject.getString(PhotoFragment.USERNAME).length(), 0);

            // Unlike the caption pattern, this class allows dots anywhere, so "@user." includes
            // the trailing dot.
            final String regexTag = "[@][a-zA-Z0-9_.]+";
            Matcher matcher = Pattern.compile(regexTag).matcher(commentInformation);
            while (matcher.find()) {
                SpecialClickableSpan specialClickableSpan = new SpecialClickableSpan(matcher.group().toString());
                spannableString.setSpan(specialClickableSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Hashtags in comments use the same pattern as captions.
            Matcher RegexMatcher = Pattern.compile("(#\\w+)", Pattern.CASE_INSENSITIVE).matcher(commentInformation);
            while (RegexMatcher.find()) {
                SpecialClickableSpan scs = new SpecialClickableSpan(RegexMatcher.group().toString());
                spannableString.setSpan(scs, RegexMatcher.start(), RegexMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            homePostComments.append(spannableString);
        }

        homePostComments.setMovementMethod(LinkMovementMethod.getInstance());

        // Likers are joined with ", " after every name except the last; for three likers "a", "b",
        // "c" it appends "a, ", "b, ", "c".
        if (LikersList.size() > 0) {
            homePostLikers.setVisibility(View.VISIBLE);
            int j = 0;
            for (int i = 0; i < LikersList.size(); i++) {
                JSONObject object = LikersList.get(i);
                String likerInfo = object.getString(PhotoFragment.USERNAME);
                j++;
                if (j != LikersList.size()) {
                    likerInfo += ", ";
                }

                SpannableString spannableStringLikers = new SpannableString(likerInfo);
                // The bold clickable span covers only the name, not the separator that follows it.
                spannableStringLikers.setSpan(new SpecialClickableSpanBold(object.getString(PhotoFragment.USERNAME)), 0, object.getString(PhotoFragment.USERNAME).length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                homePostLikers.append(spannableStringLikers);
            }
        } else {
            homePostLikers.setVisibility(View.GONE);
        }

        homePostLikers.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Clickable span for a mention or hashtag that opens the profile or hashtag screen for its
     * text.
     */
    public class SpecialClickableSpan extends ClickableSpan {

        String aT;

        public SpecialClickableSpan(String AT) {
            this.aT = AT;
        }

        /**
         * Mentions and hashtags draw in medium blue without underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {

            ds.setColor(act.getResources().getColor(R.color.blue_medium));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {

            // Text containing "@" opens the profile, and text containing "#" opens the hashtag
            // screen with the whole tag; text with neither does nothing.
            if (aT.contains("@")) {
                Intent intent = new Intent(act, UserProfileActivity.class);
                // strip the leading '@' without changing the span text, so later taps still work
                String mention = aT.substring(1);
                intent.putExtra("username", mention);
                intent.putExtra("member_id", "0");
                intent.putExtra("member_uniqid", "0");
                act.startActivity(intent);

            } else if (aT.contains("#")) {
                Intent intent = new Intent(act, HashtagsActivity.class);
                intent.putExtra("hashtag", aT);
                act.startActivity(intent);
            }

        }
    }

    /**
     * Bold clickable span for a liker's name that opens that user's profile.
     */
    public class SpecialClickableSpanBold extends ClickableSpan {

        String aT;

        public SpecialClickableSpanBold(String AT) {
            this.aT = AT;
        }

        @Override
        public void updateDrawState(TextPaint ds) {

            ds.setColor(act.getResources().getColor(R.color.blue_medium));
            ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {

            Log.d("TAG", "onClick [" + aT + "]");
            Intent intent = new Intent(act, UserProfileActivity.class);
            // Here the leading character is dropped from the field itself when it holds "@", so
            // the stored text changes on the first such tap.
            if (aT.contains("@")) {
                aT = aT.substring(1);
            }

            intent.putExtra("username", aT);
            intent.putExtra("member_id", "0");
            intent.putExtra("member_uniqid", "0");
            act.startActivity(intent);
        }
    }

    /**
     * Shows the row options dialog. Share is always offered; own posts add edit and delete, and
     * other posts add report plus request when the viewer cannot view the author.
     */
    public void initDroppyMenuFromXml(final ImageView flag, final HashMap<String, String> result, final int positionItem, final Activity act, final ArrayList<HashMap<String, String>> data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme);

        // Options are added as display strings; the click handler finds the chosen one by
        // comparing labels, so each label must be distinct.
        final ArrayAdapter arrayAdapter = new ArrayAdapter(act, android.R.layout.simple_list_item_1);
        arrayAdapter.add(act.getString(R.string.share));

        if (result.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id)) {
            arrayAdapter.add(act.getString(R.string.edit));
            arrayAdapter.add(act.getString(R.string.delete));

        } else {
            arrayAdapter.add(act.getString(R.string.report_post));
            if (result.get("can_view").equals("false"))
                arrayAdapter.add(act.getString(R.string.action_requset));
        }

        builder.setCancelable(true);

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The chosen label is compared in order with share, request, report, edit
                        // and delete; a label that matches none does nothing.
                        String item = (String) arrayAdapter.getItem(which);
                        if (item.equals(act.getString(R.string.share))) {
                            // Share copies the link to the clipboard instead of opening a chooser.
                            ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Selronex share link", result.get(PhotoFragment.SHARELINK));
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(act, "Share Link has been copied to the clipboard", Toast.LENGTH_LONG).show();

                        } else if (item.equals(act.getString(R.string.action_requset))) {
                            // Guests go to login; signed-in users confirm, and the request is sent
                            // from a background thread.
                            if (Utils.isGuest()) {
                                Intent intent = new Intent(act, LoginActivity.class);
                                act.startActivity(intent);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme);

                                builder.setTitle("Anonymous User").setMessage(R.string.request_message)
                                        .setPositiveButton(R.string.yes_give_it_a_shot, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        PhotoFragment.request(act, "add_request", result.get(PhotoFragment.REVID), result.get(PhotoFragment.MEMBERID), MainActivity.member_id);
                                                    }
                                                }).start();
                                            }
                                        })
                                        .setNegativeButton(R.string.no_im_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setCancelable(true)
                                        .show();
                            }


                        } else if (item.equals(act.getString(R.string.report_post))) {
                            // Own posts are refused again here even though the menu only offers
                            // report for other posts.
                            if (result.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id)) {
                                Toast.makeText(act.getBaseContext(), "You cannot flag your post", Toast.LENGTH_LONG).show();
                            } else if (Utils.checkInternetConnection(act)) {

                                AlertDialog.Builder adb = new AlertDialog.Builder(act ,R.style.MyDialogTheme);
                                adb.setTitle(R.string.confirm_report_title);
                                adb.setMessage(R.string.confirm_report);
                                adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int pos) {
                                        new Thread(new Runnable() {
                                            public void run() {

                                                // Reporting toggles: a flag value of "false" sends a
                                                // flag, and any other value sends an unflag with
                                                // "true".
                                                if (result.get(PhotoFragment.ISFLAGED).equals("false")) {
                                                    boolean call = PhotoFragment.addFlag("flag", result.get(PhotoFragment.REVID), result.get(PhotoFragment.MEMBERID), MainActivity.member_id, "false");

                                                    if (call == true) {
                                                        // A Toast cannot be shown from a thread without a
                                                        // Looper, so the worker posts the update and the
                                                        // toast to the UI thread.
                                                        act.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                result.put("is_flaged", "true");
                                                                if (data != null) {
                                                                    data.set(positionItem, result);
                                                                }
                                                                notifyDataSetChanged();

                                                                Toast.makeText(act.getBaseContext(), "Your report has been submitted",
                                                                        Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    // On success the flag is cleared on the UI thread
                                                    // and the list refreshed, with no toast.
                                                    boolean call = PhotoFragment.addFlag("flag", result.get(PhotoFragment.REVID), result.get(PhotoFragment.MEMBERID), MainActivity.member_id, "true");

                                                    if (call == true) {
                                                        act.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                result.put("is_flaged", "false");
                                                                if (data != null) {
                                                                    data.set(positionItem, result);
                                                                }
                                                                notifyDataSetChanged();
                                                            }
                                                        });
                                                    }

                                                }
                                            }
                                        }).start();
                                    }
                                });

                                adb.setNegativeButton(R.string.no, null);
                                adb.show();
                            } else {
                                Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                            }
                        } else if (item.equals(act.getString(R.string.edit))) {
                            // Edit opens the photo or review editor, chosen by whether the review
                            // is empty, for result request code 1, with the row map and position.
                            if (result.get(PhotoFragment.REVIEW).equals("")) {

                                Intent intent = new Intent(act.getBaseContext(), PostPhotoActivity.class);

                                intent.putExtra("revid", result.get(PhotoFragment.REVID));
                                intent.putExtra("comp_id", result.get(PhotoFragment.COMPID));
                                intent.putExtra("uniqid", result.get(PhotoFragment.UNIQID));
                                intent.putExtra("coName", result.get(PhotoFragment.CONAME));
                                intent.putExtra("caption", result.get(PhotoFragment.CAPTION));
                                intent.putExtra("imageUrl", result.get(PhotoFragment.IMAGE));
                                intent.putExtra("private", result.get(PhotoFragment.PRIVATE));
                                intent.putExtra("private_friends", result.get(PhotoFragment.PRIVATEFRIENDS));

                                intent.putExtra("result", result);
                                intent.putExtra("position", positionItem);
                                intent.putExtra("action", "edit_photo");
                                act.startActivityForResult(intent, 1);
                            } else {

                                Intent intent = new Intent(act.getBaseContext(), PostReviewActivity.class);

                                intent.putExtra("revid", result.get(PhotoFragment.REVID));
                                intent.putExtra("comp_id", result.get(PhotoFragment.COMPID));
                                intent.putExtra("uniqid", result.get(PhotoFragment.UNIQID));
                                intent.putExtra("coName", result.get(PhotoFragment.CONAME));
                                intent.putExtra("review", result.get(PhotoFragment.REVIEW));
                                intent.putExtra("rating", result.get(PhotoFragment.RATING));
                                intent.putExtra("private", result.get(PhotoFragment.PRIVATE));
                                intent.putExtra("private_friends", result.get(PhotoFragment.PRIVATEFRIENDS));

                                intent.putExtra("action", "edit_review");
                                intent.putExtra("result", result);
                                intent.putExtra("position", positionItem);

                                act.startActivityForResult(intent, 1);
                            }
                        } else if (item.equals(act.getString(R.string.delete))) {
                            // The delete message names the post type, lowercased with the English
                            // locale; for example "photo" or "review" fills the confirm template.
                            String name = act.getResources().getString(R.string.photo).toLowerCase(Locale.ENGLISH);
                            if (!result.get(PhotoFragment.REVIEW).equals("")) {
                                name = act.getResources().getString(R.string.review).toLowerCase(Locale.ENGLISH);
                            }
                            String msg = act.getResources().getString(R.string.confirm_delete_x, name);

                            AlertDialog.Builder adb = new AlertDialog.Builder(act ,R.style.MyDialogTheme);
                            adb.setTitle(R.string.confirm_delete_title);
                            adb.setMessage(msg);
                            adb.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int pos) {
                                    if (Utils.checkInternetConnection(act)) {
                                        // After confirmation, a delete request is sent through the
                                        // shared Volley controller with the post id, company ids
                                        // and the user's details.
                                        String url = PhotoFragment.ENDPOINT_APP + "photo_review_action.php";
                                        Map<String, String> params = new HashMap<>();
                                        params.put("k", MainActivity.key);
                                        params.put(PhotoFragment.ACTION, "delete_post");
                                        params.put("rd", result.get(PhotoFragment.REVID));
                                        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
                                        params.put("cd", result.get(PhotoFragment.COMPID));
                                        params.put("cu", result.get(PhotoFragment.UNIQID));
                                        params.put("email", MainActivity.email);
                                        params.put("lang", MainActivity.lang);
                                        VolleyController.getInstance(act).makeRequest(url, params, "follow", null, new VolleyCallback() {
                                            @Override
                                            public void onSuccess(JSONObject jsonObject) throws JSONException {
                                                // Only a "success" value of "true" changes anything;
                                                // any other value leaves the list unchanged and
                                                // shows no message.
                                                if (jsonObject.getString("success").equals("true")) {
                                                    if (data != null) {
                                                        try {
                                                            // The row is removed from a copy and the copy is
                                                            // written back, so the list instance the caller
                                                            // holds stays current. The row is matched by its
                                                            // map, not by the index captured when the menu
                                                            // was opened.
                                                            ArrayList<HashMap<String, String>> tempData = new ArrayList<HashMap<String, String>>(data);
                                                            tempData.remove(result);
                                                            data.clear();
                                                            data.addAll(tempData);
                                                            notifyDataSetChanged();
                                                        } catch (Exception e) {

                                                        }
                                                    }

                                                    Toast.makeText(act.getBaseContext(), "Your post has been deleted successfully", Toast.LENGTH_SHORT).show();
                                                    // On the single item screen the row's id is blanked
                                                    // and the screen closes, since the post it showed no
                                                    // longer exists.
                                                    if (act.getClass().getSimpleName().equals("SingleItemActivity")) {
                                                        result.put("revid", "");
                                                        act.finish();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onError(String noInternet) throws Exception {
                                                // Only a "no_network" error shows a message; other
                                                // errors are ignored.
                                                if (noInternet.equals("no_network")) {

                                                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else {

                                        Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });

                            adb.setNegativeButton(R.string.cancel, null);
                            adb.show();
                        }
                    }
                }
        );

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
}
