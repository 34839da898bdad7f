/*
 * Shows the comment thread for one post, loads it from the server in pages of ten, and lets the
 * user post new comments with debounced @user and #hashtag autocompletion. onCreate wires the
 * views, reads the post id, the post's field map and its list position from the launching intent,
 * then calls getData, which appends each page to arraylist and rebuilds the list adapter.
 * onRefresh and the no-network retry reset offset to zero and set is_refreshing, so the next reply
 * replaces the list instead of extending it. After a successful add, or a delete through the
 * static deleteComment, the static resultp map gets its comment count and "comments" JSON
 * adjusted. The change is then sent out as local broadcasts and as the activity result, keyed by
 * the stored position.
 */
package com.selronex.android;

import static com.selronex.android.PhotoFragment.ACTION;
import static com.selronex.android.PhotoFragment.COMMENTSCOUNT;
import static com.selronex.android.PhotoFragment.ENDPOINT_APP;
import static com.selronex.android.PhotoFragment.HASHTAG;
import static com.selronex.android.PhotoFragment.MEMBERIDRX;
import static com.selronex.android.PhotoFragment.MEMBERUQID;
import static com.selronex.android.PhotoFragment.MYMEMBERID;
import static com.selronex.android.PhotoFragment.OFFSET;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.StatefulView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    // Declare Variables
    static HttpResponse response = null;
    static StringBuffer buffer;
    static List<NameValuePair> nameValuePairs;
    private JSONArray jsonarray;
    private JSONObject jsonobject;
    private ListView listview;
    /**
     * Replaced with a fresh instance on every loaded page; CommentAction notifies whichever
     * instance is current.
     */
    private CommentsListViewAdapter adapter;
    /**
     * Backing list for every comment row, in load order; pages and newly posted comments are
     * appended at the end.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private TextView layout_comment_thread_button_send;
    private AppCompatMultiAutoCompleteTextView layout_comment_thread_edittext;
    private TextView action_bar_textview_title;
    /**
     * Last trimmed text sent by the send button; CommentAction receives it as a parameter rather
     * than reading this field.
     */
    private String comment;
    /**
     * Post id from the "revid" intent extra, sent as "rd" with every comment request and copied
     * into every row map.
     */
    private String revid;
    /**
     * Field map of the post from the "resultp" intent extra. It is static so the static
     * deleteComment can adjust its count and comments without an instance.
     */
    private static HashMap<String, String> resultp = new HashMap<>();
    /**
     * Member id sent as MEMBERIDRX and handed to the row adapter. It is static for deleteComment
     * and starts as "" until onCreate reads the intent.
     */
    private static String member_id = "";
    private StatefulView statefulView;
    private SwipeRefreshLayout swipeView;
    /**
     * is_refreshing makes the next successful page clear arraylist first. all_loaded is set once a
     * page returns fewer than ten rows. flag_loading is cleared after each reply.
     */
    boolean flag_loading, all_loaded = false, is_refreshing = false;
    ProgressDialog progress;
    /**
     * Paging cursor sent with getData: it grows by 10 after each parsed page and is reset to 0 by
     * a refresh or a retry.
     */
    private int offset = 0;
    /**
     * Row position of the post in the calling screen, echoed back in the "updatePost" broadcasts
     * and in the activity result.
     */
    private static int position;
    boolean ToastShowing = false;
    /**
     * Suggestion list shown by the edit box's adapter; each autocomplete reply replaces its whole
     * content.
     */
    private ArrayList<String> autoCompleteArray;
    // search
    private Timer timer = new Timer();
    /**
     * Debounce window: a lookup only runs if no further edit arrives within 400 ms of the last
     * one.
     */
    private final long DELAY = 400; // milliseconds

    /**
     * Builds the screen, reads the post data from the intent, wires the send and back buttons and
     * the autocomplete watcher, then starts the first load or shows the no-network state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        statefulView = (StatefulView) findViewById(R.id.statefulView);
        ImageView layout_action_bar_imageview_back = (ImageView) findViewById(R.id.action_bar_button_back);
        findViewById(R.id.nav_logo).setVisibility(View.GONE);
        action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title);
        layout_comment_thread_edittext = (AppCompatMultiAutoCompleteTextView) findViewById(R.id.layout_comment_thread_edittext);
        // Focus plus the toggleSoftInput call below open the keyboard on the comment box as soon
        // as the screen appears.
        layout_comment_thread_edittext.requestFocus();

        autoCompleteArray = new ArrayList<>();
        // initialize adapter for auto completing from API
        ArrayAdapter<String> a = new ArrayAdapter<>(this, R.layout.row_autocomplete_hashtag,
                R.id.row_hashtag_textview_tag_name, autoCompleteArray);

        // Threshold 1 lets suggestions appear after a single typed character.
        layout_comment_thread_edittext.setThreshold(1);
        // SpaceTokenizer decides where each completion token starts and ends, so a suggestion
        // replaces only the current word and not the whole text.
        layout_comment_thread_edittext.setTokenizer(new SpaceTokenizer());
        layout_comment_thread_edittext.setAdapter(a);

        // Debounce: every edit cancels the pending lookup, and afterTextChanged schedules a new
        // one. A cancelled java.util.Timer cannot schedule again, so each lookup creates a new
        // Timer.
        layout_comment_thread_edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Finds the word under the cursor. For "hi @jo" with the cursor at 6,
                    // lastIndexOf(" ", 5) is 2 and indexOf(" ", 3) is -1, so the word is
                    // substring(3, 6), which is "@jo".
                    int selStart = layout_comment_thread_edittext.getSelectionStart();
                    int nearestStart = s.toString().lastIndexOf(" ", selStart - 1);
                    int nextSpace = s.toString().indexOf(" ", nearestStart+1);

                    String textWrittenByUser = s.toString().substring(nearestStart + 1, (nextSpace == -1) ? s.length() : nextSpace);
                    // If the cursor sits just after a space, the word is empty and charAt(0)
                    // throws StringIndexOutOfBoundsException; the catch below swallows it, so no
                    // lookup runs.
                    if (textWrittenByUser.charAt(0) == '@') {
                        // user
                        final String text = textWrittenByUser.replace("@", "");
                        System.out.println(textWrittenByUser);
                        // A bare "@" leaves empty text, so no request is scheduled.
                        if(text.length() > 0) {
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the Timer's background thread after the delay, not
                                    // on the main thread.
                                    getAutoCompleteUsernames(text);
                                }
                            }, DELAY);
                        }
                    } else if (textWrittenByUser.charAt(0) == '#') {
                        // hashtag
                        System.out.println(textWrittenByUser);
                        // Same handling as mentions: every '#' is removed, and a bare "#"
                        // schedules nothing.
                        final String text = textWrittenByUser.replace("#", "");
                        if(text.length() > 0) {
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    getAutoCompleteHashtags(text);
                                }
                            }, DELAY);
                        }
                    }

                } catch (Exception e) {

                }
            }
        });

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // SHOW_IMPLICIT asks the input method to show the keyboard for the focused comment box.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        layout_comment_thread_button_send = (TextView) findViewById(R.id.layout_comment_thread_button_send);
        // The keyboard is hidden before leaving so it does not stay open over the previous screen.
        layout_action_bar_imageview_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Utils.hideKeyboard(CommentsActivity.this);
                onBackPressed();
            }
        });
        jsonarray = new JSONArray();
        arraylist = new ArrayList<>();
        listview = (ListView) findViewById(R.id.listview);
        // Built before the intent is read, so this first adapter gets whatever static member_id
        // holds at that moment. getData rebuilds it with the value read below.
        adapter = new CommentsListViewAdapter(getBaseContext(), arraylist, CommentsActivity.this, member_id);
        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);

        Intent iinn = getIntent();
        revid = iinn.getStringExtra("revid");
        // Unchecked cast of the serialized map; the activity assumes the caller always supplies
        // it.
        resultp = (HashMap<String, String>) iinn.getSerializableExtra("resultp");
        position = iinn.getIntExtra("position", 0);
        member_id = iinn.getStringExtra(PhotoFragment.MEMBERID);
        // Fallback to the post map's MEMBERID. That key must be present when the extra is absent,
        // or toString on null throws.
        if (iinn.getStringExtra(PhotoFragment.MEMBERID) == null) {
            member_id = resultp.get(PhotoFragment.MEMBERID).toString();
        }
        action_bar_textview_title.setText(getResources().getString(R.string.title_activity_comments));
        // Guests are sent to login. Empty trimmed text or no network only shows a toast. Otherwise
        // the button is disabled and a progress dialog shown until CommentAction's callback
        // re-enables it, blocking duplicate posts.
        layout_comment_thread_button_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(CommentsActivity.this);
                if (Utils.isGuest()) {
                    CommentsActivity.this.startActivity(new Intent(CommentsActivity.this, LoginActivity.class));
                } else {
                    comment = layout_comment_thread_edittext.getText().toString().trim();
                    if (comment.length() > 0) {
                        if (Utils.checkInternetConnection(CommentsActivity.this)) {
                            layout_comment_thread_button_send.setEnabled(false);
                            progress = ProgressDialog.show(CommentsActivity.this, "",
                                    "Posting", true);
                            CommentAction("add_comment", comment);
                        } else {
                            Toast.makeText(CommentsActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(CommentsActivity.this, getResources().getString(R.string.please_write_a_comment), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // The first load shows the loading state; when offline, the no-network view with its retry
        // button is shown instead.
        if (Utils.checkInternetConnection(this)) {
            statefulView.showLoading();
            getData();
        } else {
            Utils.hideKeyboard(this);
            handleNoNetwork();
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    } // FIRST LOAD

    /**
     * Cancels any pending autocomplete lookup so it does not run after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    /**
     * Pull-to-refresh: reloads from offset 0 with is_refreshing set, so the first reply replaces
     * the current list.
     */
    @Override
    public void onRefresh() {
        swipeView.setRefreshing(true);
        if (Utils.checkInternetConnection(this)) {
            offset = 0;
            is_refreshing = true;
            getData();
        } else {
            swipeView.setRefreshing(false);
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server for hashtags matching the keyword and puts the results into the suggestion
     * list. The request tag "autocomplete_username" is shared with the username lookup.
     */
    private void getAutoCompleteHashtags(String keyword) {
        String url = ENDPOINT_APP + "search_hashtags.php";
        keyword = keyword.trim();

        Map<String, String> p = new HashMap<>();
        p.put(ACTION, "searchHashtags");
        p.put(HASHTAG, keyword);
        p.put(MYMEMBERID, MainActivity.member_id);
        p.put("autocomplete", "true");

        VolleyController.getInstance(this).makeRequest(url, p, "autocomplete_username", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                ArrayList<String> localArray = new ArrayList<>();

                // getJSONArray throws JSONException when "result" is missing; onSuccess declares
                // it, so it propagates to the caller.
                JSONArray resultArray = response.getJSONArray("result");

                if(resultArray.length() > 0) {
                    for(int i = 0; i<resultArray.length(); i++) {
                        JSONObject jsonObject = resultArray.getJSONObject(i);
                        // Hashtags are added without a '#' prefix, unlike the '@' added to
                        // username suggestions.
                        localArray.add(jsonObject.getString("hashtag"));
                    }
                }

                try {
                    // Clearing and refilling keeps the same list object, which the new adapter
                    // below also wraps.
                    autoCompleteArray.clear();
                    autoCompleteArray.addAll(localArray);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(CommentsActivity.this, R.layout.row_autocomplete_hashtag,
                            R.id.row_hashtag_textview_tag_name, autoCompleteArray);
                    layout_comment_thread_edittext.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) throws Exception {
                // Errors other than "no_network" are ignored, leaving the previous suggestions in
                // place.
                if(error.equals("no_network")) {
                    Toast.makeText(CommentsActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void getAutoCompleteUsernames(String keyword) {
        String url = ENDPOINT_APP + "search_people.php";
        // Only spaces are encoded: "jo an" becomes "jo%20an"; other characters are passed as they
        // are.
        keyword = keyword.trim().replaceAll(" ", "%20");

        Map<String, String> p = new HashMap<>();
        p.put(ACTION, "searchUser");
        p.put("q", keyword);
        p.put(MYMEMBERID, MainActivity.member_id);
        p.put("autocomplete", "true");

        VolleyController.getInstance(this).makeRequest(url, p, "autocomplete_username", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                ArrayList<String> localArray = new ArrayList<>();

                JSONArray resultArray = response.getJSONArray("result");

                if(resultArray.length() > 0) {
                    for(int i = 0; i<resultArray.length(); i++) {
                        JSONObject jsonObject = resultArray.getJSONObject(i);
                        // The '@' prefix makes the completed token a mention again, because the
                        // watcher stripped it from the query.
                        localArray.add("@" + jsonObject.getString("username"));
                    }
                }

                try {
                    autoCompleteArray.clear();
                    autoCompleteArray.addAll(localArray);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(CommentsActivity.this, R.layout.row_autocomplete_hashtag,
                            R.id.row_hashtag_textview_tag_name, autoCompleteArray);
                    layout_comment_thread_edittext.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) throws Exception {
                if(error.equals("no_network")) {
                    Toast.makeText(CommentsActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows the no-network state with a retry action. The retry resets offset, is_refreshing,
     * all_loaded and flag_loading as for a full reload.
     */
    private void handleNoNetwork() {
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.checkInternetConnection(CommentsActivity.this)) {
                    statefulView.showLoading();
                    offset = 0;
                    is_refreshing = true;
                    all_loaded = false;
                    flag_loading = true;
                    getData();
                } else {
                    // Still offline: stop any swipe spinner and keep the no-network view, only
                    // showing a toast.
                    swipeView.setRefreshing(false);
                    Toast.makeText(CommentsActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fetches one page of comments for revid starting at offset. On success it appends the page,
     * rebuilds the adapter, scrolls to the end and advances offset.
     */
    private void getData() {
        String url = ENDPOINT_APP + "get_posts_comments.php";

        Map<String, String> p = new HashMap<>();
        p.put(ACTION, "getPostComments");
        p.put(MYMEMBERID, MainActivity.member_id);
        p.put("rd", revid);
        p.put(OFFSET, String.valueOf(offset));

        VolleyController.getInstance(this).makeRequest(url, p, "comments_list", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                ArrayList<HashMap<String, String>> localArray = new ArrayList<>();
                JSONArray resultArray = response.getJSONArray("result");

                // Cleared before parsing, so a refresh replaces the list rather than appending the
                // first page again.
                if(is_refreshing) arraylist.clear();

                if (resultArray.length() > 0) {
                    for (int i = 0; i < resultArray.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        JSONObject jsonObject = resultArray.getJSONObject(i);
                        map.put("revid", revid);
                        // getString throws for any missing field, aborting the whole page before
                        // any row is added to arraylist.
                        map.put("comment_id", jsonObject.getString("comment_id"));
                        map.put("comp_id", jsonObject.getString("comp_id"));
                        map.put("uniqid", jsonObject.getString("uniqid"));
                        map.put("comment", jsonObject.getString("comment"));
                        map.put("member_id", jsonObject.getString("member_id"));
                        map.put("member_uniqid", jsonObject.getString("member_uniqid"));
                        map.put("username", jsonObject.getString("username"));
                        map.put("avatar", jsonObject.getString("avatar"));
                        map.put("duration", jsonObject.getString("duration"));
                        map.put("comment_by", jsonObject.getString("comment_by"));
                        localArray.add(map);
                    }
                }

                try {
                    arraylist.addAll(localArray);
                    // The page size is taken as ten, matching offset += 10. With 23 comments,
                    // pages at offsets 0, 10 and 20 return 10, 10 and 3 rows, and only the third
                    // sets all_loaded.
                    if(resultArray.length() < 10) all_loaded = true;

                    int index = listview.getFirstVisiblePosition();
                    View v = listview.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop() - listview.getPaddingTop();

                    // A new adapter over the whole arraylist, using the member_id that onCreate
                    // read from the intent.
                    adapter = new CommentsListViewAdapter(getBaseContext(), arraylist, CommentsActivity.this, member_id);
                    listview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    // Posted so setSelection runs after the list has laid out the new adapter,
                    // then jumps to the last row.
                    listview.post(new Runnable() {
                        @Override
                        public void run() {
                            listview.setSelection(arraylist.size());
                        }
                    });

                    flag_loading = false;
                    is_refreshing = false;
                    // Reached only if every step above succeeded; an exception leaves offset
                    // unchanged, so the same page is requested next time.
                    offset += 10;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs even if the try block failed, so the spinner and loading state never stay
                // on screen after a reply.
                swipeView.setRefreshing(false);
                statefulView.hide();
            }

            @Override
            public void onError(String error) throws Exception {
                swipeView.setRefreshing(false);
                if(error.equals("no_network")) {
                    // The no-network view replaces the screen only when nothing has been loaded;
                    // otherwise the loaded comments stay and only a toast appears.
                    if (arraylist.size() == 0) handleNoNetwork();
                    Toast.makeText(CommentsActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                } else {
                    statefulView.hide();
                }
                flag_loading = false;
            }
        });
    }

    /**
     * Posts a comment for revid with the signed-in member's identity fields. On success it appends
     * a local row, updates resultp and broadcasts the new count.
     */
    private void CommentAction(final String action, final String comment) {
        String url = ENDPOINT_APP + "comment_action.php";

        Map<String, String> p = new HashMap<>();
        p.put(ACTION, action);
        p.put("rd", revid);
        p.put(MEMBERIDRX, member_id);
        p.put(MYMEMBERID, MainActivity.member_id);
        p.put(MEMBERUQID, MainActivity.member_uniqID);
        p.put("k", MainActivity.key);
        p.put("comment", comment);
        p.put("email", MainActivity.email);
        p.put("lang", MainActivity.lang);

        VolleyController.getInstance(this).makeRequest(url, p, "comment_action", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                // Every reply restores the send button and dismisses the dialog.
                layout_comment_thread_button_send.setEnabled(true);
                // progress was created by the send click just before this call, so it is set
                // whenever this reply arrives.
                progress.dismiss();
                try {
                    String status = response.getString("status");
                    // Any other status adds nothing and leaves the typed text in the box.
                    if (status.equals("success")) {
                        String comment_id = response.getString("comment_id");
                        HashMap<String, String> map = new HashMap<>();
                        map.put("revid", revid);
                        map.put("comment_id", comment_id);
                        map.put("comment", comment);
                        map.put("member_id", MainActivity.member_id);
                        map.put("member_uniqid", MainActivity.member_uniqID);
                        map.put("username", MainActivity.username);
                        map.put("comment_by", "user");
                        map.put("avatar", response.getString("avatar"));
                        // The local row gets a fixed "1s" age and comment_by "user"; the server's
                        // values only appear after the next reload.
                        map.put("duration", "1s");

                        arraylist.add(map);
                        adapter.notifyDataSetChanged();
                        listview.setSelection(arraylist.size());
                        // The launching intent must carry an "activity" extra, since equals is
                        // called on it directly.
                        if (getIntent().getStringExtra("activity").equals("SingleItemActivity")) {

                            // A three-field summary is appended to the "comments" JSON string in
                            // resultp. Only the SingleItemActivity caller also gets an
                            // "updateSinglePost" broadcast with revid.
                            JSONObject obj = new JSONObject();
                            obj.put("comment_id", response.getString("comment_id"));
                            obj.put("username", MainActivity.username);
                            obj.put("comment", comment);

                            JSONArray comments = new JSONArray(CommentsActivity.resultp.get("comments"));
                            comments.put(obj);
                            resultp.put("comments", comments.toString());
                            Intent new_intent = new Intent("updateSinglePost");
                            new_intent.putExtra("resultp", resultp);
                            new_intent.putExtra("revid", revid);
                            LocalBroadcastManager.getInstance(CommentsActivity.this).sendBroadcast(
                                    new_intent);
                        } else if (getIntent().getStringExtra("activity").equals("HomeTab")) {

                            JSONObject obj = new JSONObject();
                            obj.put("comment_id", response.getString("comment_id"));
                            obj.put("username", MainActivity.username);
                            obj.put("comment", comment);

                            JSONArray comments = new JSONArray(CommentsActivity.resultp.get("comments"));
                            comments.put(obj);
                            resultp.put("comments", comments.toString());

                        }

                        layout_comment_thread_edittext.setText("");
                        // COMMENTSCOUNT must hold a decimal string: "4" becomes "5".
                        int comment_count = Integer.valueOf(resultp.get(COMMENTSCOUNT))
                                .intValue();
                        comment_count++;
                        resultp.put(COMMENTSCOUNT, String.valueOf(comment_count));
                        // Sent for every caller, with position so a listener can refresh that one
                        // row.
                        Intent new_intent = new Intent("updatePost");
                        new_intent.putExtra("message", "update-home-broadcast");
                        new_intent.putExtra("position", position);
                        new_intent.putExtra("resultp", resultp);
                        LocalBroadcastManager.getInstance(CommentsActivity.this).sendBroadcast(
                                new_intent);
                        // Each successful post overwrites the previous result, so the caller
                        // receives the map after the last comment.
                        Intent data = new Intent();
                        data.putExtra("resultp", resultp);
                        data.putExtra("position", position);
                        setResult(Activity.RESULT_OK, data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) throws Exception {
                layout_comment_thread_button_send.setEnabled(true);
                progress.dismiss();
                if(error.equals("no_network")) {
                    Toast.makeText(CommentsActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Deletes comment cid through a direct ServerConnection call and, on "success", decrements the
     * count and removes the comment from the static resultp. It relies on resultp, member_id and
     * position set by onCreate, and returns false on any exception.
     */
    public static boolean deleteComment(String action, String revid, String cid, Activity con) {
        try {
            Map<String, String> p = new HashMap<>();

            String url = ENDPOINT_APP + "comment_action.php";
            p.put(ACTION, action);
            p.put("cid", cid);
            p.put("rd", revid);
            p.put(MEMBERIDRX, member_id);
            p.put(MYMEMBERID, MainActivity.member_id);
            p.put(MEMBERUQID, MainActivity.member_uniqID);
            p.put("k", MainActivity.key);
            p.put("email", MainActivity.email);
            p.put("lang", MainActivity.lang);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // Sends the same identity fields as CommentAction, plus "cid" for the comment to
            // delete.
            JSONObject json = ServerConnection.sendPostRequest(url, p);
            String status = json.getString("status");
            if (status.equals("success")) {
                // COMMENTSCOUNT must hold a decimal string: "5" becomes "4".
                int comment_count = Integer.valueOf(resultp.get(COMMENTSCOUNT))
                        .intValue();
                comment_count--;
                resultp.put(COMMENTSCOUNT, String.valueOf(comment_count));
                Intent new_intent = new Intent("updatePost");
                new_intent.putExtra("message", "update-home-broadcast");
                new_intent.putExtra("position", position);
                new_intent.putExtra("resultp", resultp);
                LocalBroadcastManager.getInstance(con).sendBroadcast(
                        new_intent);
                // con's intent must carry the "activity" extra; if it is absent the exception is
                // caught and false is returned.
                if (con.getIntent().getStringExtra("activity").equals("SingleItemActivity")) {
                    JSONObject obj = new JSONObject();
                    obj.put("username", MainActivity.username);
                    JSONArray comments = new JSONArray(resultp.get("comments"));
                    JSONArray replaceArray = new JSONArray();
                    // Keeps every comment except cid. Object.equals against the String cid drops
                    // an entry only when its comment_id is stored as that same string, as
                    // CommentAction stores it.
                    for (int i = 0; i < comments.length(); i++) {
                        Object this_comment_id = "";
                        JSONObject dataObj = comments.getJSONObject(i);
                        this_comment_id = dataObj.get("comment_id");
                        if (!this_comment_id.equals(cid)) {
                            replaceArray.put(comments.getJSONObject(i));
                        }
                    }
                    resultp.put("comments", replaceArray.toString());
                    Intent new_intent2 = new Intent("updateSinglePost");
                    new_intent2.putExtra("resultp", resultp);
                    new_intent2.putExtra("revid", revid);
                    LocalBroadcastManager.getInstance(con).sendBroadcast(new_intent2);
                } else if (con.getIntent().getStringExtra("activity").equals("HomeTab")) {
                    JSONObject obj = new JSONObject();
                    obj.put("username", MainActivity.username);
                    // Same filtering as above; the HomeTab caller gets no "updateSinglePost"
                    // broadcast, only the "updatePost" one sent earlier.
                    JSONArray comments = new JSONArray(resultp.get("comments"));
                    JSONArray replaceArray = new JSONArray();
                    for (int i = 0; i < comments.length(); i++) {
                        Object this_comment_id = "";
                        JSONObject dataObj = comments.getJSONObject(i);
                        this_comment_id = dataObj.get("comment_id");
                        if (!this_comment_id.equals(cid)) {
                            replaceArray.put(comments.getJSONObject(i));
                        }
                    }
                    resultp.put("comments", replaceArray.toString());
                }
                Intent data = new Intent();
                data.putExtra("resultp", resultp);
                data.putExtra("position", position);
                // The result is set on the Activity passed in, with the filtered map and the
                // stored position.
                con.setResult(Activity.RESULT_OK, data);
                return true;
            }
        } catch (Exception e) {
        }
        // Reached for a non-success status or after any caught exception.
        return false;
    }


}
