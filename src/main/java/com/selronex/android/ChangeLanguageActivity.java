/*
 * Lets the user pick an app language (English or Arabic) and a country, and stores both choices in
 * the "userIDS" preferences. On creation it seeds a default country if none is stored. If a
 * network is available it loads the country list from the server, and otherwise it shows a retry
 * view. The loaded list fills two lists that share indexes; the spinner shows them, and choosing
 * an entry saves that country and sends a local "changeCountryBroadcast". Tapping a language saves
 * the current spinner country with its name in that language, switches the resource locale, and
 * opens MainActivity.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeLanguageActivity extends Activity {
	
	private TextView button_english, button_arabic;
	/**
	 * Display names handed to the ArrayAdapter; filled in the same loop as countries, so index i
	 * in both lists refers to the same country.
	 */
	private ArrayList<String> countryList;
	/**
	 * Per-country maps with keys country_code, country, country_ar and icon, read by setLocale,
	 * the spinner listener and the adapter.
	 */
	private ArrayList<HashMap<String, String>> countries;
	private Spinner country_spinner;
	private SharedPreferences myPrefs;
	private SharedPreferences.Editor editor;
	/**
	 * Index into countries. It stays 0 until the spinner listener reports a selection, so in that
	 * case setLocale uses the first country.
	 */
	private int selectedPosition = 0;
	private LinearLayout button_container_ll, statefulView;
	private ProgressBar stateful_progressbar;
	private TextView stateful_button, stateful_tv;

	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.layout_choose_language);
		 
		 
		 button_container_ll = (LinearLayout) findViewById(R.id.button_container_ll);
		 statefulView = (LinearLayout) findViewById(R.id.statefulView);
		 
		 stateful_progressbar = (ProgressBar) findViewById(R.id.stateful_progressbar);
		 stateful_button = (TextView) findViewById(R.id.stateful_button);
		 stateful_tv = (TextView) findViewById(R.id.stateful_tv);

		 
		 // MODE_PRIVATE, the same file the button handlers open by name.
		 myPrefs = getSharedPreferences("userIDS", Context.MODE_PRIVATE);
		 // Shared editor reused by setLocale and the spinner listener; commit() writes
		 // synchronously, so the values are on disk before the broadcast and before MainActivity
		 // starts.
		 editor = myPrefs.edit();
		 
		 // Seeds the defaults only when no country code is stored, so an earlier choice survives
		 // later launches.
		 if(!myPrefs.contains("current_country_code"))
	   	 {
			editor.putString("current_country_code", "bh");
 	    	editor.putString("current_country_name", "Bahrain");
 	    	editor.putString("current_country_icon", "cic_bh" );
 	    	editor.commit();	
	   	 }
			
		 button_english = (TextView) findViewById(R.id.button_english);
		 button_arabic = (TextView) findViewById(R.id.button_arabic);
		 
		 // Both lists start empty; setLocale checks the size, so tapping a language before the
		 // list loads changes only the locale.
		 countries = new ArrayList<HashMap<String,String>>();
		 countryList = new ArrayList<String>();
		 
		 country_spinner = (Spinner) findViewById(R.id.country_spinner);
		 
		 button_english.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {                 
	        	  // The language is committed before setLocale runs, because setLocale ends by
	        	  // starting MainActivity.
	        	  SharedPreferences myPrefs= getSharedPreferences("userIDS", MODE_PRIVATE);
				    SharedPreferences.Editor editor = myPrefs.edit();
				    editor.putString("lang", "en");
				    editor.commit();
	        	 setLocale("en");
	         }
	       });
		 
		 button_arabic.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {                
	        	SharedPreferences myPrefs= getSharedPreferences("userIDS", MODE_PRIVATE);
 			    SharedPreferences.Editor editor = myPrefs.edit();
 			    editor.putString("lang", "ar");
 			    editor.commit();
	        	 setLocale("ar");
	         }
	       });
		 
		 
		 // Decides between showing the progress bar and loading, or showing the retry view
		 // straight away.
		 if (Utils.checkInternetConnection(ChangeLanguageActivity.this))
		  {
		  	stateful_progressbar.setVisibility(ProgressBar.VISIBLE);
		    getData();
		  } else {
              handleNoNetwork();
		  }
	}
	
	public void setLocale(String lang)
	{
		// Only countryList is checked, but countries is indexed; this works because both lists
		// grow together in onSuccess.
		if (countryList.size() > 0)
	  	 {
			 HashMap<String, String> resultp = countries.get(selectedPosition);
		  	 MainActivity.countryCode = resultp.get("country_code");
		  	 editor.putString("current_country_code", resultp.get("country_code"));
		     
			 
			 
		     // The stored name follows the chosen language: tapping Arabic stores the country_ar
		     // value. The spinner listener always stores the "country" value.
		     if (lang.equals("ar"))
		     {
		    	 editor.putString("current_country_name", resultp.get("country_ar"));
		     } else {
		    	 editor.putString("current_country_name", resultp.get("country"));
		     }
		     
		     
		     editor.putString("current_country_icon", resultp.get("icon"));
		     editor.commit();
		     
		     // The broadcast carries no extras, so receivers have to read the committed
		     // preferences.
		     Intent intent = new Intent("changeCountryBroadcast");
		     LocalBroadcastManager.getInstance(this.getBaseContext()).sendBroadcast(intent);
	  	 }
		 
	     Locale locale = new Locale(lang);
	     Resources resources = getResources();
	     DisplayMetrics displayMetrics = resources.getDisplayMetrics();
	     Configuration configuration = resources.getConfiguration();
	     configuration.locale = locale;
	     // Layout direction is set only on API 17 and above, so Arabic gets right-to-left layout
	     // there.
	     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
	    	 configuration.setLayoutDirection(locale);
	     }

	     Locale.setDefault(locale);
	     // Updates this app's Resources in place; views that are already inflated keep their old
	     // text, which is why MainActivity is started afterwards with the change_language flag.
	     resources.updateConfiguration(configuration, displayMetrics);
	     MainActivity.lang = lang;
	     
	     Intent intent = new Intent(this, MainActivity.class);
	     intent.putExtra("change_language", "true");
		 startActivity(intent);
	}

	/**
	 * Each call installs a new click listener that replaces the previous one. The retry button
	 * checks the connection again before hiding itself and calling getData.
	 */
	private void handleNoNetwork()
	{
		stateful_progressbar.setVisibility(ProgressBar.GONE);
 		stateful_button.setVisibility(TextView.VISIBLE);
 		stateful_tv.setVisibility(TextView.VISIBLE);
 		
 		stateful_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	if (Utils.checkInternetConnection(ChangeLanguageActivity.this))
            	{
            		stateful_button.setVisibility(TextView.GONE);
         			stateful_tv.setVisibility(TextView.GONE);
         			stateful_progressbar.setVisibility(ProgressBar.VISIBLE);
            		getData();
            	} else {
          			Toast.makeText(ChangeLanguageActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
            	}
             }

        });
	}
	
	private void getData()
	{
		// Posts action getCountryList with the member id and a source tag; a missing
		// MainActivity.member_id value is sent as it stands.
		String url = PhotoFragment.ENDPOINT_APP + "get_country_list.php";
		Map<String, String> params = new HashMap<String, String>();
		params.put(PhotoFragment.ACTION, "getCountryList");
		params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
		params.put("source", "change_language");
		
		
		  // Sends the request through the shared Volley controller, tagged "change_country" and
		  // given high priority; the UI is changed only inside the callbacks below.
		  VolleyController.getInstance(this).makeRequest(
		          url,
		          params,
		          "change_country",
		          Request.Priority.HIGH,
		          new VolleyCallback() {

		              @Override
		              public void onSuccess(JSONObject response) throws JSONException
		              {
		            	   JSONObject jsonObject = null;
		                   JSONArray jsonArray = null;
		                   // A missing "result" array throws JSONException, which onSuccess
		                   // declares. Each item also needs all four keys, or getString throws
		                   // partway through the loop and leaves the lists partly filled.
		                   jsonArray = response.getJSONArray("result");
		                   
		                   // Clearing first keeps a retry from adding duplicate entries.
		                   countryList.clear();
		                   countries.clear();

		                   for(int i=0;i<jsonArray.length();i++){
		                       HashMap<String, String> resultp = new HashMap<String, String>();
		                       jsonObject = jsonArray.getJSONObject(i);
		                       resultp.put("country_code", jsonObject.getString("country_code"));
		                       resultp.put("country", jsonObject.getString("country"));
		                       resultp.put("country_ar", jsonObject.getString("country_ar"));
		                       resultp.put("icon", jsonObject.getString("icon"));
		                       countryList.add(jsonObject.getString("country"));
		                       countries.add(resultp);
		                   }
		                   
			          	   // Swaps the loading/retry area for the language buttons and the
			          	   // spinner.
			          	   statefulView.setVisibility(LinearLayout.GONE);
			          	   button_container_ll.setVisibility(LinearLayout.VISIBLE);
			          	   country_spinner.setVisibility(Spinner.VISIBLE);
		                   
			          	   country_spinner.setAdapter(new CountrySpinnerAdapter(ChangeLanguageActivity.this, R.layout.home_spinner_layout, countryList));
			          	   // The listener is attached inside a Runnable posted to the spinner, so
			          	   // it is set only after the adapter assignment and the current callback
			          	   // have finished.
			          	   country_spinner.post(new Runnable() {
			            	    public void run() {
			            	    	country_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
									@Override
									public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
										// Saving happens on every selection, not only when a
										// language is tapped; here the name is always the English
										// "country" value.
										selectedPosition = position;
										
										if (countryList.size() > 0)
									  	 {
											 HashMap<String, String> resultp = countries.get(selectedPosition);
										  	 MainActivity.countryCode = resultp.get("country_code");
								  	    	 editor.putString("current_country_code", resultp.get("country_code"));
								  	    	 editor.putString("current_country_name", resultp.get("country"));
								  	    	 editor.putString("current_country_icon", resultp.get("icon") );
								  	    	 editor.commit();	
								  	    	 
								  	    	 Intent intent = new Intent("changeCountryBroadcast");
								  		     LocalBroadcastManager.getInstance(ChangeLanguageActivity.this.getBaseContext()).sendBroadcast(intent);
									  	 }

									}

									@Override
									public void onNothingSelected(AdapterView<?> arg0) {}
	            	    	    	});
	            	    	    }
	            	    	  });
		              }

		              @Override
		              public void onError(String result) throws Exception
		              {
		            	  // Every error shows the retry view; only "no_network" adds the toast.
		            	  handleNoNetwork();
		            	  if (result.equals("no_network"))
		            	  {
		          			  Toast.makeText(ChangeLanguageActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
		            	  }
		              }

		          });
		
	}

	
	/**
	 * Extends ArrayAdapter over the name list, but each row reads its text and icon from the outer
	 * countries list, so adapter positions must match indexes in countries.
	 */
	public class CountrySpinnerAdapter extends ArrayAdapter<String> {

			private HashMap<String, String> resultp = new HashMap<String, String>();
		    private ArrayList<HashMap<String, String>> data;

		    public CountrySpinnerAdapter(Context context, int textViewResourceId,
												ArrayList<String> objects) {
				super(context, textViewResourceId, objects);
				
				// Holds a reference to the activity's list, not a copy, so it sees the refill done
				// in onSuccess.
				data = countries;
				
			}

		    @Override
		    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
		     	return getCustomDropDownView(position, cnvtView, prnt);
		    }
		    
		    @Override
		    public View getView(int pos, View cnvtView, ViewGroup prnt) {
		     	return getCustomView(pos, cnvtView, prnt);
		    }
		    
		    
		    
		    
			
			public View getCustomDropDownView(int position, View convertView,
					ViewGroup parent) {
				
				
				// Builds a fresh drop-down row from the map at this position: the country name, a
				// hidden left icon and a visible flag icon.
				resultp = data.get(position);
				View mySpinner = getLayoutInflater().inflate(R.layout.home_spinner_layout_dropdown, parent, false);
			    TextView main_text = (TextView) mySpinner.findViewById(R.id.home_spinner_text);
			    main_text.setText(resultp.get("country"));
			
			    ImageView left_icon = (ImageView) mySpinner.findViewById(R.id.home_spinner_icon);
			    left_icon.setVisibility(ImageView.GONE);
			
			    ImageView country_icon = (ImageView) mySpinner.findViewById(R.id.country_icon);
			    
			    country_icon.setVisibility(ImageView.VISIBLE);
		    	int resource_id = Utils.getDrawableByName(resultp.get("icon"), ChangeLanguageActivity.this.getBaseContext());
	            // The flag drawable is looked up by the icon name; a zero id leaves the flag view
	            // without an image set.
	            if (resource_id != 0) 
	            {
	            	country_icon.setImageResource(resource_id);	            	
			    }

			    return mySpinner;
				
		
			}
			
			public View getCustomView(int position, View convertView,
					ViewGroup parent) {
				
				resultp = data.get(position);
				View mySpinner = getLayoutInflater().inflate(R.layout.home_spinner_layout_dropdown, parent, false);
			    TextView main_text = (TextView) mySpinner.findViewById(R.id.home_spinner_text);
			    main_text.setText(resultp.get("country"));
			    // Unlike the drop-down row, the collapsed spinner view uses white text and shows
			    // the spinner_background_white drawable on the right.
			    main_text.setTextColor(getResources().getColor(R.color.white));
			    main_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.spinner_background_white, 0);
			
			    ImageView left_icon = (ImageView) mySpinner.findViewById(R.id.home_spinner_icon);
			    left_icon.setVisibility(ImageView.GONE);
			 
			    ImageView country_icon = (ImageView) mySpinner.findViewById(R.id.country_icon);
			    
			    country_icon.setVisibility(ImageView.VISIBLE);
		    	int resource_id = Utils.getDrawableByName(resultp.get("icon"), ChangeLanguageActivity.this.getBaseContext());
	            if (resource_id != 0) 
	            {
	            	country_icon.setImageResource(resource_id);	            	
			    }

			    return mySpinner;
				
		
			}
			
			
			
			
		}
}
