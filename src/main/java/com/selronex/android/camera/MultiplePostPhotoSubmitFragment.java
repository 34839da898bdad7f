/*
 * Fragment for the final submit screen when posting several photos from its host,
 * MultiplePostPhotoActivity. It shows the photo count and the chosen business, and lets the user
 * pick or clear a business, choose who can see the post, and opt into Facebook sharing. The
 * audience and sharing choices live in the fields post_type, all_friends, post_friends and
 * shareOnFacebook until the post button is pressed. That button turns the choices into strings,
 * passes them to the activity, and then starts the post. setCompany changes views built in
 * onCreateView, so it works only after onCreateView has run.
 */
package com.selronex.android.camera;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selronex.android.R;
import com.selronex.android.SimpleWebviewActivity;
import com.selronex.android.Utils;
import com.selronex.android.activity.MainActivity;
import com.selronex.ui.colorfilter.ColorFilterAlphaImageView;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Locale;

public class MultiplePostPhotoSubmitFragment extends Fragment {

    private View v;
    private MultiplePostPhotoActivity act;
    private Button action_button;
    private TextView add_photo_title_tv;
    private RelativeLayout select_business_button;
    private LinearLayout selected_businesse_container;
    private TextView select_business_placeholder;
    private ColorFilterAlphaImageView clear_button;
    private TextView business_name_tv;
    private TextView business_area_tv;
    private LinearLayout share_container_ll;
    private Switch facebook_switch;
    private TextView action_bar_textview_title;
    /**
     * Becomes true only after a Facebook login with publish permission succeeds; checking the
     * switch alone does not set it.
     */
    private boolean shareOnFacebook = false;
    private RadioGroup who_can_see_radio_group;
    /**
     * One of "normal", "anonymous" or "none", set by the audience radio group from the checked
     * button's position.
     */
    private String post_type = "normal";
    private String post_friends = "";
    /**
     * Kept as the text "true" or "false" because it is passed to the activity as a string.
     */
    private String all_friends = "false";
    private TextView content_guideline_tv;
    private RadioButton friends_list_radio;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, the root's layout_ attributes from the XML produce no LayoutParams.
        v = inflater.inflate(R.layout.activity_post_multiple_photo_submit, null);
        // The cast fails if another activity hosts this fragment, and every listener below uses
        // act.
        act = (MultiplePostPhotoActivity) getActivity();

        ImageView nav_logo = (ImageView) v.findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);

        ImageView action_bar_button_back = (ImageView) v.findViewById(R.id.action_bar_button_back);

        action_button = (Button) v.findViewById(R.id.action_button_warp);
        action_button.setVisibility(View.VISIBLE);

        // clear any compound drawables on the action button
        action_button.setCompoundDrawablesWithIntrinsicBounds (0,0,0,0);
        // The label is upper-cased using the device's default locale.
        action_button.setText(getResources().getString(R.string.post).toUpperCase(Locale.getDefault()));

        add_photo_title_tv = (TextView) v.findViewById(R.id.add_photo_title_tv);

        select_business_button = (RelativeLayout) v.findViewById(R.id.select_business_button);
        selected_businesse_container = (LinearLayout) v.findViewById(R.id.selected_businesse_container);
        select_business_placeholder = (TextView) v.findViewById(R.id.select_business_placeholder);
        business_name_tv = (TextView) v.findViewById(R.id.business_name_tv);
        business_area_tv = (TextView) v.findViewById(R.id.business_area_tv);
        clear_button = (ColorFilterAlphaImageView) v.findViewById(R.id.clear_button);

        share_container_ll = (LinearLayout) v.findViewById(R.id.share_container_ll);
        facebook_switch = (Switch) v.findViewById(R.id.facebook_switch);

        action_bar_textview_title = (TextView) v.findViewById(R.id.action_bar_textview_title);

        friends_list_radio = (RadioButton) v.findViewById(R.id.friends_list_radio);
        who_can_see_radio_group = (RadioGroup) v.findViewById(R.id.who_can_see_radio_group);

        // The photo count from the activity is filled into the string resource's format argument.
        String add_photo_title = act.getResources().getString(R.string.post_photo_total_x_text, String.valueOf(act.getTotalPhotos()));
        add_photo_title_tv.setText(add_photo_title);

        content_guideline_tv = (TextView) v.findViewById(R.id.content_guidline_tv);
        String footer_text = getResources().getString(R.string.publish_guidelines);
        String content_guideline_text = getResources().getString(R.string.content_guidelines);
        // The guidelines phrase inside the footer text becomes a link that opens
        // SimpleWebviewActivity.
        Utils.setTextLink(content_guideline_tv, act, footer_text, content_guideline_text, new Utils.ClickSpanInterface(){
            @Override
            public void onClick() {
                // show webview from url parameter
                Intent intent_1 = new Intent(act, SimpleWebviewActivity.class);
                // The page language comes from MainActivity.lang at the time of the click.
                intent_1.putExtra("url", "https://app.example/guidelines?webview&lang=" + MainActivity.lang);
                intent_1.putExtra("action", "content_guidelines");
                startActivity(intent_1);
            }
        }, R.color.grey_3, true);

        select_business_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.selectBiz();
            }
        });

        clear_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity drops the selection, and the views go back to the same state as an
                // empty name at startup.
                act.clearBiz();

                selected_businesse_container.setVisibility(View.GONE);
                select_business_placeholder.setVisibility(View.VISIBLE);
                clear_button.setVisibility(View.GONE);
            }
        });

        String coName = act.getcoName();
        String area = act.getArea();

        // An empty name means no business is chosen, so only the placeholder is shown.
        if (coName.equals("")) {
            selected_businesse_container.setVisibility(View.GONE);
            clear_button.setVisibility(View.GONE);
            select_business_placeholder.setVisibility(View.VISIBLE);
        }else {
            selected_businesse_container.setVisibility(View.VISIBLE);
            clear_button.setVisibility(View.VISIBLE);
            select_business_placeholder.setVisibility(View.GONE);

            business_name_tv.setText(coName);
            business_area_tv.setText(area);
        }

        // Visibility of the area line is decided apart from the name, so an empty area stays
        // hidden even when a name is shown.
        if (area.equals("")) {
            business_area_tv.setVisibility(View.GONE);
        }else {
            business_area_tv.setVisibility(View.VISIBLE);
        }

        action_bar_button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.onBackPressed();
            }
        });

        who_can_see_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The mode comes from the checked button's position among the group's children,
                // not from its id, so reordering the layout changes the meaning. For example, 0
                // gives "normal", 1 gives "anonymous", and 2 first gives "anonymous" and is then
                // overwritten with "none".
                int pos = who_can_see_radio_group.indexOfChild(v.findViewById(who_can_see_radio_group.getCheckedRadioButtonId()));

                // Cleared on every change and worked out again on submit from act.users.
                all_friends = "false";

                if (pos == 0){
                    post_type = "normal";
                } else {
                    post_type = "anonymous";
                }

                if (pos == 2){
                    post_type = "none";
                }
            }
        });

        friends_list_radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click also checks this button, so the group's change listener runs as well.
                act.openSelectFriends();
            }
        });


        action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.hideKeyboard(act);

                // A first entry of "all_friends" in act.users marks the whole friend list. For
                // example, ["all_friends"] with "anonymous" gives all_friends "true" and
                // post_friends "". ["a","b"] gives post_friends "a,b". An empty list with
                // "anonymous" gives all_friends "true".
                if (act.users.size() > 0) {
                    if (post_type.equals("anonymous")) {
                        all_friends = "false";
                        if (act.users.get(0).equals("all_friends")) {
                            all_friends = "true";
                        }
                    }

                    if (!act.users.get(0).equals("all_friends")) {
                        post_friends = TextUtils.join(",", act.users);
                    } else {
                        post_friends = "";
                    }
                }else {
                    if (post_type.equals("anonymous")) {
                        all_friends = "true";
                    }
                    post_friends = "";
                }

                String facebook_share = (shareOnFacebook) ? "true" : "false";

                // The choices are handed to the activity first, and then postPhotos starts the
                // upload.
                act.updatePhotosAnony(post_type, all_friends, post_friends, facebook_share);

                // submit post here
                act.postPhotos();
            }
        });


        // set title
        action_bar_textview_title.setText(R.string.title_activity_post_photo);

        share_container_ll.setVisibility(View.VISIBLE);

        facebook_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (facebook_switch.isChecked()) {
                    // Turning the switch on asks for publish permission, and the callback on the
                    // activity's callback manager records the outcome.
                    LoginManager.getInstance().logInWithPublishPermissions(act, Arrays.asList("publish_actions"));

                    LoginManager.getInstance().registerCallback(act.callbackmanager,
                            new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    shareOnFacebook = true;
                                }

                                @Override
                                public void onCancel() {
                                    // if cancel, set Status to false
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
                    // deny share on fb
                    shareOnFacebook = false;
                }
            }
        });

        return v;
    }

    /**
     * The business chosen by the activity is shown in place of the placeholder. A null area
     * empties the text but keeps the area line's current visibility, while an empty area hides it.
     */
    public void setCompany(String coName, String area) {

        select_business_placeholder.setVisibility(View.GONE);
        clear_button.setVisibility(View.VISIBLE);

        selected_businesse_container.setVisibility(View.VISIBLE);
        business_name_tv.setText(coName);

        if (area != null) {
            business_area_tv.setText(area);

            if (area.equals("")) {
                business_area_tv.setVisibility(View.GONE);
            } else {
                business_area_tv.setVisibility(View.VISIBLE);
            }
        }else{
            business_area_tv.setText("");
        }

    }
}
