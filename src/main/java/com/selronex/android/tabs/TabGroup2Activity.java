/*
 * Tab group whose root child is the search screen; super.onCreate must run first because the
 * inherited child list is created there.
 */
package com.selronex.android.tabs;

import android.content.Intent;
import android.os.Bundle;

import com.selronex.android.MainSearchActivity;

public class TabGroup2Activity extends TabGroupActivity{
	
	public static int counter=1;
    private TabGroupActivity parentActivity;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        parentActivity = this;
            startChildActivity("MainSearchActivity", new Intent(this, MainSearchActivity.class));

        }

}
