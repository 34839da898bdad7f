/*
 * Hosts a single FriendsCheckInsFragment for one member, who is named in the launching Intent.
 * onCreate reads the member_id, username and fname extras. It turns the shared custom action bar
 * into a back button and a title built from fname, and shows the action button as a home shortcut.
 * It then places the fragment into fragmentParentViewGroup, passing member_id in the fragment's
 * arguments; the fragment reads it back when it builds its view.
 */
package com.selronex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selronex.android.activity.MainActivity;

public class FriendsCheckInsActivity extends FragmentActivity {

    private String member_id = "";
    private String username = "";
    private String fname = "";

    private ImageView action_bar_button_back;
    private TextView action_bar_textview_title;

    private Button back_to_home;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_check_ins);

        // getStringExtra returns null for a missing extra, so these fields can end up null despite
        // their empty-string defaults.
        member_id = getIntent().getStringExtra("member_id");
        username  = getIntent().getStringExtra("username");
        fname     = getIntent().getStringExtra("fname");

        // setup custom action bar
        action_bar_button_back     = findViewById(R.id.action_bar_button_back);
        ImageView nav_logo       	= findViewById(R.id.nav_logo);
        action_bar_textview_title 	= findViewById(R.id.action_bar_textview_title);

        nav_logo.setVisibility(View.GONE);

        action_bar_button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                onBackPressed();
            }
        });

        // check_ins_by_x is a format string that fname fills, so a null fname would appear in the
        // title as the text null.
        action_bar_textview_title.setText(getResources().getString(R.string.check_ins_by_x, fname));

        // back to home button
        back_to_home = findViewById(R.id.action_button);
        back_to_home.setVisibility(View.VISIBLE);
        back_to_home.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.nav_home, 0, 0, 0);
        back_to_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendsCheckInsActivity.this, MainActivity.class);
                intent.putExtra("action", "update_home");
                // CLEAR_TOP finishes the activities above an existing MainActivity in the task
                // rather than stacking a new copy on top, so going home drops this screen from the
                // back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        FriendsCheckInsFragment dFriendsCheckInsFragment = new FriendsCheckInsFragment();
        Bundle args = new Bundle();
        // Only member_id is handed on; the fragment sends it as the member whose check-ins are
        // fetched.
        args.putString("member_id", member_id);

        dFriendsCheckInsFragment.setArguments(args);
        trans.replace(R.id.fragmentParentViewGroup, dFriendsCheckInsFragment);
        trans.commit();

    }

}
