/*
 * Lets a user sign in with email and password, start registration from a typed email or a Facebook
 * profile, request a password reset, or leave without signing in. onCreate wires each button and
 * keyboard action to one of these paths and switches between the login and sign-up panels by
 * toggling their visibility. A password login runs onLoginClicked then login, which reads an
 * optional location, waits for the Firebase instance ID token, sends the credentials, and on a
 * "valid" status stores the returned profile in the "userIDS" preferences, copies it into
 * MainActivity's static fields, broadcasts "user-login" and finishes. Both registration paths pass
 * the same set of extras to EditProfileActivity, and a local "user-signup" broadcast closes this
 * screen.
 */
package com.selronex.android;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {
	int serverResponseCode = 0;
	private TextView forgot_password_link, skip_login_tv, signup_tab_button,
			login_tab_button, get_biz_app;
	private LinearLayout fragment_login, fragment_signup_tab;
	/**
	 * Shown while a login request is in flight, with login_button hidden at the same time; both
	 * login callbacks restore them, while the password reset request leaves them alone.
	 */
	public ProgressBar porgress;
	private EditText et, pass, signup_email_tab;
	/**
	 * Filled by onLoginClicked only to test for empty input; login reads the text fields again
	 * when it builds the request.
	 */
	private String email;
	/**
	 * Set from the Facebook Graph reply just before they are passed as extras to
	 * EditProfileActivity.
	 */
	private String password, facebook_email, facebook_fname, facebook_lname,
			facebook_user_id, facebook_img_link, facebook_username;
	/**
	 * Created at the start of login and set back to null once the coordinates are read, so it is
	 * held only for that one step.
	 */
	private GPSTracker gps;
	/**
	 * Both stay 0 until a location is read; login treats 0 as "no location", so a value of exactly
	 * 0 in either coordinate keeps both out of the request.
	 */
	private double user_latitude, user_longitude;

	private ImageView login_button, sign_button;
	/**
	 * Created in onCreate before any Facebook login starts; onActivityResult forwards results to
	 * it, which is how the FacebookCallback registered in onFblogin gets called.
	 */
	private CallbackManager callbackmanager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialised before the callback manager is created and before any LoginManager call uses
		// the SDK.
		FacebookSdk.sdkInitialize(getApplicationContext());

		callbackmanager = CallbackManager.Factory.create();

		// Android only accepts window features requested before content is added, so this has to
		// come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		Button fb_button = (Button) findViewById(R.id.authButton);
		fb_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFblogin();
			}
		});

		get_biz_app = (TextView) findViewById(R.id.get_biz_app);
		get_biz_app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Tries the Play Store app through the market scheme first; if no activity can
				// handle it, ActivityNotFoundException is thrown and the same listing is opened as
				// a web page instead.
				try {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.selronex.biz.android")));
				} catch (android.content.ActivityNotFoundException anfe) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=com.selronex.biz.android")));
				}
			}
		});

		porgress = (ProgressBar) findViewById(R.id.progress);

		signup_tab_button = (TextView) findViewById(R.id.signup_tab_button);
		login_tab_button = (TextView) findViewById(R.id.login_tab_button);
		login_button = (ImageView) findViewById(R.id.login_button);
		sign_button = (ImageView) findViewById(R.id.signup_button_tab);
		signup_email_tab = (EditText) findViewById(R.id.signup_email_tab);

		et = (EditText) findViewById(R.id.username);
		pass = (EditText) findViewById(R.id.password);
		skip_login_tv = (TextView) findViewById(R.id.skip_login_tv);

		// A first-time guest also gets WelcomeActivity on top of this screen, a different skip
		// label, and the sign-up panel opened further down.
		if (getIntent().hasExtra("first_time_guest")) {
			startActivity(new Intent(this, WelcomeActivity.class));
			skip_login_tv.setText(R.string.i_will_sign_later);
		} else {
			skip_login_tv.setText(R.string.not_now);
		}
		forgot_password_link = (TextView) findViewById(R.id.forgot_password_link);
		fragment_login = (LinearLayout) findViewById(R.id.fragment_login);
		fragment_signup_tab = (LinearLayout) findViewById(R.id.fragment_signup_tab);
		// change font for the tab buttons in login screen
		Typeface font = Typeface.createFromAsset(getAssets(),
				"FreigSanProSem.otf");
		signup_tab_button.setTypeface(font);
		login_tab_button.setTypeface(font);
		// if you do not want to log in/sign up
		skip_login_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		forgot_password_link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ForgotPasswordAlert();

			}
		});

		// Registration by email alone: every other profile extra is an empty string and gender is
		// "-", the same keys the Facebook path sends, so EditProfileActivity always gets the full
		// set. The email is trimmed but not validated here.
		sign_button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent next = new Intent(LoginActivity.this,
						EditProfileActivity.class);

				next.putExtra("source", "register");

				next.putExtra("email", signup_email_tab.getText().toString()
						.trim());
				next.putExtra("image", "");
				next.putExtra("fname", "");
				next.putExtra("lname", "");
				next.putExtra("username", "");
				next.putExtra("mobile", "");
				next.putExtra("gender", "-");
				next.putExtra("facebook_user_id", "");

				startActivity(next);
			}
		});

		// Pressing Done on the keyboard does the same as the sign-up button; returning true
		// consumes that action, while any other action returns false so the default handling still
		// applies.
		signup_email_tab
				.setOnEditorActionListener(new EditText.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							Intent next = new Intent(LoginActivity.this,
									EditProfileActivity.class);

							next.putExtra("source", "register");

							next.putExtra("email", signup_email_tab.getText()
									.toString().trim());
							next.putExtra("image", "");
							next.putExtra("fname", "");
							next.putExtra("lname", "");
							next.putExtra("username", "");
							next.putExtra("mobile", "");
							next.putExtra("gender", "-");
							next.putExtra("facebook_user_id", "");

							startActivity(next);
							handled = true;
						}
						return handled;
					}
				});

		// Marks the sign-up tab as active: the login tab gets a white background and blue text,
		// the clicked tab gets grey text and the arrow drawable, and the sign-up panel replaces
		// the login panel.
		signup_tab_button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {

				hideKeyboard();
				// update text color and background color
				login_tab_button.setBackgroundColor(getResources().getColor(
						R.color.white));
				login_tab_button.setTextColor(getResources().getColor(
						R.color.accent_blue_6));
				signup_tab_button.setTextColor(getResources().getColor(
						R.color.grey_5));

				// view is the clicked tab, so the arrow drawable replaces its current background.
				view.setBackgroundResource(R.drawable.login_top_arrow);

				fragment_login.setVisibility(View.GONE);
				fragment_signup_tab.setVisibility(View.VISIBLE);
			}
		});

		// Mirror image of the sign-up tab handler, making the login tab active and showing the
		// login panel.
		login_tab_button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();
				// update text color and background color
				signup_tab_button.setBackgroundColor(getResources().getColor(
						R.color.white));
				signup_tab_button.setTextColor(getResources().getColor(
						R.color.accent_blue_6));
				login_tab_button.setTextColor(getResources().getColor(
						R.color.grey_5));

				view.setBackgroundResource(R.drawable.login_top_arrow);

				fragment_login.setVisibility(View.VISIBLE);
				fragment_signup_tab.setVisibility(View.GONE);
			}
		});

		login_button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				onLoginClicked();
			}
		});

		// Done on the password keyboard runs the same path as tapping the login button.
		pass.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onLoginClicked();
					handled = true;
				}
				return handled;
			}
		});

		// open the sign up tab when coming as a guest or when asked for it
		if (getIntent().hasExtra("first_time_guest")
				|| getIntent().hasExtra("signup_tab")) {
			hideKeyboard();
			// update text color and background color
			login_tab_button.setBackgroundColor(getResources().getColor(
					R.color.white));
			login_tab_button.setTextColor(getResources().getColor(
					R.color.accent_blue_6));
			signup_tab_button.setTextColor(getResources().getColor(
					R.color.grey_5));

			signup_tab_button
					.setBackgroundResource(R.drawable.login_top_arrow);

			fragment_login.setVisibility(View.GONE);
			fragment_signup_tab.setVisibility(View.VISIBLE);

		}

		// Paired with the unregister in onDestroy; the receiver field is initialised when the
		// instance is built, so it is already non-null here.
		LocalBroadcastManager.getInstance(this).registerReceiver(signupBroad,
				new IntentFilter("user-signup"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signupBroad);
	}

	/**
	 * Closes this screen on any local "user-signup" broadcast, whatever sends it.
	 */
	private BroadcastReceiver signupBroad = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/*
	 * Login
	 */

	private void onLoginClicked() {

		// Both values are trimmed first, so input of only spaces counts as empty; for example "  "
		// becomes "" and shows the prompt instead of a request.
		email = et.getText().toString().trim();
		password = pass.getText().toString().trim();
		if (email.equals("") || password.equals("")) {
			Toast.makeText(this,
					getResources().getString(R.string.enter_email_and_password_to_login),
					Toast.LENGTH_SHORT).show();
		} else {
			// The progress bar is shown and the button hidden before login runs, so the button
			// can't be tapped again until a request callback puts it back.
			if (Utils.checkInternetConnection(this)) {
				porgress.setVisibility(View.VISIBLE);
				login_button.setVisibility(View.INVISIBLE);
				login();
			} else {
				Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/*
	 * Facebook login
	 */

	private void onFblogin() {
		// Asks for the email and public_profile permissions; the outcome comes back through
		// onActivityResult into callbackmanager, which calls the callback registered just below.
		LoginManager.getInstance().logInWithReadPermissions(this,
				Arrays.asList("email", "public_profile"));

		LoginManager.getInstance().registerCallback(callbackmanager,
				new FacebookCallback<LoginResult>() {

					@Override
					public void onSuccess(final LoginResult loginResult) {
						final Bundle params = new Bundle();
						// Limits the Graph /me reply to these fields; the picture field asks for
						// an image about 400 by 400 and arrives as picture.data with url and
						// is_silhouette inside.
						params.putString("fields",
								"id,first_name,last_name,email,picture.width(400).height(400)");

						GraphRequest request = GraphRequest
								.newMeRequest(
										loginResult.getAccessToken(),
										new GraphRequest.GraphJSONObjectCallback() {
											@Override
											public void onCompleted(
													JSONObject object,
													GraphResponse response) {
												// When the Graph request fails nothing is shown and
												// no screen opens.
												if (response.getError() == null) {

													// get information of user
													// from facebook and store
													// them in variables
													try {

														// get user image
														JSONObject picture = object
																.getJSONObject("picture");
														JSONObject data = picture
																.getJSONObject("data");
														String imageurl = data
																.getString(
																		"url")
																.toString();

														// JSONObject.getString turns the boolean into the
														// text "true" or "false", which is why it is
														// compared as a string.
														String is_silhouette = data
																.getString(
																		"is_silhouette")
																.toString();
														facebook_img_link = imageurl;
														// A default silhouette picture is replaced by an
														// empty string, the same image value the email
														// sign-up path sends.
														if (is_silhouette
																.equals("true")) {
															facebook_img_link = "";
														}
														facebook_fname = object
																.getString("first_name");
														facebook_lname = object
																.getString("last_name");
														// getString throws JSONException when the reply has
														// no email, for example when the permission was
														// declined; the catch below then skips opening the
														// profile screen.
														facebook_email = object
																.getString("email");
														facebook_user_id = object
																.getString("id");

														// Same extras as the email sign-up path, now filled
														// from the Facebook profile.
														Intent intent = new Intent(
																LoginActivity.this,
																EditProfileActivity.class);

														intent.putExtra(
																"source",
																"register");

														intent.putExtra(
																"email",
																facebook_email);
														intent.putExtra(
																"fname",
																facebook_fname);
														intent.putExtra(
																"lname",
																facebook_lname);
														intent.putExtra(
																"username",
																facebook_username);
														intent.putExtra(
																"image",
																facebook_img_link);
														intent.putExtra(
																"mobile", "");
														intent.putExtra(
																"gender", "-");
														intent.putExtra(
																"facebook_user_id",
																facebook_user_id);

														startActivity(intent);

													} catch (JSONException e) {
														e.printStackTrace();
													}

												}

											}
										});
						request.setParameters(params);
						request.executeAsync();
					}

					@Override
					public void onCancel() {
						Log.d("TAG_CANCEL", "On cancel");
					}

					@Override
					public void onError(FacebookException error) {
						Log.d("TAG_ERROR", error.toString());

					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Results that carry no Intent are not forwarded to the Facebook callback manager.
		if (data != null) {
			callbackmanager.onActivityResult(requestCode, resultCode, data);

		}

	}

	/**
	 * Builds a dialog with one email field; OK validates the address and checks connectivity
	 * before calling ResetPassword, and every failure is a toast.
	 */
	private void ForgotPasswordAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this,R.style.MyDialogTheme);
		alert.setTitle(getResources().getString(R.string.reset_password)
				.toUpperCase(Locale.ENGLISH));
		alert.setMessage(getResources().getString(R.string.reset_password_message));

		// Set an EditText view to get user input
		LinearLayout ll = new LinearLayout(LoginActivity.this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		final EditText input = new EditText(LoginActivity.this);
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// setPadding takes pixels, so these sizes are not scaled by screen density.
		ll.setPadding(10, 20, 10, 20);
		input.setHint(getResources().getString(R.string.email));
		ll.addView(input);
		alert.setView(ll);

		alert.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					// The dialog closes when either button is pressed, so after an invalid email
					// the user has to open it again.
					public void onClick(DialogInterface dialog, int whichButton) {
						Utils.hideKeyboard(LoginActivity.this);
						String email = input.getText().toString().trim();
						if (Utils.isEmailValid(email)) {
							// reset password if email is valid
							if (Utils.checkInternetConnection(LoginActivity.this)) {
								ResetPassword(email);
							} else {
								Toast.makeText(LoginActivity.this,
										R.string.no_network, Toast.LENGTH_SHORT)
										.show();
							}

						} else {
							Toast.makeText(
									LoginActivity.this,
									getResources()
											.getString(R.string.enter_valid_email),
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		alert.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Utils.hideKeyboard(LoginActivity.this);
						// Canceled.
					}
				});

		alert.show();
	}

	private void ResetPassword(final String _email_address) {
		// Sends the address to the forgot.php script on the app endpoint together with the current
		// language.
		String url = PhotoFragment.ENDPOINT_APP + "forgot.php";
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "forgotPass");
		params.put("email", _email_address);
		params.put("lang", MainActivity.lang);

		VolleyController.getInstance(LoginActivity.this).makeRequest(url,
				params, "reset_password", null, new VolleyCallback() {

					@Override
					public void onSuccess(JSONObject response)
							throws JSONException {
						// Any status other than "success" uses the error title; in both cases the
						// body is the server's own message.
						if (response.getString("status").equals("success")) {

							showAlert(getResources().getString(R.string.reset_password).toUpperCase(
									Locale.ENGLISH), response
									.getString("message"));
						} else {
							showAlert(getResources().getString(
									R.string.reset_password_error).toUpperCase(
									Locale.ENGLISH), response
									.getString("message"));
						}
						Utils.hideKeyboard(LoginActivity.this);
					}

					@Override
					public void onError(String error) throws Exception {
						// Only the "no_network" error gives feedback; other errors are silent.
						if (error.equals("no_network")) {
							Toast.makeText(LoginActivity.this,
									R.string.no_network, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
	}

	/**
	 * Reads a location once, then does everything else in the Firebase token callback: builds the
	 * request parameters, sends them with the tag "login", and on success persists and publishes
	 * the session.
	 */
	private void login() {
		gps = new GPSTracker(this);

		// The tracker is stopped in both branches so it isn't kept running; if no location is
		// available the coordinate fields keep whatever they held before, which is 0 on the first
		// attempt.
		if (gps.canGetLocation()) {
			user_latitude = gps.getLatitude();
			user_longitude = gps.getLongitude();
			gps.stopUsingGPS();
			gps = null;
		} else {
			// can't get location
			// GPS or Network is not enabled
			gps.stopUsingGPS();
			gps = null;
		}

		// fetch the Firebase token, then send the login request
		FirebaseInstanceId.getInstance()
				.getInstanceId()
				.addOnCompleteListener(
						new OnCompleteListener<InstanceIdResult>() {
							@Override
							public void onComplete(
									Task<InstanceIdResult> task) {
								// A failed token task ends the attempt here, before any request is
								// sent.
								if (!task.isSuccessful()) {
									return;
								}
								InstanceIdResult result = task.getResult();
								if (result != null) {

									String url = PhotoFragment.ENDPOINT_APP
											+ "log_in_verf.php";
									FirebaseInstanceId.getInstance().getToken();
									// The credentials are read again from the fields when the
									// token arrives rather than taken from the email and password
									// fields.
									String username = et.getText().toString()
											.trim();
									String password = pass.getText().toString()
											.trim();
									Map<String, String> params = new HashMap<String, String>();

									String newToken = result.getToken();

									// add it to the freshchat support
									Freshchat.getInstance(LoginActivity.this)
											.setPushRegistrationToken(newToken);
									params.put("firebase_token", newToken);
									params.put("username", username);
									params.put("password", password);
									params.put("lang", MainActivity.lang);
									// Coordinates are sent only when both are non-zero, as a pair.
									if (user_latitude != 0
											&& user_longitude != 0) {
										params.put("user_lat",
												String.valueOf(user_latitude));
										params.put("user_lng",
												String.valueOf(user_longitude));
									}
									// Any exception while reading the version name just leaves
									// app_version out of the request.
									try {
										params.put(
												"app_version",
												getPackageManager()
														.getPackageInfo(
																LoginActivity.this
																		.getPackageName(),
																0).versionName);
									} catch (Exception e) {
									}
									VolleyController
											.getInstance(LoginActivity.this)
											.makeRequest(
													url,
													params,
													"login",
													null,
													new VolleyCallback() {
														@Override
														public void onSuccess(
																JSONObject response)
																throws JSONException,
																MethodNotAllowedException {
															String status = response
																	.getString("status");
															// The UI is restored before the status check so that
															// both outcomes re-enable the login button.
															porgress.setVisibility(View.GONE);
															login_button.setVisibility(View.VISIBLE);
															if (status
																	.equals("valid")) {
																// Every key read from here to the editor is
																// required; a missing one throws JSONException
																// before the editor is committed, so no part of the
																// profile is stored.
																String email = response
																		.getString("email");
																String member_id = response
																		.getString("member_id");
																String member_uniqID = response
																		.getString("member_uniqID");
																String username = response
																		.getString("username");
																String level = response
																		.getString("level");
																String noRev = response
																		.getString("noRev");
																String noPhoto = response
																		.getString("noPhoto");
																String avatar = response
																		.getString("avatar");
																// getInt also accepts a number sent as a string,
																// such as "3", and throws when the value is not
																// numeric.
																Integer user_weight = response
																		.getInt("user_weight");
																String fname = response
																		.getString("fname");
																String lname = response
																		.getString("lname");
																String score_color = response.getString("score_color");
																String score_level = response.getString("score_level");
																String score_level_title = response.getString("score_level_title");
																String scorePointsLeft = response.getString("score_points_left");
																String scorePointsLeftText = response.getString("score_points_left_text");
																String didViewOffers = response.getString("did_view_offers");
																String didViewOrders = response.getString("did_view_orders");
																String memberSaving = response.getString("member_saving");
																String memberSavingSubtitle = response.getString("member_saving_subtitle");

																// The same "userIDS" preferences hold the session;
																// the block below overwrites each profile key with
																// the server's values.
																SharedPreferences sharedPreferences_userIDs = getSharedPreferences(
																		"userIDS",
																		Context.MODE_PRIVATE);
																SharedPreferences.Editor editor_sharedPreferences_userIDs = sharedPreferences_userIDs
																		.edit();
																editor_sharedPreferences_userIDs
																		.putString(
																				"member_id",
																				member_id);
																editor_sharedPreferences_userIDs
																		.putString(
																				"member_uniqID",
																				member_uniqID);
																editor_sharedPreferences_userIDs
																		.putString(
																				"level",
																				level);
																editor_sharedPreferences_userIDs
																		.putString(
																				"username",
																				username);
																editor_sharedPreferences_userIDs
																		.putString(
																				"fname",
																				fname);
																editor_sharedPreferences_userIDs
																		.putString(
																				"lname",
																				lname);
																editor_sharedPreferences_userIDs
																		.putString(
																				"email",
																				email);
																editor_sharedPreferences_userIDs
																		.putString(
																				"noRev",
																				noRev);
																editor_sharedPreferences_userIDs
																		.putString(
																				"noPhoto",
																				noPhoto);
																editor_sharedPreferences_userIDs
																		.putString(
																				"avatar",
																				avatar);
																editor_sharedPreferences_userIDs
																		.putInt(
																				"user_weight",
																				user_weight);
																editor_sharedPreferences_userIDs
																		.putString(
																				"score_color",
																				score_color);
																editor_sharedPreferences_userIDs
																		.putString(
																				"score_level",
																				score_level);
																editor_sharedPreferences_userIDs
																		.putString(
																				"score_level_title",
																				score_level_title);
																editor_sharedPreferences_userIDs
																		.putString(
																				"score_points_left",
																				scorePointsLeft);
																editor_sharedPreferences_userIDs
																		.putString(
																				"score_points_left_text",
																				scorePointsLeftText);
																editor_sharedPreferences_userIDs
																		.putString(
																				"did_view_offers",
																				didViewOffers);
																editor_sharedPreferences_userIDs
																		.putString(
																				"did_view_orders",
																				didViewOrders);
																editor_sharedPreferences_userIDs
																		.putString(
																				"member_saving",
																				memberSaving);
																editor_sharedPreferences_userIDs
																		.putString(
																				"member_saving_subtitle",
																				memberSavingSubtitle);

																// total_offers is optional; when absent, any value
																// already stored under that key is kept.
																if (response
																		.has("total_offers")) {
																	editor_sharedPreferences_userIDs
																			.putInt(
																					"total_offers",
																					response.getInt("total_offers"));
																}

																MainActivity.key = response
																		.getString("k");
																editor_sharedPreferences_userIDs
																		.putString(
																				"k",
																				response.getString("k"));
																// commit writes synchronously, so the reads below
																// see the values just stored.
																editor_sharedPreferences_userIDs
																		.commit();

																// The static fields are filled from the preferences
																// rather than from the response; keys not written
																// above, such as password and current_country_code,
																// take whatever the preferences already hold or the
																// given default.
																MainActivity.member_uniqID = sharedPreferences_userIDs
																		.getString(
																				"member_uniqID",
																				"");
																MainActivity.member_id = sharedPreferences_userIDs
																		.getString(
																				"member_id",
																				"");
																MainActivity.username = sharedPreferences_userIDs
																		.getString(
																				"username",
																				"");
																MainActivity.fname = sharedPreferences_userIDs
																		.getString(
																				"fname",
																				"");
																MainActivity.lname = sharedPreferences_userIDs
																		.getString(
																				"lname",
																				"");
																// level falls back to "0" rather than an empty
																// string.
																MainActivity.level = sharedPreferences_userIDs
																		.getString(
																				"level",
																				"0");
																MainActivity.email = sharedPreferences_userIDs
																		.getString(
																				"email",
																				"");
																MainActivity.password = sharedPreferences_userIDs
																		.getString(
																				"password",
																				"");
																MainActivity.countryCode = sharedPreferences_userIDs
																		.getString(
																				"current_country_code",
																				"");
																MainActivity.key = sharedPreferences_userIDs
																		.getString(
																				"k",
																				"");

																MainActivity.noRev = sharedPreferences_userIDs
																		.getString(
																				"noRev",
																				"");
																MainActivity.noPhoto = sharedPreferences_userIDs
																		.getString(
																				"noPhoto",
																				"");
																MainActivity.avatar = sharedPreferences_userIDs
																		.getString(
																				"avatar",
																				"");

																MainActivity.scoreColor = sharedPreferences_userIDs
																		.getString(
																				"score_color",
																				"");
																MainActivity.scoreLevel = sharedPreferences_userIDs
																		.getString(
																				"score_level",
																				"");
																MainActivity.scoreLevelTitle = sharedPreferences_userIDs
																		.getString(
																				"score_level_title",
																				"");
																MainActivity.scorePointsLeft = sharedPreferences_userIDs
																		.getString(
																				"score_points_left",
																				"");
																MainActivity.scorePointsLeftText = sharedPreferences_userIDs
																		.getString(
																				"score_points_left_text",
																				"");
																MainActivity.didViewOffers = sharedPreferences_userIDs
																		.getString(
																				"did_view_offers",
																				"");
																MainActivity.didViewOrders = sharedPreferences_userIDs
																		.getString(
																				"did_view_orders",
																				"");
																MainActivity.memberSaving = sharedPreferences_userIDs
																		.getString(
																				"member_saving",
																				"");
																MainActivity.memberSavingSubtitle = sharedPreferences_userIDs
																		.getString(
																				"member_saving_subtitle",
																				"");
																// Clearing the guest flag marks the session as
																// signed in for code that reads MainActivity.
																MainActivity.guest = false;

																// Called after every static field is filled.
																Utils.setFreshchatConfig(LoginActivity.this);
																// broadcast
																// that the
																// user is
																// signed in
																Intent intent = new Intent(
																		"user-login");
																LocalBroadcastManager
																		.getInstance(
																				LoginActivity.this)
																		.sendBroadcast(
																				intent);

																finish();

															} else {
																// Any status other than "valid" shows the same fixed
																// error text; the server's reply is not displayed.
																showAlert(
																		getResources()
																				.getString(
																						R.string.login_error),
																		getResources()
																				.getString(
																						R.string.login_error_message));
															}
														}

														@Override
														public void onError(
																String error)
																throws Exception {
															// The UI is restored on every error, but only
															// "no_network" shows a message.
															porgress.setVisibility(View.GONE);
															login_button.setVisibility(View.VISIBLE);
															if (error
																	.equals("no_network")) {
																Toast.makeText(
																		LoginActivity.this,
																		R.string.no_network,
																		Toast.LENGTH_SHORT)
																		.show();
															}
														}
													});
								} else {
									// We do not have any token for the android
									// device
									Log.e("<><><>", "Token NULL");
								}
							}
						});
	}

	// Show Alert method
	public void showAlert(String title, String message) {
		// Skips the dialog once the activity is finishing, since a reply may arrive after the user
		// has left the screen.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
			builder.setTitle(title);
			// The dialog can't be dismissed by back or an outside tap; OK has an empty handler
			// because the button closes the dialog by itself.
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {

								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void hideKeyboard() {
		// With no focused view there is no window token to pass, so nothing is hidden.
		View focusedView = this.getCurrentFocus();
		if (focusedView != null) {
			InputMethodManager inputManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS leaves the keyboard open if the user explicitly forced it open.
			inputManager.hideSoftInputFromWindow(
					focusedView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
