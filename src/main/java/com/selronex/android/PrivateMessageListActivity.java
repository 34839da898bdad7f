/*
 * Shows the conversation list fragment under an action bar with a back button. It zeroes the
 * shared message count and broadcasts a badge update, then may open a chat for a member named in
 * the starting intent.
 */
package com.selronex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selronex.android.activity.MainActivity;

/**
 * The member's conversations (PrivateMessageFragment). A "member_id" extra opens the chat with that
 * member on top. Opening the screen clears the messages badge.
 */
public class PrivateMessageListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_check_ins);

        findViewById(R.id.nav_logo).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.action_bar_textview_title)).setText(R.string.title_activity_private_message_list);
        findViewById(R.id.action_bar_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Zeroed before the broadcast, so a receiver that reads the count sees "0".
        MainActivity.totalPrivateMessages = "0";
        Intent badge = new Intent("updateBadge");
        badge.putExtra("action", "decrease");
        LocalBroadcastManager.getInstance(this).sendBroadcast(badge);

        // Runs only on first creation: after recreation the fragment manager restores the fragment
        // itself, and the chat is not opened a second time.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentParentViewGroup, new PrivateMessageFragment()).commit();
            if (getIntent().hasExtra("member_id")) {
                Intent chat = new Intent(this, PrivateMessageActivity.class);
                // Only the member_id extra is passed on to the chat screen.
                chat.putExtra("member_id", getIntent().getStringExtra("member_id"));
                startActivity(chat);
            }
        }
    }
}
