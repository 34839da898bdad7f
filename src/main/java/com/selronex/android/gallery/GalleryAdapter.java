/*
 * Binds the list of image maps to grid cells, each a square of the given width loaded with Glide.
 * Tapping a cell opens CropActivity with that image's path, the company ids, and the coName and
 * location extras copied from the hosting activity's intent. The adapter reads the list the
 * activity passes in and does not copy it.
 */
package com.selronex.android.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selronex.android.R;
import com.selronex.android.camera.CropActivity;
import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

class GalleryAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<HashMap<String, String>> data;
    /**
     * Shared scratch map, overwritten by every getView call and every click.
     */
    HashMap<String, String> resultp = new HashMap<String, String>();
    View itemView;
    int displayWidth;
    String comp_id, comp_uniqID;
    /**
     * Kept only to read coName and location from the activity's launch intent at click time.
     */
    Activity act;

    public GalleryAdapter(Context context, ArrayList<HashMap<String, String>> arraylist, int displayWidth, String comp_id, String comp_uniqID, Activity act) {
        this.context = context;
        data = arraylist;
        this.displayWidth = displayWidth;
        this.comp_id = comp_id;
        this.comp_uniqID = comp_uniqID;
        this.act = act;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

        // Each call inflates a new cell.
        itemView = inflater.inflate(R.layout.grid_item_gallery, parent, false);

        ImageView photo = (ImageView) itemView.findViewById(R.id.photo);


        // Forces a square cell whose side is the quarter-screen width computed by the activity.
        photo.setLayoutParams(new AbsListView.LayoutParams(displayWidth, displayWidth));

        resultp = data.get(position);

        Glide.with(context).load(resultp.get("path")).into(photo);


        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Get the position
                resultp = data.get(position);





                Intent i = new Intent(context, CropActivity.class);

                i.putExtra("path", resultp.get("uri"));
                i.putExtra("comp_id", comp_id);
                i.putExtra("uniqid", comp_uniqID);
                i.putExtra("coName", act.getIntent().getStringExtra("coName"));
                i.putExtra("location", act.getIntent().getStringExtra("location"));
                i.putExtra("source", "gallery");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(i);


                // Clears Universal Image Loader's in-memory cache after the crop screen is
                // launched.
                ImageLoader.getInstance().clearMemoryCache();


            }
        });

        return itemView;
    }

}
