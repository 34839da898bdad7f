/*
 * Loads the member's existing review of one company from the server, fills the company header and
 * review form with it, and checks the rating and text before passing them to the host
 * PostReviewActivity for submission. onCreateView reads the company and review ids from the
 * activity, wires the views, then starts DownloadJSON, or shows the reload button when offline.
 * DownloadJSON writes the response into this fragment's fields in the background, and
 * onPostExecute then reveals the form, picks add or edit mode, and restores rating, text and
 * privacy settings. The Next button copies the collected state back to the activity and opens the
 * submit step. didChangeReview compares the current text with the loaded text.
 */
package com.selronex.android;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostReviewFragment extends Fragment {

	private EditText review;
	private HashMap<String, String> resultp;
	private Button action_button;
	private ImageView coImage;
	private LinearLayout review_container_ll;
	private ProgressBar actionbar_progress;
	private TextView action_bar_textview_title;
	private Button action_button_reload;
	private TextView tv_coName, comp_area, rating_hint;
	private RadioGroup rating_rg;
	private PostReviewActivity act;
	private RelativeLayout comp_header;
	private String comp_id = "";
	private String uniqID = "";
	private String coName = "", area = "";
	private String comp_image = "";
	private HttpClient httpclient;
	private HttpPost httppost;
	private List<NameValuePair> nameValuePairs;
	/**
	 * action is set to "add_review" or "edit_review" only after a successful load and stays empty
	 * until then; review_text, rating_value and revid are overwritten from the response.
	 */
	private String action = "", review_text = "", rating_value = "", revid = "";
	/**
	 * Zero-based position of the checked rating button, so 0 to 4 with five buttons; -1 means no
	 * rating chosen, and the Next button refuses to continue in that case.
	 */
	private int index = -1;
	/**
	 * Hint labels looked up by index; onCreateView replaces the first five from string resources
	 * and leaves the sixth as it is.
	 */
	private String[] rating_text = { "Methinks not", "I've experienced better",
			"OK", "I'm a fan", "excellent!", "" };
	/**
	 * Privacy settings passed to updatePhotosAnony; they keep these defaults unless an edited
	 * review's private_post value changes them.
	 */
	private String post_type = "normal", post_friends = "",
			all_friends = "false";
	private int position = -1;
	String TAG=PostReviewFragment.class.getSimpleName();

	/**
	 * Friend ids from the response's selected_friends array; each load clears and refills the
	 * list, and the Next button hands it to the activity.
	 */
	private ArrayList<String> users=new ArrayList<String>();

	/**
	 * Text of the review as loaded for editing; it stays empty for a new review, so
	 * didChangeReview then treats any non-blank text as a change.
	 */
	private String org_review="";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view  = inflater.inflate(R.layout.activity_post_review_header,
				null);
		// The host must be a PostReviewActivity, or this cast throws a ClassCastException.
		act = (PostReviewActivity) getActivity();
		rating_text[0] = getResources().getString(R.string.rating_1_text);
		rating_text[1] = getResources().getString(R.string.rating_2_text);
		rating_text[2] = getResources().getString(R.string.rating_3_text);;
		rating_text[3] = getResources().getString(R.string.rating_4_text);;
		rating_text[4] = getResources().getString(R.string.rating_5_text);;
		review_container_ll = (LinearLayout) view.findViewById(R.id.review_container_ll);
		// The form stays hidden until the review info has loaded successfully.
		review_container_ll.setVisibility(View.GONE);
		ImageView actionbar_back_btn = (ImageView) view
				.findViewById(R.id.action_bar_button_back);
		actionbar_back_btn.setImageResource(R.drawable.nav_cancel);

		ImageView nav_logo = (ImageView) view.findViewById(R.id.nav_logo);
		nav_logo.setVisibility(View.GONE);

		action_bar_textview_title = (TextView) view
				.findViewById(R.id.action_bar_textview_title);

		action_button = (Button) view.findViewById(R.id.action_button_warp);
		// Next stays hidden until a load succeeds, so the form can't be submitted before add or
		// edit mode is known.
		action_button.setVisibility(View.GONE);
		action_button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		action_button.setText(getResources().getString(R.string.next)
				.toUpperCase(Locale.getDefault()));

		actionbar_progress = (ProgressBar) view		.findViewById(R.id.actionbar_progress);
		actionbar_progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white),
				android.graphics.PorterDuff.Mode.SRC_IN);
		actionbar_progress.setVisibility(View.VISIBLE);

		action_button_reload = (Button) view.findViewById(R.id.actionbar_button);
		action_button_reload.setVisibility(View.GONE);
		action_button_reload.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.nav_reload, 0, 0, 0);

		comp_header = (RelativeLayout) view.findViewById(R.id.comp_header);

		actionbar_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				act.onBackPressed();
			}
		});

		action_bar_textview_title.setText("");

		// These ids come from the host activity; comp_id is the one sent as "cd" in the load
		// request.
		comp_id = act.getCompID();
		uniqID = act.getCompUID();
		coName = act.getcoName();
		revid = act.getRevID();

		tv_coName = (TextView) view.findViewById(R.id.comp_name);
		coImage = (ImageView) view.findViewById(R.id.coImage);
		rating_hint = (TextView) view.findViewById(R.id.rating_hint);

		tv_coName.setText(coName);
		comp_area = (TextView) view.findViewById(R.id.comp_area);

		review = (EditText) view.findViewById(R.id.review);

		rating_rg = (RadioGroup) view.findViewById(R.id.rating_rg);
		review.requestFocus();

		rating_rg
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Position of the checked button in the group picks the hint text
						index = rating_rg.indexOfChild(view
								.findViewById(rating_rg
										.getCheckedRadioButtonId()));

						System.out.println("index: " + index);
						// The same index is later passed to setRating, so the rating handed on is
						// zero-based and follows the button order in the group.
						rating_hint.setText(rating_text[index]);
					}
				});

		action_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 // Checks run in order: a rating must be chosen, then the trimmed text must be
				 // non-empty, then at least 140 characters. Blank text shows please_write_review,
				 // and 139 trimmed characters show review_min_char.
				 if (index == -1) {
					Toast toast = Toast.makeText(act, getResources()
							.getString(R.string.please_choose_rating),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 51);
					toast.show();
				} else if (review.getText().toString().trim().length() == 0) {
					Toast toast = Toast.makeText(act, getResources()
							.getString(R.string.please_write_review),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 51);
					toast.show();
				} else if (review.getText().toString().trim().length() < 140) {
					Toast toast = Toast.makeText(act, getResources()
							.getString(R.string.review_min_char),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 51);
					toast.show();
				} else {
					Utils.hideKeyboard(act);
					review.clearFocus();
					act.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					// State is copied to the activity only when the connection check passes;
					// otherwise only the no-network toast appears.
					if (Utils.checkInternetConnection(act)) {
						act.setRating(index);
						act.setReview(review.getText().toString().trim());
						act.updatePhotosAnony(post_type, all_friends,
								post_friends, "false");
						
						act.setUsers(users);
						act.setRevID(revid);
						act.setAction(action);
						// Name and area from the load are pushed only when getDidSelectBiz is
						// false, so a business already chosen in the activity keeps its values.
						if (!act.getDidSelectBiz()) {
							act.setArea(area);
							act.setcoName(coName);
						}
						// Called after all the setters so that the submit step sees the rating,
						// text, privacy and action set above.
						act.openSubmitFragment();
					} else {
						Toast.makeText(act, R.string.no_network,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Repeats the initial load after a failure or offline start, hiding Next again until it
		// succeeds.
		action_button_reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.checkInternetConnection(act)) {
					action_button_reload.setVisibility(View.GONE);
					actionbar_progress.setVisibility(View.VISIBLE);
					action_button.setVisibility(View.GONE);
					new DownloadJSON().execute();
				} else {
					actionbar_progress.setVisibility(View.GONE);
					action_button_reload.setVisibility(View.VISIBLE);
					Toast.makeText(act, R.string.no_network,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		comp_header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// comp_image is still empty until a load has succeeded.
				Intent myIntent = new Intent(act, CompanyActivity.class);
				myIntent.putExtra("uniqid", uniqID);
				myIntent.putExtra("comp_id", comp_id);
				myIntent.putExtra("coName", coName);
				myIntent.putExtra("image", comp_image);
				startActivity(myIntent);
			}
		});

		// The initial load runs as soon as the view is built; without a connection only the reload
		// button is offered.
		if (Utils.checkInternetConnection(act)) {
			actionbar_progress.setVisibility(View.VISIBLE);
			action_button.setVisibility(View.GONE);
			new DownloadJSON().execute();
		} else {
			action_button_reload.setVisibility(View.VISIBLE);
			actionbar_progress.setVisibility(View.GONE);
			Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
		}

		return view;
	}

	
	
	/**
	 * Maps "1" to "5" onto the matching radio ids; any other value leaves the group unchanged.
	 * Checking a button also fires the change listener, which updates index and the hint.
	 */
	private void SetSelectedRating(String rating_value2) {
		
		if (rating_value2.equals("1")) {
			rating_rg.check(R.id.rate_1);
		}
		else if (rating_value2.equals("2")) {
			rating_rg.check(R.id.rate_2);
		}
		else if (rating_value2.equals("3")) {
			rating_rg.check(R.id.rate_3);
		}

		else if (rating_value2.equals("4")) {
			rating_rg.check(R.id.rate_4);
		}

		else if (rating_value2.equals("5")) {
			rating_rg.check(R.id.rate_5);
		}

}



	/**
	 * The task's result list is always returned empty; the data reaches onPostExecute through the
	 * fragment's fields and the success flag.
	 */
	private class DownloadJSON extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		private boolean success = false;
		private String private_post,private_friends;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... params) {
			ArrayList<HashMap<String, String>> HashMapArray = new ArrayList<HashMap<String, String>>();
			try {

				// The body is a form-encoded string of action, key, member id and company id, each
				// URL-encoded as UTF-8.
				String postReceiverUrl = PhotoFragment.ENDPOINT_APP + "review_action.php";

				String USER = PhotoFragment.ACTION + "="
						+ URLEncoder.encode("getReviewInfo", "UTF-8");
				USER += "&k="
						+ URLEncoder.encode(MainActivity.key, "UTF-8");
				USER += "&" + PhotoFragment.MYMEMBERID + "="
						+ URLEncoder.encode(MainActivity.member_id, "UTF-8");
				USER += "&cd="
						+ URLEncoder.encode(comp_id, "UTF-8");

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
					JSONObject jsonresponsep = JSONFunctions1
							.getJSONfromURL(postReceiverUrl, USER);
					// Fields are assigned as they are read, so if a later key is missing, the
					// earlier fields already hold new values while success stays false.
					uniqID = jsonresponsep.getString("uniqID");
					coName = jsonresponsep.getString("coName");
					area = jsonresponsep.getString("location");
					comp_image = jsonresponsep.getString("comp_image");
					revid = jsonresponsep.getString("revid");
					review_text = jsonresponsep.getString("review");
					rating_value = jsonresponsep.getString("review_rating");
					private_post = jsonresponsep.getString("private_post");
					private_friends = jsonresponsep.getString("private_friends");
					JSONArray usersJSON = jsonresponsep.getJSONArray("selected_friends");
					
					// The friend list is cleared only after every scalar field parsed, so a
					// failure above leaves the previous list intact.
					users.clear();
					for (int i = 0; i < usersJSON.length(); i++) {
						users.add(usersJSON.get(i).toString());
					} 

					if (jsonresponsep != null) {
						// A load counts as successful only if the response has a revid key and its
						// status is "success".
						if (jsonresponsep.has("revid") && jsonresponsep.getString("status").equals("success"))
						{

							success = true;
						}

					}
			} catch (Exception e) {
				// Any exception, including a missing key or a network error, is logged and leaves
				// success false, so onPostExecute shows the reload button.
				Log.e(TAG, " Exception : "
						+ e.getMessage());
			}
			return HashMapArray;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			try {
				if (success) {
					
						
						action_button_reload.setVisibility(View.GONE);
						review_container_ll.setVisibility(View.VISIBLE);
						actionbar_progress.setVisibility(View.GONE);
						action_button.setVisibility(View.VISIBLE);

						comp_area.setText(area);
						tv_coName.setText(coName);

						ImageLoader.getInstance().displayImage(comp_image, coImage,
								MainActivity.options);

						

						// It is a new review only when both revid and the text are empty; any
						// existing id or text switches to edit mode.
						if (revid.equals("") && review_text.equals("")) {
							action = "add_review";
							action_bar_textview_title
									.setText(R.string.title_activity_post_review);
						} else {
							action = "edit_review";
							action_bar_textview_title
									.setText(R.string.title_activity_edit_review);
							SetSelectedRating(rating_value);
							// Converts the one-based server rating to the zero-based index: "4"
							// gives 3, and "0" gives -1, which is raised to 0. A non-numeric value
							// throws and falls into the catch below.
							index = Integer.valueOf(rating_value) - 1;
							if (index < 0) {
								index = 0;
							}
							review.setText(review_text);
							rating_hint.setText(rating_text[index]);
							// The baseline for didChangeReview is the text exactly as loaded,
							// without trimming.
							org_review=review_text;
							String private_review = private_post;
							String private_review_option = private_friends;

							// private_post "1" becomes "anonymous" when private_friends is "true"
							// and "none" otherwise. "2" is anonymous to all friends. Any other value keeps
							// the defaults, "normal" and "false".
							if (private_review.equals("1")) {

								post_type = "anonymous";
								if (!private_review_option.equals("true")) {
									post_type = "none";
								}
							} else if (private_review.equals("2")) {
								post_type = "anonymous";
								all_friends = "true";
							}
						}
					
				} else {
					// On failure the form stays hidden and only reload is offered.
					action_button_reload.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				action_button_reload.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Compares the trimmed current text with org_review as stored; for a new review any non-blank
	 * text returns true.
	 */
	public boolean didChangeReview ()
	{
		
		return !review.getText().toString().trim().equals(org_review);
	}
	
}
