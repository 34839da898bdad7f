/*
 * Renders each entry of a list of string maps as one activity-feed row: an avatar, an optional
 * media or rating image, and a sentence built from the username, action and duration. getView
 * builds that sentence, greys the duration and adds clickable spans over the username and any
 * "friend_username". It also wires the row and avatar clicks. Username spans and the avatar open a
 * profile through openProfile, or a user profile by name through SpecialClickableSpan. Tapping the
 * row opens a single-item screen. Arabic mode ("ar") inserts right-to-left marks into the text and
 * changes how the username span is located.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.SingleItemActivity;
import com.selronex.android.activity.UserProfileActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TabActivityListViewAdapter extends BaseAdapter {

	private Activity act;
	private Context context;
	private LayoutInflater inflater;

	private String text;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Holds the row most recently bound. Every getView call overwrites it, so the click handlers
	 * re-read data.get(pos) instead of relying on whatever value it has when the click arrives.
	 */
	private HashMap<String, String> resultp = new HashMap<String, String>();

	public TabActivityListViewAdapter(Context context,
			ArrayList<HashMap<String, String>> data, Activity act) {
		this.context = context;
		this.act = act;
		this.data = data;
	}

	@Override
	public int getCount() {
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
		final int pos = position;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is ignored, so no state carries
		// over from a recycled row.
		View rowView = inflater.inflate(R.layout.row_activity_single_media, parent, false);

		resultp = data.get(position);

		TextView text_tv = (TextView) rowView
				.findViewById(R.id.row_activity_text);
		text_tv.setMovementMethod(LinkMovementMethod.getInstance());

		final ImageView profile_pic = (ImageView) rowView
				.findViewById(R.id.user_image);
		// Stays empty for other languages. For "ar" it becomes the Unicode right-to-left mark,
		// placed before the action, before the duration and at the start of the text.
		String rtl = "";

		if (MainActivity.lang.equals("ar")) {
			rtl = "\u200F";
		}

		ImageView image = (ImageView) rowView
				.findViewById(R.id.row_activity_media_image);

		ImageLoader.getInstance()
				.displayImage(resultp.get(PhotoFragment.AVATAR), profile_pic,
						MainActivity.options);
		// Three layouts are chosen in order: a non-empty IMAGE loads that image, a non-empty
		// REVIEW shows a small rating icon when RATING is present, and otherwise the image view is
		// hidden. IMAGE must be non-null, and REVIEW must also be non-null when IMAGE is empty.
		if (!resultp.get(PhotoFragment.IMAGE).equals("")) {

			ImageLoader.getInstance().displayImage(
					resultp.get(PhotoFragment.IMAGE), image,
					MainActivity.options);

			text = resultp.get(PhotoFragment.USERNAME) + " " + rtl
					+ resultp.get(PhotoFragment.ACTION) + ". " + rtl
					+ resultp.get(PhotoFragment.DURATION) + "";

		} else if (!resultp.get(PhotoFragment.REVIEW).equals("")) {
			text = resultp.get(PhotoFragment.USERNAME) + " " + rtl
					+ resultp.get(PhotoFragment.ACTION) + ". " + rtl
					+ resultp.get(PhotoFragment.DURATION) + "";

			if (resultp.get(PhotoFragment.RATING) != null) {
				image.setImageResource(Utils
						.getRatingSmallId(resultp.get(PhotoFragment.RATING)));
			}
		} else {
			text = resultp.get(PhotoFragment.USERNAME) + " " + rtl
					+ resultp.get(PhotoFragment.ACTION) + ". " + rtl
					+ resultp.get(PhotoFragment.DURATION) + "";
			image.setVisibility(View.GONE);
		}
		// Prefixing the mark shifts the username to index 1 in Arabic mode, which is why the
		// username span is located differently below.
		text = rtl + text;

		SpannableString ss = new SpannableString(text);
		try {
			// The grey span runs from the first occurrence of the duration to the end of its last
			// one. For example, "sam liked a photo. 2h" gives i1 = 19 and i2 = 19 + 2 = 21. If
			// anything here throws, for example a null duration, the text simply stays uncoloured.
			int i1 = text.indexOf(resultp.get(PhotoFragment.DURATION));

			int i2 = text
					.lastIndexOf(resultp.get(PhotoFragment.DURATION));
			i2 += resultp.get(PhotoFragment.DURATION).length();

			ForegroundColorSpan fcsRed = new ForegroundColorSpan(act
					.getResources().getColor(R.color.grey_3));
			
			ss.setSpan(fcsRed, i1, i2, 0);
		} catch (Exception e) {

		}

		// Draws the username in the blue colour without an underline and opens the profile of the
		// tapped row. It is used only outside Arabic mode.
		ClickableSpan clickableSpan = new ClickableSpan() {

			@Override
			public void onClick(View widget) {

				resultp = data.get(pos);
				openProfile(resultp);

			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(act.getResources().getColor(R.color.blue_medium));
				ds.setUnderlineText(false);
			}
		};
		if (!MainActivity.lang.equals("ar")) {
			// The username starts at offset 0 because rtl is empty here. With "sam" the span
			// covers 0 to 3.
			ss.setSpan(clickableSpan, 0,
					resultp.get(PhotoFragment.USERNAME).length(), 0);
		} else {
			// In Arabic mode every literal occurrence of the username gets its own span, which
			// opens the profile by username rather than through openProfile.
			Pattern mPattern = Pattern.compile(Pattern.quote(resultp
					.get(PhotoFragment.USERNAME)));
			Matcher mMatcher = mPattern.matcher(text);
			while (mMatcher.find()) {
				int a = mMatcher.start();
				int b = mMatcher.end();

				SpecialClickableSpan clickableSpan2 = new SpecialClickableSpan(
						mMatcher.group().toString());
				ss.setSpan(clickableSpan2, a, b,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		}

		if (resultp.get("friend_username") != null) {
			Pattern mPattern = Pattern.compile(Pattern.quote(resultp.get("friend_username")));
			Matcher mMatcher = mPattern.matcher(text);
			while (mMatcher.find()) {
				int a = mMatcher.start();
				int b = mMatcher.end();

				// The pattern is the quoted friend username itself, so a match contains "'s" only
				// if that name does. The span then ends 2 characters early, and the name passed on
				// has "'s" removed.
				if (mMatcher.group().toString().contains("'s")) {
					b -= 2;

				}

				SpecialClickableSpan clickableSpan2 = new SpecialClickableSpan(
						mMatcher.group().toString().replace("'s", ""));
				ss.setSpan(clickableSpan2, a, b,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		text_tv.setText(ss);

		rowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				resultp = data.get(pos);
				// A REVID of "0" makes tapping the row do nothing. Any other value opens the item
				// screen with the review id, member ids, username and avatar.
				if (!resultp.get(PhotoFragment.REVID).equals("0")){

				Intent intent = new Intent(act, SingleItemActivity.class);
				intent.putExtra("revid", resultp.get(PhotoFragment.REVID));
				intent.putExtra("member_uniqid",
						resultp.get(PhotoFragment.MEMBER_UNIQID));
				intent.putExtra("username",
						resultp.get(PhotoFragment.USERNAME));
				intent.putExtra("avatar", resultp.get(PhotoFragment.AVATAR));
				act.startActivity(intent);
				}
			}

		});
		profile_pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				resultp = data.get(pos);

				openProfile(resultp);
			}
		});

		return rowView;
	}

	/**
	 * A present and non-empty "comp_id" opens the company screen with comp_id, uniqid and coName.
	 * A missing or empty "comp_id" opens the user profile with member id, member uniqid, username
	 * and avatar.
	 */
	private void openProfile(HashMap<String, String> results) {

		if (results.containsKey("comp_id")) {
			if (!results.get("comp_id").equals("")) {
				Intent intent = new Intent(context,
						CompanyActivity.class);
				intent.putExtra("comp_id",
						results.get("comp_id"));
				intent.putExtra("uniqid",
						results.get("uniqid"));
				intent.putExtra("coName",
						results.get("coName"));
				act.startActivity(intent);
		
			}else {
				Intent intent = new Intent(context,
						UserProfileActivity.class);
				intent.putExtra("member_id",
						results.get( PhotoFragment.MEMBERID));
				intent.putExtra("member_uniqid",
						results.get( PhotoFragment.MEMBER_UNIQID));
				intent.putExtra("username",
						results.get( PhotoFragment.USERNAME));
				intent.putExtra("avatar",
						results.get( PhotoFragment.AVATAR));
				act.startActivity(intent);
		
			}
		} else {
			Intent intent = new Intent(context,
					UserProfileActivity.class);
			intent.putExtra("member_id",
					results.get( PhotoFragment.MEMBERID));
			intent.putExtra("member_uniqid",
					results.get( PhotoFragment.MEMBER_UNIQID));
			intent.putExtra("username",
					results.get( PhotoFragment.USERNAME));
			intent.putExtra("avatar",
					results.get( PhotoFragment.AVATAR));
			act.startActivity(intent);
	
		}
	}

	/**
	 * Span that opens a user profile knowing only the name it was created with. It passes "0" for
	 * both member ids.
	 */
	public class SpecialClickableSpan extends ClickableSpan {

		String text;

		public SpecialClickableSpan(String text) {
			this.text = text;
		}

		@Override
		public void onClick(View widget) {
			Log.d("TAG", "onClick [" + text + "]");
			Intent intent = new Intent(act, UserProfileActivity.class);
			// A leading "@" is stripped before the name is sent. The field itself is changed, so
			// later taps send the stripped name as well.
			if (text.startsWith("@")) {

				text = text.substring(1);
			}
			intent.putExtra("username", text);
			intent.putExtra("member_id", "0");
			intent.putExtra("member_uniqid", "0");
			act.startActivity(intent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(act.getResources().getColor(R.color.blue_medium));
			ds.setUnderlineText(false);
		}
	};

}
