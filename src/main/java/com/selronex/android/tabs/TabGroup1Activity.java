/*
 * Tab group whose root child is the home screen: on creation it makes a Facebook callback manager
 * and pushes the home activity onto the child stack it inherits from TabGroupActivity.
 */
package com.selronex.android.tabs;

import android.content.Intent;
import android.os.Bundle;

import com.selronex.android.TabHomeActivity;
import com.facebook.CallbackManager;

public class TabGroup1Activity extends TabGroupActivity{
	
	public static int counter=2;
    public static CallbackManager callbackmanager;
    private TabGroupActivity parentActivity;
    private String jsonFriendList;

    private boolean success = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field is static, so each new instance of this group replaces the manager that other
        // code reads through this class.
        callbackmanager = CallbackManager.Factory.create();

        parentActivity = this;


        startChildActivity("TabHomeActivity", new Intent(this, TabHomeActivity.class));
    }

}
