/*
 * Tab group whose root child is the user profile screen, opened for the member held in
 * MainActivity's static fields.
 */
package com.selronex.android.tabs;

import android.content.Intent;
import android.os.Bundle;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.UserProfileActivity;

public class TabGroup5Activity extends TabGroupActivity{
	
	public static int counter=1;

	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	 	        
	        Intent intent = new Intent(this, UserProfileActivity.class);
	        // The values are read once, at creation, so later reassignment of those static fields
	        // does not reach this child.
	        intent.putExtra("member_id", MainActivity.member_id);
	        intent.putExtra("username", MainActivity.username);
	        intent.putExtra("member_uniqid", MainActivity.member_uniqID);
	        intent.putExtra("in_tab", "1");
	        // The prefix differs from the class name; a random suffix is appended to it, so the id
	        // only needs to be distinct.
	        startChildActivity("MoreTabActivity", intent);
	    }
}
