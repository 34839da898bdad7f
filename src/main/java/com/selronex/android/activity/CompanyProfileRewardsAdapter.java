/*
 * Adapter that shows each map in the list as a reward row, filling the title and points text from
 * its offer_item_text and offer_points_required_text values. It hides the remaining-points bar in
 * every row. getView inflates a fresh row on each call.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selronex.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CompanyProfileRewardsAdapter  extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> data;
    private Activity act;



    // Declare Variables
    private LayoutInflater inflater;
    private View itemView;
    /**
     * Holds the map bound most recently; getView overwrites it for each row.
     */
    private HashMap<String, String> resultp = new HashMap<>();

    public CompanyProfileRewardsAdapter(Context context, ArrayList<HashMap<String, String>> arraylist, Activity act) {
        this.context = context;
        data = arraylist;
        this.act = act;
    }

    @Override
    public int getCount() {
        // Reads the size of the shared list directly, so changes to that list show once
        // notifyDataSetChanged is called.
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers must read the row maps from the list itself.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated against parent for layout params only; with attachToRoot false the ListView
        // adds the row itself.
        itemView = inflater.inflate(R.layout.layout_reward_item, parent,
                false);

        resultp = data.get(position);

        LinearLayout rewarditemLL = (LinearLayout) itemView.findViewById(R.id.offer_item_ll);
        TextView rewardItemTitle = (TextView) itemView.findViewById(R.id.reward_item_title);
        TextView rewardItemPoints = (TextView) itemView.findViewById(R.id.reward_item_points);
        rewardItemTitle.setText(resultp.get("offer_item_text"));
        rewardItemPoints.setText(resultp.get("offer_points_required_text"));
        itemView.findViewById(R.id.points_bar_remaining_active).setVisibility(View.GONE);


        return itemView;
    }
}
