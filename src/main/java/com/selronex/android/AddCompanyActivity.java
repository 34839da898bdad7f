/*
 * Hosts a multi-step flow for adding a business, showing one fragment at a time in
 * fragmentParentViewGroup and starting with a text step for the business name. The answers live in
 * public static fields, so they outlive the activity instance across a rotation; onDestroy clears
 * them only when the activity is really finishing. Back first pops earlier steps off the fragment
 * back stack, and at the first step asks for confirmation once a name and an address exist. In
 * parallel, a background task looks up the country by IP address and stores its phone prefix in
 * country_code.
 */
package com.selronex.android;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONObject;

public class AddCompanyActivity extends FragmentActivity {

    /**
     * Rebuilt empty on every onCreate, so its contents do not survive a rotation.
     */
    public static ArrayList<HashMap<String, String>> arraylist;
    /**
     * Static, so a launch without a source extra keeps the value from an earlier launch, starting
     * from "main".
     */
    public static String source = "main";

    public static HashMap<String, String> categories = new HashMap<String, String>();

    public static String phone;
    public static String website;
    public static String country_code;
    public static String city;
    public static String address1;
    public static String coName;
    public static String notes;
    public static double lng;
    public static double lat;
    /**
     * Kept as the text "false" rather than a boolean; onDestroy restores this value.
     */
    public static String skipLocation = "false";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_company);

        if (getIntent().getStringExtra("source") != null) {
            source = getIntent().getStringExtra("source");
        }

        arraylist = new ArrayList<HashMap<String, String>>();

        // First step: the business name, optionally prefilled from the intent
        AddCompanyTextFragment first_fragment = new AddCompanyTextFragment();

        // Arguments for the first step: its title, the add action, and the starting text, which is
        // blank when no coName extra was passed.
        Bundle args = new Bundle();
        args.putString("title", getResources().getString(R.string.business_name));
        args.putString("action", "add");

        if (getIntent().getStringExtra("coName") != null) {
            args.putString("text", getIntent().getStringExtra("coName"));
        } else {
            args.putString("text", "");
        }

        first_fragment.setArguments(args);

        // After a rotation the step shown before is restored in its place.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentParentViewGroup, first_fragment).commit();
        }

        // The lookup starts only when online; otherwise country_code keeps whatever value it
        // already had.
        if (Utils.checkInternetConnection(this)) {
            new GETCOUNTRYJSON().execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation recreates the activity mid-flow; only a real exit clears the answers.
        if (!isFinishing()) {
            return;
        }

        categories = new HashMap<String, String>();

        phone = null;
        website = null;
        country_code = null;
        city = null;
        address1 = null;
        coName = null;
        lng = 0;
        lat = 0;
        skipLocation = "false";
    }

    @Override
    public void onBackPressed() {

        // Earlier steps sit on the back stack, so back returns one step instead of leaving the
        // flow.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            // alert that changes will be lost.
            if ((coName != null) && (address1 != null) && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
                // set title
                alert_dialog_builder.setTitle(R.string.unsaved_changes);

                // set dialog message
                alert_dialog_builder.setMessage(R.string.add_company_alert_leave_message).setCancelable(false)
                        .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AddCompanyActivity.this.finish();
                            }
                        }).setNegativeButton(R.string.stay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = alert_dialog_builder.create();
                alert.show();
            } else {
                AddCompanyActivity.this.finish();
            }
        }
    }

    /**
     * get country_code by ip address
     */
    private class GETCOUNTRYJSON extends AsyncTask<Void, Void, Void> {

        /**
         * Set on the background thread and read in onPostExecute, which runs on the main thread
         * after doInBackground returns.
         */
        private String countryCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... args) {

            try {
                @SuppressWarnings("unused")
                BasicResponseHandler handler = new BasicResponseHandler();

                String str = "";

                // Any failure, including a null result, lands in the catch and leaves countryCode
                // null.
                JSONObject json = JSONFunctions1.getJSONfromURL(PhotoFragment.COUNTRY_LOOKUP, str);

                // An empty JSON object leaves countryCode unset.
                if (json.length() > 0) {
                    countryCode = json.getString("countryCode");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            try {
                // Stores the phone prefix for the looked-up country, not the country code itself,
                // in the shared static field.
                country_code = CountryToPhonePrefix.prefixFor(countryCode);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
