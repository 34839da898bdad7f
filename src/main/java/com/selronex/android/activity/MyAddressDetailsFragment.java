/*
 * Shows the user's saved addresses as a paged list fetched by POST, 20 rows per page, with buttons
 * to add, edit and delete. onCreateView builds the views and starts the first DownloadJSON.
 * Scrolling to the end starts the next page, while swipe-to-refresh and the login and logout
 * broadcasts call onRefresh, which restarts from offset 0. The UI callbacks and the tasks share
 * the flags flag_loading, is_refreshing and all_loaded and the counter load_generation, so only
 * one page load is acted on at a time and stale results are dropped. Adding and editing hand off
 * to MyAddressEditDetailsFragment through MyAddressActivity.addFragment; a confirmed delete runs
 * DeleteAsync.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.JSONFunctions1;
import com.selronex.android.LoginActivity;
import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the row list and the flags; the adapter it builds reads the same arraylist instance, so
 * rows appended by a load are the rows the adapter shows.
 */
public class MyAddressDetailsFragment extends Fragment implements  SwipeRefreshLayout.OnRefreshListener {

    /**
     * Sent as the offset of the next page request; starts at 0 and grows by 20 after each
     * successful page, so the third page asks for offset 40.
     */
    private int offset = 0;
    /**
     * True from onRefresh until a page arrives; tells onPostExecute to clear the old rows first
     * and blocks scroll loads meanwhile.
     */
    private boolean is_refreshing = false;
    /**
     * Set before each DownloadJSON is started and cleared when its result is handled, so the
     * scroll listener does not start a second request on top of one in flight.
     */
    private boolean flag_loading = false;
    /**
     * Set once a page returns fewer than 20 rows; stops further scroll loads until onRefresh
     * clears it.
     */
    private boolean all_loaded = false;
    /**
     * Grows on every refresh. A load started before the latest refresh is discarded.
     */
    private int load_generation = 0;
    private ListViewAdapter adapter;
    private ListView listview;
    private SwipeRefreshLayout swipeView;

    private Activity act;
    /**
     * Rows shown in the list, one map per address with the keys copied in doInBackground; cleared
     * only when a refresh result arrives.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private JSONObject jsonobject;
    private JSONArray jsonarray;

    private ProgressBar loadingProgressBar;
    private LinearLayout layout_empty_state;
    private TextView empty_state_view_title;

    private RelativeLayout listFooterView;
    private LinearLayout progress_container_load_more;

    private View myFragmentView;
    private ProgressDialog Asycdialog;


    public MyAddressDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        myFragmentView = inflater.inflate(R.layout.activity_simple_listview, container, false);

        // Activity context
        act = getActivity();

        // Shown by the row delete confirmation and dismissed by DeleteAsync when its request
        // finishes.
        Asycdialog = new ProgressDialog(act);
        Asycdialog.setMessage(act.getResources().getString(R.string.deleting_address));

        // top bar
        ImageView menu_imv = (ImageView) myFragmentView.findViewById(R.id.action_bar_button_back);
        ImageView logo_imv = (ImageView) myFragmentView.findViewById(R.id.nav_logo);
        TextView top_title_txv = (TextView) myFragmentView.findViewById(R.id.action_bar_textview_title);
        logo_imv.setVisibility(View.GONE);
        top_title_txv.setText(R.string.saved_addresses);
        menu_imv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.onBackPressed();
            }
        });

        Button add_new_address_btn;
        // Opens the editor with action "add" and no row data, unlike the row edit button, which
        // also passes the selected address.
        add_new_address_btn = (Button) myFragmentView.findViewById(R.id.action_button);
        add_new_address_btn.setVisibility(View.VISIBLE);
        add_new_address_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_new, 0, 0);
        add_new_address_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MyAddressEditDetailsFragment address_details = new MyAddressEditDetailsFragment();
                Bundle args = new Bundle();
                args.putString("title", "Add Address");
                args.putString("action", "add");

                address_details.setArguments(args);
                ((MyAddressActivity)act).addFragment(address_details, false);

            }
        });

        
        loadingProgressBar = (ProgressBar) myFragmentView.findViewById(R.id.loadingProgressBar);
        layout_empty_state = (LinearLayout) myFragmentView.findViewById(R.id.layout_empty_state);
        empty_state_view_title = (TextView) myFragmentView.findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(R.string.nothing_here_yet);
        TextView empty_state_view_subtitle = (TextView) myFragmentView.findViewById(R.id.empty_state_view_subtitle);
        empty_state_view_subtitle.setVisibility(View.VISIBLE);
        empty_state_view_subtitle.setText(R.string.set_your_address);
        ImageView empty_state_view_image = (ImageView) myFragmentView.findViewById(R.id.empty_state_view_image);
        empty_state_view_image.setImageResource(R.drawable.empty_state_offer);

        // Find the ListView resource.
        listview = (ListView) myFragmentView.findViewById(R.id.listview_top);

        listview.setDividerHeight(0);
        listview.setBackgroundColor(getActivity().getResources().getColor(R.color.grid_bg));

        // Create an array to hold the address list
        arraylist = new ArrayList<HashMap<String, String>>();

        // The footer is inflated once and stays attached; onPostExecute only hides or shows its
        // inner progress container, depending on whether more pages may exist.
        listFooterView = (RelativeLayout) inflater.inflate(R.layout.base_list_item_loading_footer, null);
        progress_container_load_more = (LinearLayout) listFooterView.findViewById(R.id.progress_container_load_more);
        listview.addFooterView(listFooterView);

        // Swipe
        swipeView = (SwipeRefreshLayout) myFragmentView.findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);

        // First page load; without a connection only a toast is shown and the list stays empty
        // until onRefresh runs.
        if (Utils.checkInternetConnection(act)) {

            // Raised before the task starts so the scroll listener, attached just below, can't
            // fire a duplicate load while the first page is pending.
            flag_loading = true;
            loadingProgressBar.setVisibility(View.VISIBLE);
            new DownloadJSON().execute();

        } else {
            Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }

        // Set an setOnScrollListener on the ListView
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            /** Called while scrolling */
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Check the total items and visible items in ListView
                int position = totalItemCount - visibleItemCount;
                // The code can't be load more if data in gridview is 0 and is_refreshing is true
                // Make sure the http request is not duplicated
                if (position <= firstVisibleItem && totalItemCount !=0 && !is_refreshing && arraylist.size() > 0 && !flag_loading && !all_loaded) {

                    // Reached when the last rows are on screen and no load, refresh or end-of-list
                    // state blocks it. For example, 20 rows plus the footer give totalItemCount
                    // 21; with 8 items visible, position is 13, so the next page starts once
                    // firstVisibleItem reaches 13. Without a connection nothing happens and the
                    // check repeats on the next scroll.
                    if (Utils.checkInternetConnection(act)) {

                        // Set the flag is loading
                        flag_loading = true;

                        // Execute DownloadJSON AsyncTask
                        new DownloadJSON().execute();

                    }
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });

        // Register receiver
        LocalBroadcastManager.getInstance(act).registerReceiver(userLogin, new IntentFilter("user-login"));
        // Both receivers are unregistered in onDetach; each one triggers a full reload.
        LocalBroadcastManager.getInstance(act).registerReceiver(userLogout, new IntentFilter("user-logout"));


        return myFragmentView;
    }

    /**
     * Swipe To Refresh
     */
    @Override
    public void onRefresh() {

        // Set explicitly because onRefresh is also called by the broadcast receivers, where no
        // swipe gesture has shown the spinner.
        swipeView.setRefreshing(true);

        // Check internet connection
        if (Utils.checkInternetConnection(getActivity())) {

            // Reload current data list
            offset = 0;
            // Bumped before the new task is constructed, so that task captures the new value while
            // any page load already running keeps the old one and is ignored in onPostExecute.
            load_generation++;
            is_refreshing = true;
            all_loaded = false;
            flag_loading = true;
            new DownloadJSON().execute();

        } else {
            swipeView.setRefreshing(false);
            Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Async Download JSON from Url
     */

    private class DownloadJSON extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

        /**
         * Initialized when the task object is created on the UI thread, so it is a snapshot of
         * load_generation at the moment new DownloadJSON() runs.
         */
        private final int generation = load_generation;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread and turns each JSON row into a string map; the current offset
         * field selects which page is requested.
         */
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {

            // Any exception below makes the task return null, so a failed request is not
            // mistaken for an empty or partial page.
            ArrayList<HashMap<String, String>> HashMapList = new ArrayList<HashMap<String, String>>();

            try {

                // Build the POST parameters
                String post =  PhotoFragment.ACTION+"=" + URLEncoder.encode("getAddressList", "UTF-8");
                // Every value is URL-encoded and joined into a form body: the action name, the
                // member credentials from MainActivity and the offset.
                post = post + "&k=" + URLEncoder.encode(MainActivity.key, "UTF-8");
                post = post + "&" + PhotoFragment.MYMEMBERID +"=" +  URLEncoder.encode(MainActivity.member_id, "UTF-8");
                post = post + "&email" + "=" + URLEncoder.encode(MainActivity.email, "UTF-8");
                post = post + "&" + PhotoFragment.OFFSET + "=" + URLEncoder.encode(String.valueOf(offset), "UTF-8");

                // Expects a JSON object with a "result" array; a missing array or a missing row
                // field throws, so the whole page is discarded rather than loaded partly. The
                // parsed array stays in the jsonarray field, which onPostExecute reads to decide
                // whether more pages exist.
                jsonobject = JSONFunctions1.getJSONfromURL(PhotoFragment.ENDPOINT_APP+"order_user_address_action.php", post);
                jsonarray = jsonobject.getJSONArray("result");

                if (jsonarray.length() > 0) {
                    for (int i = 0; i < jsonarray.length(); i++) {

                        HashMap<String, String> map = new HashMap<String, String>();
                        jsonobject = jsonarray.getJSONObject(i);

                        map.put("uid", jsonobject.getString("uid"));
                        map.put("address_title", jsonobject.getString("address_title"));
                        map.put("address", jsonobject.getString("address"));
                        map.put("dial_code", jsonobject.getString("dial_code"));
                        map.put("phone", jsonobject.getString("phone"));

                        map.put("area", jsonobject.getString("area"));
                        map.put("block", jsonobject.getString("block"));
                        map.put("street", jsonobject.getString("street"));
                        map.put("house", jsonobject.getString("house"));
                        map.put("floor", jsonobject.getString("floor"));
                        map.put("apartment_num", jsonobject.getString("apartment_num"));

                        HashMapList.add(map);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return HashMapList;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> HashMapList) {

            // A result from a load started before the latest refresh is dropped without touching
            // any flag or view; the newer task handles them.
            if (generation != load_generation) return;

            swipeView.setRefreshing(false);

            // A failed request stops the spinners and clears flag_loading so scrolling can retry.
            // It leaves offset unchanged and keeps is_refreshing, so a later successful load still
            // clears the old rows first.
            if (HashMapList == null) {
                flag_loading = false;
                loadingProgressBar.setVisibility(View.GONE);
                return;
            }

            try {

                // Old rows are cleared only now that the replacement page has arrived, so they
                // stay visible during the refresh.
                if (is_refreshing) {
                    arraylist.clear();
                    is_refreshing = false;
                }

                // Show empty state
                if (HashMapList.size() == 0 && arraylist.size() == 0) {

                    // Shown only when both the new page and the list are empty, that is, when the
                    // first page or a refresh returned no rows; an empty later page leaves
                    // existing rows on screen.
                    layout_empty_state.setVisibility(View.VISIBLE);
                    swipeView.setVisibility(View.GONE);

                } else {
                    layout_empty_state.setVisibility(View.GONE);
                }

                // New rows are appended after any kept rows, so paging builds one growing list in
                // server order.
                arraylist.addAll(HashMapList);

                // If the size of JSONArray length less the limitation
                // All data has been loaded
                // Hide the load more layout
                if (jsonarray.length() < 20) {
                    // A short page means the server has no more rows. With 20 per page, a page of
                    // 7 ends paging and hides the footer spinner, while a full page of 20 keeps it
                    // visible and allows one more request, which may come back empty.
                    all_loaded = true;
                    progress_container_load_more.setVisibility(View.GONE);
                } else progress_container_load_more.setVisibility(View.VISIBLE);

                // Get the position of listview
                int index = listview.getFirstVisiblePosition();
                View v = listview.getChildAt(0);
                // Scroll state is captured before setAdapter, which resets the list to the top,
                // and restored afterwards. For example, with row 12 first on screen and its top 30
                // px above the padding, index is 12 and top is -30, so row 12 returns to the same
                // spot.
                int top = (v == null) ? 0 : (v.getTop() - listview.getPaddingTop());

                // Pass the results into ListViewAdapter.java
                adapter = new ListViewAdapter(getActivity().getBaseContext(), arraylist, getActivity());

                // Binds the Adapter to the ListView
                listview.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                // Restore the index and top position
                listview.setSelectionFromTop(index, top);

                // Set new offset
                offset = offset + 20;

                // Close the flag is loading
                flag_loading = false;

                // Close the flag is_refreshing
                is_refreshing = false;

            }catch(Exception e){
                // An error while updating the views still clears both flags so a later scroll or
                // refresh can run.
                flag_loading = false;
                is_refreshing = false;
            }

            // Reached after every handled non-null result, including the error path above.
            loadingProgressBar.setVisibility(View.GONE);
            // Set visibility
            swipeView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Builds each address row and wires its edit and delete buttons; it holds a reference to the
     * fragment's list, not a copy, and reads rows by position.
     */
    public class ListViewAdapter extends BaseAdapter {

        private Context context;
        private Activity act;
        LayoutInflater inflater;
        private ArrayList<HashMap<String, String>> data;
        HashMap<String, String> resultp = new HashMap<String, String>();
        private ProgressDialog Asycdialog;


        /**
         * Uses the activity for dialogs and navigation and the context only to obtain the
         * inflater.
         */
        public ListViewAdapter(Context context,
                               ArrayList<HashMap<String, String>> arraylist,  Activity activity) {

            this.context = context;
            act = activity;
            data = arraylist;


            Asycdialog = new ProgressDialog(act);
            Asycdialog.setCanceledOnTouchOutside(false);

        }

        @Override
        public int getCount() {

            return data.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row view is inflated on every call, so convertView is not reused and no view
            // state carries over between rows.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.listview_item_address, parent, false);

            // Get the position
            resultp = data.get(position);

            TextView address_title_tv = (TextView) itemView.findViewById(R.id.address_title_tv);
            TextView address_tv = (TextView) itemView.findViewById(R.id.address_tv);
            TextView open_edit_button = (TextView) itemView.findViewById(R.id.edit_button);
            TextView open_delete_button = (TextView) itemView.findViewById(R.id.delete_button);


            address_title_tv.setText(resultp.get("address_title"));
            address_tv.setText(resultp.get("address"));

            // Click EDIT to open edit address page
            open_edit_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Guests are sent to LoginActivity instead of the editor; the same check
                    // guards the delete button below.
                    if (Utils.isGuest()) {
                        Intent intent = new Intent(act, LoginActivity.class);
                        act.startActivity(intent);
                        // Nothing todo
                    } else {
                        // User already login

                        HashMap<String, String> item = data.get(position);
                        // The row is looked up at click time from the shared list and passed
                        // whole, since HashMap is Serializable, so the editor gets every field
                        // copied in doInBackground, uid included.
                        MyAddressEditDetailsFragment address_details = new MyAddressEditDetailsFragment();
                        Bundle args = new Bundle();
                        args.putString("title", "Edit Address");
                        args.putString("action", "edit");
                        args.putSerializable("resultp", item);

                        address_details.setArguments(args);
                        ((MyAddressActivity) act).addFragment(address_details, false);

                    }

                }
            });

            // Click to DELETE address confirm
            open_delete_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (Utils.isGuest()) {
                        Intent intent = new Intent(act, LoginActivity.class);
                        act.startActivity(intent);
                        // Nothing todo
                    } else {
                        // User already login

                        final HashMap<String, String> item = data.get(position);

                        // Deleting asks for confirmation first; only the "yes" button can send a
                        // request, and "no" just closes the dialog.
                        new AlertDialog.Builder(act, R.style.MyDialogTheme)
                                .setTitle(R.string.confirm_delete_title)
                                .setMessage(R.string.confirm_delete_address)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        // The fragment's progress dialog is shown here, not the
                                        // adapter's own, because DeleteAsync dismisses the
                                        // fragment's dialog when the request ends.
                                        if (Utils.checkInternetConnection(act)) {
                                            MyAddressDetailsFragment.this.Asycdialog.show();
                                            // Only the address uid is passed; DeleteAsync reads it
                                            // as params[0].
                                            String[] lena = new String[]{item.get("uid")};
                                            new DeleteAsync().execute(lena);
                                        } else {
                                            Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                                        }

                                    }

                                })
                                .setNegativeButton(R.string.no, null).show();
                    }

                }
            });

            return itemView;
        }

    }

    /************** Delete Address Async Task *********************************************/
    private class DeleteAsync extends AsyncTask<String, Void, String> {

        /**
         * Holds the "status" string from the server reply; it stays null when the request or
         * parsing fails, and onPostExecute treats that as no success.
         */
        private String status;

        public DeleteAsync() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // A new client is created for each deletion, and its connections are shut down in the
            // finally block whether the request succeeds or not.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {

                HttpPost httpPost = new HttpPost(PhotoFragment.ENDPOINT_APP + "order_user_address_action.php");
                // secret key
                httpPost.addHeader("X-Auth-Secret", "YOUR_AUTH_SECRET");

                // Form fields: the delete action, the row uid, the member credentials and the
                // language from MainActivity, sent URL-encoded.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("action", "delete_address"));
                nameValuePairs.add(new BasicNameValuePair("uid", params[0]));

                nameValuePairs.add(new BasicNameValuePair(PhotoFragment.MYMEMBERID, MainActivity.member_id));
                nameValuePairs.add(new BasicNameValuePair("email", MainActivity.email));
                nameValuePairs.add(new BasicNameValuePair("k", MainActivity.key));

                nameValuePairs.add(new BasicNameValuePair("lang", MainActivity.lang));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // BasicResponseHandler returns the body as a string and throws on an HTTP error
                // status, which lands in the catch with status unset.
                String response = httpClient.execute(httpPost, new BasicResponseHandler());
                JSONObject json = new JSONObject(response);
                status = json.getString("status");

            } catch (final Exception e) {
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            // The return value is not read; the outcome travels through the status field.
            return "";
        }

        @Override
        protected void onPostExecute(String args0) {

            // The dialog is dismissed on every outcome. Only a "success" status calls the
            // activity's openDetailsFragment; any other status or a failure leaves the list as it
            // is, with no message.
            if (Asycdialog != null) Asycdialog.dismiss();
            if ("success".equals(status)) {
                /** On Success **/
                ((MyAddressActivity) act).openDetailsFragment();
            }

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Hides the dialog if a delete is still pending, unless the activity is already finishing.
        if (Asycdialog!=null && !act.isFinishing()) {
            Asycdialog.hide();
        }

        // User login
        LocalBroadcastManager.getInstance(act).unregisterReceiver(userLogin);

        // User logout
        LocalBroadcastManager.getInstance(act).unregisterReceiver(userLogout);

    }

    /**
     * Reloads the list from offset 0 when a "user-login" local broadcast arrives, running
     * onRefresh on the UI thread because it touches views.
     */
    private BroadcastReceiver userLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            });

        }
    };

    /**
     * Works like the login receiver: a "user-logout" broadcast restarts the list from the first
     * page on the UI thread.
     */
    private BroadcastReceiver userLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            });

        }
    };

}
