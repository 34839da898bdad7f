/*
 * Tab group that only creates its own Facebook callback manager and starts no child activity, so
 * its child stack stays empty.
 */
package com.selronex.android.tabs;

import android.os.Bundle;

import com.facebook.CallbackManager;

public class TabGroup3Activity extends TabGroupActivity{
	
	public static int counter=1;
    private CallbackManager callbackmanager;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

            callbackmanager = CallbackManager.Factory.create();
	    }

}
