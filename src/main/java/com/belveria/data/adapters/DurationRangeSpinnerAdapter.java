/*
 * Spinner adapter that shows each Range as a duration label. A range starting at 0 reads as "less
 * than" its upper bound, one with an infinite upper bound as "greater than" its lower bound, and
 * any other as "between" both. getView and getDropDownView build the label the same way, each
 * inflating a new single-line row.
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
import com.fenvelin.libs.format.DurationFormatter;
import com.fenvelin.libs.math.Range;

import java.util.Locale;

public class DurationRangeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private Range[] mRanges;
    private int mType;

    public static final int TYPE_TRAILS = 0;
    public static final int TYPE_PLACES = 1;

    public DurationRangeSpinnerAdapter(Context context, Range[] ranges) {
        mContext = context;
        mRanges = ranges;
        mLayoutInflater = LayoutInflater.from(mContext);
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
        // convertView is not reused. The root of simple_list_item_1 is a TextView, so the cast
        // below holds.
        View view = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);

        Range range = (Range) getItem(position);

        DurationFormatter df = new DurationFormatter(1, Locale.getDefault());
        String text;
        // Bounds are truncated to long before formatting, so 90.7 becomes 90.
        if (range.getLeft() == 0f) {
            text = App.getGlobalResources().getString(R.string.word_minus_than, df.format((long) range.getRight()));
        } else if (Float.isInfinite(range.getRight())) {
            text = App.getGlobalResources().getString(R.string.word_greater_than, df.format((long) range.getLeft()));
        } else {
            text = App.getGlobalResources().getString(R.string.word_between_vals, df.format((long) range.getLeft()), df.format((long) range.getRight()));
        }
        TextView txtView = ((TextView)view);
        // 14sp overrides the layout's default text size.
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        txtView.setText(text);
        return view;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Builds the same label as getView, so the closed spinner and its list show the same text.
        View view = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);

        Range range = (Range) getItem(position);

        DurationFormatter df = new DurationFormatter(1, Locale.getDefault());
        String text;
        if (range.getLeft() == 0f) {
            text = App.getGlobalResources().getString(R.string.word_minus_than, df.format((long) range.getRight()));
        } else if (Float.isInfinite(range.getRight())) {
            text = App.getGlobalResources().getString(R.string.word_greater_than, df.format((long) range.getLeft()));
        } else {
            text = App.getGlobalResources().getString(R.string.word_between_vals, df.format((long) range.getLeft()), df.format((long) range.getRight()));
        }
        TextView txtView = ((TextView)view);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        txtView.setText(text);
        return view;
    }
}
