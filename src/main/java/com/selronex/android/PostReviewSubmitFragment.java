/*
 * Runs the last step of posting or editing a review inside PostReviewActivity. It copies the
 * activity's current business, review id and visibility choice into the views, and sends each
 * control's action back to the activity (selectBiz, clearBiz, openSelectFriends,
 * updatePhotosAnony, postReview). The fragment keeps the visibility mode and the Facebook-share
 * flag in its own fields until the done button passes them on. The activity calls setCompany after
 * a business is picked and showLoader around the post. Both use view fields assigned in
 * onCreateView, so they need it to have run first.
 */
package com.selronex.android;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selronex.android.activity.MainActivity;
import com.selronex.ui.colorfilter.ColorFilterAlphaImageView;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Locale;

public class PostReviewSubmitFragment extends Fragment {
	private PostReviewActivity act;
	private TextView business_name_tv, business_area_tv;
	private LinearLayout selected_businesse_container, share_container_ll;
	private RadioButton friends_list_radio;
	private RadioGroup who_can_see_radio_group;
	private TextView add_photo_title_tv;
	/**
	 * Becomes true only when the Facebook login callback reports success. It is cleared when the
	 * switch is turned off or the login is cancelled or fails, and it is read when done is
	 * pressed.
	 */
	private boolean shareOnFacebook = false;
	/**
	 * String values handed unchanged to updatePhotosAnony. post_type is normal, anonymous or none,
	 * depending on the radio choice; all_friends is reset to "false" on every radio change;
	 * post_friends keeps its empty initial value in this class.
	 */
	private String post_type = "normal", post_friends = "", all_friends = "false";
	private Switch facebook_switch;
	private TextView select_business_placeholder, action_bar_textview_title;
	private RelativeLayout select_business_button;
	private ColorFilterAlphaImageView clear_button;
	private Button action_button;
	private ProgressBar actionbar_progress;
	private View rootView;
    private TextView content_guideline_tv;

    @Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root element's layout params are not resolved
		// against container.
		rootView = inflater.inflate(R.layout.activity_post_multiple_photo_submit, null);
		// The cast requires the host to be a PostReviewActivity, because every listener below
		// calls back into it.
		act = (PostReviewActivity) getActivity();
		ImageView nav_logo = (ImageView) rootView.findViewById(R.id.nav_logo);
		nav_logo.setVisibility(View.GONE);
		ImageView action_bar_back_button = (ImageView) rootView.findViewById(R.id.action_bar_button_back);
		action_button = (Button) rootView.findViewById(R.id.action_button_warp);
        action_button.setVisibility(View.VISIBLE);
        // Removes any compound icons so the action button shows only the upper-cased done text.
        action_button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		action_button.setText(getResources().getString(R.string.done).toUpperCase(Locale.getDefault()));
		actionbar_progress = (ProgressBar) rootView.findViewById(R.id.actionbar_progress);
		actionbar_progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
		add_photo_title_tv = (TextView) rootView.findViewById(R.id.add_photo_title_tv);
		select_business_button = (RelativeLayout) rootView.findViewById(R.id.select_business_button);
		selected_businesse_container = (LinearLayout) rootView.findViewById(R.id.selected_businesse_container);
		select_business_placeholder = (TextView) rootView.findViewById(R.id.select_business_placeholder);
		business_name_tv = (TextView) rootView.findViewById(R.id.business_name_tv);
		business_area_tv = (TextView) rootView.findViewById(R.id.business_area_tv);
		clear_button = (ColorFilterAlphaImageView) rootView.findViewById(R.id.clear_button);
		share_container_ll = (LinearLayout) rootView.findViewById(R.id.share_container_ll);
		facebook_switch = (Switch) rootView.findViewById(R.id.facebook_switch);
		action_bar_textview_title = (TextView) rootView.findViewById(R.id.action_bar_textview_title);
        content_guideline_tv = (TextView) rootView.findViewById(R.id.content_guidline_tv);
        String string_to_find = getResources().getString(R.string.publish_guidelines);
        String title = getResources().getString(R.string.content_guidelines);
        // Makes the publish-guidelines phrase inside content_guideline_tv a clickable span. The
        // click opens SimpleWebviewActivity with the guidelines page, passing MainActivity.lang as
        // the language parameter.
        Utils.setTextLink(content_guideline_tv, act, string_to_find, title, new Utils.ClickSpanInterface() {
            @Override
            public void onClick() {
                Intent intent = new Intent(act, SimpleWebviewActivity.class);
                intent.putExtra("url", "https://www.review-site.example/guidelines?webview&lang=" + MainActivity.lang);
                intent.putExtra("action", "content_guidelines");
                startActivity(intent);
            }
        }, R.color.grey_3, true);
		friends_list_radio = (RadioButton) rootView.findViewById(R.id.friends_list_radio);
		who_can_see_radio_group = (RadioGroup) rootView.findViewById(R.id.who_can_see_radio_group);
		add_photo_title_tv.setVisibility(View.GONE);
        // getRevID is compared with equals, so it must not return null. Editing an existing review
        // therefore leaves the business fixed.
        select_business_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only allow biz for review if no rev id
                if(act.getRevID().equals(""))
                    act.selectBiz();

            }
        });
		
		clear_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the business in the activity first, then switches the card back to the
				// placeholder and hides the clear button itself.
				act.clearBiz();
				selected_businesse_container.setVisibility(View.GONE);
				select_business_placeholder.setVisibility(View.VISIBLE);
				clear_button.setVisibility(View.GONE);
			}
		});
		
		// Restores the business already held by the activity, for example when the view is
		// recreated. An empty name shows the placeholder instead of the card.
		String company = act.getcoName();
		String company_area = act.getArea();
		if (company.equals("")) {
			selected_businesse_container.setVisibility(View.GONE);
			clear_button.setVisibility(View.GONE);
			select_business_placeholder.setVisibility(View.VISIBLE);
		} else {
			selected_businesse_container.setVisibility(View.VISIBLE);
			clear_button.setVisibility(View.VISIBLE);
			select_business_placeholder.setVisibility(View.GONE);
			business_name_tv.setText(company);
			business_area_tv.setText(company_area);
		}
		// The area line is hidden whenever the area is empty, even when a name is shown.
		if (company_area.equals("")) {
			business_area_tv.setVisibility(View.GONE);
		} else {
			business_area_tv.setVisibility(View.VISIBLE);
		}
		
		action_bar_back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				act.onBackPressed();
			}
		});
		
		who_can_see_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked button's position in the group decides the mode: index 0 gives
				// normal, 1 gives anonymous, and 2 first takes the else branch and is then
				// overridden to none. The checkedId argument is not used, so reordering the
				// buttons in the layout changes each button's meaning.
				int checkedIndex = who_can_see_radio_group.indexOfChild(rootView.findViewById(who_can_see_radio_group.getCheckedRadioButtonId()));
				all_friends = "false";
				if (checkedIndex == 0) {
					post_type = "normal";
				} else {
					post_type = "anonymous";
				}
				if (checkedIndex == 2) {
					post_type = "none";
				}
			}
		});
		
		// if rev id hide share container and hide clear button
		if (!act.getRevID().equals("")) {
			share_container_ll.setVisibility(View.GONE);
			// This runs after the business block above may have shown the clear button, so an
			// edited review cannot have its business removed.
			clear_button.setVisibility(View.GONE);
		} else {
			share_container_ll.setVisibility(View.VISIBLE);
		}
		
		// Restores the earlier visibility choice. Because the listener is already registered,
		// check() updates post_type and all_friends through it. Anonymous with all_friends not
		// "true" and no selected friends falls back to none. A normal post keeps the layout's
		// default selection.
		if (act.getPostType().equals("anonymous")) {
			if(!act.getAllFriends().equals("true") && !act.getHasSelectedFriends()){
				who_can_see_radio_group.check(R.id.none_radio);
			} else {
				who_can_see_radio_group.check(R.id.friends_list_radio);
			}
		} else if (act.getPostType().equals("none")) {
			who_can_see_radio_group.check(R.id.none_radio);
		}
	
		// A click, not a check change, opens friend selection, so tapping the already-checked
		// friends option opens the picker again.
		friends_list_radio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				act.openSelectFriends();
			}
		});
		
		action_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the visibility and share settings in the activity before calling
				// postReview. The share flag is sent as the string "true" or "false".
				Utils.hideKeyboard(act);
				String shareOnFacebookTxt = "false";
				if(shareOnFacebook)
					shareOnFacebookTxt = "true";
				act.updatePhotosAnony(post_type, all_friends, post_friends, shareOnFacebookTxt);
				act.postReview();
			}
		});
		
		// The title depends on whether a review id exists. Any exception here is swallowed so the
		// view is still returned.
		try {
			if(act.getRevID().equals("")){
				action_bar_textview_title.setText(R.string.title_activity_post_review);
			} else{
				action_bar_textview_title.setText(R.string.title_activity_edit_review);
			}
		} catch (Exception e) {
		}
		facebook_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Turning the switch on starts a login asking for publish_actions, with results
				// routed through the activity's callback manager. Only onSuccess sets the flag;
				// cancel or error also turns the switch back off.
				if (facebook_switch.isChecked()) {
					LoginManager.getInstance().logInWithPublishPermissions(act, Arrays.asList("publish_actions"));
					LoginManager.getInstance().registerCallback(act.getCallbackmanager(), new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {
							shareOnFacebook = true;
						}
						@Override
						public void onCancel() {
							facebook_switch.setChecked(false);
							shareOnFacebook = false;
						}
						@Override
						public void onError(FacebookException exception) {
							facebook_switch.setChecked(false);
							shareOnFacebook = false;
						}
					});
				} else {
					// Turning the switch off only clears the flag; no logout is done.
					shareOnFacebook = false;
				}
			}
		});
		return rootView;
	}
	
	/**
	 * Shows the business card with the given name. The area line appears only for a non-null,
	 * non-empty area; for example, null or "" hides it.
	 */
	public void setCompany(String business_name, String business_area) {
		select_business_placeholder.setVisibility(View.GONE);
		clear_button.setVisibility(View.VISIBLE);
		selected_businesse_container.setVisibility(View.VISIBLE);
		business_name_tv.setText(business_name);
		if(business_area!=null){
			business_area_tv.setText(business_area);
			if(business_area.equals("")){
				business_area_tv.setVisibility(View.GONE);
			}else{
				business_area_tv.setVisibility(View.VISIBLE);
			}
		}else{
			business_area_tv.setVisibility(View.GONE);
		}

	}
	
	/**
	 * While posting, the spinner replaces the done button. showLoader(true) hides the button, so
	 * it cannot be tapped again until showLoader(false).
	 */
	public void showLoader(boolean show) {
		if (show) {
			action_button.setVisibility(View.GONE);
			actionbar_progress.setVisibility(View.VISIBLE);
		} else {
			action_button.setVisibility(View.VISIBLE);
			actionbar_progress.setVisibility(View.GONE);
		}
	}
}
