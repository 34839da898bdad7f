/*
 * Runs the screen where the user checks in at a business or confirms a QR-code scan, with an
 * optional comment. onCreate reads the business and offer details from the launching intent, takes
 * one GPS reading for the user's position and fills the header. The Done button starts PostCheckIn
 * on a worker thread, which posts the check-in form to the server. On success it may also publish
 * a Facebook Open Graph action, then moves to a certificate screen or the main check-ins list on
 * the UI thread. The Facebook toggle starts a login whose result comes back through
 * onActivityResult and sets shareOnFacebook, which the worker thread reads later.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selronex.android.activity.MainActivity;
import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyCheckInActivity extends Activity {
	/**
	 * Used only inside onCreate: it is read once, stopped and set back to null.
	 */
	private GPSTracker gps;
	private double lat;
	private double lng;
	private String categories = "";
	private String location = "";
	private String comp_id;
	private String comp_name;
	private String comp_image;
	/**
	 * Kept as the string "true" or "false" because it is posted as-is in the form and later
	 * compared with equals("true") to set send_push.
	 */
	private String shareOnSelronex = "true";
	private String offer = "";
	private String offer_text = "";
	private String offer_info = "";
	/**
	 * Stays "" unless the intent carries a qr_code extra. An empty value means a plain check-in,
	 * and a non-empty value switches the title, hint and success toast to the scan wording.
	 */
	private String qr_code = "";
	/**
	 * Stays "" unless offer is "1" and offer_info parses as JSON holding an offer_uid key. It is
	 * posted as-is in either case.
	 */
	private String offer_uid = "";
	private EditText comment_ed;
	private ImageView coImage;
	private TextView coName;
	private TextView check_in_description;
	private TextView check_in_terms;
	private TextView check_in_offer_text;
	private TextView location_tv;
	private TextView action_bar_textview_title;
	private Button action_button;
	private ToggleButton facebookToggleButton;
	private JSONObject json;
	
	private ToggleButton selronexToggleButton;
	/**
	 * Written by the Facebook login callbacks on the UI thread and read by PostCheckIn on the
	 * worker thread.
	 */
	private boolean shareOnFacebook = false;
	private CallbackManager callbackmanager;
	
	private ProgressBar actionbar_progress;

	/**
	 * These are the coordinates posted as userlat and userlng. They stay 0 when there is no fix or
	 * the tracker throws.
	 */
	private double userLat = 0;
	private double userLng = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The SDK is initialised before the CallbackManager is created and before any LoginManager
		// call.
		FacebookSdk.sdkInitialize(getApplicationContext());
		
		// The no-title feature has to be requested before setContentView, because window features
		// can't be changed once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_company_check_in);

		ImageView logo = (ImageView) findViewById(R.id.nav_logo);
		logo.setVisibility(View.GONE);
		action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title); 
		action_bar_textview_title.setText(getResources().getString(R.string.title_activity_company_checkin));

		callbackmanager = CallbackManager.Factory.create();
		
		comp_name = getIntent().getStringExtra("comp_name");
		comp_image = getIntent().getStringExtra("comp_image");
		comp_id = getIntent().getStringExtra("comp_id");
		lat = getIntent().getDoubleExtra("lat", 0);
		lng = getIntent().getDoubleExtra("lng", 0);

		categories = getIntent().getStringExtra("categories");
		offer = getIntent().getStringExtra("offer");
		offer_text = getIntent().getStringExtra("offer_text");
		
		if(getIntent().hasExtra("location")){
			location = getIntent().getStringExtra("location");
		}
		
		if(getIntent().hasExtra("qr_code")){
			qr_code = getIntent().getStringExtra("qr_code");
		}
		
		// An offer_info JSON that fails to parse is only logged, and the check-in still goes ahead
		// with an empty offer_uid.
		if(offer.equals("1")){
			offer_info = getIntent().getStringExtra("offer_info");
			try {
				json = new JSONObject(offer_info);
				offer_uid = json.getString("offer_uid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!qr_code.equals("")){
				action_bar_textview_title.setText(getResources().getString(R.string.scan));
			}
		}
		comment_ed = (EditText) findViewById(R.id.checkin_comment_edit_text);
		
		coName = (TextView) findViewById(R.id.coName);
		location_tv = (TextView) findViewById(R.id.location_tv);
		coName.setTypeface(coName.getTypeface(), Typeface.BOLD);
		
		coImage = (ImageView) findViewById(R.id.coImage);
		
		facebookToggleButton = (ToggleButton) findViewById(R.id.facebookToggleButton);
		selronexToggleButton = (ToggleButton) findViewById(R.id.selronexToggleButton);
		

		ImageView back = (ImageView) findViewById(R.id.action_bar_button_back);
		
		// Reads one position and stops the tracker at once, so there are no continuing location
		// updates. Any exception is swallowed so the screen still opens with coordinates of 0.
		try{
			gps = new GPSTracker(CompanyCheckInActivity.this);
			if(gps.canGetLocation()){
				userLat = gps.getLatitude();
				userLng = gps.getLongitude();
			}
			gps.stopUsingGPS();
			gps=null;
		}catch(Exception e){
			
		}
		
		// The feedback hint set first stays only when a QR code is present. Plain check-ins get
		// the check-in hint.
		comment_ed.setHint(getResources().getString(R.string.feedback_about_this_business));
		if(qr_code.equals("")){
			comment_ed.setHint(getResources().getString(R.string.checkin_hint_text));
		}

		coName.setText(comp_name);
		
		location_tv.setText(location);
		Glide.with(CompanyCheckInActivity.this)
        .load(comp_image)
        .into(coImage);


		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				onBackPressed();

			}
		});
		
		action_button = (Button) findViewById(R.id.action_button_warp);
		action_button.setVisibility(View.VISIBLE);
		action_button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		action_button.setText(getResources().getString(R.string.done).toUpperCase(Locale.getDefault()));
		
		actionbar_progress = (ProgressBar) findViewById(R.id.actionbar_progress);
		// The spinner is tinted white so it shows on the light-blue background while it stands in
		// for the hidden Done button.
		actionbar_progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
		actionbar_progress.setBackgroundResource(R.drawable.action_bar_light_blue_button_background);
		
		action_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The button is hidden as soon as the request starts, so it can't be tapped twice.
				// Only the failure paths in PostCheckIn show it again.
				if (Utils.checkInternetConnection(getBaseContext())) {
					actionbar_progress.setVisibility(View.VISIBLE);
					action_button.setVisibility(View.GONE);
					Thread thread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							PostCheckIn(MainActivity.member_id, comp_id, lat, lng,comment_ed.getText().toString().trim());

						}
					});
					thread.start();
				} else {
					Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
				}
			
			}
		});
		
	
		selronexToggleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(selronexToggleButton.isChecked())
					shareOnSelronex = "true";
				else
					shareOnSelronex = "false";
			}
		});
		facebookToggleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checking the toggle starts a login asking for publish_actions, and
				// shareOnFacebook turns true only in onSuccess. Cancel or error unchecks the
				// toggle, and unchecking just clears the flag.
				if(facebookToggleButton.isChecked()){
					System.out.println("checked");
					LoginManager.getInstance().logInWithPublishPermissions(CompanyCheckInActivity.this, Arrays.asList("publish_actions"));
					// The login result is delivered through onActivityResult to callbackmanager,
					// which then calls this callback.
					LoginManager.getInstance().registerCallback(callbackmanager, new FacebookCallback<LoginResult>(){

						@Override
						public void onSuccess(LoginResult loginResult) {

							shareOnFacebook = true;
							
							System.out.println("success " + shareOnFacebook);
						}

						@Override
						public void onCancel() { 
							facebookToggleButton.setChecked(false);
							shareOnFacebook = false;
						}

						@Override
						public void onError(FacebookException error) {
							System.out.println(error);
							facebookToggleButton.setChecked(false);
							shareOnFacebook = false;
						}
					});
				
				}
				else{
					System.out.println("unchecked");
					shareOnFacebook = false;
				}
				
			}
		});

	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
	    super.onActivityResult(requestCode, responseCode, intent);
	    // Without this forwarding, the Facebook callbacks registered in onCreate would never fire.
	    callbackmanager.onActivityResult(requestCode, responseCode, intent);

	}
	/**
	 * Runs on the worker thread and blocks on network calls, so every view change goes through
	 * runOnUiThread. Status "success" leads to the optional share and navigation. Any other status
	 * shows the server's message. An exception, such as a network error or a missing status key,
	 * shows the no-network toast, and both failure paths bring the button back.
	 */
	private void PostCheckIn(String mymemberID,String cd,double lat, double lng,String comment) {
		try{
			
			Map<String, String> userData = new HashMap<String, String>();

			String url = PhotoFragment.ENDPOINT_APP + "check_ins_action_v3.php";
			userData.put(PhotoFragment.ACTION, "add_check_in");
			userData.put(PhotoFragment.MYMEMBERID, mymemberID);
			userData.put("cd", cd);
			userData.put("userlat", String.valueOf(userLat));
			userData.put("userlng", String.valueOf(userLng));
			userData.put("comment", comment);
			userData.put("share_on_selronex", shareOnSelronex);
			userData.put("offer_uid", offer_uid);
			userData.put("qr_code", qr_code);
			userData.put("k", MainActivity.key);
			userData.put("email", MainActivity.email);
			userData.put("lang", MainActivity.lang);
			userData.put("android_app_version", MainActivity.version);

			new BasicResponseHandler();

			final JSONObject html = ServerConnection.sendPostRequest(url, userData);
			final String status = html.getString("status");
	
			// Only the exact string "success" counts. Any other value, including "Success", takes
			// the failure branch.
			if (status.equals("success")) {
				
				// Builds a business object from the response fields address, country, biz_url,
				// coName and biz_logo. country fills both locality and country_name, and
				// postal_code is always "0". If a field is missing, the JSONException stops
				// filling the object, but the request is still sent with what was added.
				if(shareOnFacebook){
					

					 JSONObject json = new JSONObject();
						 try {
							json.put("og:type", "business.business");
							json.put("business:contact_data:street_address",html.getString("address")); 
					        json.put("business:contact_data:locality", html.getString("country")); 
					        json.put("business:contact_data:postal_code", "0");
					        json.put("business:contact_data:country_name", html.getString("country")); 
					        json.put("og:description", comment);	
					        json.put("og:url", html.getString("biz_url"));
					        json.put("og:title", html.getString("coName"));
					        json.put("og:image", html.getString("biz_logo"));
						 } catch (JSONException e) {
							e.printStackTrace();
						}
					 
					 Bundle bundle = new Bundle();
				     bundle.putString("business", json.toString());
				     bundle.putString("message", comment);
				     bundle.putBoolean("fb:explicitly_shared", true);
					 GraphRequest request = new GraphRequest(
							    AccessToken.getCurrentAccessToken(),
							    "me/selronex:checkin",
							    bundle,
							    HttpMethod.POST
							);
					 // Blocks the worker until Facebook replies. The response is not inspected, so
					 // a failed share doesn't change the check-in outcome.
					 request.executeAndWait();
			


				}

				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						if(!qr_code.equals("")){
							Toast.makeText(getBaseContext(), getResources().getString(R.string.scan_successful), Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(getBaseContext(), getResources().getString(R.string.check_in_successfull), Toast.LENGTH_LONG).show();
						}
						
						// The screen is finished before the next one starts, so it is gone from
						// the back stack on either path.
						finish();
						Intent i;
						try {
							// When show_certificate is "true", the certificate screen gets the
							// business details plus offer_list and hisid from the response, and
							// send_push is set from the Selronex toggle. Otherwise MainActivity is
							// brought back with CLEAR_TOP and SINGLE_TOP, and told to open the
							// myCheckIns tab. If a key is missing, the exception is only logged
							// and no next screen opens.
							if(html.getString("show_certificate").equals("true")){
								i = new Intent(CompanyCheckInActivity.this, CheckInsCertificateActivity.class);
								i.putExtra("coName", comp_name);
								i.putExtra("comp_image", comp_image);
								i.putExtra("categories", categories);
								i.putExtra("location", location);
								i.putExtra("comp_id", comp_id);
								i.putExtra("offer", offer);
								i.putExtra("offer_info", offer_info);
								i.putExtra("offer_list", html.getString("offer_list"));
								i.putExtra("send_push", shareOnSelronex.equals("true"));
								i.putExtra("hisid", html.getString("hisid"));
								i.putExtra("qr_code", qr_code);
								startActivity(i);
								
							}else{
								i = new Intent(CompanyCheckInActivity.this, MainActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								i.putExtra("open_activity", "CheckInsActivity");
								i.putExtra("open_activity_tab", "myCheckIns");
								startActivity(i);
							
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					
					}
				});
							

			}else{
				
				// Only a failure brings the button back: the server's message is shown and the screen stays
				// open for a retry.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						actionbar_progress.setVisibility(View.GONE);
						action_button.setVisibility(View.VISIBLE);
						try {
							Toast.makeText(CompanyCheckInActivity.this, html.getString("message"), Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					
					}
				});


			}
			
		}catch(Exception e){
			// Reached on network errors or on a response without status. The button comes back and
			// the generic no-network toast is shown instead of a server message.
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					actionbar_progress.setVisibility(View.GONE);
					action_button.setVisibility(View.VISIBLE);
					Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	
}
