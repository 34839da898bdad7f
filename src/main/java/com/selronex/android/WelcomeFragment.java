/*
 * Displays one intro slide from the arguments WelcomeActivity sets: an image looked up by drawable
 * name, a title and a description. An id of 0 or any lookup failure leaves the image view
 * unchanged. An empty description hides its view but keeps its space, and Arabic mode rotates the
 * view to cancel the pager's mirroring. Arguments must be present, and description non-null.
 */
package com.selronex.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selronex.android.activity.MainActivity;

public class WelcomeFragment extends Fragment {
	private String image = "", title = "", description = "";
	private Activity act;
	private ImageView slide_image;
	private TextView slide_title_tv, slide_text_tv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_welcome_slide, null);

		if (MainActivity.lang.equals("ar")){
		
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				rootView.setRotationY(180);
			}
		}
		act = getActivity();

		image = getArguments().getString("image");
		title = getArguments().getString("title");
		description = getArguments().getString("description");
		slide_image = (ImageView) rootView.findViewById(R.id.slide_image);
		slide_title_tv = (TextView) rootView.findViewById(R.id.slide_title_tv);
		slide_text_tv = (TextView) rootView.findViewById(R.id.slide_text_tv);
		try {

			int image_id = Utils.getDrawableByName(image,
					act.getBaseContext());
			
			if (image_id != 0)
				slide_image.setImageResource(image_id);
		} catch (Exception e) {

		}
			
		slide_title_tv.setText(title);
		if (!description.equals("")) {
			slide_text_tv.setVisibility(View.VISIBLE);
			slide_text_tv.setText(description);
		} else {

			slide_text_tv.setVisibility(View.INVISIBLE);
		}
		return rootView;
	}

}
