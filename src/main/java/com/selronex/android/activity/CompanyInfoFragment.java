/*
 * Shows a company's details as a scrolling list under a shared tab header, and lets the user send
 * an error report about the company. The fragment parses a JSON array of detail entries from its
 * arguments, keeps only entries with non-empty text, and hands the resulting maps to
 * CompanyInfoAdapter. A white placeholder header, sized by the "header_height" argument, sits
 * above the rows so the list can scroll beneath the shared header. Scroll events go to
 * mScrollTabHolder tagged with this tab's position, and adjustScroll lets the holder line the list
 * up with the header. The footer's report button opens a dialog, posts the message on a worker
 * thread, then returns to the UI thread to dismiss the progress dialog and show the server's
 * reply.
 */
package com.selronex.android.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.Utils;
import com.selronex.ui.ScrollTabHolderFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyInfoFragment extends ScrollTabHolderFragment {

    /**
     * Argument key for this tab's index, which is read into mPosition and sent with every
     * forwarded scroll event.
     */
    private static final String ARG_POSITION = "position";

    private FragmentActivity act;
    /**
     * Shown when a report is submitted and dismissed on the UI thread by ReportError, whether the
     * server returns success, returns another status or the request throws.
     */
    private ProgressDialog Asycdialog ;
    private ListView listview;
    private TextView report_tv,empty_state_view_title;
    /**
     * Rows for CompanyInfoAdapter; each map has comp_id, label, text and type, plus isBold when
     * present and extra keys for address and working_hours entries.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private String more_info = "";
    private int mPosition;
    private LinearLayout empty_post,footerView;
    private String comp_id = "";
    /**
     * Placeholder header height from the arguments, 0 when absent, which gives a zero-height
     * placeholder.
     */
    private int header_height = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() returns null if no arguments were set, so this fragment must be created
        // with an arguments bundle.
        mPosition = getArguments().getInt(ARG_POSITION);
        this.header_height = getArguments().getInt("header_height", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_listview, null);
        act = getActivity();
        (Asycdialog = new ProgressDialog(act)).setMessage("Loading");

        // When the extra is absent the empty default is not a valid JSON array, so parsing below
        // throws and the list shows only the header and footer.
        more_info = getArguments().getString("more_info", "");
        comp_id = getArguments().getString("comp_id", "");

        arraylist = new ArrayList<HashMap<String, String>>();
        listview = view.findViewById(R.id.listview);

        // The placeholder takes list position 0, so the first detail row is at position 1, which
        // adjustScroll depends on.
        final View headerView = inflater.inflate(R.layout.company_listview_header_placeholder, listview, false);

        headerView.setBackgroundColor(getResources().getColor(R.color.white));
        // A ListView header needs AbsListView.LayoutParams; its height reserves the space covered
        // by the shared header.
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.header_height));
        listview.addHeaderView(headerView);

        footerView = (LinearLayout) inflater.inflate(R.layout.company_info_footer, listview, false);
        listview.addFooterView(footerView);
        report_tv = footerView.findViewById(R.id.report_error_btn);
        report_tv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ReportErrorAlert();
            }
        });

        empty_post = view.findViewById(R.id.layout_empty_state);
        empty_post.setVisibility(View.GONE);
        empty_state_view_title = empty_post.findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(R.string.no_posts_yet);
        ImageView imageView = empty_post.findViewById(R.id.empty_state_view_image);
        imageView.setImageResource(R.drawable.loadmore_icon_post);

        try {
            // Example: an entry with "text": "" is skipped, while an "address" entry must also
            // carry lat, lng and map_url, or getString throws and parsing stops at that entry.
            JSONArray jsonArray = new JSONArray(more_info);
            for ( int i = 0; i < jsonArray.length() ; i++ ) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String text = jsonObject.getString("text");
                if ( !text.equals("") ) {
                    map.put("comp_id", comp_id);
                    map.put("label", jsonObject.getString("label"));
                    map.put("text", jsonObject.getString("text"));
                    map.put("type", jsonObject.getString("type"));
                    // isBold is optional and only stored when present, so the adapter may find no
                    // value for it.
                    if ( jsonObject.has("isBold") ) {
                        map.put("isBold", jsonObject.getString("isBold"));
                    }
                    if ( jsonObject.getString("type").equals("address") ) {
                        map.put("lat", jsonObject.getString("lat"));
                        map.put("lng", jsonObject.getString("lng"));
                        map.put("map_url", jsonObject.getString("map_url"));
                    }
                    if ( jsonObject.getString("type").equals("working_hours") ) {
                        map.put("is_open_now", jsonObject.getString("is_open_now"));
                        map.put("coName", jsonObject.getString("coName"));
                        map.put("working_hours", jsonObject.getString("working_hours"));
                    }
                    arraylist.add(map);
                }
            }
        } catch ( JSONException e ) {
            // A malformed array or missing required field ends parsing here; rows added before the
            // failure stay in arraylist and are still shown.
            e.printStackTrace();
        }

        listview = view.findViewById(R.id.listview);
        // The activity is passed both as context and as activity.
        CompanyInfoAdapter adapter = new CompanyInfoAdapter(act,arraylist,act);
        listview.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener forwards each scroll position to the tab holder so it can move the shared
        // header.
        listview.setOnScrollListener(new OnScroll());

    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // When the holder asks for offset 0 and the list is already scrolled past the placeholder,
        // the list keeps its position.
        if ( scrollHeight == 0 && listview.getFirstVisiblePosition() >= 1 ) {
            return;
        }
        // Otherwise the first detail row, position 1, is placed scrollHeight pixels below the list
        // top; for example 120 puts it 120 px down.
        listview.setSelectionFromTop(1, scrollHeight);
    }
    /**
     * Builds a report dialog around a multi-line text box at least seven lines tall.
     */
    private void ReportErrorAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(act, R.style.MyDialogTheme);
        alert.setTitle("Report Error");

        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        final EditText input = new EditText(act);
        input.setGravity(Gravity.TOP);
        // The multi-line flag with IME_FLAG_NO_ENTER_ACTION makes Enter insert a newline instead
        // of triggering an editor action.
        input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        input.setSingleLine(false);
        layout.setPadding(10, 10, 10, 10);
        input.setHint("Please let us know where is the error (Business name, address, telephone, ...)");
        input.setSelection(input.getText().length());
        input.setMinLines(7);
        layout.addView(input);

        alert.setView(layout);

        alert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Utils.hideKeyboard(act);
                final String status_text = input.getText().toString().trim();

                // A message that is empty after trimming closes the dialog without sending
                // anything.
                if ( !status_text.equals("") ) {
                    if ( Utils.checkInternetConnection(act) ) {
                        Asycdialog.show();

                        // The request runs off the main thread because Android rejects network
                        // calls made on the UI thread.
                        final Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ReportError(status_text);
                            }
                        });
                        thread.start();
                    } else {
                        Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Utils.hideKeyboard(act);
                    }
                });

        alert.show();
    }
    /**
     * Runs on the worker thread and posts the report as a form; every UI change it makes goes
     * through act.runOnUiThread.
     */
    private void ReportError(String message) {
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpPost httppost = new HttpPost(PhotoFragment.ENDPOINT_APP + "report_error_action.php");
            httppost.addHeader("X-Auth-Secret", "YOUR_AUTH_SECRET");

            // Besides the message and comp_id, the form carries the action, member id, guest flag
            // as "true" or "false", email, key and language, all read from MainActivity statics.
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair(PhotoFragment.ACTION, "report"));
            nameValuePairs.add(new BasicNameValuePair("message", message));
            nameValuePairs.add(new BasicNameValuePair(PhotoFragment.MEMBERIDRX, MainActivity.member_id));
            nameValuePairs.add(new BasicNameValuePair("comp_id", comp_id));
            nameValuePairs.add(new BasicNameValuePair("is_guest", MainActivity.guest ? "true" : "false"));
            nameValuePairs.add(new BasicNameValuePair("email", MainActivity.email));
            nameValuePairs.add(new BasicNameValuePair("k", MainActivity.key));
            nameValuePairs.add(new BasicNameValuePair("lang", MainActivity.lang));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // BasicResponseHandler returns the body as a string and throws for HTTP status 300 or
            // above, which sends control to the catch block.
            String responseBody = httpclient.execute(httppost, new BasicResponseHandler());

            final JSONObject reader = new JSONObject(responseBody);
            String status = reader.getString("status");
            // Both branches handle the reply the same way, showing the server's "message" field as
            // the alert text.
            if ( status.equals("success") ) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.hideKeyboard(act);
                        Asycdialog.dismiss();
                        try {
                            showAlert("Report Error", reader.getString("message"));
                        } catch ( JSONException e1 ) {
                            e1.printStackTrace();
                        }
                    }
                });

            } else {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.hideKeyboard(act);
                        Asycdialog.dismiss();
                        try {
                            showAlert("Report Error", reader.getString("message"));
                        } catch ( JSONException e1 ) {
                            e1.printStackTrace();
                        }
                    }
                });
            }
        } catch ( final Exception e ) {
            // On any failure here, whether network, HTTP status or JSON parsing, the progress
            // dialog is dismissed and no message is shown.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.hideKeyboard(act);
                    Asycdialog.dismiss();
                }
            });
        } finally {
            // Each report creates its own client, so its connection manager is shut down after
            // every attempt.
            httpclient.getConnectionManager().shutdown();
        }
    }
    private void showAlert(String title, String message) {
        // The alert is skipped when the activity is closing, since a dialog needs a live activity
        // window.
        if ( !act.isFinishing() ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme);
            builder.setTitle(title);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // The OK button only closes the dialog; the builder is not cancelable, so
                        // this is the way to close it.
                        public void onClick(final DialogInterface dialog, final int id) {
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Passes each scroll to the holder along with mPosition, so the holder knows which tab
     * scrolled; nothing is sent while the holder is unset.
     */
    public class OnScroll implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if (mScrollTabHolder != null)
                mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);
        }
    }
    /**
     * Left empty; this fragment reports its own scrolling through OnScroll.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalCount, int position) {

    }
}
