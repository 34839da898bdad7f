/*
 * Shows the business draft kept in AddCompanyActivity's static fields and lets the user finish it.
 * Tapping a row replaces this fragment with that step on the back stack. When the user comes back,
 * onCreateView runs again and rebuilds every row from the statics, so a changed value appears.
 * onPause copies the three typed fields into those statics first, so they survive the trip to a
 * step. submit() sends the statics together with the live field text in a single request, and on
 * success closes the whole activity.
 */
package com.selronex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step of adding a business. It shows what the steps before collected in AddCompanyActivity's
 * shared fields, reopens a step (or SelectCategoryFragment) to change it, takes the phone, website
 * and notes, and submits the business. Opened while a business is chosen for a post, it hands the
 * new business back through "companyAddedBroadcast".
 */
public class AddCompanyMainFragment extends Fragment {

    /**
     * Filled from AddCompanyActivity.phone, website and notes in onCreateView, copied back in
     * onPause, and read directly again by submit().
     */
    private EditText phone_et, website_et, notes_et;
    private Button action_button;
    /**
     * During a submit the button is gone and the progress shows, so Done cannot be tapped a second
     * time; both callbacks swap them back.
     */
    private ProgressBar actionbar_progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_company_main, container, false);

        // The shared action bar layout is reused: the logo is hidden and the add-business title is
        // shown in its place.
        view.findViewById(R.id.nav_logo).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.action_bar_textview_title)).setText(R.string.title_add_company);
        view.findViewById(R.id.action_bar_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        actionbar_progress = (ProgressBar) view.findViewById(R.id.actionbar_progress);
        // The action bar's spare button serves as Done and starts submit().
        action_button = (Button) view.findViewById(R.id.action_button_warp);
        action_button.setVisibility(View.VISIBLE);
        action_button.setText(R.string.done);
        action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        TextView name_tv = (TextView) view.findViewById(R.id.add_company_name_tv);
        name_tv.setText(AddCompanyActivity.coName);
        name_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name step gets the current name as "text" along with the title and the
                // "edit" action.
                Bundle args = new Bundle();
                args.putString("title", getString(R.string.business_name));
                args.putString("action", "edit");
                args.putString("text", AddCompanyActivity.coName);
                openStep(new AddCompanyTextFragment(), args);
            }
        });

        TextView location_tv = (TextView) view.findViewById(R.id.add_company_location_tv);
        // The location reads "not set" when skipLocation is the string "true" or lat is exactly 0;
        // for example, lat 0 with skipLocation "false" still shows "not set".
        location_tv.setText(AddCompanyActivity.skipLocation.equals("true") || AddCompanyActivity.lat == 0 ? R.string.add_company_location_not_set : R.string.add_company_location_set);
        location_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("title", getString(R.string.business_location));
                args.putString("action", "edit");
                openStep(new AddCompanyMapFragment(), args);
            }
        });

        TextView address_tv = (TextView) view.findViewById(R.id.add_company_address_tv);
        // With an empty city only address1 is shown; address1 "Road 5" with city "Town" shows
        // "Road 5, Town".
        address_tv.setText(AddCompanyActivity.city.equals("") ? AddCompanyActivity.address1 : AddCompanyActivity.address1 + ", " + AddCompanyActivity.city);
        address_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("title", getString(R.string.business_address));
                openStep(new AddCompanyAddressFragment(), args);
            }
        });

        // SelectCategoryFragment stores the picked leaf in AddCompanyActivity.categories.
        TextView category_tv = (TextView) view.findViewById(R.id.add_company_category_tv);
        // Until a category has been picked there is no "cat" key, and the row keeps its layout
        // text.
        if (AddCompanyActivity.categories.containsKey("cat")) {
            category_tv.setText(AddCompanyActivity.categories.get("cat"));
        }
        category_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The category picker always opens with empty "cat" and "cat_id", whatever is
                // already chosen.
                args.putString("cat", "");
                args.putString("cat_id", "");
                openStep(new SelectCategoryFragment(), args);
            }
        });

        ((TextView) view.findViewById(R.id.add_company_dial_code_tv)).setText(AddCompanyActivity.country_code);
        phone_et = (EditText) view.findViewById(R.id.add_company_phone_et);
        website_et = (EditText) view.findViewById(R.id.add_company_website_et);
        notes_et = (EditText) view.findViewById(R.id.add_company_notes_et);
        // Restores what onPause saved, so text typed before visiting a step is shown again.
        phone_et.setText(AddCompanyActivity.phone);
        website_et.setText(AddCompanyActivity.website);
        notes_et.setText(AddCompanyActivity.notes);
        return view;
    }

    /**
     * Replaces the fragment in the activity's fragmentParentViewGroup and adds the change to the
     * back stack, so Back pops the step and this fragment's view is created again.
     */
    private void openStep(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentParentViewGroup, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Keeps what was typed when a step replaces this screen; a new instance shows it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        Utils.hideKeyboard(getActivity());
        // Trimmed, so leading and trailing spaces are dropped the same way submit() drops them.
        AddCompanyActivity.phone = phone_et.getText().toString().trim();
        AddCompanyActivity.website = website_et.getText().toString().trim();
        AddCompanyActivity.notes = notes_et.getText().toString().trim();
    }

    private void submit() {
        Utils.hideKeyboard(getActivity());
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, "add_company");
        // Member id, key "k", email, language and country code come from MainActivity's session
        // statics and identify the sender.
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put("k", MainActivity.key);
        params.put("email", MainActivity.email);
        params.put("lang", MainActivity.lang);
        params.put(PhotoFragment.COUNTRYCODE, MainActivity.countryCode);
        params.put("coName", AddCompanyActivity.coName);
        params.put("cat_id", AddCompanyActivity.categories.get("cat_id"));
        // The coordinates go as String.valueOf of the doubles, for example "26.2". When no
        // location was picked they go as "0.0", with skip_location alongside.
        params.put("lat", String.valueOf(AddCompanyActivity.lat));
        params.put("lng", String.valueOf(AddCompanyActivity.lng));
        params.put("skip_location", AddCompanyActivity.skipLocation);
        params.put("address1", AddCompanyActivity.address1);
        params.put("city", AddCompanyActivity.city);
        params.put("dial_code", AddCompanyActivity.country_code);
        // Read straight from the fields, because onPause has not copied them into the statics at
        // this point.
        params.put("phone", phone_et.getText().toString().trim());
        params.put("website", website_et.getText().toString().trim());
        params.put("notes", notes_et.getText().toString().trim());
        params.put("source", AddCompanyActivity.source);

        actionbar_progress.setVisibility(View.VISIBLE);
        action_button.setVisibility(View.GONE);
        VolleyController.getInstance(getActivity()).makeRequest(PhotoFragment.ENDPOINT_APP + "company_action.php", params, "add_company", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                actionbar_progress.setVisibility(View.GONE);
                action_button.setVisibility(View.VISIBLE);
                // On a non-success status the server's "message" is shown (optString gives an
                // empty string if it is missing). The screen stays open, so the user can edit and
                // press Done again.
                if (!result.getString("status").equals("success")) {
                    Toast.makeText(getActivity(), result.optString("message"), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(getActivity(), R.string.add_company_added, Toast.LENGTH_LONG).show();
                // The post screens take the new business; the business list under them closes.
                if (AddCompanyActivity.source.equals("post_photo_activity")) {
                    // Each of these reply keys must be present; getString throws JSONException
                    // before the broadcast is sent if one is missing.
                    Intent intent = new Intent("companyAddedBroadcast");
                    intent.putExtra("comp_id", result.getString("comp_id"));
                    intent.putExtra("uniqid", result.getString("uniqID"));
                    intent.putExtra("coName", result.getString("coName"));
                    intent.putExtra("location", result.getString("location"));
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
                // The activity closes after any successful add, whether or not a broadcast was
                // sent.
                getActivity().finish();
            }

            @Override
            public void onError(String result) {
                // Every error restores the Done button and shows the no-network toast, whatever
                // the error string is.
                actionbar_progress.setVisibility(View.GONE);
                action_button.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
