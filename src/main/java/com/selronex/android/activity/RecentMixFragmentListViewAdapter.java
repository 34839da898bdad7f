/*
 * Builds the rows of a feed list in which each row is either a photo post or a written review,
 * taken from a list of string maps that the caller owns and that this adapter both reads and
 * writes. getView inflates a row, fills it from the map at its position, and attaches click, touch
 * and gesture handlers. These open profiles, companies, comments, likers, dates, the image viewer
 * and the post scroll, or they like and unlike the post. The like handlers change the map in
 * place, keeping its count and its likers JSON string in step, and then report the change through
 * PhotoFragment.addLikeFlag. openScroll places its query on the shared DataResult singleton before
 * it starts SingleListViewActivity, and initDroppyMenuFromXml shows the per-post menu for share,
 * edit, delete, report and access request. The source string passed by the caller decides which
 * headers show and which activity hosts some dialogs.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.selronex.android.CommentsActivity;
import com.selronex.android.DataResult;
import com.selronex.android.HashtagsActivity;
import com.selronex.android.LoginActivity;
import com.selronex.android.PhotoFragment;
import com.selronex.android.PostReviewActivity;
import com.selronex.android.R;
import com.selronex.android.SingleImageViewerActivity;
import com.selronex.android.SingleListViewActivity;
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
 * Uses no view holder or view recycling. Every getView call inflates a new row, and the handlers
 * it attaches look the row up again by the position they captured. A handler therefore reads the
 * state of data at the moment of the click, not the state when the row was bound.
 */
public class RecentMixFragmentListViewAdapter extends BaseAdapter {
    /**
     * The activity that shows the list. It is used to start activities, build dialogs and read
     * resources, and openScroll uses its class name to choose the source extra.
     */
    private Activity act;
    /**
     * Used for the inflater, Glide loads, toasts and most intents.
     */
    private Context context;
    private LayoutInflater inflater;
    private Handler handler = new Handler();
    private ListView listview;
    /**
     * The caller's list, shared and not copied. Like handlers replace entries in it with set, and
     * a delete from the menu clears and refills it, so the caller's list changes as well.
     */
    private ArrayList<HashMap<String, String>> data;
    /**
     * Scratch reference to the row being read. getView and every click handler reassign it before
     * use, so no code may rely on it still pointing at the row it last bound.
     */
    private HashMap<String, String> resultp          = new HashMap<String, String>();
    private JSONArray jsonArrayLikers;
    private JSONArray jsonArrayComments;
    /**
     * The row most recently inflated. Each getView call overwrites it and returns it.
     */
    private View itemView;
    private LinearLayout likes_comments_ll;
    private TextView     homePostLikers;
    private TextView homePostComments;
    private TextView     view_all_comments;
    /**
     * Scratch list rebuilt from a row's likers JSON each time a like action runs. It is cleared
     * first, so entries from another row never carry over.
     */
    private ArrayList<JSONObject> LikersList = new ArrayList<JSONObject>();
    /**
     * Tag set by the caller and compared against fixed activity names (UserProfileActivity,
     * CompanyActivity, NearbyPostActivity, RecentPostActivity, FollowingPostActivity). The match
     * chooses the header layout, the dialog host and the scroll query.
     */
    private String source = "";

    /**
     * Only stores references. Nothing is copied or loaded until getView runs.
     */
    public RecentMixFragmentListViewAdapter(Context context, ArrayList<HashMap<String, String>> list_, Activity activity_, ListView list_view, String source) {
        this.context = context;
        this.data = list_;
        this.act = activity_;
        listview = list_view;
        this.source = source;
    }

    /**
     * The row count is the size of the shared list. Adding or removing maps there and then calling
     * notifyDataSetChanged changes what the list shows.
     */
    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Returns null for every position, so callers must read rows from the list passed to the
     * constructor and not through the adapter.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    /**
     * Every row reports id 0, so item ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }



    /**
     * Builds one row. Order matters here: the photo/review branch sets visibility first, the
     * source checks further down then override the header choices, and the handlers attached at
     * the end capture position and the local views.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is ignored, so visibility set for
        // one row never leaks into another.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params and leaves attaching it to the ListView.
        itemView = inflater.inflate(R.layout.layout_home_item, parent, false);

        // Setting all values in listview
        resultp = data.get(position);

        likes_comments_ll = (LinearLayout) itemView.findViewById(R.id.likes_comments_ll);
        homePostLikers = (TextView) itemView.findViewById(R.id.home_post_likers);
        homePostComments = (TextView) itemView.findViewById(R.id.home_post_comments);
        view_all_comments = (TextView) itemView.findViewById(R.id.view_all_comments);



        final TextView imageTitle = (TextView) itemView.findViewById(R.id.imageTitle);

        final AspectRatioImageView photo = (AspectRatioImageView) itemView.findViewById(R.id.photo);
        final View imageShadow = itemView.findViewById(R.id.image_shadow);

        final TextView viewedPhotoTv = (TextView) itemView.findViewById(R.id.viewed_photo_tv);
        final TextView viewedReviewTv = (TextView) itemView.findViewById(R.id.viewed_review_tv);

        final LinearLayout reviewLl = (LinearLayout) itemView.findViewById(R.id.review_ll);
        TextView reviewFlowtext = (TextView) itemView.findViewById(R.id.review_flowtext);

        // Heart overlay, used only by the double-tap animation.
        final ImageView heart = (ImageView) itemView.findViewById(R.id.heart);
        final ImageView avatarPrivate = (ImageView) itemView.findViewById(R.id.avatar_private);

        ImageView feedShare     = (ImageView) itemView.findViewById(R.id.feed_share);
        RelativeLayout homeItemHeadRl = (RelativeLayout) itemView.findViewById(R.id.home_item_head_rl);
        TextView regularCheckin = (TextView) itemView.findViewById(R.id.regular_checkin);

        // Start: Private
        String private_ = resultp.get("private");
        String friends_ = resultp.get("private_friends");

        // A private value of "2" or a private_friends value of "true" shows the friends-only
        // badge. A private value of "1" shows the private badge. Any other value leaves the badge
        // as the layout defines it. Both keys must be present, because equals is called on their
        // values.
        if(private_.equals("2") || friends_.equals("true")) {
            avatarPrivate.setVisibility(View.VISIBLE);
            avatarPrivate.setBackgroundResource(R.drawable.feed_private_friends);
        }else if(resultp.get("private").equals("1")) {
            avatarPrivate.setVisibility(View.VISIBLE);
            avatarPrivate.setBackgroundResource(R.drawable.feed_private);
        }
        // End: Private

        photo.setTag(position);

        // An empty review text marks the row as a photo post, and any non-empty text makes it a
        // review. The same test comes back below for the like icon, the count label, the share
        // text and the menu.
        if(resultp.get(PhotoFragment.REVIEW).equals("")) {
            // this is photo
            reviewLl.setVisibility(View.GONE);
            imageShadow.setVisibility(View.VISIBLE);

            // With a caption, the text is shown with mentions and hashtags turned into tappable
            // spans. Without one, both the title and its shadow are hidden.
            if(!resultp.get(PhotoFragment.CAPTION).equals("")) {

                // Sets the plain caption first. The spanned version set further down replaces it.
                imageTitle.setText(resultp.get(PhotoFragment.CAPTION));

                SpannableString spanString = new SpannableString(resultp.get(PhotoFragment.CAPTION));
                // Matches an @ followed by word characters, with optional dot-joined parts. In
                // "lunch with @anna.b_1 today" the span covers "@anna.b_1". Each match becomes a
                // span that opens that user's profile.
                Pattern p = Pattern.compile("(@[a-zA-Z0-9_]+(\\.[a-zA-Z0-9_]+)*)",Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(spanString);
                while(m.find())
                {
                    SpecialClickableSpan specialClickableSpan = new SpecialClickableSpan(m.group().toString());
                    spanString.setSpan(specialClickableSpan, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Matches for hashtag
                Pattern hashtagPattern = Pattern.compile("(#\\w+)", Pattern.CASE_INSENSITIVE);
                // A hashtag is # plus word characters, so in "#food2go!" the span covers
                // "#food2go". Spans go onto the same SpannableString. A # can never fall inside a
                // mention match, because the mention pattern does not accept it.
                Matcher hashtagMatcher = hashtagPattern.matcher(spanString);
                while (hashtagMatcher.find()) {
                    SpecialClickableSpan specialClickableSpan = new SpecialClickableSpan(hashtagMatcher.group().toString());
                    spanString.setSpan(specialClickableSpan, hashtagMatcher.start(), hashtagMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }


                // LinkMovementMethod lets taps on the ClickableSpans reach their onClick. Without
                // it the spans would only be coloured text.
                imageTitle.setMovementMethod(LinkMovementMethod.getInstance());
                imageTitle.setText(spanString);
                imageTitle.setTextColor(act.getResources().getColor(R.color.grey_6));

            }else {
                imageTitle.setVisibility(View.GONE);
                imageShadow.setVisibility(View.GONE);
            }

            // The progress bar is configured and then hidden before loading, so the loading
            // indicator the user sees is the CircularProgressDrawable that Glide shows as
            // placeholder.
            final CircularProgressBar circularProgressBar = (CircularProgressBar) itemView.findViewById(R.id.circularProgressBar);
            circularProgressBar.setProgress(0);
            circularProgressBar.setMax(100);
            circularProgressBar.setBgColor(act.getResources().getColor(R.color.grey_1));
            circularProgressBar.setProgressColor(act.getResources().getColor(R.color.grey_2));
            // Sets the image view's ratio from the stored string before the image arrives, so the
            // row has its final height up front. A value Float.valueOf cannot parse is caught and
            // logged, and no ratio is set.
            try {
                if (resultp.get("image_aspect_ratio") != null) {
                    photo.setAspectRatio(Float.valueOf(resultp.get("image_aspect_ratio")));
                }
            }catch(Exception e) {
                e.printStackTrace();
            }

            // Spinner that Glide draws until the large image loads. Stroke width and centre radius
            // are in pixels, and start must be called for it to animate.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(5f);
            circularProgressDrawable.setCenterRadius(30f);
            circularProgressDrawable.start();

            // load image
            circularProgressBar.setVisibility(View.GONE);

            // Loads the IMAGELARGE URL into the photo. The larger IMAGEXLARGE URL is used only by
            // the image viewer opened on a single tap.
            Glide.with(context)
                    .load(resultp.get(PhotoFragment.IMAGELARGE))
                    .placeholder(circularProgressDrawable)
                    .into(photo);
            // end: load image

            if(resultp.get("views").equals("")) {
                // An empty views value hides both counters. Otherwise only the photo counter shows
                // the text, and the review counter keeps its layout visibility.
                viewedPhotoTv.setVisibility(View.GONE);
                viewedReviewTv.setVisibility(View.GONE);
            }else {
                viewedPhotoTv.setVisibility(View.VISIBLE);
                viewedPhotoTv.setText(resultp.get("views"));
            }

            // For photos the head row stays hidden unless the row has show_crown and a non-empty
            // top_info_text. When show_crown is anything but "true", the crown drawable is removed
            // from the label, so the text shows without the icon. top_info_text must exist
            // whenever show_crown does.
            regularCheckin.setVisibility(View.GONE);
            homeItemHeadRl.setVisibility(View.GONE);
            if(resultp.containsKey("show_crown")) {
                if(!resultp.get("top_info_text").equals("")) {
                    regularCheckin.setVisibility(View.VISIBLE);
                    homeItemHeadRl.setVisibility(View.VISIBLE);
                }

                if(!resultp.get("show_crown").equals("true")) {
                    Utils.removeTextViewDrawable(regularCheckin);
                }
                regularCheckin.setText(resultp.get("top_info_text"));
            }

        }else{
            // this is review
            photo.setVisibility(View.GONE);
            // Review row: the photo, shadow and caption are hidden and the review text box is
            // shown. Tapping the text opens the post scroll, just as the extra-image slots do.
            imageShadow.setVisibility(View.GONE);
            imageTitle.setVisibility(View.GONE);
            reviewLl.setVisibility(View.VISIBLE);

            reviewFlowtext.setText(resultp.get(PhotoFragment.REVIEW));
            reviewFlowtext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    openScroll(position);

                }
            });

            // The rating view's background is a drawable that Utils.getRatingBarId picks from the
            // stored rating string.
            View ratingViewa = itemView.findViewById(R.id.rating);
            ratingViewa.setVisibility(View.VISIBLE);
            ratingViewa.setBackgroundResource(Utils.getRatingBarId(resultp.get(PhotoFragment.RATING)));

            // The rating caption shows only when rating_text exists and is non-empty. A row
            // without the key keeps the label hidden.
            final TextView ratingTxt = (TextView) itemView.findViewById(R.id.ratingTxt);
            ratingTxt.setVisibility(View.GONE);
            if(resultp.containsKey("rating_text")) {
                if(!resultp.get("rating_text").equals("")) {
                    ratingTxt.setText(resultp.get("rating_text"));
                    ratingTxt.setVisibility(View.VISIBLE);
                }else{
                    ratingTxt.setText("");
                    ratingTxt.setVisibility(View.GONE);
                }
            }

            // Same views rule as for photos, but it uses the review counter.
            if(resultp.get("views").equals("")) {
                viewedPhotoTv.setVisibility(View.GONE);
                viewedReviewTv.setVisibility(View.GONE);
            }else {
                viewedReviewTv.setVisibility(View.VISIBLE);
                viewedReviewTv.setText(resultp.get("views"));
            }

            // Unlike photos, reviews always keep the head row visible. Only the check-in label
            // depends on show_crown and top_info_text.
            regularCheckin.setVisibility(View.GONE);
            homeItemHeadRl.setVisibility(View.VISIBLE);
            if(resultp.containsKey("show_crown")) {
                if(!resultp.get("top_info_text").equals("")) {
                    regularCheckin.setVisibility(View.VISIBLE);
                    homeItemHeadRl.setVisibility(View.VISIBLE);
                }

                if(!resultp.get("show_crown").equals("true")) {
                    Utils.removeTextViewDrawable(regularCheckin);
                }
                regularCheckin.setText(resultp.get("top_info_text"));
            }

        }

        // The like icon keeps the row position in its tag, and its click handler reads it back.
        // Photos use heart drawables and reviews use useful drawables. An ISLIKED value of "true"
        // picks the active drawable and colours, and any other value picks the inactive ones.
        final  ColorFilterAlphaImageView feed_image     = (ColorFilterAlphaImageView) itemView.findViewById(R.id.feed_image);
        feed_image.setTag(position);
        if(resultp.get(PhotoFragment.REVIEW).equals("")) {
            if(resultp.get(PhotoFragment.ISLIKED).equals("true")) {
                feed_image.setImageResource(R.drawable.feed_like_active);
                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like_active));
                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_active_hover));
            }else{
                feed_image.setImageResource(R.drawable.feed_like);
                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like));
                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_hover));
            }
        }else{
            if(resultp.get(PhotoFragment.ISLIKED).equals("true")) {
                feed_image.setImageResource(R.drawable.feed_useful_active);
                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like_active));
                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_active_hover));
            }else{
                feed_image.setImageResource(R.drawable.feed_useful);
                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like));
                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_hover));
            }
        }

        TextView usernameTv     = (TextView) itemView.findViewById(R.id.username);
        TextView homeBizName     = (TextView) itemView.findViewById(R.id.home_biz_name);
        TextView homeBizArea     = (TextView) itemView.findViewById(R.id.home_biz_area);
        TextView levelTitle     = (TextView) itemView.findViewById(R.id.level_title);
        TextView duration       = (TextView) itemView.findViewById(R.id.duration);
        TextView compDuration       = (TextView) itemView.findViewById(R.id.comp_duration);
        RelativeLayout commentsBtn     = (RelativeLayout) itemView.findViewById(R.id.comments_btn);
        TextView like_count      = (TextView) itemView.findViewById(R.id.feed_info);
        TextView feedCommentInfo      = (TextView) itemView.findViewById(R.id.feed_comment_info);
        ImageView flag      = (ImageView) itemView.findViewById(R.id.flag);
        ImageView avatar        = (ImageView) itemView.findViewById(R.id.avatar);
        ImageView coImage       = (ImageView) itemView.findViewById(R.id.coImage);
        RelativeLayout header_ll    = (RelativeLayout) itemView.findViewById(R.id.userHeader);
        RelativeLayout comp_header_ll    = (RelativeLayout) itemView.findViewById(R.id.comp_header);
        final TextView byBizOwner   = (TextView) itemView.findViewById(R.id.by_biz_owner);


        // Start: Other images
        final LinearLayout photosContainerLl = (LinearLayout) itemView.findViewById(R.id.photos_container_ll);
        // The strip of extra images starts hidden. It appears only when other_images parses as a
        // non-empty JSON array.
        photosContainerLl.setVisibility(View.GONE);
        if (resultp.get("other_images") != null) {

            ArrayList<ImageView> otherImageViews = new ArrayList<ImageView>();
            ArrayList<FrameLayout> otherImageFlContainersViews = new ArrayList<FrameLayout>();

            final FrameLayout item1 = (FrameLayout) itemView.findViewById(R.id.item_1);
            final FrameLayout item2 = (FrameLayout) itemView.findViewById(R.id.item_2);
            final FrameLayout item3 = (FrameLayout) itemView.findViewById(R.id.item_3);
            final FrameLayout item4 = (FrameLayout) itemView.findViewById(R.id.item_4);
            final FrameLayout item5 = (FrameLayout) itemView.findViewById(R.id.item_5);

            otherImageFlContainersViews.add(item1);
            otherImageFlContainersViews.add(item2);
            otherImageFlContainersViews.add(item3);
            otherImageFlContainersViews.add(item4);
            otherImageFlContainersViews.add(item5);

            // Every slot opens the post scroll for this row, whether or not that slot ends up
            // visible.
            for(int index = 0; index < otherImageFlContainersViews.size(); index++) {
                otherImageFlContainersViews.get(index).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openScroll(position);
                    }
                });
            }

            final ImageView item1Image = (ImageView) itemView.findViewById(R.id.item_1_image);
            final ImageView item2Image = (ImageView) itemView.findViewById(R.id.item_2_image);
            final ImageView item3Image = (ImageView) itemView.findViewById(R.id.item_3_image);
            final ImageView item4Image = (ImageView) itemView.findViewById(R.id.item_4_image);
            final ImageView item5Image = (ImageView) itemView.findViewById(R.id.item_5_image);

            // other_images_count_text is shown over the slots as given whenever it is non-empty.
            // Nothing here computes it, and the key must exist whenever other_images does.
            final TextView otherImageCountOverflow = (TextView) itemView.findViewById(R.id.overflow_count);
            otherImageCountOverflow.setVisibility(View.GONE);
            if(!resultp.get("other_images_count_text").equals("")) {
                otherImageCountOverflow.setVisibility(View.VISIBLE);
                otherImageCountOverflow.setText(resultp.get("other_images_count_text"));
            }

            // hide all sub-image container
            item1.setVisibility(View.GONE);
            item2.setVisibility(View.GONE);
            item3.setVisibility(View.GONE);
            item4.setVisibility(View.GONE);
            item5.setVisibility(View.GONE);

            // Both lists keep the same order, so index i pairs slot container i with its image
            // view.
            otherImageViews.add(item1Image);
            otherImageViews.add(item2Image);
            otherImageViews.add(item3Image);
            otherImageViews.add(item4Image);
            otherImageViews.add(item5Image);

            try {
                // Shows one slot per array entry, up to five. With seven entries, slots 1 to 5
                // load entries 0 to 4 and entries 5 and 6 are skipped. With two entries only slots
                // 1 and 2 appear. Each entry must be an object with an image string. A bad entry
                // throws, is logged and stops the loop, and the slots loaded before it stay.
                JSONArray otherImagesArr = new JSONArray(resultp.get("other_images"));

                // An empty array hides the strip again.
                if (otherImagesArr.length() == 0) {
                    photosContainerLl.setVisibility(View.GONE);
                } else {
                    photosContainerLl.setVisibility(View.VISIBLE);
                    for (int index = 0; index < otherImagesArr.length(); index++) {
                        if (index < otherImageViews.size()) {
                            otherImageFlContainersViews.get(index).setVisibility(View.VISIBLE);
                            // The grey background shows in the slot until Glide fills it.
                            otherImageViews.get(index).setBackgroundColor(act.getResources().getColor(R.color.grey_2));

                            JSONObject imageObj = otherImagesArr.getJSONObject(index);

                            // Loads the entry's image URL into the slot with the same index.
                            Glide.with(context).load(imageObj.getString("image")).into(otherImageViews.get(index));

                        }
                    }
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            photosContainerLl.setVisibility(View.GONE);
        }
        // End: Other images


        if(resultp.containsKey("location")) {
            // location is applied only when the key exists. Without it the area label keeps its
            // layout visibility.
            if(resultp.get("location").equals("")) {
                homeBizArea.setVisibility(View.GONE);
            }else {
                homeBizArea.setVisibility(View.VISIBLE);
                homeBizArea.setText(resultp.get("location"));
            }
        }
        // Title and level are joined with a space, so "Explorer" and "3" give "Explorer 3". A
        // missing key shows up as the text "null".
        levelTitle.setText(resultp.get("score_level_title")+" "+resultp.get("score_level"));

        // A can_view value of "false" marks a poster the viewer may not open. The level is hidden
        // and the name is drawn grey and underlined. The header handler and the menu read the same
        // flag and offer an access request instead.
        if(resultp.get("can_view").equals("false")) {
            levelTitle.setVisibility(View.GONE);
            usernameTv.setTextColor(context.getResources().getColor(R.color.grey_2));
            usernameTv.setPaintFlags(usernameTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }else {
            levelTitle.setVisibility(View.VISIBLE);
        }


        // A MEMBERID of "1" gives the row the business-owner look: the by-owner label replaces the
        // user header, and the time moves into the company header.
        if(resultp.get(PhotoFragment.MEMBERID).equals("1")) {
            byBizOwner.setVisibility(View.VISIBLE);
            header_ll.setVisibility(View.GONE);

            compDuration.setVisibility(View.VISIBLE);
            compDuration.setText(resultp.get(PhotoFragment.DURATION));

        }else {
            byBizOwner.setVisibility(View.GONE);
            header_ll.setVisibility(View.VISIBLE);
        }

        // From UserProfileActivity the user header is hidden and the time is shown in the company
        // header instead. This runs after the MEMBERID branch and overrides it.
        if(source.equals("UserProfileActivity")) {
            header_ll.setVisibility(View.GONE);

            compDuration.setVisibility(View.VISIBLE);
            compDuration.setText(resultp.get(PhotoFragment.DURATION));
        }

        usernameTv.setText(resultp.get(PhotoFragment.DISPLAYNAME));
        homeBizName.setText(resultp.get(PhotoFragment.CONAME));


        // Counts are compared as strings, so only the exact text "0" hides the label. A count of
        // "12" shows "12 " followed by the comments string.
        if(!resultp.get(PhotoFragment.COMMENTSCOUNT).equals("0")) {
            feedCommentInfo.setVisibility(View.VISIBLE);
            feedCommentInfo.setText(resultp.get(PhotoFragment.COMMENTSCOUNT) + " " + act.getResources().getString(R.string.comments));
        }else{
            feedCommentInfo.setVisibility(View.GONE);
        }

        // The vote label reads likes for photos and useful for reviews. A count of "4" becomes "4
        // " followed by that string.
        if(resultp.get(PhotoFragment.VOTENUMBERS).equals("0")) {
            like_count.setVisibility(View.GONE);
        }else{
            like_count.setVisibility(View.VISIBLE);
            String likeOrUsefulStr = "";
            if(resultp.get(PhotoFragment.REVIEW).equals("")) {
                likeOrUsefulStr = act.getResources().getString(R.string.likes);
            } else {
                likeOrUsefulStr = act.getResources().getString(R.string.useful);
            }
            like_count.setText(resultp.get(PhotoFragment.VOTENUMBERS) + " " + likeOrUsefulStr);
        }
        duration.setText(resultp.get(PhotoFragment.DURATION));

        // The avatar always loads. The company image loads only when the company header is shown.
        Glide.with(context).load(resultp.get(PhotoFragment.AVATAR)).into(avatar);

        // CompanyActivity hides the company header. Every other source shows it and loads its
        // image.
        if(source.equals("CompanyActivity")) {
            comp_header_ll.setVisibility(View.GONE);
        } else {
            comp_header_ll.setVisibility(View.VISIBLE);
            Glide.with(context).load(resultp.get(PhotoFragment.COMPIMAGE)).into(coImage);
        }

        // This check comes last, so for NearbyPostActivity it wins over the MEMBERID and
        // UserProfileActivity settings: company header shown, user header and by-owner label
        // hidden, time in the company header.
        if(source.equals("NearbyPostActivity")) {
            comp_header_ll.setVisibility(View.VISIBLE);
            header_ll.setVisibility(View.GONE);
            byBizOwner.setVisibility(View.GONE);
            compDuration.setVisibility(View.VISIBLE);
            compDuration.setText(resultp.get(PhotoFragment.DURATION));
        }



        // Tapping either time label shows the full DATE in a dialog that closes on an outside tap.
        // For the three feed sources the dialog is built on the parent activity when act is
        // embedded in one, and on act otherwise. This label uses MyDialogTheme in both branches.
        compDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                resultp = data.get(position);
                if(source.equals("RecentPostActivity") || source.equals("NearbyPostActivity") || source.equals("FollowingPostActivity")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(act.getParent() != null ? act.getParent() : act,R.style.MyDialogTheme);
                    builder.setMessage(resultp.get(PhotoFragment.DATE));
                    AlertDialog alert11 = builder.create();
                    alert11.setCanceledOnTouchOutside(true);
                    alert11.show();
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(act,R.style.MyDialogTheme);
                    builder.setMessage(resultp.get(PhotoFragment.DATE));
                    AlertDialog alert11 = builder.create();
                    alert11.setCanceledOnTouchOutside(true);
                    alert11.show();
                }
            }
        });
        // Same as the company-header time, except that the branch for other sources uses the
        // default dialog theme.
        duration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Re-reads the row, since resultp may now point at another row.
                resultp = data.get(position);
                if(source.equals("RecentPostActivity") || source.equals("NearbyPostActivity") || source.equals("FollowingPostActivity")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(act.getParent() != null ? act.getParent() : act,R.style.MyDialogTheme);
                    builder.setMessage(resultp.get(PhotoFragment.DATE));
                    AlertDialog alert11 = builder.create();
                    alert11.setCanceledOnTouchOutside(true);
                    alert11.show();
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setMessage(resultp.get(PhotoFragment.DATE));
                    AlertDialog alert11 = builder.create();
                    alert11.setCanceledOnTouchOutside(true);
                    alert11.show();
                }
            }
        });

        // Opens comments with request code 1 and passes the whole row map and its position. The
        // two comment links below start the same screen without asking for a result.
        commentsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // open comments
                resultp = data.get(position);
                Intent commentsIntent = new Intent(context, CommentsActivity.class);
                commentsIntent.putExtra("revid", resultp.get(PhotoFragment.REVID));
                commentsIntent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
                commentsIntent.putExtra("resultp", resultp);
                commentsIntent.putExtra("position", position);
                commentsIntent.putExtra("activity", "HomeTab");
                act.startActivityForResult(commentsIntent, 1);

            }
        });

        // Opens the list of voters for the post, identified by its REVID.
        like_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                resultp = data.get(position);

                Intent ii = new Intent(context, LikersActivity.class);
                ii.putExtra("revid", resultp.get(PhotoFragment.REVID));
                ii.putExtra("action", "getLikers");
                act.startActivity(ii);

            }
        });

        // Opens the company page with the company id, uniqid, name and image taken from the row.
        comp_header_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                resultp = data.get(position);

                Intent intent = new Intent(context, CompanyActivity.class);
                intent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
                intent.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
                intent.putExtra("coName", resultp.get(PhotoFragment.CONAME));
                intent.putExtra("image", resultp.get(PhotoFragment.COMPIMAGE));

                act.startActivity(intent);
            }
        });

        // move to user page
        header_ll.setOnClickListener(new View.OnClickListener() {
            // Opens the poster's profile when can_view is "true". Any other value offers to send
            // an access request instead.
            @Override
            public void onClick(View view) {

                resultp = data.get(position);

                if(resultp.get("can_view").equals("true")) {
                    Intent intent = new Intent(act, UserProfileActivity.class);
                    intent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
                    intent.putExtra("member_uniqid", resultp.get(PhotoFragment.MEMBER_UNIQID));
                    intent.putExtra("username", resultp.get(PhotoFragment.USERNAME));
                    intent.putExtra("avatar", resultp.get(PhotoFragment.AVATAR));
                    act.startActivity(intent);
                }else {
                    // The row is held in a final local, so the request still targets this row even
                    // if another handler reassigns resultp before the user answers.
                    final HashMap<String, String> requestRow = resultp;
                    new AlertDialog.Builder(act.getParent() != null ? act.getParent() : act)
                            .setTitle(R.string.anonymous_user)
                            .setMessage(R.string.request_message)
                            .setPositiveButton(R.string.yes_give_it_a_shot, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Guests are sent to login. Signed-in users send the request
                                    // through PhotoFragment.request on a new thread, so the dialog
                                    // callback returns at once.
                                    if(Utils.isGuest()) {
                                        Intent intent = new Intent(act, LoginActivity.class);
                                        act.startActivity(intent);
                                    }else{
                                        new Thread(new Runnable() {
                                            public void run() {
                                                PhotoFragment.request(act, "add_request", requestRow.get(PhotoFragment.REVID), requestRow.get(PhotoFragment.MEMBERID), MainActivity.member_id);
                                            }
                                        }).start();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no_im_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(true).show();

                }
            }
        });

        // View all comments
        feedCommentInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // open comments
                resultp = data.get(position);
                Intent commentsIntent = new Intent(context, CommentsActivity.class);
                commentsIntent.putExtra("revid", resultp.get(PhotoFragment.REVID));
                commentsIntent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
                commentsIntent.putExtra("resultp", resultp);
                commentsIntent.putExtra("position", position);
                commentsIntent.putExtra("activity", "HomeTab");
                // Unlike the comments button, this does not ask for a result.
                act.startActivity(commentsIntent);
            }
        });

        view_all_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open comments
                resultp = data.get(position);
                Intent commentsIntent = new Intent(context, CommentsActivity.class);
                commentsIntent.putExtra("revid", resultp.get(PhotoFragment.REVID));
                commentsIntent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
                commentsIntent.putExtra("resultp", resultp);
                commentsIntent.putExtra("position", position);
                commentsIntent.putExtra("activity", "HomeTab");
                act.startActivity(commentsIntent);
            }
        });


        // single tap opens the image or the post scroll, double tap likes the post
        photo.setOnTouchListener(new View.OnTouchListener() {
            // The detector tells a confirmed single tap from a double tap, so single-tap actions
            // wait until a second tap can no longer arrive.
            private GestureDetector gestureDetector = new GestureDetector(act, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // The row comes from the photo's tag, which holds the position set in getView.
                    int index = (int) photo.getTag();
                    resultp = data.get(index);

                    // With no other_images key, or when it fails to parse, the tap opens the
                    // scroll. An empty array opens the full-size image viewer. A non-empty array
                    // opens the scroll, where the extra images belong to the post.
                    if (resultp.get("other_images") != null) {
                        try {

                            JSONArray otherImagesArr = new JSONArray(resultp.get("other_images"));

                            if (otherImagesArr.length() == 0) {
                                // open the image
                                Intent i = new Intent(act, SingleImageViewerActivity.class);
                                i.putExtra("image_large", resultp.get(PhotoFragment.IMAGEXLARGE));
                                act.startActivity(i);
                            } else {

                                // open scroll
                                openScroll(position);

                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            // open scroll
                            openScroll(position);
                        }
                    }else {
                        // open scroll
                        openScroll(position);
                    }

                    // Returning true marks the tap as handled.
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {

                    // Guests go to login. The heart animation is skipped, because this branch
                    // returns before it.
                    if(Utils.isGuest()) {
                        Intent intent = new Intent(act, LoginActivity.class);
                        act.startActivity(intent);
                        return false;

                    }else{

                        int index = (int) photo.getTag();
                        resultp = data.get(index);
                        try {
                            // LikersList is rebuilt from the row's likers JSON. A value that will
                            // not parse is logged and leaves the list empty or partly filled.
                            LikersList.clear();
                            jsonArrayLikers = new JSONArray(resultp.get("likers"));
                            for (int i = 0; i < jsonArrayLikers.length(); i++) {
                                LikersList.add(jsonArrayLikers.getJSONObject(i));
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        // An own post cannot be liked, and a post already liked is left as it is.
                        // In those cases, and when offline, nothing is sent, but the heart still
                        // plays below.
                        if (resultp.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id))
                            Toast.makeText(context, act.getResources().getString(R.string.like_my_post_error), Toast.LENGTH_LONG).show();
                        else if (resultp.get(PhotoFragment.ISLIKED).equals("false")) {
                            if(Utils.checkInternetConnection(act)) {
                                feed_image.setEnabled(false);
                                // The row is updated before the server call. The flag is set, the
                                // user's own entry is added to likers, and the count goes up by
                                // one: "4" becomes 5 and the label reads "5 " followed by the
                                // likes or useful string. vote_numbers must be a decimal integer
                                // for Integer.valueOf.
                                resultp.put("is_liked", "true");

                                String likeOrUsefulStr = "";
                                if(resultp.get(PhotoFragment.REVIEW).equals("")) {
                                    likeOrUsefulStr = act.getResources().getString(R.string.likes);
                                    feed_image.setImageResource(R.drawable.feed_like_active);
                                    feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like_active));
                                    feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_active_hover));
                                } else {
                                    likeOrUsefulStr = act.getResources().getString(R.string.useful);
                                    feed_image.setImageResource(R.drawable.feed_useful_active);
                                    feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like_active));
                                    feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_active_hover));
                                }

                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("username", MainActivity.username);
                                    jsonObject.put("member_id", MainActivity.member_id);

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                                LikersList.add(jsonObject);
                                // likers is stored back as the JSON text of the whole list, in the
                                // same form it was parsed from.
                                resultp.put("likers", LikersList.toString());

                                like_count.setVisibility(View.VISIBLE);
                                int currentNumbers = Integer.valueOf(resultp.get(PhotoFragment.VOTENUMBERS)) + 1;
                                like_count.setText(String.valueOf(currentNumbers) + " " + likeOrUsefulStr);
                                resultp.put("vote_numbers", String.valueOf(currentNumbers));
                                // The changed map is written back at the same index, so the shared
                                // list holds the new state.
                                data.set(index, resultp);

                                // The last argument is "false" for a new like. The unlike path
                                // passes "true".
                                PhotoFragment.addLikeFlag("like",resultp.get(PhotoFragment.REVID),resultp.get(PhotoFragment.MEMBERID),MainActivity.member_id,"false", act);

                                feed_image.setEnabled(true);
                            }else{
                                Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                            }
                        }

                    }

                    // The heart pulses in and is hidden when the animation ends. It plays on every
                    // non-guest double tap, whatever the like outcome.
                    final Animation zoomAnimation = AnimationUtils.loadAnimation(context, R.anim.pulse_fade_in);
                    zoomAnimation.setAnimationListener(new Animation.AnimationListener() {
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
                    heart.startAnimation(zoomAnimation);

                    return super.onDoubleTap(e);
                }
            });


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the detector, and returning true consumes it, so the photo's
                // touches are handled only through the detector.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // if the like icon is clicked
        feed_image.setOnClickListener(new View.OnClickListener() {
            // Toggles the like. A post not yet liked is liked as on a double tap, and a liked post
            // is unliked. The row is found through the view's tag and written back at position;
            // both hold the same value.
            @Override
            public void onClick(View view) {


                if(Utils.isGuest()) {
                    Intent intent = new Intent(act, LoginActivity.class);
                    act.startActivity(intent);

                }else {
                    final int index2 = (int) view.getTag();
                    resultp = data.get(index2);
                    try {
                        LikersList.clear();
                        jsonArrayLikers = new JSONArray(resultp.get("likers"));
                        for (int i = 0; i < jsonArrayLikers.length(); i++) {
                            LikersList.add(jsonArrayLikers.getJSONObject(i));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // An own post shows an error toast and is not changed.
                    if (resultp.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id))
                        Toast.makeText(context, act.getResources().getString(R.string.like_my_post_error), Toast.LENGTH_LONG).show();
                    else if (resultp.get(PhotoFragment.ISLIKED).equals("false")) {

                        if(Utils.checkInternetConnection(act)) {
                            feed_image.setEnabled(false);
                            // Same local update as the double-tap path: the flag becomes "true",
                            // the user's entry is added and the count goes up by one, followed by
                            // the server call with "false".
                            resultp.put("is_liked", "true");

                            String likeOrUsefulStr = "";
                            if(resultp.get(PhotoFragment.REVIEW).equals("")) {
                                likeOrUsefulStr = act.getResources().getString(R.string.likes);
                                feed_image.setImageResource(R.drawable.feed_like_active);
                                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like_active));
                                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_active_hover));
                            } else {
                                likeOrUsefulStr = act.getResources().getString(R.string.useful);
                                feed_image.setImageResource(R.drawable.feed_useful_active);
                                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like_active));
                                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_active_hover));
                            }

                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("username", MainActivity.username);
                                jsonObject.put("member_id", MainActivity.member_id);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            LikersList.add(jsonObject);
                            resultp.put("likers", LikersList.toString());
                            like_count.setVisibility(View.VISIBLE);

                            int currentNumbers = Integer.valueOf(resultp.get(PhotoFragment.VOTENUMBERS)) + 1;
                            like_count.setText(String.valueOf(currentNumbers) + " " + likeOrUsefulStr);

                            resultp.put("vote_numbers", String.valueOf(currentNumbers));
                            data.set(position, resultp);

                            PhotoFragment.addLikeFlag("like",resultp.get(PhotoFragment.REVID),resultp.get(PhotoFragment.MEMBERID),MainActivity.member_id,"false", act);

                            feed_image.setEnabled(true);
                        }else{
                            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        // Unlike path: the flag goes back to "false", the inactive icon and
                        // colours return, and the count drops by one.
                        if(Utils.checkInternetConnection(act)) {
                            feed_image.setEnabled(true);
                            resultp.put("is_liked", "false");

                            String likeOrUsefulStr = "";
                            if(resultp.get(PhotoFragment.REVIEW).equals("")) {
                                likeOrUsefulStr = act.getResources().getString(R.string.likes);
                                feed_image.setImageResource(R.drawable.feed_like);
                                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like));
                                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_hover));
                            } else {
                                likeOrUsefulStr = act.getResources().getString(R.string.useful);
                                feed_image.setImageResource(R.drawable.feed_useful);
                                feed_image.setNormalColorFilter(act.getResources().getColor(R.color.feed_like));
                                feed_image.setActiveColorFilter(act.getResources().getColor(R.color.feed_like_hover));
                            }

                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("username", MainActivity.username);
                                jsonObject.put("member_id", MainActivity.member_id);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Entries whose username equals the signed-in username are removed
                            // from the likers list before it is written back as JSON text.
                            for (int i=0; i < LikersList.size(); i++) {
                                try {

                                    JSONObject objTemp = LikersList.get(i);
                                    String userNameTemp = objTemp.getString("username");
                                    if(userNameTemp.equals(MainActivity.username)) {
                                        LikersList.remove(i);
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            resultp.put("likers", LikersList.toString());
                            like_count.setVisibility(View.VISIBLE);
                            // At zero the label text is cleared but the label stays visible. "1"
                            // becomes 0 with an empty label, and "5" becomes "4 " followed by the
                            // string.
                            int currentNumbers = Integer.valueOf(resultp.get(PhotoFragment.VOTENUMBERS)) - 1;

                            if(currentNumbers != 0) {
                                like_count.setText(String.valueOf(currentNumbers) + " " + likeOrUsefulStr);
                            }else {
                                like_count.setText("");
                            }

                            resultp.put("vote_numbers", String.valueOf(currentNumbers));
                            data.set(position, resultp);

                            // Reports the unlike with "true" as the last argument, after the row
                            // and the shared list already show it.
                            PhotoFragment.addLikeFlag("like",resultp.get(PhotoFragment.REVID),resultp.get(PhotoFragment.MEMBERID),MainActivity.member_id,"true", act);

                            feed_image.setEnabled(true);
                        }else{
                            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    }

                }

            }
        });

        feedShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultp = data.get(position);

                // The message says photo or review, names the company and ends with the SHARELINK
                // URL. The chooser lets the user pick the target app.
                String shareBody = "Have a look at this "+(resultp.get(PhotoFragment.REVIEW).equals("")?"photo":"review")+" of " + resultp.get(PhotoFragment.CONAME) +"\n"+"on @Selronex — "+resultp.get(PhotoFragment.SHARELINK);
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Selronex");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                act.startActivity(Intent.createChooser(sharingIntent, "Share Using"));

            }
        });

        // if the flag icon is clicked
        flag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                resultp = data.get(position);
                // The menu is built on the parent activity, or on act when there is none. It
                // receives data so that edits, flags and deletes act on this adapter's own list.
                initDroppyMenuFromXml(flag, resultp,position, act.getParent() != null ? act.getParent() : act, data);

            }
        });

        return itemView;
    }


    /**
     * Opens the scroll of posts linked to the row at position. The query parameters go on the
     * DataResult singleton and not into the intent. The intent carries only the source, the titles
     * and the request flag, and the result comes back with request code 2.
     */
    private void openScroll(int position) {

        HashMap<String, String> resultp2 = data.get(position);
        Map<String, String> params = new HashMap<>();
        params.put(PhotoFragment.ACTION, "getRecent");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);

        // Nearby sends "0" for MEMBERIDRX in place of the row's member id.
        if(source.equals("NearbyPostActivity")) {
            params.put(PhotoFragment.MEMBERIDRX, "0");
        }else {
            params.put(PhotoFragment.MEMBERIDRX, resultp2.get(PhotoFragment.MEMBERID));
        }

        params.put(PhotoFragment.COMPID, resultp2.get(PhotoFragment.COMPID));
        params.put("action_2", "getUserCompPost");
        params.put("private", resultp2.get("private"));

        // Clears any data left from an earlier scroll before the new parameters are stored.
        DataResult.getInstance().setData(null);
        DataResult.getInstance().setParameters(params);

        Intent intent = new Intent(context, SingleListViewActivity.class);
        // The source extra defaults to the host activity's simple class name.
        intent.putExtra("source", act.getClass().getSimpleName());
        intent.putExtra("request_post", "1");

        // Inside TabLatestActivity the source set above is replaced by a name for the selected
        // tab: 0, 1 and 2 each map to a fixed name, and any other index keeps the class name.
        if(act.getClass().getSimpleName().equals("TabLatestActivity")) {

            switch (((TabLatestActivity) act).currentSelectedItem) {
                case 0:
                    intent.putExtra("source", "ExploreUserSinglePost");
                    break;
                case 1:
                    intent.putExtra("source", "NearbyPostActivity");
                    break;
                case 2:
                    intent.putExtra("source", "PostOfFollowingActivity");
                    break;
            }
        }

        intent.putExtra("username", resultp2.get(PhotoFragment.USERNAME));
        intent.putExtra("coName", resultp2.get(PhotoFragment.CONAME));
        intent.putExtra("display_act_title", resultp2.get("display_act_title"));
        // Request code 2 keeps this result apart from the comment and edit screens, which use 1.
        act.startActivityForResult(intent, 2);
    }

    /**
     * Shows the post's action menu as a dialog list. The poster gets share, edit and delete.
     * Others get share, report and, when can_view is "false", an access request. list may be null;
     * then report and delete change only the row map and the server, not any list.
     */
    public void initDroppyMenuFromXml(final ImageView view, final HashMap<String, String> itemResult, final int position, final Activity act, final ArrayList<HashMap<String, String>> list) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(act);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                act, android.R.layout.simple_list_item_1);
        arrayAdapter.add(act.getString(R.string.share));

        // Ownership is decided by comparing the row's MEMBERID string with the signed-in member
        // id.
        if(itemResult.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id)) {
            arrayAdapter.add(act.getString(R.string.edit));
            arrayAdapter.add(act.getString(R.string.delete));

        }else{
            arrayAdapter.add(act.getString(R.string.report_post));
            if(itemResult.get("can_view").equals("false")) {
                arrayAdapter.add(act.getString(R.string.action_requset));
            }
        }

        builder1.setCancelable(true);
        builder1.setAdapter(arrayAdapter, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An entry is dispatched by comparing the tapped label with the same string
                // resources, so each entry label must be unique.
                String strName = arrayAdapter.getItem(which);

                // Share in this menu copies SHARELINK to the clipboard and does not open a share
                // sheet.
                if(strName.equals(act.getString(R.string.share))) {
                    ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Selronex share link", itemResult.get(PhotoFragment.SHARELINK));
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(act, "Share Link has been copied to the clipboard", Toast.LENGTH_LONG).show();
                }else if(strName.equals(act.getString(R.string.action_requset))) {

                    // Same request flow as the user header: guests go to login, and others confirm
                    // before the request runs on a new thread.
                    if(Utils.isGuest()) {
                        Intent intent = new Intent(act, LoginActivity.class);
                        act.startActivity(intent);
                    }else{
                        new AlertDialog.Builder(act)
                                .setTitle("Anonymous User")
                                .setMessage(R.string.request_message)
                                .setPositiveButton(R.string.yes_give_it_a_shot, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new Thread(new Runnable() {
                                            public void run() {

                                                PhotoFragment.request(act, "add_request", itemResult.get(PhotoFragment.REVID), itemResult.get(PhotoFragment.MEMBERID), MainActivity.member_id);

                                            }
                                        }).start();
                                    }
                                }).setNegativeButton(R.string.no_im_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(true).show();
                    }
                }else if(strName.equals(act.getString(R.string.report_post))) {
                    // Repeats the ownership check, even though the menu offers report only to
                    // non-owners.
                    if(itemResult.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id)) {
                        Toast.makeText(act.getBaseContext(), "You cannot flag your post", Toast.LENGTH_LONG).show();
                    }else{
                        // The network is checked before asking for confirmation. addFlag then runs
                        // on a new thread, and its boolean result decides whether the row changes.
                        if(Utils.checkInternetConnection(act)) {
                            new AlertDialog.Builder(act)
                                    .setTitle(R.string.confirm_report_title)
                                    .setMessage(R.string.confirm_report)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            new Thread(new Runnable() {
                                                public void run() {

                                                    // An ISFLAGED value of "false" sends a report with
                                                    // "false" as the last argument. Otherwise the report
                                                    // is withdrawn with "true". Each success flips the
                                                    // row's is_flaged value.
                                                    if(itemResult.get(PhotoFragment.ISFLAGED).equals("false")) {
                                                        if(PhotoFragment.addFlag("flag",itemResult.get(PhotoFragment.REVID),itemResult.get(PhotoFragment.MEMBERID),MainActivity.member_id,"false")) {
                                                            // The row, the list and toasts are touched only on
                                                            // the UI thread. Only a new report gets a confirmation.
                                                            act.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    itemResult.put("is_flaged", "true");

                                                                    if(list != null) {
                                                                        list.set(position, itemResult);
                                                                    }

                                                                    Toast.makeText(act.getBaseContext(), "Your report has been submitted", Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                        }
                                                    }else{
                                                        if(PhotoFragment.addFlag("flag",itemResult.get(PhotoFragment.REVID),itemResult.get(PhotoFragment.MEMBERID), MainActivity.member_id,"true")) {
                                                            act.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    itemResult.put("is_flaged", "false");

                                                                    if(list != null) {
                                                                        list.set(position, itemResult);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            }).start();
                                        }}).setNegativeButton(R.string.no, null).show();
                        }else{
                            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    }
                }else if(strName.equals(act.getString(R.string.edit))) {
                    // edit
                    if(itemResult.get(PhotoFragment.REVIEW).equals("")) {
                        // Photos are edited in PostPhotoActivity and reviews in
                        // PostReviewActivity. Both receive the row map and its position and start
                        // with request code 1.
                        Intent intent = new Intent(act.getBaseContext(), PostPhotoActivity.class);

                        intent.putExtra("revid", itemResult.get(PhotoFragment.REVID));
                        intent.putExtra("comp_id", itemResult.get(PhotoFragment.COMPID));
                        intent.putExtra("uniqid", itemResult.get(PhotoFragment.UNIQID));
                        intent.putExtra("coName", itemResult.get(PhotoFragment.CONAME));

                        intent.putExtra("caption", itemResult.get(PhotoFragment.CAPTION));
                        intent.putExtra("imageUrl", itemResult.get(PhotoFragment.IMAGE));
                        intent.putExtra("private", itemResult.get(PhotoFragment.PRIVATE));
                        intent.putExtra("private_friends", itemResult.get(PhotoFragment.PRIVATEFRIENDS));
                        intent.putExtra("result", itemResult);
                        intent.putExtra("position", position);
                        intent.putExtra("action", "edit_photo");
                        act.startActivityForResult(intent, 1);
                    }else{
                        Intent intent = new Intent(act.getBaseContext(), PostReviewActivity.class);

                        intent.putExtra("revid", itemResult.get(PhotoFragment.REVID));
                        intent.putExtra("comp_id", itemResult.get(PhotoFragment.COMPID));
                        intent.putExtra("uniqid", itemResult.get(PhotoFragment.UNIQID));
                        intent.putExtra("coName", itemResult.get(PhotoFragment.CONAME));
                        intent.putExtra("review", itemResult.get(PhotoFragment.REVIEW));
                        intent.putExtra("rating", itemResult.get(PhotoFragment.RATING));
                        intent.putExtra("private", itemResult.get(PhotoFragment.PRIVATE));
                        intent.putExtra("private_friends", itemResult.get(PhotoFragment.PRIVATEFRIENDS));

                        intent.putExtra("action", "edit_review");
                        intent.putExtra("result", itemResult);
                        intent.putExtra("position", position);
                        act.startActivityForResult(intent, 1);
                    }
                }else if(strName.equals(act.getString(R.string.delete))) {
                    // delete the post

                    String what = "";
                    if(itemResult.get(PhotoFragment.REVIEW).equals("")) {
                        // The confirm message names the post type in lower case, using English
                        // casing rules whatever the device locale.
                        what = act.getResources().getString(R.string.photo).toLowerCase(Locale.ENGLISH);
                    }else{
                        what = act.getResources().getString(R.string.review).toLowerCase(Locale.ENGLISH);
                    }

                    // Puts the type name into the confirm_delete_x format string.
                    String message = act.getResources().getString(R.string.confirm_delete_x, what);

                    new AlertDialog.Builder(act)
                            .setTitle(R.string.confirm_delete_title)
                            .setMessage(message)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // delete from server


                                    if(Utils.checkInternetConnection(act)) {

                                        String tag_string_req2 = "follow";

                                        // Form fields sent to photo_review_action.php: the key,
                                        // the action delete_post, the post and company ids under
                                        // their short names, and the member's id, email and
                                        // language.
                                        String url2 = PhotoFragment.ENDPOINT_APP + "photo_review_action.php";

                                        Map<String, String> params2 = new HashMap<String, String>();
                                        params2.put("k", MainActivity.key);
                                        params2.put(PhotoFragment.ACTION, "delete_post");
                                        params2.put("rd", itemResult.get(PhotoFragment.REVID));
                                        params2.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
                                        params2.put("cd", itemResult.get(PhotoFragment.COMPID));
                                        params2.put("cu", itemResult.get(PhotoFragment.UNIQID));
                                        params2.put("email", MainActivity.email);
                                        params2.put("lang", MainActivity.lang);

                                        VolleyController.getInstance(act).makeRequest(url2, params2, tag_string_req2, null, new VolleyCallback() {
                                            @Override
                                            public void onSuccess(JSONObject response2) throws JSONException {

                                                // Only a success value of "true" changes anything.
                                                // Any other response leaves the list as it is and
                                                // shows nothing.
                                                if(response2.getString("success").equals("true")) {

                                                    if(list != null) {

                                                        try {
                                                            // The removal is done on a copy first, and the row
                                                            // is matched by its map, not by the index captured
                                                            // when the menu was opened. Clearing and refilling
                                                            // keeps the same list instance, which is this
                                                            // adapter's data when opened from the flag icon.
                                                            ArrayList<HashMap<String, String>> cloneData = new ArrayList<HashMap<String, String>>(list);
                                                            cloneData.remove(itemResult);
                                                            list.clear();
                                                            list.addAll(cloneData);
                                                            notifyDataSetChanged();

                                                        }catch(Exception e) {
                                                        }

                                                    }

                                                    // The toast shows after any successful delete, even
                                                    // when list is null.
                                                    Toast.makeText(act.getBaseContext(), "Your post has been deleted successfully", Toast.LENGTH_SHORT).show();

                                                    // When the host is SingleItemActivity, the row's
                                                    // revid is blanked and the screen closes.
                                                    if(act.getClass().getSimpleName().equals("SingleItemActivity")) {
                                                        itemResult.put("revid", "");
                                                        act.finish();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onError(String message) throws Exception {

                                                // Errors other than no_network are dropped without a
                                                // message.
                                                if(message.equals("no_network")) {
                                                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                    }else {
                                        Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null).show();



                }
            }
        });
        // With setCancelable above, the menu closes on an outside tap or on back.
        AlertDialog alert11 = builder1.create();
        alert11.setCanceledOnTouchOutside(true);
        alert11.show();

    }

    /**
     * Span for one mention or hashtag in a caption. It is drawn blue without an underline and,
     * when tapped, opens the matching profile or hashtag screen.
     */
    public class SpecialClickableSpan extends ClickableSpan {

        /**
         * The matched text, including its leading @ or #.
         */
        String text = "";

        public SpecialClickableSpan(String txt) {
            text = txt;
        }

        @Override
        public void updateDrawState(final TextPaint textPaint) {

            // Overrides the default link look, which would use the theme's link colour and an
            // underline.
            textPaint.setColor(act.getResources().getColor(R.color.blue_medium));
            textPaint.setUnderlineText(false);

        }

        @Override
        public void onClick(View widget) {

            // The @ test runs first. A mention opens the profile by username with the leading @
            // removed, so "@anna.b_1" gives "anna.b_1", and member_id and member_uniqid are "0". A
            // hashtag passes its text with the # kept.
            if (text.contains("@")) {

                Intent intent = new Intent(act, UserProfileActivity.class);
                intent.putExtra("username", text.substring(1));
                intent.putExtra("member_id", "0");
                intent.putExtra("member_uniqid", "0");
                act.startActivity(intent);

            } else if (text.contains("#")) {

                Intent intent = new Intent(act, HashtagsActivity.class);
                intent.putExtra("hashtag", text);
                act.startActivity(intent);

            }
        }

    }
}
