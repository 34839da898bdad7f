/*
 * Shows a company's menu images one per row in a full-screen list, with the company name as the
 * title bar text. onCreate reads the "coName" and "more_info" extras, parses the JSON array into
 * one-key maps holding each element's "image_xlarge" URL, and hands that list to the inner
 * Adapter. For every row the adapter inflates a single-image layout and has Glide load the row's
 * URL into its TouchImageView. The back button in the custom title bar calls onBackPressed to
 * close the screen.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.selronex.android.R;
import com.selronex.android.camera.TouchImageView;
import com.selronex.ui.CircularProgressBar;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyMenuImageActivity extends Activity {

    private String more_info;
    private String coName;
    private ArrayList<HashMap<String, String>> arraylist;
    private ListView listview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_more_info);

        coName = getIntent().getStringExtra("coName");
        ImageView action_bar_button_back = findViewById(R.id.action_bar_button_back);
        ImageView nav_logo = findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);
        final TextView action_bar_textview_title = findViewById(R.id.action_bar_textview_title);
        action_bar_button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompanyMenuImageActivity.this.onBackPressed();
            }
        });
        action_bar_textview_title.setText(coName);

        arraylist = new ArrayList<HashMap<String, String>>();
        more_info = getIntent().getStringExtra("more_info");
        try {
            // A missing or malformed extra throws here; an element without image_xlarge stops
            // parsing at that element, and earlier rows are still shown.
            JSONArray jsonArray = new JSONArray(more_info);
            for ( int i = 0; i < jsonArray.length() ; i++ ) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                map.put("image_xlarge", jsonObject.getString("image_xlarge"));
                arraylist.add(map);
            }
        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        listview = findViewById(R.id.listview);
        // The base context is used only for inflating rows; the activity is passed separately.
        CompanyMenuImageActivity.Adapter adapter = new CompanyMenuImageActivity.Adapter(this.getBaseContext(),arraylist,this);
        listview.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter over the activity's image list; it keeps the same list object, so changes to
     * arraylist show after a notifyDataSetChanged.
     */
    public class Adapter extends BaseAdapter {

        private Context context;
        private Activity act;
        private ArrayList<HashMap<String, String>> data;
        private LayoutInflater inflater;
        private View itemView;

        /**
         * Reassigned in every getView call to the map for the row being built.
         */
        private HashMap<String, String> resultp = new HashMap<String, String>();

        public Adapter(Context context, ArrayList<HashMap<String, String>> arraylist, Activity act) {
            this.context = context;
            this.data = arraylist;
            this.act = act;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so each
            // returned row is newly built.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.activity_single_image_viewer, parent, false);


            resultp = data.get(position);

            FrameLayout loader_container = itemView.findViewById(R.id.loader_container);
            CircularProgressBar PB = itemView.findViewById(R.id.circularProgressBar);
            TouchImageView ImageView = itemView.findViewById(R.id.single_image_view);

            // Each row creates and starts its own spinner drawable, which is stopped when the row
            // leaves the window so it stops animating.
            final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(CompanyMenuImageActivity.this);
            circularProgressDrawable.setStrokeWidth(5f);
            circularProgressDrawable.setCenterRadius(30f);
            circularProgressDrawable.start();
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    circularProgressDrawable.stop();
                }
            });

            // Tying Glide to the activity cancels pending loads when the activity is destroyed.
            Glide
                    .with(CompanyMenuImageActivity.this)
                    .load(resultp.get("image_xlarge")).into(ImageView);

            return itemView;
        }
    }
}
