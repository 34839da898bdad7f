/*
 * Base ActivityGroup that hosts a stack of child activities inside one tab. It keeps their
 * LocalActivityManager ids in mIdList, with the root at index 0 and the visible child last.
 * startChildActivity pushes a child and shows its window. A back press finishes the top child, and
 * finishFromChild then destroys it and shows the child beneath. When only the root is left, back
 * pops MainActivity's static tab history t and switches to the previous tab, or finishes the group
 * if no earlier tab is recorded.
 */
package com.selronex.android.tabs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.selronex.android.Utils;
import com.selronex.android.activity.MainActivity;

import java.util.ArrayList;

public class TabGroupActivity extends ActivityGroup {
	
	/**
	 * Child ids in push order; each is a caller prefix plus a random number, so the same screen
	 * pushed twice gets a different id.
	 */
	private ArrayList<String> mIdList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mIdList == null)
            mIdList = new ArrayList<String>();
    }

    @Override
  public void finishFromChild(Activity child) {
      LocalActivityManager manager = getLocalActivityManager();


        // Index of the top child; a value below 1 means only the root, or nothing, remains.
        int index = mIdList.size()-1;
                if (index < 1) {
                    // Only the root child is left: go back to the previously selected tab
                    if (MainActivity.t.size() > 1) {
                        MainActivity.fromTab = false;
                        MainActivity.t.remove(MainActivity.t.size() - 1);
                        System.out.println(MainActivity.t.size() + " array list: " + MainActivity.t);
                        MainActivity.tabHost.setCurrentTab(MainActivity.t.get(MainActivity.t.size() - 1));
                        MainActivity.setSelectedTab(MainActivity.t.get(MainActivity.t.size() - 1));
                    } else {
                        finish();
                    }
                    return;
                }
                
               
                // With three children, this destroys index 2 and removes its id, so index becomes
                // 1 and that child is shown again.
                manager.destroyActivity(mIdList.get(index), true);
                mIdList.remove(index);
                index--;
             
                String lastId = mIdList.get(index);
                Intent lastIntent = manager.getActivity(lastId).getIntent();
                // Starting the same id with its original intent returns the window of the child
                // already held under that id, and its decor view becomes this group's content.
                Window newWindow = manager.startActivity(lastId, lastIntent);
                setContentView(newWindow.getDecorView());
    }
  public int getStackCount(){
      return mIdList.size();
  }
  /**
   * Destroys every child above the root, shows the root again, then resets the list to the root id
   * alone; any exception, as on an empty list, is caught and the reset is skipped.
   */
  public void finishAllStack(){
      try {
          LocalActivityManager manager = getLocalActivityManager();
          for (int i = 1; i < mIdList.size(); i++) {
              manager.destroyActivity(mIdList.get(i), true);
          }

          String lastId = mIdList.get(0);
          final Intent lastIntent = manager.getActivity(lastId).getIntent();
          Window newWindow = manager.startActivity(lastId, lastIntent);
          setContentView(newWindow.getDecorView());

          mIdList.clear();
          mIdList.add(lastId);
      }catch(Exception e){

      }
  }
    
    /**
     * Shows the child activity that gets passed in.  This keeps track of the id string.
     *
     * @param id Child activity ID
     * @param intent Activity intent
     */
    public void startChildActivity(String id, Intent intent) {
    	String unique_id=String.valueOf(Utils.generateRandomNumber());
        // addFlags changes the caller's Intent object itself as well as returning it.
        Window window =getLocalActivityManager().startActivity(id+unique_id, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Only a child that produced a window is recorded and shown; otherwise the stack stays as
        // it was.
        if (window != null) {
            mIdList.add(id+unique_id);
            setContentView(window.getDecorView());
        }
        
        System.out.println(mIdList);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is consumed on key down so that onKeyUp alone acts on it.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
            
         return true;  
        }
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		onBackPressed();
    		 
    	        return true;  
    	    }
        else
        {
        	return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onBackPressed(){
    	System.out.println("onBackPressed");
    	 int count = mIdList.size();
    	 if (count > 1) {  
             // Finishing a child of an ActivityGroup calls finishFromChild, which pops it from the
             // stack.
             getLocalActivityManager().getActivity(mIdList.get(count-1)).finish();  
    	 }
    	 else
         {  	
    		 // Same tab-history pop as the root case in finishFromChild.
    		 if (MainActivity.t.size() >1)
    		 {
    			 MainActivity.fromTab = false;
    			 MainActivity.t.remove(MainActivity.t.size()-1); 
    			  System.out.println(MainActivity.t.size() + " array list: " + MainActivity.t);
			     MainActivity.tabHost.setCurrentTab(MainActivity.t.get(MainActivity.t.size()-1)); 
			     MainActivity.setSelectedTab(MainActivity.t.get(MainActivity.t.size()-1)); 
    		 }
    		 else
    		 {
    		     finish();  	
    		 }
         } 
    	 
    }
}
