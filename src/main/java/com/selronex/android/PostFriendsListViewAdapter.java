/*
 * Shows one checkbox row per friend map in data, and keeps the caller's selected list of member
 * ids in step with taps on those rows. The list is mutated in place, so the caller sees each
 * change without asking the adapter. The id "all_friends" marks a row that stands for every
 * friend. While the all_friends flag is on, every ordinary row is drawn checked. Each tap changes
 * selected and the flag, and calls notifyDataSetChanged where other rows must be redrawn.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PostFriendsListViewAdapter extends BaseAdapter {

    // Declare Variables
    private Context context;

    private LayoutInflater inflater;
    private List<String> selected;
    /**
     * Row map of the most recently drawn or tapped position; getView and the click handler
     * overwrite it.
     */
    private HashMap<String, String> resultp = new HashMap<String, String>();
    private ArrayList<HashMap<String, String>> data;
    private Boolean all_friends;
    
    Activity act;
    private HashMap<Integer, Boolean> myChecked = new HashMap<Integer, Boolean>();
    private HashMap<Integer, String> myCheckedUserIds = new HashMap<Integer, String>();
    public HashMap<String, String> checked = new HashMap<String, String>();

    /**
     * A selected list holding exactly ["all_friends"] forces the flag on, whatever was passed in;
     * ["all_friends","5"] leaves the argument as given.
     */
    public PostFriendsListViewAdapter(Context context,
                              ArrayList<HashMap<String, String>> arraylist, Activity act, List<String> selected, Boolean all_friends) {
        this.context = context;
        this.act = act;
        this.data = arraylist;
        this.selected = selected;
        this.all_friends = all_friends;
        if (selected.size() > 0) {
            if (selected.size() == 1) {
                if (selected.get(0).equals("all_friends")) {
                    this.all_friends = true;
                }
            }

        }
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
    public View getView(final int position, View view, ViewGroup parent) {
        // Declare Variables
        TextView username;

        ImageView thumb_image;
        ImageView friends;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every call inflates a new row, so the checkbox and listener set below always belong to
        // this position.
        final View itemView = inflater.inflate(R.layout.listview_user_item, parent, false);
        resultp = data.get(position);
        itemView.setBackgroundResource(R.drawable.bg_simple_row);
        username = (TextView) itemView.findViewById(R.id.username);

        thumb_image = (ImageView) itemView.findViewById(R.id.user_image);
        friends = (ImageView) itemView.findViewById(R.id.user_friends);
        friends.setVisibility(View.VISIBLE);
        final CheckBox mCheckBox = ((CheckBox) itemView.findViewById(R.id.share_checkbox));
        mCheckBox.setVisibility(View.VISIBLE);
        // The position tag lets the click handler find this checkbox with findViewWithTag inside
        // the tapped row.
        mCheckBox.setTag(position);
            final Button follow_button = (Button) itemView.findViewById(R.id.follow);
            follow_button.setVisibility(View.GONE);
        username.setText(resultp.get(PhotoFragment.USERNAME));

        if(resultp.get("member_id").equals("all_friends")) {
            thumb_image.setVisibility(View.GONE);
            friends.setVisibility(View.GONE);
        } else {
            Glide.with(context).load(resultp.get(PhotoFragment.AVATAR)).into(thumb_image);
        }
        // The checkbox starts from membership in selected; the all_friends flag below can then
        // override it for ordinary rows.
        if(selected.contains(resultp.get("member_id"))) {
            mCheckBox.setChecked(true);
        } else {
            mCheckBox.setChecked(false);
        }
        // The "all_friends" row itself is left as selected says, so in all-friends mode it and
        // every friend row show checked.
        if(all_friends) {
            if(!resultp.get("member_id").equals("all_friends")) {
                mCheckBox.setChecked(true);
            }
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Re-read the map for this position, because the shared resultp may by now hold a
                // row drawn later.
                resultp = data.get(position);
                if(resultp.get("member_id").equals("all_friends")) {
                    // Tapping the all-friends row toggles the mode: turning it on clears every
                    // individual pick so selected holds only the marker.
                    if(selected.contains("all_friends")) {

                        selected.remove("all_friends");
                        ((CheckBox)arg0.findViewWithTag(position)).setChecked(false);
                        all_friends = false;
                    } else {
                        selected.clear();
                        selected.add(resultp.get("member_id"));
                        ((CheckBox)arg0.findViewWithTag(position)).setChecked(true);
                        all_friends = true;
                    }
                    // A full redraw is needed because the flag change alters the checked state of
                    // every other row.
                    notifyDataSetChanged();
                } else {
                    // Tapping a single friend leaves all-friends mode first. For example, with
                    // selected ["all_friends"], tapping member 42 leaves selected as ["42"], and
                    // the redraw unchecks the rest.
                    if(all_friends || selected.contains("all_friends")) {
                        all_friends = false;
                        selected.remove("all_friends");
                        notifyDataSetChanged();
                    }
                    if(selected.contains(resultp.get("member_id"))) {
                        selected.remove(resultp.get("member_id"));
                        ((CheckBox)arg0.findViewWithTag(position)).setChecked(false);
                    } else {
                        selected.add(resultp.get("member_id"));
                        ((CheckBox)arg0.findViewWithTag(position)).setChecked(true);

                    }
                }


            }
        });

        return itemView;
    }

    public List<String> getCheckedItems() {
        List<String> mTempArry = new ArrayList<String>();

        // Reads positions 0 up to the map's size and collects the stored user id for each position
        // whose value is true.
        for(int i=0;i<myChecked.size();i++) {
            if(myChecked.get(i)) {
                mTempArry.add(myCheckedUserIds.get(i));
            }
        }


        return mTempArry;

    }


    /**
     * Wraps each checked member id in commas, so ids 5 and 9 give ",5,,9,"; order follows HashMap
     * iteration.
     */
    public String getCheckedPosition() {
        String tempString = "";

        Iterator myVeryOwnIterator = myChecked.entrySet().iterator();
        while (myVeryOwnIterator.hasNext()) {
            Map.Entry pair = (Map.Entry) myVeryOwnIterator.next();

            if((Boolean) pair.getValue()) {
                int position = (Integer) pair.getKey();
                tempString+=","+data.get(position).get("member_id")+",";
            }
        }
        return tempString;
    }



}
