/*
 * Adapts a list of country maps to dropdown rows showing the country name and its flag icon. The
 * generic spinner icon is hidden, and each call to getView inflates a new row rather than reusing
 * convertView.
 */
package com.selronex.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CountryAlertAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, String>> data;
	Activity ctx = null;

	public CountryAlertAdapter(Activity ctx, ArrayList<HashMap<String, String>> data) {
		this.data = data;
		this.ctx = ctx;
		mInflater = ctx.getLayoutInflater();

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
		
		convertView = mInflater.inflate(R.layout.home_spinner_layout_dropdown, null);
		HashMap<String, String> country_item = data.get(position);

		TextView textview = (TextView) convertView.findViewById(R.id.home_spinner_text);
		textview.setText(country_item.get("country"));
		
		ImageView icon = (ImageView) convertView.findViewById(R.id.home_spinner_icon);
		icon.setVisibility(View.GONE);
		
		ImageView country_icon = (ImageView) convertView.findViewById(R.id.country_icon);
		country_icon.setVisibility(View.VISIBLE);
		
		// The icon name is looked up as a drawable. A result of 0 is treated as not found and
		// leaves the flag image unset.
		int image = Utils.getDrawableByName(country_item.get("icon"), ctx);
		if(image != 0){
			country_icon.setImageResource(image);
		}

		return convertView;
	}
	
}
