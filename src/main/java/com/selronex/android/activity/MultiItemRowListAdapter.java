package com.selronex.android.activity;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * Shows the items of another adapter as a grid inside a ListView: each list row holds
 * itemsPerRow items side by side, of equal width, spacing dp apart. The items keep their own
 * positions, and a change in the inner adapter shows at once.
 */
public class MultiItemRowListAdapter extends BaseAdapter {

    private final Context context;
    private final BaseAdapter adapter;
    private final int itemsPerRow;
    private final int spacing;

    public MultiItemRowListAdapter(Context context, BaseAdapter adapter, int itemsPerRow, float spacing) {
        this.context = context;
        this.adapter = adapter;
        this.itemsPerRow = itemsPerRow;
        this.spacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing,
                context.getResources().getDisplayMetrics()));
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        return (adapter.getCount() + itemsPerRow - 1) / itemsPerRow;
    }

    /** The first item of the row. */
    @Override
    public Object getItem(int position) {
        return adapter.getItem(position * itemsPerRow);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : new LinearLayout(context);
        row.removeAllViews();
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int column = 0; column < itemsPerRow; column++) {
            int index = position * itemsPerRow + column;
            // An empty cell keeps the last row's items as wide as the others.
            View item = index < adapter.getCount() ? adapter.getView(index, null, row) : new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (column > 0) {
                params.leftMargin = spacing;
            }
            row.addView(item, params);
        }
        return row;
    }
}
