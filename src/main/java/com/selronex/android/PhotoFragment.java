package com.selronex.android;

import android.app.Activity;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's addresses, the keys of its forms and of the rows the lists keep, and the post
 * actions (like, flag, reveal-identity requests) that several lists share.
 */
public class PhotoFragment {

    /** The server, from the setting "selronex.server" (a run or a test points it at its own), else the service's own. */
    private static final String SERVER = System.getProperty("selronex.server", "https://app.example/");

    public static final String ENDPOINT_APP = SERVER + "app/";
    /** The country lookup by the device's address, from the setting "selronex.country_lookup", else the service's own. */
    public static final String COUNTRY_LOOKUP = System.getProperty("selronex.country_lookup", "http://ip-api.com/json");
    public static final String ENDPOINT = SERVER + "web/";

    // form keys
    public static final String ACTION = "action";
    public static final String MYMEMBERID = "rm";
    public static final String MEMBERIDRX = "rx";
    public static final String MEMBERUQID = "rq";
    public static final String FRIENDIDRF = "rf";
    public static final String PRIVATEMID = "mid";
    public static final String OFFSET = "offset";
    public static final String COUNTRYCODE = "country_code";
    public static final String USERLAT = "userlat";
    public static final String USERLNG = "userlng";
    public static final String CATID = "cat_id";
    public static final String TYPE = "type";
    public static final String CHOSEN = "chosen";
    public static final String PCUID = "pcuid";

    // row keys
    public static final String MEMBERID = "member_id";
    public static final String MEMBER_UNIQID = "member_uniqid";
    public static final String USERNAME = "username";
    public static final String FNAME = "fname";
    public static final String LNAME = "lname";
    public static final String DISPLAYNAME = "display_name";
    public static final String AVATAR = "avatar";
    public static final String CONAME = "coName";
    public static final String COMPID = "comp_id";
    public static final String UNIQID = "uniqid";
    public static final String COMPIMAGE = "comp_image";
    public static final String CATEGORIES = "categories";
    public static final String REVID = "revid";
    public static final String REVIEW = "review";
    public static final String RATING = "rating";
    public static final String VOTENUMBERS = "vote_numbers";
    public static final String CAPTION = "caption";
    public static final String IMAGE = "image";
    public static final String IMAGELARGE = "image_large";
    public static final String IMAGEXLARGE = "image_xlarge";
    public static final String DATE = "date";
    public static final String DURATION = "duration";
    public static final String LOCATION = "location";
    public static final String DISTANCE = "distance";
    public static final String ISLIKED = "is_liked";
    public static final String ISFLAGED = "is_flaged";
    public static final String MEFOLLOWING = "me_following";
    public static final String AVAILABLETOFOLLOW = "available_to_follow";
    public static final String COMMENTSCOUNT = "comments_count";
    public static final String COMMENT = "comment";
    public static final String COMMENTID = "comment_id";
    public static final String HASHTAG = "hashtag";
    public static final String SHARELINK = "share_link";
    public static final String PRIVATE = "private";
    public static final String PRIVATEFRIENDS = "private_friends";
    public static final String OFFERTEXT = "offer_text";
    public static final String OFFERINFO = "offer_info";
    public static final String UNAPPROVEDMSG = "unapproved_message";
    public static final String CHECKINID = "check_in_id";

    private static final String POST_ACTION = "photo_review_action.php";

    private static Map<String, String> postParams(String action, String revid, String memberId, String myMemberId) {
        Map<String, String> params = new HashMap<>();
        params.put(ACTION, action);
        params.put("rd", revid);
        params.put(MEMBERIDRX, memberId);
        params.put(MYMEMBERID, myMemberId);
        params.put("k", MainActivity.key);
        return params;
    }

    private static boolean send(Map<String, String> params) {
        try {
            return ServerConnection.sendPostRequest(ENDPOINT_APP + POST_ACTION, params).getString("status").equals("success");
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends a reveal-identity request, or accepts or rejects one; blocks, so callers run it on their own thread. */
    public static boolean request(Activity act, String action, String revid, String memberId, String myMemberId) {
        return send(postParams(action, revid, memberId, myMemberId));
    }

    /** Likes a post (flag "false", it was not liked) or takes the like back (flag "true"); does not block. */
    public static void addLikeFlag(String action, String revid, String memberId, String myMemberId, String flag, Activity act) {
        Map<String, String> params = postParams(action, revid, memberId, myMemberId);
        params.put("flag", flag);
        VolleyController.getInstance(act).makeRequest(ENDPOINT_APP + POST_ACTION, params, "like_post", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onError(String result) {
            }
        });
    }

    /** Reports a post (flag "false", it was not reported) or takes the report back; blocks. */
    public static boolean addFlag(String action, String revid, String memberId, String myMemberId, String flag) {
        Map<String, String> params = postParams(action, revid, memberId, myMemberId);
        params.put("flag", flag);
        return send(params);
    }
}
