/*
 * Lets the user edit the business street address and city, prefilled from the static fields of
 * AddCompanyActivity, and can optionally fill both by reverse-geocoding the stored latitude and
 * longitude. The lookup runs in currentLocationTask: doInBackground queries Geocoder off the main
 * thread, and onPostExecute writes the first result into the two EditTexts. Nothing is saved until
 * Next is tapped. Next copies the trimmed fields back to AddCompanyActivity, clears the fragment
 * back stack and shows AddCompanyMainFragment. The fragment needs a "title" argument.
 */
package com.selronex.android;

import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class AddCompanyAddressFragment extends Fragment {

    private TextView action_bar_textview_title;
    private Button action_button, fragment_map_fill_address_button;
    private EditText fragment_map_address1, fragment_map_city;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_company_address, container, false);

        // getArguments() must be non-null and must hold "title"; the map step also passes
        // "action", but this fragment does not read it.
        String actionBarTitle = getArguments().getString("title");

        fragment_map_address1 = (EditText) view.findViewById(R.id.fragment_map_address1);
        fragment_map_city = (EditText) view.findViewById(R.id.fragment_map_city);

        // Prefilling from the shared fields means that returning to this step, or coming back
        // after an edit, shows the values saved earlier by Next.
        fragment_map_address1.setText(AddCompanyActivity.address1);
        fragment_map_city.setText(AddCompanyActivity.city);

        // Action Bar
        ImageView action_bar_button_back = (ImageView) view.findViewById(R.id.action_bar_button_back);
        ImageView nav_logo = (ImageView) view.findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);
        action_bar_textview_title = (TextView) view.findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setText(actionBarTitle);

        action_bar_button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When this screen is opened from the map step, that transaction used
                // addToBackStack, so popping one entry returns to the map.
                getActivity().getSupportFragmentManager().popBackStack(); // BACK ARROW Button pressed
            }
        });

        action_button = (Button) view.findViewById(R.id.action_button);
        action_button.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        action_button.setLayoutParams(params);
        action_button.setTextSize(12);
        action_button.setTypeface(action_button.getTypeface(), Typeface.BOLD);
        action_button.setTextColor(getActivity().getResources().getColor(R.color.white));
        action_button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        action_button.setText(R.string.next);

        action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(getActivity());

                // The values are trimmed before they are stored, so input made only of spaces is
                // saved as an empty string.
                AddCompanyActivity.address1 = fragment_map_address1.getText().toString().trim();
                AddCompanyActivity.city = fragment_map_city.getText().toString().trim();

                AddCompanyMainFragment addCompanyMainFragment = new AddCompanyMainFragment();
                Bundle bundle = new Bundle();
                // The bundle is empty; the address, city and location reach AddCompanyMainFragment
                // only through the AddCompanyActivity fields.
                addCompanyMainFragment.setArguments(bundle);

                //First Pop all back stack all (including Map fragment, Address fragment if any)
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // The replace is not added to the back stack, so after the inclusive pop the main
                // fragment becomes the base screen and Back from it cannot return to the map or
                // address steps.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentParentViewGroup, addCompanyMainFragment)
                        .commit();
            }
        });

        fragment_map_fill_address_button = (Button) view.findViewById(R.id.fragment_map_fill_address_button);

        // The map step sets skipLocation to "true" on Skip and "false" on Next, so the
        // fill-from-location button is shown only after Next was used there.
        if(AddCompanyActivity.skipLocation.equals("true")) {
            fragment_map_fill_address_button.setVisibility(View.GONE);
        }

        fragment_map_fill_address_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //fill city and address from reaching current location
                if(AddCompanyActivity.lat != 0) {
                    LatLng latLng = new LatLng(AddCompanyActivity.lat, AddCompanyActivity.lng);
                    if(Utils.checkInternetConnection(getActivity())) {
                        // A fresh task is created on each tap because an AsyncTask instance can be
                        // executed only once.
                        new currentLocationTask().execute(latLng);
                    } else {
                        Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.unable_to_get_business_location), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    //Async address from latlng task
    private class currentLocationTask extends AsyncTask<LatLng, Void, List<Address>> {

        /**
         * This is an inner, non-static class, so it can call getActivity() and isAdded() and write
         * to the fragment's EditTexts.
         */
        @Override
        protected List<Address> doInBackground(LatLng... params) {

            //objects
            Geocoder geocoder = new Geocoder(getActivity());

            List<Address> addresses = null;

            try {
                // maxResults is 1, so at most one Address comes back, and onPostExecute reads only
                // index 0.
                addresses = geocoder.getFromLocation(params[0].latitude, params[0].longitude, 1);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, for example an IOException from the geocoder service, returns
                // null, which onPostExecute handles the same way as an empty list.
                return null;
            }

            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            // Nothing is filled once the user has left this step.
            if (!isAdded()) {
                return;
            }

            // Both the null result and the empty result end in the same "unable to get business
            // location" toast.
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(getActivity(), getResources().getString(R.string.unable_to_get_business_location), Toast.LENGTH_SHORT).show();
            } else {
                // getAddressLine(0) is the first line of the formatted address, and getLocality()
                // gives the city, if the result has one.
                String fetchedAddress = addresses.get(0).getAddressLine(0);
                String fetchedCity = addresses.get(0).getLocality();

                // These lines overwrite whatever the user typed, but only on screen;
                // AddCompanyActivity is updated only when Next is tapped.
                fragment_map_address1.setText(fetchedAddress);
                fragment_map_city.setText(fetchedCity);
            }
        }
    }
}
