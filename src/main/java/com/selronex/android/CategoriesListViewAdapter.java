/*
 * Renders each category map as a list row and handles a tap on it. A row shows the name with an
 * optional count, an optional section header, a subcategory arrow placed by language, and an icon
 * resolved by name. A tap opens a nested CategoriesActivity, the top-level list, or the company
 * list for that category. The adapter keeps the list reference it is given, so changes the
 * activity makes to that list show up after notifyDataSetChanged.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selronex.android.activity.MainActivity;
import com.selronex.ui.colorfilter.ColorFilterAlphaImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoriesListViewAdapter extends BaseAdapter {

	// Declare Variables
    private HashMap<String, Integer> cat_res;
    Context context;
    ArrayList<HashMap<String, String>> data;
    LayoutInflater inflater;

    RelativeLayout photoContainer;

    /**
     * Shared across all rows and overwritten by every getView call, so it only holds the row most
     * recently bound.
     */
    HashMap<String, String> resultp = new HashMap<String, String>();
    Activity act;

    public CategoriesListViewAdapter(Context context, ArrayList<HashMap<String, String>> arraylist, Activity act) {
        this.context = context;
        this.act = act;
        data = arraylist;
        // Filled again each time an adapter is constructed, which the activity does after every
        // successful load.
        cat_res = new HashMap<String, Integer>() ;
        cat_res.put("cat_everything_icon",R.drawable.cat_more);
        cat_res.put("cat_active_life_icon",R.drawable.cat_active_life_icon);
        cat_res.put("cat_arts_and_entertainment_icon",R.drawable.cat_arts_and_entertainment_icon);
        cat_res.put("cat_automotive_icon",R.drawable.cat_automotive_icon);
        cat_res.put("cat_beauty_and_spas_icon",R.drawable.cat_beauty_and_spas_icon);
        cat_res.put("cat_education_icon",R.drawable.cat_education_icon);
        cat_res.put("cat_event_planning_and_services_icon",R.drawable.cat_event_planning_and_services_icon);
        cat_res.put("cat_financial_services_icon",R.drawable.cat_financial_services_icon);
        cat_res.put("cat_food_icon",R.drawable.cat_food_icon);
        cat_res.put("cat_health_and_medical_icon",R.drawable.cat_health_and_medical_icon);
        cat_res.put("cat_home_services_icon",R.drawable.cat_home_services_icon);
        cat_res.put("cat_hotels_and_travel_icon",R.drawable.cat_hotels_and_travel_icon);
        cat_res.put("cat_local_services_icon",R.drawable.cat_local_services_icon);
        cat_res.put("cat_mass_media_icon",R.drawable.cat_mass_media_icon);
        cat_res.put("cat_professional_services_icon",R.drawable.cat_professional_services_icon);
        cat_res.put("cat_public_services_and_government_icon",R.drawable.cat_public_services_and_government_icon);
        cat_res.put("cat_real_estate_icon",R.drawable.cat_real_estate_icon);
        cat_res.put("cat_restaurants_icon",R.drawable.cat_restaurants_icon);
        cat_res.put("cat_religious_organizations_icon",R.drawable.cat_religious_organizations_icon);
        cat_res.put("cat_shopping_icon",R.drawable.cat_shopping_icon);
        cat_res.put("cat_suppliers_icon",R.drawable.cat_suppliers_icon);

    }

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId return fixed placeholders; rows are read straight from data by
		// position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// Declare Variables
		TextView txtpostcreator;
        TextView txt_separator;
		ColorFilterAlphaImageView icon;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and the recycled view passed in is not used, so each
		// row gets fresh views and a fresh click listener.
		view = inflater.inflate(R.layout.row_listview_item, parent, false);
		// Get the position
		resultp = data.get(position);

        txtpostcreator = (TextView) view.findViewById(R.id.row_listview_tv);
        icon = (ColorFilterAlphaImageView) view.findViewById(R.id.row_listview_image);
        LinearLayout row_section_title_ll = (LinearLayout) view.findViewById(R.id.row_section_title_ll);

        // Every key read here must be present, or equals throws a NullPointerException. Rows built
        // by CategoriesActivity always contain all nine keys. Example: cat "Food" with catNo "12"
        // shows "Food (12)"; an empty catNo shows just "Food".
        if(resultp.get("catNo").equals("")){
            txtpostcreator.setText(resultp.get("cat"));
        }else {
            txtpostcreator.setText(resultp.get("cat") + " (" + resultp.get("catNo") + ")");
        }

        if (resultp.containsKey("popular")) {
            TextView row_list_title_tv =(TextView) view.findViewById(R.id.row_list_title);
            // popular_count must parse as an int, or a NumberFormatException is thrown while the
            // row is drawn.
            int popular_count = Integer.parseInt(resultp.get("popular_count"));
            // With popular_count 5, row 0 gets the popular header, row 5 gets the all-categories
            // header, and every other row hides the header. With 0, position 0 matches both cases,
            // so the popular text is set and then overwritten with the all-categories text.
            if (resultp.get("show_title").equals("true") && (position == 0 || position == popular_count)) {
                row_list_title_tv.setText(act.getResources().getString(R.string.popular_categories));

                if (position == popular_count) {
                    row_list_title_tv.setText(act.getResources().getString(R.string.all_categories));
                }
                row_section_title_ll.setVisibility(View.VISIBLE);
            } else{
                row_section_title_ll.setVisibility(View.GONE);
            }
        }

        if(resultp.get("have_sub_cat").equals("true")){
            // The arrow goes on the right when MainActivity.lang is "en" and on the left for any
            // other value.
            if(MainActivity.lang.equals("en")) {
                txtpostcreator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_graphic, 0);
            }else{
                txtpostcreator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_graphic, 0, 0, 0);
            }
        }else{
            txtpostcreator.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        if(!resultp.get("icon").equals("")) {
            icon.setVisibility(View.VISIBLE);
            // Lookup errors are swallowed. An id of 0 leaves the view's existing image but keeps
            // it visible.
            try {

                int id = Utils.getDrawableByName(resultp.get("icon"), act.getBaseContext());
                if (id != 0) {
                    icon.setImageResource(id);
                }
            }catch (Exception ex){}
        }else{
            icon.setVisibility(View.GONE);
        }



        view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // The row is read again by position because the shared resultp field may hold
                // another row by the time of the click.
                resultp = data.get(position);
                if (resultp.get("have_sub_cat").equals("true")) {
                    Intent intent = new Intent(act, CategoriesActivity.class);
                    intent.putExtra("cat", resultp.get("cat"));
                    intent.putExtra("cat_id", resultp.get("cat_id"));
                    act.startActivity(intent);
                } else {
                    // A leaf row with cat_id "-1" opens CategoriesActivity with no extras, which
                    // shows the top-level list under the default title.
                    if(resultp.get("cat_id").equals("-1")) {
                        Intent intent = new Intent(act, CategoriesActivity.class);
                        act.startActivity(intent);
                    }else {

                        // Any other leaf category opens the company list, passing its id, name and
                        // the source markers.
                        Intent intent = new Intent(act, AddPhotoCompanyListActivity.class);
                        intent.putExtra("source", "main");
                        intent.putExtra("cat_id", resultp.get("cat_id"));
                        intent.putExtra("cat", resultp.get("cat"));
                        intent.putExtra("source_type", "home_cat");

                        act.startActivity(intent);
                    }
                }
			}
		});
		return view;
	}
}
