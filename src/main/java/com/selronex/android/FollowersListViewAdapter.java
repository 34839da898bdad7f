/*
 * Builds the rows of a user list: name, avatar, an optional friend badge, a follow/following
 * button, and an invite-by-SMS button for users who can't be followed. Tapping a row opens that
 * user's profile. Tapping follow changes the button's look at once, calls
 * UserProfileActivity.follow, and updates the row's map in data, so rows built later show the new
 * state.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.UserProfileActivity;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FollowersListViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Overwritten by each getView and each click. The click listeners re-read data.get(position)
	 * instead of relying on its current value.
	 */
	private HashMap<String, String> resultp = new HashMap<String, String>();
	private RelativeLayout photoContainer;
	private Context context;
	private ArrayList<HashMap<String, String>> data;
	private Handler handler = new Handler();
	private Activity act;
	/**
	 * Only the value "friends" allows the friend badge to show.
	 */
	private String chosen = "";

	public FollowersListViewAdapter(Context context, ArrayList<HashMap<String, String>> arraylist, Activity a,String chosen) {
		this.context = context;
		act = a;
		data = arraylist;
		this.chosen = chosen;
		
	}

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	
        // A new row view is inflated on every call, and convertView is not reused.
        View itemView = inflater.inflate(R.layout.listview_user_item, parent, false);

        resultp = data.get(position);

        TextView username = (TextView) itemView.findViewById(R.id.username);

        ImageView user_image = (ImageView) itemView.findViewById(R.id.user_image);
        
        ImageView user_friends = (ImageView) itemView.findViewById(R.id.user_friends);
        
        final Button user_follow = (Button) itemView.findViewById(R.id.follow);
        
        final Button user_invite = (Button) itemView.findViewById(R.id.invite);
        final TextView row_username_info = (TextView) itemView
				.findViewById(R.id.row_username_info);

        username.setText(resultp.get(PhotoFragment.USERNAME));

        Glide.with(context)
        .load(resultp.get(PhotoFragment.AVATAR)).into(user_image);


        // The badge shows only in the friends list and only when the row's friend value is "true".
        if(chosen.equals("friends")){
			if (resultp.get("friend").equals("true")) {
				user_friends.setVisibility(View.VISIBLE);
			} else {
				user_friends.setVisibility(View.GONE);
			}
        }else{
        	user_friends.setVisibility(View.GONE);
        }
			// The current member's own row never gets a follow button.
			if(resultp.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id)){
				user_follow.setVisibility(View.GONE);
			}
        	
			// "true" gives the filled "following" style with white text. Any other value keeps the
			// default look with the "follow" label.
			if (resultp.get(PhotoFragment.MEFOLLOWING).equals("true")) {
				user_follow.setText(Html.fromHtml(act.getResources().getString(
						R.string.action_button_following)
						.toUpperCase(Locale.ENGLISH)));
				user_follow
						.setBackgroundResource(R.drawable.rounded_layout_border_fill);
				user_follow.setTextColor(context.getResources().getColor(
						R.color.white));
			} else {
				user_follow.setText(act.getResources()
						.getString(R.string.action_button_follow)
						.toUpperCase(Locale.ENGLISH));
			}
			
			// A missing AVAILABLETOFOLLOW key leaves the normal follow button. "false" swaps it
			// for the invite button and shows invite_user as an info line when that value is not
			// empty.
			if(resultp.get(PhotoFragment.AVAILABLETOFOLLOW) != null){
				if(resultp.get(PhotoFragment.AVAILABLETOFOLLOW).equals("false")){
					user_follow.setVisibility(View.GONE);
					user_invite.setVisibility(View.VISIBLE);
					if(!resultp.get("invite_user").equals("")){
						row_username_info.setText(resultp.get("invite_user"));
						row_username_info.setVisibility(View.VISIBLE);
					}
				}
	        }
			
        // Capture ListView item click
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Get the position
                resultp = data.get(position);
                // Rows with an empty member id ignore taps.
                if(resultp.get(PhotoFragment.MEMBERID).equals("")){
                	
                }else{
                	
                	
                	Intent i = new Intent(context, UserProfileActivity.class);
					i.putExtra("member_id", resultp.get(PhotoFragment.MEMBERID));
					i.putExtra("member_uniqid", resultp.get(PhotoFragment.MEMBER_UNIQID));
					i.putExtra("username", resultp.get(PhotoFragment.USERNAME));
					i.putExtra("avatar", resultp.get(PhotoFragment.AVATAR));
					act.startActivity(i);
                	
                }

            }
        });
        
        user_invite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Get the position
                resultp = data.get(position);
                // With a phone number, opens the messaging app addressed to it, with a prefilled
                // invitation naming the current username. An empty phone makes the tap do nothing.
                if(resultp.get("phone").equals("")){
                	
                }else{
                	
                	Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    sendIntent.setData(Uri.parse("sms:"+resultp.get("phone").toString()));
                    sendIntent.putExtra("sms_body", "Join me on Selronex! - I am on Selronex as "+MainActivity.username);
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    act.startActivity(sendIntent);
                	
                }

            }
        });
        
        user_follow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final int pos = position;
				final HashMap<String, String> item = data.get(pos);
				
				if (Utils.checkInternetConnection(act)) {
					
					// Padding is saved because setBackgroundResource can replace it with the new
					// drawable's padding. It is restored right after the background swap.
					int left = user_follow.getPaddingLeft();
					int right = user_follow.getPaddingRight();
					int top = user_follow.getPaddingTop();
					int bottom = user_follow.getPaddingBottom();
					
					
			        // The new look is chosen from the old state: "false" becomes the filled
			        // following style, and anything else goes back to the outlined follow style.
			        if (item.get(PhotoFragment.MEFOLLOWING).equals("false")) {
			        	user_follow
						.setText(Html.fromHtml(act.getResources().getString(
								R.string.action_button_following)
								.toUpperCase(Locale.ENGLISH)));
						user_follow
								.setBackgroundResource(R.drawable.rounded_layout_border_fill);
						user_follow.setTextColor(context.getResources().getColor(
								R.color.white));
			
						user_follow.setPadding(left, top, right, bottom);
						user_follow.setEnabled(false);
						
					 } else {
							user_follow.setText(act.getResources()
									.getString(R.string.action_button_follow)
									.toUpperCase(Locale.ENGLISH));
							user_follow
							.setBackgroundResource(R.drawable.rounded_layout_border_stroke);
							
							user_follow
							.setTextColor(context.getResources().getColor(
									R.color.maroon_link));
							
							user_follow.setPadding(left, top, right, bottom);
							user_follow.setEnabled(false);
					  }
			        
			        // For example, "false" sends a follow request and stores "true" in the row's
			        // map. The map is changed in place, and data.set puts the same object back at
			        // pos.
			        if(item.get(PhotoFragment.MEFOLLOWING).equals("false")) {
			        	UserProfileActivity.follow("follow", item.get(PhotoFragment.MEMBERID), MainActivity.member_id,act);
			        	item.put("me_following", "true");
			        	data.set(pos, item);
			        	
			        }else{
			        	UserProfileActivity.follow("unfollow", item.get(PhotoFragment.MEMBERID), MainActivity.member_id,act);
				        item.put("me_following", "false");
				        data.set(pos, item);
					}
			        
			        // Posting the re-enable runs it on a later pass of the main looper, after this
			        // click handler returns. This keeps the button disabled for the rest of the
			        // current tap.
			        handler.post(new Runnable() {
						
						@Override
						public void run() {
							user_follow.setEnabled(true);
							
						}
					});
				} else {
					// When offline, nothing changes except the toast.
					Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
 
        return itemView;
    }

}
