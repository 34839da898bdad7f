/*
 * First step of adding or editing a company: a single EditText for the name. Next is enabled only
 * while the trimmed text is non-empty. Tapping Next stores the trimmed text in
 * AddCompanyActivity.coName and then, depending on the "action" argument, either goes back or
 * pushes AddCompanyMapFragment onto the back stack. The arguments "title", "action" and "text" are
 * required, and "action" and "text" must be non-null because equals is called on them.
 */
package com.selronex.android;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AddCompanyTextFragment extends Fragment {

    private TextView action_bar_textview_title;
    private Button action_button;
    private EditText editText;
    private String action, text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_text, container, false);

        String actionBarTitle = getArguments().getString("title");
        action = getArguments().getString("action");
        text = getArguments().getString("text");

        // Action Bar
        ImageView action_bar_button_back = (ImageView) view.findViewById(R.id.action_bar_button_back);
        ImageView nav_logo = (ImageView) view.findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);
        action_bar_textview_title = (TextView) view.findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setText(actionBarTitle);

        action_bar_button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        action_button = (Button) view.findViewById(R.id.action_button);
        action_button.setVisibility(View.VISIBLE);
        action_button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        action_button.setLayoutParams(params);
        action_button.setTextSize(12);
        action_button.setTypeface(action_button.getTypeface(), Typeface.BOLD);
        // Next starts faded and disabled, and it is enabled right below when the "text" argument
        // is not an empty string.
        action_button.setTextColor(getActivity().getResources().getColor(R.color.white_alpha));
        action_button.setText(R.string.next);
        action_button.setEnabled(false);

        if(!text.equals("")) {
            action_button.setEnabled(true);
            action_button.setTextColor(getActivity().getResources().getColor(R.color.white));
        }

        action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // editText is assigned further down, but a click can only happen after
                // onCreateView has returned, so the field is set by then.
                AddCompanyActivity.coName = editText.getText().toString().trim();

                // In edit mode the name is stored and the screen returns to whatever opened it;
                // otherwise the flow continues to the map step with action "add".
                if(action.equals("edit")) {
                    //Go back to previous fragment
                    getActivity().onBackPressed();
                } else {
                    //Go to Map Fragment
                    AddCompanyMapFragment addCompanyMapFragment = new AddCompanyMapFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getResources().getString(R.string.business_location));
                    bundle.putString("action", "add");
                    addCompanyMapFragment.setArguments(bundle);

                    // The step is added to the back stack so that Back from the map returns to
                    // this name screen.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragmentParentViewGroup, addCompanyMapFragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        editText = (EditText) view.findViewById(R.id.editText);
        // setText runs before the watcher is attached, so it does not trigger the watcher; the
        // button's first state comes from the earlier "text" check.
        editText.setText(text);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The text is trimmed before its length is tested, so typing "   " keeps Next
                // disabled while " A " enables it.
                if(editText.getText().toString().trim().length() > 0) {
                    action_button.setTextColor(getActivity().getResources().getColor(R.color.white));
                    action_button.setEnabled(true);
                } else {
                    action_button.setTextColor(getActivity().getResources().getColor(R.color.white_alpha));
                    action_button.setEnabled(false);
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {

        super.onPause();
        // The keyboard is hidden on pause, so it does not stay open over the next screen after
        // Next or Back.
        Utils.hideKeyboard(getActivity());
    }

}
