/*
 * Spinner adapter that shows each Range in an array as a distance label. The label reads "less
 * than" the right bound when the left bound is 0, "greater than" the left bound when the right
 * bound is infinite, and "between" both otherwise. getView and getDropDownView build the label the
 * same way, using a DistanceFormatter from DistanceFormatterFactory and string resources from
 * App.getGlobalResources(). Item ids are the positions.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.math.Range;
import com.belveria.utils.DistanceFormatterFactory;

public class LengthRangeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    public static final int TYPE_TRAILS = 0;
    public static final int TYPE_PLACES = 1;

    /**
     * The array is kept as passed, not copied, and must not be null because getCount reads its
     * length.
     */
    private Range[] mRanges;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private int mType;

    public LengthRangeSpinnerAdapter(Context context, Range[] ranges) {
        mContext = context;
        mRanges = ranges;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mRanges.length;
    }

    @Override
    public Object getItem(int position) {
        return mRanges[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is not reused; with a null parent,
        // layout params from the layout's root are not applied. The cast further down relies on
        // simple_list_item_1 having a TextView as its root.
        View view = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);
        Range number = (Range) getItem(position);
        DistanceFormatter distanceFormatter = DistanceFormatterFactory.getDistanceFormatter(1);

        String displayLabel;
        // The left == 0 test comes first, so a range from 0 to infinity takes this branch, where
        // casting infinity to long gives Long.MAX_VALUE.
        if(number.getLeft() == 0) {
            // The bound is multiplied before the cast to long, so fractional values are kept.
            // For example, 2.5 gives 2500.
            displayLabel = App.getGlobalResources().getString(R.string.word_minus_than, distanceFormatter.format((long)(number.getRight() * 1000)));
        } else if(Float.isInfinite(number.getRight())) {
            displayLabel = App.getGlobalResources().getString(R.string.word_greater_than, distanceFormatter.format((long)(number.getLeft() * 1000)));
        } else {
            displayLabel = App.getGlobalResources().getString(R.string.word_between_vals,
                    distanceFormatter.format((long)(number.getLeft() * 1000)),
                    distanceFormatter.format((long)(number.getRight() * 1000)));
        }
        TextView tv = (TextView) view;
        // The size is set in sp, so it follows the user's font scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setText(displayLabel);

        return view;
    }

    /**
     * Builds the same label as getView, so a change to the wording must be made in both methods.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);
        Range number = (Range) getItem(position);
        DistanceFormatter distanceFormatter = DistanceFormatterFactory.getDistanceFormatter(1);

        String displayLabel;
        if(number.getLeft() == 0) {
            displayLabel = App.getGlobalResources().getString(R.string.word_minus_than, distanceFormatter.format((long)(number.getRight() * 1000)));
        } else if(Float.isInfinite(number.getRight())) {
            displayLabel = App.getGlobalResources().getString(R.string.word_greater_than, distanceFormatter.format((long)(number.getLeft() * 1000)));
        } else {
            displayLabel = App.getGlobalResources().getString(R.string.word_between_vals,
                    distanceFormatter.format((long)(number.getLeft() * 1000)),
                    distanceFormatter.format((long)(number.getRight() * 1000)));
        }
        TextView tv = (TextView) view;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setText(displayLabel);

        return view;
    }

}
