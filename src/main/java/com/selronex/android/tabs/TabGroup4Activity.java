/*
 * Tab group whose root child is the latest-items screen; it also prints each result intent to
 * standard output around the base result handling.
 */
package com.selronex.android.tabs;

import android.content.Intent;
import android.os.Bundle;

import com.selronex.android.activity.TabLatestActivity;

public class TabGroup4Activity extends TabGroupActivity{
	
	public static int counter=1;

	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
        	startChildActivity("TabLatestActivity", new Intent(this, TabLatestActivity.class));
	    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("onActivityResult");
        // The base ActivityGroup handling still runs; a null data intent is printed as null.
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println(data);
        System.out.println("onActivityResult");
    }

}
