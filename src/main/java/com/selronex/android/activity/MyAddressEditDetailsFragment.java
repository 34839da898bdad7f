/*
 * Edits one address row: a copy of the row passed in the arguments fills a form of EditTexts, the
 * map picker can be opened with what has been typed so far, and the form is posted to the address
 * endpoint. FIELDS and FIELD_IDS are parallel arrays: index i pairs a row key with its EditText.
 * onCreateView, openMap and save all walk them together, so an entry added to one must go into the
 * other at the same index. lat and lng come only from the arguments. After a successful save the
 * activity reopens its details fragment.
 */
package com.selronex.android.activity;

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

import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.Utils;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form of one delivery address in MyAddressActivity. A "resultp" row with a uid is edited,
 * anything else is added. MyAddressMapFragment picks the point: it opens a new form with the
 * picked area, street, lat and lng, and with what was typed here carried in resultp.
 */
public class MyAddressEditDetailsFragment extends Fragment {

    /** The row keys of getAddressList, in the order of FIELD_IDS. */
    private static final String[] FIELDS = {"address_title", "dial_code", "phone", "area", "block", "street", "house", "floor", "apartment_num"};
    /**
     * onCreateView also reaches fields by index (1 dial code, 3 area, 5 street), so reordering
     * these arrays breaks those lines.
     */
    private static final int[] FIELD_IDS = {R.id.address_title_et, R.id.dial_code_et, R.id.phone_et, R.id.area_et, R.id.block_et, R.id.street_et, R.id.house_et, R.id.floor_et, R.id.apartment_num_et};

    /**
     * Starts empty, so a new address has no uid and save sends add_address.
     */
    private HashMap<String, String> resultp = new HashMap<String, String>();
    /**
     * Filled in onCreateView; openMap and save read them, so they can run only once the view
     * exists.
     */
    private EditText[] fields = new EditText[FIELDS.length];
    /**
     * Zero means no point has been picked: both the map button's text and the choice of "edit" or
     * "add" test lat != 0.
     */
    private double lat, lng;
    private String title;
    private Button action_button;
    private ProgressBar actionbar_progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_address_edit, container, false);
        Bundle args = getArguments();
        // A copy, so that typing does not change the list's row before it is saved.
        if (args.containsKey("resultp")) {
            resultp = new HashMap<String, String>((HashMap<String, String>) args.getSerializable("resultp"));
        }
        lat = args.getDouble("lat", 0);
        lng = args.getDouble("lng", 0);
        // Falls back to the generic address-details title when the launcher gives none.
        title = args.getString("title", getString(R.string.address_details));

        view.findViewById(R.id.nav_logo).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.action_bar_textview_title)).setText(title);
        view.findViewById(R.id.action_bar_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        actionbar_progress = (ProgressBar) view.findViewById(R.id.actionbar_progress);
        action_button = (Button) view.findViewById(R.id.action_button_warp);
        action_button.setVisibility(View.VISIBLE);
        action_button.setText(R.string.done);
        action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        for (int i = 0; i < FIELDS.length; i++) {
            fields[i] = (EditText) view.findViewById(FIELD_IDS[i]);
            // A key missing from the row gives null, which TextView shows as an empty field.
            fields[i].setText(resultp.get(FIELDS[i]));
        }
        // A new address starts with the dial code of the country the device is in.
        if (fields[1].length() == 0) {
            // The host must be a MyAddressActivity; the same cast appears in openMap and save.
            fields[1].setText(((MyAddressActivity) getActivity()).dial_code);
        }
        // A place picked on the map overrides the area and street carried in resultp, so the pick
        // wins over what had been typed before.
        if (args.getString("area") != null) {
            fields[3].setText(args.getString("area"));
        }
        if (args.getString("street") != null) {
            fields[5].setText(args.getString("street"));
        }

        TextView address_map_button = (TextView) view.findViewById(R.id.address_map_button);
        if (lat != 0) {
            // Tells the user a point is already set, based on the same lat != 0 test that openMap
            // uses.
            address_map_button.setText(R.string.address_location_set);
        }
        address_map_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });
        return view;
    }

    private void openMap() {
        // Starts from resultp so that uid and the other row keys survive the round trip through
        // the map; typed values, not yet trimmed, overwrite the row's.
        HashMap<String, String> form = new HashMap<String, String>(resultp);
        for (int i = 0; i < FIELDS.length; i++) {
            form.put(FIELDS[i], fields[i].getText().toString());
        }
        MyAddressMapFragment fragment = new MyAddressMapFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        // "edit" moves the map to the point already picked.
        bundle.putString("action", lat != 0 ? "edit" : "add");
        bundle.putDouble("lat", lat);
        bundle.putDouble("lng", lng);
        bundle.putSerializable("resultp", form);
        fragment.setArguments(bundle);
        ((MyAddressActivity) getActivity()).addFragment(fragment, false);
    }

    private void save() {
        Utils.hideKeyboard(getActivity());
        // Only the presence of uid decides between editing an existing row and adding a new one.
        boolean edit = resultp.containsKey("uid");
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhotoFragment.ACTION, edit ? "edit_address" : "add_address");
        if (edit) {
            params.put("uid", resultp.get("uid"));
        }
        // The member id, key, e-mail and language are read from MainActivity's static fields when
        // the request is built.
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put("k", MainActivity.key);
        params.put("email", MainActivity.email);
        params.put("lang", MainActivity.lang);
        for (int i = 0; i < FIELDS.length; i++) {
            // Trimmed, so a field holding only spaces is sent as empty.
            params.put(FIELDS[i], fields[i].getText().toString().trim());
        }
        // With no point picked these are sent as "0.0".
        params.put("lat", String.valueOf(lat));
        params.put("lng", String.valueOf(lng));

        // Swapping the button for the progress bar stops a second send while a request is running;
        // both callbacks restore the button.
        actionbar_progress.setVisibility(View.VISIBLE);
        action_button.setVisibility(View.GONE);
        VolleyController.getInstance(getActivity()).makeRequest(PhotoFragment.ENDPOINT_APP + "order_user_address_action.php", params, "save_address", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                actionbar_progress.setVisibility(View.GONE);
                action_button.setVisibility(View.VISIBLE);
                // A reply without "status" throws JSONException, which onSuccess declares.
                if (result.getString("status").equals("success")) {
                    // Back to a reloaded list, as after a delete.
                    ((MyAddressActivity) getActivity()).openDetailsFragment();
                } else {
                    // optString gives an empty toast when the server sends no message.
                    Toast.makeText(getActivity(), result.optString("message"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String result) {
                actionbar_progress.setVisibility(View.GONE);
                action_button.setVisibility(View.VISIBLE);
                // Every request error is reported as no network, whatever its cause.
                Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when the form is paused, for example when the map fragment opens over
        // it.
        Utils.hideKeyboard(getActivity());
    }
}
