/*
 * Binds check-in rows, which are string maps keyed by PhotoFragment constants, to list items
 * showing company, distance, duration, comment, image and an optional crown. Tapping a username
 * opens that member's profile. Tapping a row opens the company, or, when the check-in belongs to
 * the current member, a dialog offering the company profile or deletion. Deletion removes the row
 * from the shared list at once and then posts to the server on a background thread, putting the
 * row back on the UI thread if the server call does not report success. The resultp field is
 * shared by all rows, so each click handler re-reads data.get(position) before using it.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.UserProfileActivity;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONObject;

public class CheckInsAdapter extends BaseAdapter{
	
	private Activity act;
    private Context context;
    /**
     * The caller's list, held by reference; deletion edits it in place so the caller sees the
     * change.
     */
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater;
    /**
     * By the time a click arrives this holds whichever row was bound last, so handlers reassign it
     * from their own position first.
     */
    private HashMap<String, String> resultp = new HashMap<String, String>();
    /**
     * Row chosen in the action dialog; it is captured as the removed map for the server call and
     * any restore.
     */
    private HashMap<String, String> resultHash = new HashMap<String, String>();
    
    
    public CheckInsAdapter(Context c,ArrayList<HashMap<String, String>> arraylist, Activity a) 
	{
		
		this.context = c;
		this.act = a;
		this.data = arraylist;
		
	}

    public int getCount() {
		return data.size(); 
	 
	}
	 
	/**
	 * getItem always returns null and getItemId always 0; rows get their data from the list by
	 * position instead.
	 */
	public Object getItem(int position) {
		return null;
	}
	 
	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
			
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	    // A new row view is inflated on every call, so each row starts from the layout's default
	    // visibility.
	    View rowView = inflater.inflate(R.layout.listview_company_item, parent, false);	
	    resultp = data.get(position);
	    	
	    TextView coName = (TextView) rowView.findViewById(R.id.check_in_coName);
	    TextView distance = (TextView) rowView.findViewById(R.id.distance);
	    distance.setVisibility(TextView.GONE);
	    
	    TextView duration = (TextView) rowView.findViewById(R.id.duration);
	    TextView comment = (TextView) rowView.findViewById(R.id.check_in_comment);
	    TextView username = (TextView) rowView.findViewById(R.id.check_in_username);
	    ImageView image =(ImageView)rowView.findViewById(R.id.check_in_image);
	    ImageView crown =(ImageView)rowView.findViewById(R.id.crown);
	    
	    // Every map needs a show_crown value; only the exact string "true" shows the crown.
	    if (resultp.get("show_crown").equals("true"))
	    {
	    	crown.setVisibility(ImageView.VISIBLE);
	    } else {
	    	crown.setVisibility(ImageView.GONE);
	    }
	    
	    String showDistance = "";
	    // The distance is appended only when it is present and non-empty, for example coName
	    // "Cafe" and distance "2 km" give "Cafe (2 km)".
	    if ((resultp.get(PhotoFragment.DISTANCE) != null) && (!resultp.get(PhotoFragment.DISTANCE).equals("")))
	    {
	    	showDistance = " (" +resultp.get(PhotoFragment.DISTANCE)+ ")";
	    }
	    
	    coName.setText(resultp.get(PhotoFragment.CONAME)+showDistance);
	    duration.setText(resultp.get(PhotoFragment.DURATION));
	    // The comment view is only ever made visible here, never hidden, so an empty comment
	    // relies on the layout default.
	    if (!resultp.get(PhotoFragment.COMMENT).equals(""))
	    {
	    	comment.setVisibility(TextView.VISIBLE);
	    	comment.setText(resultp.get(PhotoFragment.COMMENT));
	    }
	    
		username.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
			     resultp = data.get(position); 	
	    		
				 Intent user_details = new Intent(context, UserProfileActivity.class);
				 user_details.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
				 user_details.putExtra("member_uniqid", resultp.get(PhotoFragment.MEMBER_UNIQID));
				 user_details.putExtra("username", resultp.get(PhotoFragment.USERNAME));	    		
				
	    		 act.startActivity(user_details);	
			}
	    });
	    
	    Glide.with(context).load(resultp.get(PhotoFragment.IMAGE))
				   				.into(image); 
	    
	    
	    rowView.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		
	    		resultp = data.get(position);
	    		// Your own check-ins get the action dialog; anyone else's open the company screen
	    		// directly.
	    		if (resultp.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id))
	    		{
	    			showCheckInsAction(position);
	    		} else {
	    			 Intent in = new Intent(context, CompanyActivity.class);
	    			 
	    			 in.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
	    			 in.putExtra("comp_id", resultp.get(PhotoFragment.COMPID));
	    			 in.putExtra("coName", resultp.get(PhotoFragment.CONAME));
	    			 in.putExtra("image",resultp.get(PhotoFragment.IMAGE));
	    			 
	    			 act.startActivity(in);  
	    		}
	    		

	    	}

	    });
	    
		     	
		return rowView;
		
	}
	
	/**
	 * Shows two actions; the choice is recognised by comparing the tapped label with the same
	 * string resources used to build the list.
	 */
	private void showCheckInsAction(final int position) {
		
		resultHash = data.get(position);
		
		final String[] namesAction = {act.getResources().getString(R.string.view_company_profile), act.getResources().getString(R.string.delete)};
		

		final ArrayAdapter<String> adapterAction = new ArrayAdapter<String>(act,  
        	android.R.layout.select_dialog_item, namesAction);

		AlertDialog.Builder dialog2 = new AlertDialog.Builder(act, R.style.MyDialogTheme);  
		dialog2.setAdapter(adapterAction, new DialogInterface.OnClickListener()   
     	{   
			@Override   
			public void onClick(DialogInterface dialog, final int which)   
			{   
				String selectedItem = adapterAction.getItem(which);
			    		
				if (selectedItem.equals(act.getResources().getString(R.string.view_company_profile))) 
		    	{
		    		resultp = data.get(position); 
		    		
		    		Intent in = new Intent(context, CompanyActivity.class);
	    			 
	    			 in.putExtra("uniqid", resultp.get(PhotoFragment.UNIQID));
	    			 in.putExtra("comp_id",resultp.get(PhotoFragment.COMPID));
	    			 in.putExtra("coName", resultp.get(PhotoFragment.CONAME));
	    			 in.putExtra("image",resultp.get(PhotoFragment.IMAGE));
	    			 
	    			 act.startActivity(in);
		    		
		    	} else if (selectedItem.equals(act.getResources().getString(R.string.delete))) 
		    	{
		    		resultHash = data.get(position);
		    		
		    		 AlertDialog.Builder alt_bld = new AlertDialog.Builder(act, R.style.MyDialogTheme);
		    	        
		    	     alt_bld.setMessage(R.string.confirm_delete_check_in).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    	     	            public void onClick(DialogInterface dialog, int id) {
		    	     	            	   
		    	     	            	   
		    	     	            	      // When offline nothing is removed and only a toast
		    	     	            	      // is shown.
		    	     	            	      if (Utils.checkInternetConnection(act))
		    	     	            	      {
		    	     	            	    	         // The list is rebuilt in place rather than replaced,
		    	     	            	    	         // so the caller's reference stays valid. The row
		    	     	            	    	         // disappears before the server call runs, and the
		    	     	            	    	         // row is put back if that call fails.
		    	     	            	    	         ArrayList<HashMap<String, String>> data_temp = new ArrayList<HashMap<String, String>>(data);
	    	     	   
			    	     	                 		 // For example, with three rows and position 1,
			    	     	                 		 // data_temp keeps rows 0 and 2, and data is refilled
			    	     	                 		 // with those two.
			    	     	                 		 data_temp.remove(position);   		
			    	     	                  		 data.clear();                 		
			    	     	                  		 data.addAll(data_temp);
				                
			    	     	                  		 notifyDataSetChanged();
			    	     	                  		 
			    	     	                  		 // Captured here so the worker thread and the restore
			    	     	                  		 // step use the deleted row, not whatever resultHash
			    	     	                  		 // points to later.
			    	     	                  		 final HashMap<String, String> removed = resultHash;
			    	     	                  		 new Thread(new Runnable() {
			    	     	                  			 
				     	                  		         public void run() {	
				     	                  		        	   
				     	                  					         // removed was taken from this row before removal, so
				     	                  					         // it still holds the deleted check-in's ids here.
				     	                  					         boolean ok = deleteCheckIns("delete_check_in", removed.get(PhotoFragment.CHECKINID), MainActivity.member_id, removed.get(PhotoFragment.COMPID), act);
				     	                  					         if (!ok) {
				     	                  					        	 act.runOnUiThread(new Runnable() {
				     	                  					        		 public void run() {
				     	                  					        			 if (!data.contains(removed)) {
				     	                  					        				 // The restore is skipped if the row is already back.
				     	                  					        				 // The index is clamped to the current size: if the
				     	                  					        				 // list now has 1 row and position is 3, the row is
				     	                  					        				 // put at index 1, the end.
				     	                  					        				 data.add(Math.min(position, data.size()), removed);
				     	                  					        				 notifyDataSetChanged();
				     	                  					        			 }
				     	                  					        		 }
				     	                  					        	 });
				     	                  					         }
				     	                  		         }
				     	                  		     }).start();
			    	     	            	      } else {
		    	     	            	    	   Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
		    	     	            	      }
		    	     	                   }
		    	     	               }).setNegativeButton(R.string.no, null).show();
		    		
		    	} 
			}   

     	}); 

     	final AlertDialog alert2 = dialog2.create();
     	alert2.setCanceledOnTouchOutside(true);    

     	alert2.show();
		
		
		}  
		
		/**
		 * Runs on the worker thread started above because it makes a blocking network call. It
		 * returns true only when the response status is "success"; any exception, including a
		 * missing status or a null response, is printed and gives false.
		 */
		private boolean deleteCheckIns(String action,String check_in_id,String mymember_id,String compid,Activity activity)
		{
			String status = "false";
			try {
				
				Map<String, String> params = new HashMap<String, String>();
				
				String ENDPOINT_APP = PhotoFragment.ENDPOINT_APP + "check_ins_action.php";
				
				params.put(PhotoFragment.ACTION, action);
				params.put("check_in_id", check_in_id);
				params.put(PhotoFragment.MYMEMBERID, mymember_id);
				params.put("cd", compid);
				// Sends the stored key, email and language from MainActivity along with the ids.
				params.put("k", MainActivity.key);
				params.put("email", MainActivity.email);
				params.put("lang", MainActivity.lang);
					
				ResponseHandler<String> responseHandler=new BasicResponseHandler();
				
				JSONObject json = ServerConnection.sendPostRequest(ENDPOINT_APP, params);
					    
			    status = json.getString("status");
			    
			    if (status.equals("success"))
			    {
			    	   return true;
			    } else {
			    	return false;
			    }
			} catch (Exception e) {
				 System.out.println("Exception : " + e.toString());
				 return false;
			 }
			
		}

		
	

}
