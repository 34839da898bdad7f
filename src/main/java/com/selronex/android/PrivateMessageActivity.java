/*
 * Runs a one-to-one chat screen with a friend whose id arrives in the launching intent. On resume
 * it asks the server for the chat's id (pcuid), then loads history, sends new messages and deletes
 * the user's own messages, all through VolleyController callbacks that change the shared
 * arraylist. The list adapter reads that arraylist directly. Pushed messages arrive through a
 * local broadcast and are appended when their pcuid matches. pcuid stays empty until
 * connectPrivate succeeds, and getData and addMessage send whatever value it holds at the time.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.UserProfileActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.selronex.ui.LinkEnabledTextView;
import com.selronex.ui.StatefulView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateMessageActivity extends Activity {

    private TextView chat_post_button;
    private PrivateMessageListViewAdapter adapter;
    private EditText chat_textview;
    private ListView listview;

    /**
     * Message rows, each a map with the keys id, member_id, member_uniqid, username, message,
     * source, avatar, duration and date; every adapter is built over this same list object, so
     * adding or clearing rows shows after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private StatefulView statefulView;

    /**
     * Paging offset sent with getChat; it is reset to 0 before a reload and raised by 50 after
     * each successful load, e.g. 0, then 50, then 100.
     */
    private int offset = 0;
    /**
     * When true, the next successful load scrolls to the bottom; set before sending a message and
     * cleared at the end of every load.
     */
    private boolean firsttime = true;
    /**
     * Chat id from check_private_chat; while it is empty, onResume and the retry button connect
     * instead of reloading.
     */
    private String pcuid = "";
    private String friend_id = "";
    private String comp_id = "";
    private String uniqid = "";
    /**
     * When true, getData empties the list before appending the response; it is set by the reload
     * button and the retry button and is not cleared in the code shown.
     */
    private boolean is_refreshing = false;

    private Button action_button;
    private TextView action_bar_textview_title;
    /**
     * Conversation summary taken from the "resultp" extra when present; onPause writes the latest
     * message, its duration and a zero push count into it.
     */
    private HashMap<String, String> resultp = new HashMap<>();
    private View comment_edittext_divider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_chat);

        // Applies the app's language to the resources so the getString calls below resolve in it.
        setLocale(MainActivity.lang);

        statefulView = (StatefulView) findViewById(R.id.statefulView);

        ImageView action_bar_button_back = (ImageView) findViewById(R.id.action_bar_button_back);
        action_bar_button_back.setImageResource(R.drawable.nav_cancel);
        ((ImageView) findViewById(R.id.nav_logo)).setVisibility(View.GONE);
        action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title);

        action_bar_button_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(PrivateMessageActivity.this);
                onBackPressed();
            }
        });

        action_button = (Button) findViewById(R.id.action_button);
        action_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_reload, 0, 0, 0);
        // Reload starts again from offset 0 with is_refreshing set, so the response replaces the
        // list instead of being appended to it.
        action_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Utils.checkInternetConnection(getBaseContext())) {
                    offset = 0;
                    is_refreshing = true;
                    getData();
                } else {
                    Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                }

            }

        });

        // The friend's id comes from the "member_id" extra; comp_id and uniqid stay empty unless
        // passed, and an empty comp_id makes every avatar or name tap open a user profile.
        friend_id = getIntent().getStringExtra("member_id");

        if (getIntent().hasExtra("comp_id")) {
            comp_id = getIntent().getStringExtra("comp_id");
        }

        if (getIntent().hasExtra("uniqid")) {
            uniqid = getIntent().getStringExtra("uniqid");
        }

        if (getIntent().getStringExtra("username") != null) {

            String username = getIntent().getStringExtra("username");

            // Provisional title; connectPrivate replaces it with the username the server returns.
            action_bar_textview_title.setText(getResources().getString(R.string.private_message_activity_title, username));
        }

        if (getIntent().getSerializableExtra("resultp") != null) {
            resultp = (HashMap<String, String>) getIntent().getSerializableExtra("resultp");
        }
        arraylist = new ArrayList<>();
        // The adapter shares the arraylist object; getData later swaps in a new adapter over the
        // same list on every load.
        adapter = new PrivateMessageListViewAdapter(getBaseContext(), arraylist, this);

        listview = (ListView) findViewById(R.id.chat_listview);
        chat_textview = (EditText) findViewById(R.id.layout_comment_thread_edittext);
        chat_textview.setHint(getResources().getString(R.string.add_a_message));
        chat_post_button = (TextView) findViewById(R.id.layout_comment_thread_button_send);
        chat_post_button.setText(R.string.send);
        // Touching the input scrolls the list to its end after 200 ms; returning false leaves the
        // event unconsumed, so the EditText still handles focus and the cursor itself.
        chat_textview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                listview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listview.setSelection(arraylist.size());
                    }
                }, 200);

                return false;
            }
        });

        // A full-width layout one pixel high, pinned to the top, is given to the divider above the
        // input.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lp.gravity = Gravity.TOP;
        comment_edittext_divider = findViewById(R.id.comment_edittext_divider);
        comment_edittext_divider.setLayoutParams(lp);

        chat_post_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Utils.checkInternetConnection(getBaseContext())) {

                    // Text is trimmed, so whitespace-only input counts as empty and only shows a
                    // toast; the field is cleared before the request, so a failed send loses the
                    // text.
                    String comment = chat_textview.getText().toString().trim();

                    if (!comment.equals("")) {
                        chat_textview.setText("");
                        // Makes the next list load scroll to the bottom.
                        firsttime = true;
                        addMessage(comment, pcuid, friend_id);
                    } else {
                        Toast.makeText(
                                getBaseContext(),
                                getResources().getString(R.string.enter_message_to_send),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Registered here and unregistered in onDestroy, so pushes are still handled while the
        // screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPushUpdate, new IntentFilter("com.selronex.android.PrivateMessageActivity.UPDATE"));

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The shared current chat id is blank while this screen is paused; onResume and
        // connectPrivate set it again.
        MainActivity.currentPcuid = "";
        // Copies the newest row's text and duration into the summary; with an empty list the
        // summary keeps its previous values.
        if (arraylist.size() > 0) {
            resultp.put("latest_message", arraylist.get(arraylist.size() - 1).get("message"));
            resultp.put("duration", arraylist.get(arraylist.size() - 1).get("duration"));
        }
        if (resultp != null) {
            // Resets the summary's unread push count on every pause.
            resultp.put("push_count", "0");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MainActivity.currentPcuid = pcuid;

        // Connects only while no chat id is known; once pcuid is set, resuming the screen does not
        // reload the messages.
        if (pcuid.equals("")) {
            if (Utils.checkInternetConnection(getBaseContext())) {
                connectPrivate(MainActivity.member_id, friend_id);
            } else {
                handleNoNetwork();
                Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Shows the full-screen no-network state with a retry action. Retry resets paging and sets the
     * refresh flag, then connects if pcuid is still empty or reloads messages otherwise; without a
     * connection it only shows a toast.
     */
    private void handleNoNetwork() {
        statefulView.showNoNetwork(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkInternetConnection(PrivateMessageActivity.this)) {
                    statefulView.showLoading();
                    offset = 0;
                    is_refreshing = true;
                    if (pcuid.equals("")) {
                        connectPrivate(MainActivity.member_id, friend_id);
                    } else {
                        getData();
                    }
                } else {
                    Toast.makeText(PrivateMessageActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posts getChat with the chat id, the user's member id as "rm" and the current offset. Each
     * element of the response's "result" array becomes one row map, and the rows are appended
     * after the existing rows. Any missing field throws JSONException out of the callback.
     */
    private void getData() {
        String url = PhotoFragment.ENDPOINT_APP + "private_messages.php";

        Map<String, String> params = new HashMap<>();
        params.put(PhotoFragment.ACTION, "getChat");
        params.put(PhotoFragment.PCUID, pcuid);
        params.put("rm", MainActivity.member_id);
        params.put(PhotoFragment.OFFSET, String.valueOf(offset));
        VolleyController.getInstance(this).makeRequest(url, params, "single_messages", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                ArrayList<HashMap<String, String>> templist = new ArrayList<>();
                JSONArray messages = response.getJSONArray("result");
                // Clearing happens in the callback rather than before the request, so the old rows
                // stay visible while the request is in flight.
                if (is_refreshing) {
                    arraylist.clear();
                }
                // An empty "result" array adds no rows but still advances the offset and hides the
                // loading state.
                if (messages.length() > 0) {
                    for (int i = 0; i < messages.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        JSONObject post_object = messages.getJSONObject(i);

                        map.put("id", post_object.getString("id"));
                        map.put("member_id", post_object.getString("member_id"));
                        map.put("member_uniqid", post_object.getString("member_uniqid"));
                        map.put("username", post_object.getString("username"));
                        map.put("message", post_object.getString("message"));
                        map.put("source", post_object.getString("source"));
                        map.put("avatar", post_object.getString("avatar"));
                        map.put("duration", post_object.getString("duration"));
                        map.put("date", post_object.getString("date"));
                        templist.add(map);
                    }
                }

                arraylist.addAll(templist);
                // Saves the first visible row and its pixel offset before the adapter is swapped.
                // For example, if row 3 is first and its top sits 12 px above the padding, top is
                // -12, and setSelectionFromTop below puts row 3 back at that spot.
                int index = listview.getFirstVisiblePosition();
                View v = listview.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop() - listview.getPaddingTop();
                // setAdapter resets the scroll position, so a fresh adapter over the same list
                // needs the saved index and top to restore the view.
                adapter = new PrivateMessageListViewAdapter(getBaseContext(), arraylist, PrivateMessageActivity.this);

                // Uses the count after the new rows were added. With 10 rows, count - 1 is 9, so a
                // last visible position of 8 gives 8 + 1 == 9 and turns on the scroll to the
                // bottom.
                if (listview.getLastVisiblePosition() + 1 == adapter.getCount() - 1) {
                    firsttime = true;
                }
                listview.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                if (firsttime) {
                    // The posted scroll runs after the synchronous setSelectionFromTop below, so
                    // when firsttime is set the bottom position wins over the restored one.
                    listview.post(new Runnable() {
                        @Override
                        public void run() {
                            listview.setSelection(arraylist.size());
                        }
                    });
                }

                // The offset advances by 50 whatever number of rows came back.
                offset += 50;
                listview.setSelectionFromTop(index, top);
                firsttime = false;

                statefulView.hide();
            }

            @Override
            public void onError(String error) throws Exception {

                // The no-network panel covers the screen only when nothing is loaded yet; with
                // rows present they stay visible and only a toast appears. Other errors hide the
                // loading state.
                if (error.equals("no_network")) {
                    if (arraylist.size() == 0) {
                        handleNoNetwork();
                    }
                    Toast.makeText(PrivateMessageActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                } else {
                    statefulView.hide();
                    Toast.makeText(PrivateMessageActivity.this, getResources().getString(R.string.could_not_complete_your_request), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Sends the message with the chat id, both member ids, the company id and the user's
     * credentials. On a "success" status the server's "user_message" object is appended as a new
     * row; if that object fails to parse, the error is only logged. Any other status changes
     * nothing on screen.
     */
    private void addMessage(String comment, String pcuid, String friend_id) {

        String url = PhotoFragment.ENDPOINT_APP + "private_messages.php";

        Map<String, String> params = new HashMap<>();
        params.put(PhotoFragment.PCUID, pcuid);
        params.put(PhotoFragment.ACTION, "add_message");
        params.put("message", comment);
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.FRIENDIDRF, friend_id);
        params.put(PhotoFragment.MEMBERUQID, MainActivity.member_uniqID);
        params.put(PhotoFragment.COMPID, comp_id);
        params.put("k", MainActivity.key);
        params.put("email", MainActivity.email);
        params.put("lang", MainActivity.lang);

        VolleyController.getInstance(this).makeRequest(url, params, "add_message", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                String status = response.getString("status");
                if (status.equals("success")) {
                    try {
                        JSONObject user_message = response.getJSONObject("user_message");

                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", user_message.getString("id"));
                        map.put("member_id", user_message.getString("member_id"));
                        map.put("member_uniqid", user_message.getString("member_uniqid"));
                        map.put("username", user_message.getString("username"));
                        map.put("message", user_message.getString("message"));
                        map.put("source", user_message.getString("source"));
                        map.put("avatar", user_message.getString("avatar"));
                        map.put("duration", user_message.getString("duration"));
                        map.put("date", user_message.getString("date"));
                        arraylist.add(map);
                        adapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    chat_textview.setText("");
                    // Scrolls toward the new last row after 100 ms.
                    listview.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listview.setSelection(arraylist.size() + 1);
                        }
                    }, 100);
                }
            }

            @Override
            public void onError(String error) throws Exception {

                if (error.equals("no_network")) {
                    Toast.makeText(PrivateMessageActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.could_not_complete_your_request), Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Asks the server for the chat between the two members at high request priority. On success
     * the returned pcuid is stored both here and in MainActivity.currentPcuid, then the history is
     * loaded, reload is shown and the title is set. On any other status the server's message is
     * shown, and reload and sending are disabled, which leaves the screen without a chat.
     */
    private void connectPrivate(String member_id, String friend_id) {

        String url = PhotoFragment.ENDPOINT_APP + "private_messages.php";

        Map<String, String> params = new HashMap<>();
        params.put("k", MainActivity.key);
        params.put(PhotoFragment.ACTION, "check_private_chat");
        params.put(PhotoFragment.MEMBERIDRX, member_id);
        params.put(PhotoFragment.FRIENDIDRF, friend_id);
        params.put(PhotoFragment.COMPID, comp_id);
        params.put("email", MainActivity.email);
        params.put("lang", MainActivity.lang);

        VolleyController.getInstance(this).makeRequest(url, params, "connect_private_message", Request.Priority.HIGH, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                String status = response.getString("status");
                if (status.equals("success")) {
                    pcuid = response.getString("pcuid");
                    MainActivity.currentPcuid = pcuid;
                    getData();
                    action_button.setVisibility(View.VISIBLE);
                    action_bar_textview_title.setText(getResources().getString(R.string.private_message_activity_title, response.getString("username")));
                } else {
                    Toast.makeText(getBaseContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                    action_button.setVisibility(View.GONE);
                    chat_post_button.setEnabled(false);
                }
            }

            @Override
            public void onError(String error) throws Exception {

                if (error.equals("no_network")) {
                    handleNoNetwork();
                    Toast.makeText(PrivateMessageActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.could_not_complete_your_request), Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Builds chat rows straight from the shared list. getView inflates a new row on every call and
     * ignores convertView. getItem returns null and getItemId returns 0, so rows can only be
     * reached through data by position.
     */
    public class PrivateMessageListViewAdapter extends BaseAdapter {

        Context context;
        HashMap<String, String> resultp = new HashMap<>();
        ArrayList<HashMap<String, String>> data;
        HashMap<String, String> resultHash = new HashMap<>();
        LayoutInflater inflater;
        View itemView;
        RelativeLayout photoContainer;
        Activity act;

        public PrivateMessageListViewAdapter(Context context, ArrayList<HashMap<String, String>> arraylist, Activity act) {

            this.context = context;
            this.act = act;
            data = arraylist;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // This field is overwritten by each getView call, so the click handlers read
            // data.get(position) again instead of trusting it.
            resultp = data.get(position);

            itemView = inflater.inflate(R.layout.private_message, parent, false);
            RelativeTimeTextView duration = (RelativeTimeTextView) itemView.findViewById(R.id.duration);

            // The row's date is parsed as a long; a non-numeric value throws
            // NumberFormatException. Pushed rows store the current time in milliseconds, so server
            // dates need the same scale for the two to agree.
            duration.setReferenceTime(Long.parseLong(resultp.get("date")));

            ImageView userimage = (ImageView) itemView.findViewById(R.id.user_image);
            ImageLoader.getInstance().displayImage(resultp.get(PhotoFragment.AVATAR), userimage, MainActivity.options);

            userimage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utils.hideKeyboard(act);

                    resultp = data.get(position);
                    // A company page opens only when the chat was started with a comp_id and the
                    // sender's member_id is exactly "1"; every other row opens the sender's
                    // profile.
                    if (!comp_id.equals("") && resultp.get("member_id").equals("1")) {

                        Intent showCompany = new Intent(context, CompanyActivity.class);
                        showCompany.putExtra("comp_id", comp_id);
                        showCompany.putExtra("uniqid", uniqid);
                        showCompany.putExtra("coName", resultp.get(PhotoFragment.USERNAME));
                        act.startActivity(showCompany);

                    } else {

                        Intent openUserIntent = new Intent(context, UserProfileActivity.class);
                        openUserIntent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
                        openUserIntent.putExtra("member_uniqid", resultp.get(PhotoFragment.MEMBER_UNIQID));
                        openUserIntent.putExtra("username", resultp.get(PhotoFragment.USERNAME));
                        openUserIntent.putExtra("avatar", resultp.get(PhotoFragment.AVATAR));
                        act.startActivity(openUserIntent);
                    }
                }
            });
            LinkEnabledTextView username = (LinkEnabledTextView) itemView.findViewById(R.id.username);

            // The row text is the username, a space, then the message; the ClickableSpan below
            // covers only the username's characters, from 0 to its length.
            String sourceString = resultp.get(PhotoFragment.USERNAME) + " " + resultp.get("message");

            SpannableString spannableString = new SpannableString(sourceString);
            spannableString.setSpan(new ClickableSpan() {

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(act.getResources().getColor(R.color.blue_medium));
                    ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View arg0) {
                    Utils.hideKeyboard(act);

                    resultp = data.get(position);
                    if (!comp_id.equals("") && resultp.get("member_id").equals("1")) {

                        Intent showCompany = new Intent(context, CompanyActivity.class);
                        showCompany.putExtra("comp_id", comp_id);
                        showCompany.putExtra("uniqid", uniqid);
                        showCompany.putExtra("coName", resultp.get(PhotoFragment.USERNAME));
                        act.startActivity(showCompany);

                    } else {

                        Intent openUserIntent = new Intent(context, UserProfileActivity.class);
                        openUserIntent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
                        openUserIntent.putExtra("member_uniqid", resultp.get(PhotoFragment.MEMBER_UNIQID));
                        openUserIntent.putExtra("username", resultp.get(PhotoFragment.USERNAME));
                        openUserIntent.putExtra("avatar", resultp.get(PhotoFragment.AVATAR));
                        act.startActivity(openUserIntent);
                    }
                }
            }, 0, resultp.get(PhotoFragment.USERNAME).length(), 0);

            // Mentions are "@" followed by word characters, with optional dot-separated parts. For
            // example, in "hi @ann.lee!" it matches "@ann.lee". The search runs over the whole
            // string, username included.
            Matcher operatorMatcher = Pattern.compile("(@[a-zA-Z0-9_]+(\\.[a-zA-Z0-9_]+)*)", Pattern.CASE_INSENSITIVE).matcher(sourceString);
            while (operatorMatcher.find()) {
                spannableString.setSpan(new SpecialClickableSpan(operatorMatcher.group().toString()),
                        operatorMatcher.start(),
                        operatorMatcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }

            // Hashtags are "#" followed by word characters, so "#tag_1," matches "#tag_1" and
            // stops at the comma.
            Pattern hashTagsMatcher = Pattern.compile("(#\\w+)", Pattern.CASE_INSENSITIVE);
            Matcher operatorMatcher1 = hashTagsMatcher.matcher(sourceString);

            while (operatorMatcher1.find()) {
                spannableString.setSpan(new SpecialClickableSpan(operatorMatcher1.group().toString()),
                        operatorMatcher1.start(),
                        operatorMatcher1.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the spans
            // are only colored.
            username.setMovementMethod(LinkMovementMethod.getInstance());
            username.setText(spannableString);

            // A tap on the row body opens the action dialog only for messages whose member id
            // equals the logged-in member's id.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    resultp = data.get(position);

                    if (resultp.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id)) {
                        showMessageAction(position);
                    }
                }
            });

            return itemView;
        }

        /**
         * Shows a one-item action list, then a yes/no confirmation. On yes, with a connection, the
         * row is removed from the list at once and the delete request follows. A failed request
         * only shows a toast, and the row stays hidden until the next reload.
         */
        private void showMessageAction(final int position) {
            resultHash = data.get(position);
            final String[] listitems = {getResources().getString(R.string.delete_this_message)};
            final ArrayAdapter<String> adapterAction = new ArrayAdapter<>(act, android.R.layout.select_dialog_item, listitems);
            AlertDialog.Builder dialog = new AlertDialog.Builder(act, R.style.MyDialogTheme);

            dialog.setAdapter(adapterAction, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dial, int item) {

                    if (adapterAction.getItem(item).equals(getResources().getString(R.string.delete_this_message))) {
                        // reuses the comment confirmation text for messages
                        String message = act.getString(R.string.confirm_delete_comment);
                        // Only the lowercase word "comment" is replaced; a translation without
                        // that word is shown as is.
                        message = message.replace("comment", "message");
                        resultHash = data.get(position);
                        new AlertDialog.Builder(act, R.style.MyDialogTheme).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (Utils.checkInternetConnection(act)) {
                                    // Removes the row by working on a copy, then refills the same
                                    // list object, so the activity's arraylist and this adapter
                                    // keep sharing one instance. position is the index the row had
                                    // when it was bound.
                                    ArrayList<HashMap<String, String>> templist = new ArrayList<>(data);
                                    templist.remove(position);
                                    data.clear();
                                    data.addAll(templist);
                                    notifyDataSetChanged();

                                    // The id comes from resultHash, which was read before the row
                                    // was removed.
                                    deleteMessage("delete_private_message", resultHash.get("id"), pcuid);
                                } else {
                                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();

                                }
                            }

                        }).setNegativeButton(R.string.no, null).show();

                    }

                }
            });
            AlertDialog dialog1 = dialog.create();
            dialog1.setCanceledOnTouchOutside(true);
            dialog1.show();

        }

        /**
         * Span for a mention or hashtag that keeps the matched text, including its leading "@" or
         * "#".
         */
        public class SpecialClickableSpan extends ClickableSpan {

            String text;

            public SpecialClickableSpan(String text) {
                this.text = text;
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(act.getResources().getColor(R.color.blue_medium));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View arg0) {
                Utils.hideKeyboard(act);
                // The "@" check comes first. A mention opens a profile looked up by username only,
                // with the leading "@" cut off and both ids sent as "0"; a hashtag is passed on
                // with its "#".
                if (text.contains("@")) {
                    Intent openUserIntent = new Intent(act, UserProfileActivity.class);
                    openUserIntent.putExtra("username", text.substring(1));
                    openUserIntent.putExtra("member_id", "0");
                    openUserIntent.putExtra("member_uniqid", "0");
                    act.startActivity(openUserIntent);
                } else if (text.contains("#")) {
                    Intent openIntent = new Intent(act, HashtagsActivity.class);
                    openIntent.putExtra("hashtag", text);
                    act.startActivity(openIntent);
                }
            }
        }
    }

    /**
     * Posts the delete action to get_info.php with the message id, the chat id and the user's
     * credentials. Both success and failure statuses show a toast; a network error other than
     * no_network is ignored.
     */
    private void deleteMessage(String action, String id, String pcuid) {
        String url = PhotoFragment.ENDPOINT_APP + "get_info.php";

        Map<String, String> params = new HashMap<>();
        params.put(PhotoFragment.ACTION, action);
        params.put(PhotoFragment.PRIVATEMID, id);
        params.put(PhotoFragment.PCUID, pcuid);
        params.put(PhotoFragment.MEMBERIDRX, MainActivity.member_id);
        params.put("k", MainActivity.key);
        params.put("email", MainActivity.email);
        params.put("lang", MainActivity.lang);

        VolleyController.getInstance(this).makeRequest(url, params, "delete_message", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                String status1 = response.getString("status");
                if (status1.equals("success")) {
                    Toast.makeText(PrivateMessageActivity.this, getResources().getString(R.string.delete_message_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PrivateMessageActivity.this, getResources().getString(R.string.delete_message_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) throws Exception {
                if (error.equals("no_network")) {
                    Toast.makeText(PrivateMessageActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Receives pushes through the local broadcast registered in onCreate. The "message" extra must
     * hold a JSON string. Only pushes whose pcuid equals this chat's id are appended, with source
     * "user", duration "1s" and the current time as the date. Any parse error is logged and the
     * push is dropped.
     */
    private BroadcastReceiver mPushUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            HashMap<String, String> map = new HashMap<>();
            JSONObject push_object;
            try {
                push_object = new JSONObject(intent.getStringExtra("message"));
                if (pcuid.equals(push_object.getString("pcuid"))) {
                    map.put("id", push_object.getString("message_id"));
                    map.put("member_id", push_object.getString("member_id"));
                    map.put("member_uniqid", push_object.getString("member_uniqid"));
                    map.put("username", push_object.getString("username"));
                    map.put("message", push_object.getString("text_message"));
                    map.put("source", "user");
                    map.put("avatar", push_object.getString("avatar"));
                    map.put("duration", "1s");
                    map.put("date", String.valueOf(new Date().getTime()));
                    arraylist.add(map);
                    // Re-sets the current adapter, then scrolls to the end so the new message is
                    // visible.
                    listview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    listview.setSelection(arraylist.size());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Switches both the resources' configuration and the JVM default locale to the given language;
     * the layout direction is also updated on API 17 and above.
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLayoutDirection(myLocale);
        }
        Locale.setDefault(myLocale);
        res.updateConfiguration(conf, dm);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplied on every start, so a language change made elsewhere takes effect when the user
        // returns to this screen.
        setLocale(MainActivity.lang);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushUpdate);
        super.onDestroy();
    }
}
