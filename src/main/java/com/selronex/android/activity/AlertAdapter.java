/*
 * Binds a list of string maps to rows that each show a label and a text line, and makes a tapped
 * row act on its text. Empty strings hide their view. An optional "isBold" entry sets the font
 * weight. The "type" entry decides whether a tap opens an email chooser, a browser or nothing.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selronex.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AlertAdapter extends BaseAdapter {

	// Declare Variables
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Shared by getView and the click listeners. Each bind overwrites it, so a listener must
	 * re-read its own row by position rather than trust this field.
	 */
	private HashMap<String, String> resultp = new HashMap<String, String>();
	

	private Activity act;
	

	private View itemView;

	public AlertAdapter(Context context,
			ArrayList<HashMap<String, String>> arraylist, Activity act) {
		this.context = context;
		data = arraylist;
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row view is inflated on every call, and convertView is never reused.
		itemView = inflater.inflate(R.layout.listview_company_more_item,
				parent, false);

		resultp = data.get(position);

		// Capture position and set results to the TextViews
		TextView label = itemView.findViewById(R.id.more_label);
		TextView text = itemView.findViewById(R.id.more_text);
		// Each map is expected to hold "label" and "text" keys. An empty value hides the view with
		// GONE, so it takes no space in the row.
		if (!resultp.get("label").equals("")) {
			label.setText(resultp.get("label"));
			label.setVisibility(View.VISIBLE);
		} else {
			label.setVisibility(View.GONE);
		}

		if (!resultp.get("text").equals("")) {
			text.setText(resultp.get("text"));
			text.setVisibility(View.VISIBLE);
		} else {
			text.setVisibility(View.GONE);
		}

		// Without the key, the typeface is left as the layout inflated it. Any value other than
		// "true" gives normal weight.
		if (resultp.containsKey("isBold")) {
			if (resultp.get("isBold").equals("true")) {
				label.setTypeface(null, Typeface.BOLD);
				text.setTypeface(null, Typeface.BOLD);
			} else {
				label.setTypeface(null, Typeface.NORMAL);
				text.setTypeface(null, Typeface.NORMAL);
			}
		}

		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View back) {

	
				// By click time resultp may hold whichever row was bound last, so the captured
				// position picks this row's map again.
				resultp = data.get(position);

				if (resultp.get("type").equals("email")) {

					// The row text becomes the mailto address.
					Uri uri = Uri.fromParts("mailto", resultp.get("text"), null);

					Intent i = new Intent(Intent.ACTION_SENDTO, uri);
					act.startActivity(Intent.createChooser(i, "Send email..."));

				} else if (resultp.get("type").equals("url")) {

					Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
					String url = resultp.get("text");
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "http://" + url;
					}
					launchBrowser.setData(Uri.parse(url));
					act.startActivity(launchBrowser);
				}

			}
		});

		return itemView;
	}
}
