/*
 * Spinner adapter that lists durations given in milliseconds; both the closed view and the
 * drop-down row divide by 1000 and pass whole seconds to DurationFormatter.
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

import com.fenvelin.libs.format.DurationFormatter;

import java.util.Locale;

public class DurationSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private long[] mMillis;

    public DurationSpinnerAdapter(Context context, long[] millis) {
        mContext = context;
        mMillis = millis;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mMillis.length;
    }

    @Override
    public Object getItem(int position) {
        // The value is boxed as a Long, which the callers below unbox.
        return mMillis[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, and the cast to TextView holds because simple_list_item_1 has
        // a TextView root.
        View view = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);

        long time = (long) getItem(position);

        DurationFormatter df = new DurationFormatter(1, Locale.getDefault());
        // Integer division drops the remainder: 90500 ms gives 90 s, and anything under 1000 ms
        // gives 0.
        String text = df.format(time/1000);
        TextView txtView = ((TextView)view);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        txtView.setText(text);
        return view;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Renders the same text as getView.
        View view = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);

        long time = (long) getItem(position);

        DurationFormatter df = new DurationFormatter(1, Locale.getDefault());
        String text = df.format(time/1000);
        TextView txtView = ((TextView)view);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        txtView.setText(text);
        return view;
    }
}
