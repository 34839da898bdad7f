/*
 * Shows one level of a category tree as a list and lets the user either open a deeper level or
 * pick a final category. onCreateView reads the "cat" and "cat_id" arguments and fills the list
 * from rows in AddCompanyActivity.arraylist whose current_cat_id matches this level. Only when no
 * cached row matches does it start DownloadJSON to fetch that level from the server. Tapping a row
 * with subcategories pushes a new instance of this fragment for that row onto the back stack;
 * tapping any other row stores its map in AddCompanyActivity.categories and pops the whole back
 * stack. List state saved in onSaveInstanceState is read back in onActivityCreated and reapplied
 * after a download finishes.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selronex.android.activity.MainActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCategoryFragment extends Fragment {

    private ListView listview;
    /**
     * ListView state from the last save or restore; onPostExecute applies it only when it is
     * non-null.
     */
    private Parcelable state;

    private CategoriesListViewAdapter adapter;
    /**
     * Rows shown at this level. The adapter holds this same list object, so onPostExecute refills
     * it in place instead of replacing it.
     */
    private ArrayList<HashMap<String, String>> arraylist;

    private ProgressBar loadingProgressBar;
    private TextView tap_to_retry;
    private TextView action_bar_textview_title;

    /**
     * Query suffix appended to the request URL: empty at the top level, "&sub_cat=<id>" for a
     * subcategory level.
     */
    private String sub_cat;
    /**
     * Both are reused: jsonobject first holds the whole reply and is then overwritten with each
     * element of the "result" array.
     */
    private JSONArray jsonarray;
    private JSONObject jsonobject;

    /**
     * Maps icon names to drawable resource ids, with 21 entries filled in onCreateView.
     */
    private HashMap<String, Integer> cat_res;
    /**
     * "-1" marks the top level. Each downloaded row is tagged with this value so later visits to
     * the same level can find it in the shared cache.
     */
    private String current_cat_id = "-1";


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        //inflate the layout for this fragment with other views components like buttons, textviews etc.
        View v = inflater.inflate(R.layout.fragment_select_category, container, false);

        //get the button control
        ImageView action_bar_button_back = (ImageView) v.findViewById(R.id.action_bar_button_back);
        ImageView action_bar_image_view = (ImageView) v.findViewById(R.id.nav_logo);
        // The logo is hidden so the title text takes its place in the action bar.
        action_bar_image_view.setVisibility(View.GONE);
        action_bar_textview_title = (TextView) v.findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setText(R.string.edit_categories);
        action_bar_button_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //remove current fragment from BackStack
                getActivity().onBackPressed();
            }
        });

        tap_to_retry = (TextView) v.findViewById(R.id.tap_to_retry);
        loadingProgressBar = (ProgressBar) v.findViewById(R.id.loadingProgressBar);
        tap_to_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry re-runs the request with the same sub_cat, so it reloads the same level.
                new DownloadJSON().execute();
            }
        });

        //get the passed parameters
        sub_cat = "";
        // The arguments must exist and hold both "cat" and "cat_id", because equals is called
        // directly on what getString returns. An empty "cat" keeps the default title.
        if(!getArguments().getString("cat").equals("")){
            action_bar_textview_title.setText(getArguments().getString("cat"));
        }
        if(!getArguments().getString("cat_id").equals("")){
            // Example: cat_id "12" gives sub_cat "&sub_cat=12" and current_cat_id "12". An empty
            // cat_id leaves the top-level values.
            sub_cat = "&sub_cat="+getArguments().getString("cat_id");
            current_cat_id = getArguments().getString("cat_id");
        }

        cat_res = new HashMap<String, Integer>();
        cat_res.put("cat_everything_icon", R.drawable.cat_everything_icon);
        cat_res.put("cat_active_life_icon", R.drawable.cat_active_life_icon);
        cat_res.put("cat_arts_and_entertainment_icon", R.drawable.cat_arts_and_entertainment_icon);
        cat_res.put("cat_automotive_icon", R.drawable.cat_automotive_icon);
        cat_res.put("cat_beauty_and_spas_icon", R.drawable.cat_beauty_and_spas_icon);
        cat_res.put("cat_education_icon", R.drawable.cat_education_icon);
        cat_res.put("cat_event_planning_and_services_icon", R.drawable.cat_event_planning_and_services_icon);
        cat_res.put("cat_financial_services_icon", R.drawable.cat_financial_services_icon);
        cat_res.put("cat_food_icon", R.drawable.cat_food_icon);
        cat_res.put("cat_health_and_medical_icon", R.drawable.cat_health_and_medical_icon);
        cat_res.put("cat_home_services_icon", R.drawable.cat_home_services_icon);
        cat_res.put("cat_hotels_and_travel_icon", R.drawable.cat_hotels_and_travel_icon);
        cat_res.put("cat_local_services_icon", R.drawable.cat_local_services_icon);
        cat_res.put("cat_mass_media_icon", R.drawable.cat_mass_media_icon);
        cat_res.put("cat_professional_services_icon", R.drawable.cat_professional_services_icon);
        cat_res.put("cat_public_services_and_government_icon", R.drawable.cat_public_services_and_government_icon);
        cat_res.put("cat_real_estate_icon", R.drawable.cat_real_estate_icon);
        cat_res.put("cat_restaurants_icon", R.drawable.cat_restaurants_icon);
        cat_res.put("cat_religious_organizations_icon", R.drawable.cat_religious_organizations_icon);
        cat_res.put("cat_shopping_icon", R.drawable.cat_shopping_icon);
        cat_res.put("cat_suppliers_icon", R.drawable.cat_suppliers_icon);

        arraylist = new ArrayList<HashMap<String,String>>();
        // Cache lookup by level. If the cache holds rows tagged "-1" and "12", opening with cat_id
        // "12" shows only the "12" rows and makes no request.
        if(AddCompanyActivity.arraylist.size()>0){
            for(int i=0; i<AddCompanyActivity.arraylist.size(); i++){
                if(AddCompanyActivity.arraylist.get(i).get("current_cat_id").equals(current_cat_id)){
                    arraylist.add(AddCompanyActivity.arraylist.get(i));
                }
            }
        }
        adapter = new CategoriesListViewAdapter(getActivity(), arraylist, getActivity());
        listview = (ListView) v.findViewById(R.id.fragment_select_category_listview);
        listview.setAdapter(adapter);
        // The download runs only when the cache had nothing for this level, so a level the server
        // returns empty is requested again on every visit.
        if(arraylist.size()==0){
            new DownloadJSON().execute();
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Save list state
        state = listview.onSaveInstanceState();
        savedInstanceState.putParcelable("state", state);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The restored state is only stored here. It is applied in onPostExecute, after the list
        // has been filled again.
        super.onActivityCreated(savedInstanceState);
        // Retrieve list state and list/item positions
        if(savedInstanceState != null)
            state = savedInstanceState.getParcelable("state");
    }


    /**
     * Non-static inner class, so its click handler can call the fragment's getActivity and build
     * new fragments of the outer type.
     */
    public class CategoriesListViewAdapter extends BaseAdapter {

        LayoutInflater inflater;
        RelativeLayout photoContainer;
        Context context;
        Activity act;
        ArrayList<HashMap<String, String>> data;
        /**
         * Shared across all rows and overwritten on every getView call. The click handler
         * therefore reads its row again by position.
         */
        HashMap<String, String> resultp = new HashMap<String, String>();

        public CategoriesListViewAdapter(Context context, ArrayList<HashMap<String, String>> data, Activity act) {
            this.context = context;
            this.act = act;
            this.data = data;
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
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a new row on every call without using convertView.
            View itemView = inflater.inflate(R.layout.row_category, parent, false);

            resultp = data.get(position);

            TextView cat_name = (TextView) itemView.findViewById(R.id.cat_name);
            cat_name.setText(resultp.get("cat"));

            // A row shows a trailing arrow only when have_sub_cat is exactly "true". The key must
            // be present, because equals is called on its value.
            if(resultp.get("have_sub_cat").equals("true")){
                cat_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_graphic, 0);
            }
            if(resultp.get("parent_id").equals("0")){
                if(resultp.get("have_sub_cat").equals("true")){
                }
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultp = data.get(position);
                    // Rows with subcategories open a deeper level. Any other value, including
                    // "false", selects the row, writes it into AddCompanyActivity.categories, and
                    // pops every back-stack entry so the whole picker closes.
                    if(resultp.get("have_sub_cat").equals("true")) {
                        //go to sub-category page
                        SelectCategoryFragment f = new SelectCategoryFragment();
                        Bundle data = new Bundle();
                        data.putString("cat", resultp.get("cat"));
                        data.putString("cat_id", resultp.get("cat_id"));
                        f.setArguments(data);
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // Replacing the fragment inside fragmentParentViewGroup and adding the
                        // transaction to the back stack makes Back return to this level.
                        ft.replace(R.id.fragmentParentViewGroup, f);
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        //handle category if does not have any subcategory
                        AddCompanyActivity.categories = resultp;                //copy the category as reference for update in AddCompany page

                        //remove current fragment from BackStack
                        getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
            });
            return itemView;
        }
    }


    // ---------- use AsyncTask to show categories after connecting to server ---------- //
    private class DownloadJSON extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        @Override
        protected void onPreExecute(){
            // Runs on the UI thread before the request: the spinner shows and the retry link hides
            // until the result or failure is known.
            loadingProgressBar.setVisibility(View.VISIBLE);
            tap_to_retry.setVisibility(View.GONE);
        }
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params)
        {
            ArrayList<HashMap<String, String>> arraylist = new ArrayList<HashMap<String, String>>();
            try
            {
                //build the POST parameters with UTF-8 encoding
                String key = "&k="+ URLEncoder.encode(MainActivity.key,"UTF-8");

                //connecting to server
                jsonobject = JSONFunctions1.getJSONfromURL(PhotoFragment.ENDPOINT_APP + "get_categories_subcategories.php?action=getCategories" + sub_cat , key);
                //get and store the JSON data in an array
                jsonarray = jsonobject.getJSONArray("result");

                // An empty "result" array adds nothing, so onPostExecute shows an empty list with
                // no retry link.
                if(jsonarray.length()>0){

                    for (int i = 0; i < jsonarray.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        // Each array element must carry all five keys. A missing key throws, and
                        // the catch then discards every row built so far.
                        jsonobject = jsonarray.getJSONObject(i);

                        // Retrieve JSON Objects
                        map.put("cat_id", jsonobject.getString("cat_id"));
                        map.put("cat", jsonobject.getString("cat"));
                        map.put("parent_id", jsonobject.getString("parent_id"));
                        map.put("icon", jsonobject.getString("icon"));
                        map.put("have_sub_cat", jsonobject.getString("have_sub_cat"));
                        // Set the JSON Objects into the array
                        arraylist.add(map);
                        // This map is already in the local list, so adding the tag here also
                        // affects that copy. The cache entry is the same object, tagged with the
                        // level it belongs to.
                        map.put("current_cat_id", current_cat_id);
                        // Written from the background thread into the static list that
                        // onCreateView reads on later visits.
                        AddCompanyActivity.arraylist.add(map);
                    }
                }
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                // Any failure (network, a missing key, a parse error) lands here. Rows parsed
                // before the error are dropped from the returned list and the cache. The view
                // change is posted to the UI thread because this method runs off it.
                AddCompanyActivity.arraylist.removeAll(arraylist);
                arraylist.clear();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgressBar.setVisibility(View.GONE);
                        tap_to_retry.setVisibility(View.VISIBLE);
                    }
                });
            }
            // The result is never null, only complete or empty, so addAll in onPostExecute needs
            // no null check.
            return arraylist;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> new_arraylist) {
            // Pass the results into the list adapter
            arraylist.clear();
            // Runs on the UI thread. It refills the fragment's own list, not the local list from
            // doInBackground, and after a failure the result is empty.
            arraylist.addAll(new_arraylist);
            loadingProgressBar.setVisibility(View.GONE);

            // The new adapter wraps the same list object that was just refilled.
            adapter = new CategoriesListViewAdapter(getActivity(), arraylist, getActivity());

            listview.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Restore previous state (including selected item index and scroll position)
            if(state != null) {
                // Reapplies the saved scroll and selection now that rows exist to position
                // against.
                listview.onRestoreInstanceState(state);
            }
        }
    }
}
