/*
 * Renders a list of comments, each a map of string fields, as clickable rows and handles the
 * actions a user can take on them. getView builds one line from the username and comment text,
 * then marks the username, @mentions and #hashtags as tappable spans. Tapping a row or its text
 * opens showCommentAction, whose dialog leads to openProfile, a local delete followed by a
 * background server call, or a reply mention typed into the activity's comment box. The resultp
 * and resultHash fields are shared scratch slots, reassigned from data by whichever handler runs.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.UserProfileActivity;
import com.selronex.ui.LinkEnabledTextView;
import com.selronex.ui.TextLinkClickListener;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Backs a list view whose rows come straight from the data list by position. It also acts as a
 * TextLinkClickListener that opens a profile by name.
 */
public class CommentsListViewAdapter extends BaseAdapter implements TextLinkClickListener {

    private Activity act;
    private Context context;
    /**
     * The caller's list, held by reference. Deleting a comment changes this same list in place.
     */
    private ArrayList<HashMap<String, String>> data;
    private HashMap<String, String> resultp = new HashMap<String, String>();
    private HashMap<String, String> resultHash = new HashMap<String, String>();
    /**
     * Compared with MainActivity.member_id: when they are equal, every comment offers Delete, not
     * only the current user's own comments.
     */
    private String member_id;
    private LayoutInflater inflater;

    public CommentsListViewAdapter(Context c, ArrayList<HashMap<String, String>> data, Activity act, String member_id) {
        context = c;
        this.act = act;
        this.data = data;
        this.member_id = member_id;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Rows are read from data by position, so item lookups through the adapter give null and id 0.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds the action menu for the comment at position and runs the chosen action. Actions are
     * matched by their label text, so the labels here and the checks in onClick must stay in step.
     */
    private void showCommentAction(final int position) {

            resultHash = data.get(position);

            String actions[] = {"View profile", "Reply"};
            // Delete goes in the middle, making the menu View profile, Delete, Reply. It is
            // offered when the comment's author is the current user, or when the current user's id
            // equals member_id.
            if(resultHash.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id) || MainActivity.member_id.equals(member_id))
                actions = new String[]{"View profile", "Delete", "Reply"};
            // For anonymous authors the first label becomes the request string. onClick sends both
            // that label and View profile to openProfile, which shows the request dialog for
            // anonymous users.
            if(resultHash.get(PhotoFragment.USERNAME).equals("anonymous")) {
                actions[0] = act.getString(R.string.action_requset);
            }
                final ArrayAdapter<String> adapterAction = new ArrayAdapter<String>(act, android.R.layout.select_dialog_item, actions);
                AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme);
                builder.setAdapter(adapterAction, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (adapterAction.getItem(which).equals("View profile") || adapterAction.getItem(which).equals(act.getString(R.string.action_requset))) {

                            resultHash = data.get(position);
                            openProfile(resultHash);
                        } else if (adapterAction.getItem(which).equals("Delete")) {
                            resultHash = data.get(position);
                            new AlertDialog.Builder(act, R.style.MyDialogTheme)
                                    .setMessage(R.string.confirm_delete_comment)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            if (Utils.checkInternetConnection(act)) {

                                                // Copies, removes, clears and refills, so the list
                                                // object the caller holds stays the same and just
                                                // loses one entry. The row disappears before the
                                                // server call starts, and nothing here puts it back
                                                // if that call fails.
                                                ArrayList<HashMap<String, String>> tempData = new ArrayList<HashMap<String, String>>(data);
                                                tempData.remove(position);
                                                data.clear();
                                                data.addAll(tempData);
                                                notifyDataSetChanged();
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Runs off the UI thread and sends the REVID and
                                                        // COMMENTID fields read from resultHash.
                                                        CommentsActivity.deleteComment("delete_comment", resultHash.get(PhotoFragment.REVID), resultHash.get(PhotoFragment.COMMENTID), act);
                                                    }
                                                }).start();

                                            } else
                                                Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();

                                        }
                                    })
                                    .setNegativeButton(R.string.no, null)
                                    .show();

                        } else if (adapterAction.getItem(which).equals("Reply")) {
                            // Assumes the host activity's layout contains the comment box with
                            // this id.
                            EditText txtCommentMessage = (EditText) act.findViewById(R.id.layout_comment_thread_edittext);
                            String currentCommentText = txtCommentMessage.getText().toString();
                            // Keeps one space before the mention. With empty text, username bob
                            // gives "@bob ". With "hi" it gives "hi @bob ", and with "hi " it also
                            // gives "hi @bob ".
                            if (txtCommentMessage.length() == 0)
                                txtCommentMessage.append("@" + resultHash.get(PhotoFragment.USERNAME) + " ");
                            else if (!currentCommentText.substring(currentCommentText.length() - 1).equals(" "))
                                txtCommentMessage.append(" @" + resultHash.get(PhotoFragment.USERNAME) + " ");
                            else
                                txtCommentMessage.append("@" + resultHash.get(PhotoFragment.USERNAME) + " ");

                            txtCommentMessage.requestFocus();
                        }

                    }
                });
                AlertDialog dialog = builder.create();
                // A tap outside the dialog dismisses it without running any action.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();


    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Declare Variables
        TextView duration;
        ImageView user_avatar;

        // Inflates a fresh row on every call and never reuses convertView, so each row gets its
        // own views and listeners.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.row_comment, parent, false);
        resultp = data.get(position);

        LinkEnabledTextView txtUserName = (LinkEnabledTextView) row.findViewById(R.id.username);
        duration = (TextView) row.findViewById(R.id.duration);
        user_avatar = (ImageView) row.findViewById(R.id.user_image);

        duration.setText(resultp.get(PhotoFragment.DURATION));
        Glide.with(context).load(resultp.get(PhotoFragment.AVATAR)).into(user_avatar);
        // The username comes first and is followed by one space. The span offsets below depend on
        // this layout.
        String string = resultp.get(PhotoFragment.USERNAME) + " " + resultp.get(PhotoFragment.COMMENT);

        SpannableString ss = new SpannableString(string);

        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {

                Utils.hideKeyboard(act);
                resultp = data.get(position);
                openProfile(resultp);
            }

            @Override
            public void updateDrawState(TextPaint ds) {

                ds.setColor(act.getResources().getColor(R.color.blue_medium));
                ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                ds.setUnderlineText(false);
            }
        };
        // Covers exactly the username characters. For "bob nice post" the span runs from 0 to 3.
        ss.setSpan(clickableSpan, 0, resultp.get(PhotoFragment.USERNAME).length(), 0);


        // Matches @ followed by word characters, with optional dot-separated parts. In "hi
        // @jane.doe." the match is "@jane.doe", because a trailing dot with nothing after it is
        // left out.
        Pattern hashPattern = Pattern.compile("(@[a-zA-Z0-9_]+(\\.[a-zA-Z0-9_]+)*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = hashPattern.matcher(string);

        while (matcher.find()) {

            ClickableSpan hashTagSpan = new SpecialClickableSpan(matcher.group().toString());
            ss.setSpan(hashTagSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Matches # followed by word characters, so "#sun-set" links only "#sun".
        hashPattern = Pattern.compile("(#\\w+)", Pattern.CASE_INSENSITIVE);
        matcher = hashPattern.matcher(string);

        while (matcher.find()) {

            ClickableSpan hashTagSpan = new SpecialClickableSpan(matcher.group().toString());
            ss.setSpan(hashTagSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        // ClickableSpan handlers fire only when the TextView has a link movement method.
        txtUserName.setMovementMethod(LinkMovementMethod.getInstance());
        txtUserName.setText(ss);


        // Tapping the text itself, like tapping the whole row below, opens the action menu rather
        // than a profile.
        txtUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.hideKeyboard(act);
                showCommentAction(position);
            }
        });

        // The avatar goes straight to the author's profile, skipping the menu.
        user_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.hideKeyboard(act);
                resultp = data.get(position);
                openProfile(resultp);
            }
        });

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.hideKeyboard(act);
                showCommentAction(position);
            }
        });
        return row;
    }

    /**
     * The checks run in order. comment_by equal to "biz" is tested first and opens the company
     * screen, even when the username is "anonymous". Otherwise an anonymous username gets the
     * request dialog, and everyone else opens the user profile screen.
     */
    private void openProfile(final HashMap<String, String> resultp) {

        if (resultp.get("comment_by").equals("biz")) {
            Intent intent = new Intent(context, CompanyActivity.class);
            intent.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
            intent.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
            intent.putExtra("coName", resultp.get(PhotoFragment.USERNAME));
            act.startActivity(intent);
        } else if (resultp.get(PhotoFragment.USERNAME).equals("anonymous")) {

            System.out.println(resultp);
            new AlertDialog.Builder(act, R.style.MyDialogTheme)
                    .setTitle("Anonymous User")
                    .setMessage(R.string.request_message)
                    .setPositiveButton(R.string.yes_give_it_a_shot, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Sends the request in the background with the comment's
                                    // REVID, the author's MEMBERID and the current user's id.
                                    PhotoFragment.request(act, "add_request", resultp.get(PhotoFragment.REVID), resultp.get(PhotoFragment.MEMBERID), MainActivity.member_id);
                                }
                            }).start();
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

        } else {
            Intent intent = new Intent(context, UserProfileActivity.class);
            intent.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
            intent.putExtra("member_uniqid", resultp.get(PhotoFragment.MEMBER_UNIQID));
            intent.putExtra("username", resultp.get(PhotoFragment.USERNAME));
            intent.putExtra("avatar", resultp.get(PhotoFragment.AVATAR));
            act.startActivity(intent);
        }
    }


    /**
     * Holds the matched text, including its leading @ or #, and opens the matching screen when
     * tapped.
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
        public void onClick(View widget) {

            Utils.hideKeyboard(act);
            // Mention matches always start with @. substring(1) drops that character, so
            // "@jane.doe" becomes "jane.doe", and both ids are sent as "0" alongside the name.
            if (text.contains("@")) {

                Intent i = new Intent(act, UserProfileActivity.class);
                i.putExtra("username", text.substring(1));
                i.putExtra("member_id", "0");
                i.putExtra("member_uniqid", "0");
                act.startActivity(i);
            } else if (text.contains("#")) {
                Intent intent = new Intent(act, HashtagsActivity.class);
                // The hashtag is passed with its leading #.
                intent.putExtra("hashtag", text);
                act.startActivity(intent);
            }
        }
    }

    /**
     * Called through TextLinkClickListener with the clicked link text. It drops the first
     * character and opens the profile the same way a mention span does.
     */
    @Override
    public void onTextLinkClick(View textView, String clickedString) {

        Utils.hideKeyboard(act);
        Intent i = new Intent(context, UserProfileActivity.class);
        i.putExtra("username", clickedString.substring(1).toString());
        i.putExtra("member_id", "0");
        i.putExtra("member_uniqid", "0");
        act.startActivity(i);
    }
}
