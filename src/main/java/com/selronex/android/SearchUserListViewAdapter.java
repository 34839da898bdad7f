/*
 * Turns a list of string maps, one per user search result, into list rows that show a username,
 * avatar, full name, a follow toggle and an invite button. Each getView call inflates a fresh row,
 * fills it from the map at that position, and attaches three click listeners. Tapping the row
 * opens UserProfileActivity for that member. The invite button starts an SMS to the row's phone
 * number. The follow button flips the follow state and writes the new value back into the shared
 * data list. Guests who tap invite or follow are sent to LoginActivity instead.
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
import android.widget.TextView;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.UserProfileActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SearchUserListViewAdapter extends BaseAdapter {

	private Context context;
	private Activity act;
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Shared by all rows and reassigned on every bind and click, so it only holds the map read
	 * most recently.
	 */
	private HashMap<String, String> resultp = new HashMap<String, String>();
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the adapter; it is used to re-enable the follow button after a toggle.
	 */
	private Handler handler = new Handler();

	public SearchUserListViewAdapter(Context context,
			ArrayList<HashMap<String, String>> arraylist, Activity act) {
		this.context = context;
		this.act = act;
		data = arraylist;
	}

	@Override
	public int getCount() {
		// The row count is the list size, and getView reads rows from data by position.
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Button follow;
		final Button inviteButton;
		TextView usernameInfo;
		View rowDivider;
		TextView username;
		ImageView userImage;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is never reused, so every call inflates a new row and no listener or text
		// carries over from a recycled view.
		View itemView = inflater.inflate(R.layout.listview_user_item, parent,
				false);
		resultp = data.get(position);

		rowDivider = itemView.findViewById(R.id.row_divider);
		username = (TextView) itemView.findViewById(R.id.username);
		userImage = (ImageView) itemView.findViewById(R.id.user_image);
		follow = (Button) itemView.findViewById(R.id.follow);
		inviteButton = (Button) itemView.findViewById(R.id.invite);
		usernameInfo = (TextView) itemView.findViewById(R.id.row_username_info);		

		username.setText(resultp.get(PhotoFragment.USERNAME));
		ImageLoader.getInstance().displayImage(
				resultp.get(PhotoFragment.AVATAR), userImage,
				MainActivity.options);

		/* Hide the follow button for the current member, then show following state */
		if(resultp.get(PhotoFragment.MEMBERID).equals(MainActivity.member_id)){
			follow.setVisibility(View.GONE);
		}
		
		// Any stored value other than "true" shows the plain follow label. The own-member check
		// above only hides the button; its label is still set.
		if (resultp.get(PhotoFragment.MEFOLLOWING).equals("true")) {
			follow.setText(Html.fromHtml(act
					.getResources()
					.getString(R.string.action_button_following)
					.toUpperCase(Locale.ENGLISH)));
			follow.setBackgroundResource(R.drawable.rounded_layout_border_fill);
			follow.setTextColor(context.getResources().getColor(R.color.white));
		} else {
			follow.setText(act
					.getResources()
					.getString(R.string.action_button_follow)
					.toUpperCase(Locale.ENGLISH));
		}
		usernameInfo.setVisibility(View.VISIBLE);
		// A missing first or last name prints as "null", because Java string concatenation turns
		// null into that text.
		usernameInfo.setText(resultp.get(PhotoFragment.FNAME) + " "
				+ resultp.get(PhotoFragment.LNAME));

		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Re-reads this row's map by its captured position, because the shared resultp
				// field may now hold another row's map. An empty member id skips navigation.
				resultp = data.get(position);
				if (!resultp.get(PhotoFragment.MEMBERID).equals("")) {
					Intent intent = new Intent(context,
							UserProfileActivity.class);
					intent.putExtra("member_id",
							resultp.get(PhotoFragment.MEMBERID));
					intent.putExtra("member_uniqid",
							resultp.get(PhotoFragment.MEMBER_UNIQID));
					intent.putExtra("username",
							resultp.get(PhotoFragment.USERNAME));
					intent.putExtra("avatar",
							resultp.get(PhotoFragment.AVATAR));
					act.startActivity(intent);
				}
			}
		});

		inviteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	if (Utils.isGuest()) {
		    		Intent intent = new Intent(act, LoginActivity.class);
	        	    act.startActivity(intent);
				}else{
					// Only rows with a non-empty "phone" value get an SMS intent. The intent uses
					// an sms: URI with that number and a body that names the current user.
					resultp = data.get(position);
					if (!resultp.get("phone").equals("")) {
						Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sendIntent.setType("vnd.android-dir/mms-sms");
						sendIntent.setData(Uri.parse("sms:" + resultp.get("phone").toString()));
						sendIntent .putExtra("sms_body", "Join me on Selronex! - I am on Selronex as " + MainActivity.username);
						sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						act.getParent().startActivity(sendIntent);
					}
				}
			}
		});
		follow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
		    	if (Utils.isGuest()) {
		    		Intent intent = new Intent(act, LoginActivity.class);
	        	    act.startActivity(intent);
				}else{
					final int pos = position;
					HashMap<String, String> map = data.get(pos);

					/* Check Internet Connection */
					if (Utils.checkInternetConnection(act)) {

						// Padding is saved before setBackgroundResource, because setting a
						// background drawable can replace the view's padding with the drawable's
						// own padding. It is restored right after the style change.
						int btnLeft = follow.getPaddingLeft();
						int btnTop = follow.getPaddingTop();
						int btnRight = follow.getPaddingRight();
						int btnBottom = follow.getPaddingBottom();

						// The button is restyled before the request is sent. For example, "false"
						// switches to the filled following style, and any other value switches
						// back to the stroked follow style with maroon text. Either way the button
						// is disabled to block repeat taps.
						if (map.get(PhotoFragment.MEFOLLOWING).equals(
								"false")) {
							follow.setText(Html.fromHtml(act
									.getResources()
									.getString(R.string.action_button_following)
									.toUpperCase(
											Locale.ENGLISH)));
							follow.setBackgroundResource(R.drawable.rounded_layout_border_fill);
							follow.setTextColor(context.getResources().getColor(
									R.color.white));
							follow.setPadding(btnLeft, btnTop, btnRight,
									btnBottom);
							follow.setEnabled(false);
						} else {
							follow.setText(act
									.getResources()
									.getString(R.string.action_button_follow)
									.toUpperCase(Locale.ENGLISH));
							follow.setBackgroundResource(R.drawable.rounded_layout_border_stroke);
							follow.setTextColor(context.getResources().getColor(
									R.color.maroon_link));
							follow.setPadding(btnLeft, btnTop, btnRight,
									btnBottom);
							follow.setEnabled(false);
						}

						// Sends "follow" or "unfollow" with the target and current member ids. The
						// flipped state is then stored under "me_following" in the row's map, so a
						// later rebind shows it.
						if (map.get(PhotoFragment.MEFOLLOWING).equals(
								"false")) {
							UserProfileActivity.follow("follow",
									map.get(PhotoFragment.MEMBERID),
									MainActivity.member_id, act);
							map.put("me_following", "true");
							data.set(pos, map);
						} else {
							UserProfileActivity.follow("unfollow",
									map.get(PhotoFragment.MEMBERID),
									MainActivity.member_id, act);
							map.put("me_following", "false");
							data.set(pos, map);
						}

						// Re-enabling is posted to the handler, so it runs on a later turn of the
						// message loop rather than inside this click.
						handler.post(new Runnable() {
							public void run() {
								follow.setEnabled(true);
							}
						});
					}
				}
			}
		});
		return itemView;
	}
}
