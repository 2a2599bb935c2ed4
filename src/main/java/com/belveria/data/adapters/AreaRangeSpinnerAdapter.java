/*
 * Feeds a spinner with the given area ranges plus one extra final entry that stands for a custom
 * range. The extra entry has no AreaRange behind it: getItem returns null there, and
 * getCustomIndex gives its position, which equals the number of ranges.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.belveria.data.AreaRange;

import java.util.ArrayList;

public class AreaRangeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
    private Context mContext;
    private ArrayList<AreaRange> mRanges;
    private LayoutInflater mLayoutInflater;

    public AreaRangeSpinnerAdapter(Context context, ArrayList<AreaRange> ranges) {
        mContext = context;
        mRanges = ranges;

        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // For example, three ranges give a count of four, with index 3 as the custom entry.
        return mRanges.size()+1;
    }

    @Override
    public Object getItem(int position) {
        // extra item is custom
        if(position == mRanges.size()) return null;
        return mRanges.get(position);
    }

    public int getCustomIndex() {
        return mRanges.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new item_area_range view; the custom entry shows the custom string
        // and the others show their range text.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View contentView = inflater.inflate(R.layout.item_area_range, null);
        TextView txt = contentView.findViewById(android.R.id.text1);

        if(position == mRanges.size()) {
            txt.setText(R.string.custom);
        }
        else {
            AreaRange range = (AreaRange) getItem(position);
            txt.setText(range.getText());
        }

        return contentView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View contentView = inflater.inflate(R.layout.item_spinner_area_range_item, null);

        // The custom entry returns an empty plain View, so it shows no row in the drop-down list
        // but still appears as custom in the closed spinner.
        if(position == mRanges.size()) {
            // for custom range: no view!
            return new View(mContext);
        }
        else {
            AreaRange range = (AreaRange) getItem(position);
            contentView.setVisibility(View.VISIBLE);
            ((TextView) contentView.findViewById(android.R.id.text1)).setText(range.getText());
            // Turns off the vertical scroll bar of the drop-down's parent list.
            parent.setVerticalScrollBarEnabled(false);
        }

        return contentView;
    }
}
