/*
 * Feeds a Spinner with the given filters plus one trailing slot for a custom filter, so the count
 * is the list size plus one and getCustomIndex returns that slot's position. The closed spinner
 * shows a label for the selected entry. The drop-down lists each filter by name and keeps the edit
 * and delete buttons only for custom filters.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.belveria.data.Filter;

import java.util.ArrayList;

public class FilterSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private LayoutInflater mLayoutInflater;
    private ArrayList<Filter> mFilters;
    private Context mContext;

    public FilterSpinnerAdapter(Context context, ArrayList<Filter> filters) {
        mContext = context;
        mFilters = filters;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    // One extra entry at the end for the custom filter
    @Override
    public int getCount() {
        return mFilters.size()+1;
    }

    @Override
    public Object getItem(int i) {
        // The trailing custom slot has no Filter behind it, so callers get null for it.
        if (i == mFilters.size()){

            return null;
        } else {
            return mFilters.get(i);
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public int getCustomIndex() {
        return mFilters.size();
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_spinner_filter,null);
        TextView text = (TextView) v.findViewById(android.R.id.text1);
        // Example with three filters: position 3 is the custom slot and shows the custom label,
        // position 0 shows the activities label instead of its name, and positions 1 and 2 show
        // their filter names.
        if (position == mFilters.size()) {
            text.setText(R.string.custom);
        } else if (position == 0){
            text.setText(R.string.activities);
        } else {
            text.setText(((Filter)getItem(position)).getName());
        }
        return v;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_spinner_filter_item,null);
        if (position == mFilters.size()) {
            // The custom slot gets an empty view with no content, leaving nothing to pick for it
            // in the drop-down.
            return new View(mContext);
        }
        Filter filter = (Filter)getItem(position);
        v.setVisibility(View.VISIBLE);
        TextView text = (TextView) v.findViewById(android.R.id.text1);
        ImageButton ibEdit = (ImageButton) v.findViewById(R.id.ibEdit);
        ImageButton ibDelete = (ImageButton) v.findViewById(R.id.ibDelete);
        if (!filter.isCustomFilter()) {
            ibEdit.setVisibility(View.GONE);
            ibDelete.setVisibility(View.GONE);
        }
        text.setText(filter.getName());
        viewGroup.setVerticalScrollBarEnabled(false);
        return v;
    }
}
