/*
 * Lets the user search for other users by typing into a field. On each text change, cached rows
 * whose stored query equals the typed text, ignoring case, are shown without a request. If none
 * match, a DownloadJSON task posts the query to search_people.php. Its results are appended to the
 * cache and shown, with the empty state when nothing comes back. Because each cached row keeps the
 * query that fetched it, typing an earlier query again reuses those rows. While offline, the
 * no-network toast is shown only once until a request is sent again.
 */
package com.selronex.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selronex.android.activity.MainActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUserActivity extends Activity {
    // Declare Variables
    private ListView searchResults;
    private LinearLayout layout_empty_state;
    private SearchUserListViewAdapter adapter;
    private EditText row_search_edit_text;
    private JSONArray jsonarray;
    private JSONObject jsonobject;
    private ArrayList<HashMap<String, String>> arraylist;
    /**
     * The key under which each cached row stores the search text that fetched it. DownloadJSON
     * writes the same literal "query".
     */
    static String QUERY = "query";
    /**
     * Stops a toast on every offline keystroke; it is cleared again once a request is sent.
     */
    private boolean ToastShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_search_single);
        ImageView logo = (ImageView) findViewById(R.id.nav_logo);
        logo.setVisibility(View.GONE);
        LinearLayout search = (LinearLayout) findViewById(R.id.search);
        search.setVisibility(View.VISIBLE);
        TextView title = (TextView) findViewById(R.id.action_bar_textview_title);
        title.setVisibility(View.GONE);

        row_search_edit_text = (EditText) findViewById(R.id.row_search_edit_text);
        row_search_edit_text.setHint(getResources().getString(R.string.search_for_user));
        row_search_edit_text.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Opens the soft keyboard so typing can start at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        arraylist = new ArrayList<>();
        searchResults = (ListView) findViewById(R.id.listview_result);


        layout_empty_state = (LinearLayout) findViewById(R.id.layout_empty_state);
        ImageView empty_image = (ImageView) findViewById(R.id.empty_state_view_image);
        empty_image.setImageResource(R.drawable.empty_state_result);
        TextView empty_message = (TextView) findViewById(R.id.empty_state_view_title);
        empty_message.setText(getResources().getString(R.string.no_user_found));


        ImageView nav_back_btn = (ImageView) findViewById(R.id.action_bar_button_back);
        nav_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(SearchUserActivity.this);
                onBackPressed();
            }
        });

        row_search_edit_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (row_search_edit_text.getText().length() > 0) {
                    searchResults.setVisibility(View.VISIBLE);
                    layout_empty_state.setVisibility(View.GONE);
                    ArrayList<HashMap<String, String>> searchResult = new ArrayList<>();

                    String query = row_search_edit_text.getText().toString();

                    for (int i = 0; i < arraylist.size(); i++) {

                        // The whole stored query must equal the typed text, ignoring case. Rows
                        // fetched for "ann" match "Ann" but not "Anna" or "ann ", because the
                        // stored query was trimmed and this text is not.
                        if ((((arraylist.get(i).get(
                                SearchUserActivity.QUERY)).equalsIgnoreCase(query)))) {

                            searchResult.add(arraylist.get(i));
                        }
                    }


                    if (searchResult.size() > 0) {

                        // Pass the results into the adapter
                        adapter = new SearchUserListViewAdapter(getBaseContext(), searchResult, SearchUserActivity.this);
                        // Binds the Adapter to the ListView
                        searchResults.setAdapter(adapter);

                    } else {
                        if (Utils.checkInternetConnection(SearchUserActivity.this)) {
                            ToastShowing = false;
                            // Each keystroke without a cache hit starts its own task, and each
                            // task replaces the adapter when it finishes.
                            new DownloadJSON().execute(row_search_edit_text.getText().toString().trim());
                        } else if (!ToastShowing) {
                            Toast toast = Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_LONG);
                            // Places the toast at the top of the screen, 51 pixels down.
                            toast.setGravity(Gravity.TOP | Gravity.NO_GRAVITY, 0, 51);
                            toast.show();
                            ToastShowing = true;
                        }
                    }
                } else {
                    searchResults.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    protected void onPause() {
        Utils.hideKeyboard(SearchUserActivity.this);
        super.onPause();
    }

    // Download JSON file AsyncTask
    private class DownloadJSON extends AsyncTask<String, String, Void> {
        private ArrayList<HashMap<String, String>> responseList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... args) {
            // Each task fills its own responseList, which its own onPostExecute reads.
            responseList = new ArrayList<>();

            String query = args[0].replaceAll(" ", "%20");

            try {

                // data to post
                String data = PhotoFragment.ACTION + "=" + URLEncoder.encode("searchUser", "UTF-8");
                data += "&k=" + URLEncoder.encode(MainActivity.key, "UTF-8");
                data += "&" + PhotoFragment.MYMEMBERID
                        + "=" + URLEncoder.encode(MainActivity.member_id, "UTF-8");
                data += "&q=" + URLEncoder.encode(query.trim(), "UTF-8");

                new BasicResponseHandler();

                String url = PhotoFragment.ENDPOINT_APP + "search_people.php";
                // Any exception while fetching or parsing is caught below, leaving responseList
                // with the rows parsed before it.
                jsonobject = JSONFunctions1.getJSONfromURL(url, data);

                jsonarray = jsonobject.getJSONArray("result");

                for (int i = 0; i < jsonarray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();

                    jsonobject = jsonarray.getJSONObject(i);
                    // Tags each row with the trimmed text that was typed, which the filter in
                    // onTextChanged later compares.
                    map.put("query", args[0]);
                    map.put("member_id", jsonobject.getString("member_id"));
                    map.put("member_uniqid", jsonobject.getString("member_uniqid"));
                    map.put("username", jsonobject.getString("username"));
                    map.put("fname", jsonobject.getString("fname"));
                    map.put("lname", jsonobject.getString("lname"));
                    map.put("avatar", jsonobject.getString("avatar"));
                    map.put("me_following", jsonobject.getString("me_following"));
                    responseList.add(map);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            try {
                // Rows are only appended and the cache is never cleared here, so it grows with
                // every search.
                arraylist.addAll(responseList);
                // The empty state is shown only for an empty result list. The list is hidden but
                // still given the empty adapter.
                if (responseList.isEmpty()) {
                    searchResults.setVisibility(View.GONE);
                    layout_empty_state.setVisibility(View.VISIBLE);
                }
                // Pass the results into the adapter
                adapter = new SearchUserListViewAdapter(getBaseContext(), responseList, SearchUserActivity.this);
                // Binds the Adapter to the ListView
                searchResults.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
