/*
 * Shows a list of sort keys with one selected key and a direction. Calling setSelected with the
 * selected position flips the direction, and any other position resets it to ascending. Each row
 * shows a localized label, and only the selected row shows a direction icon from STSortInfo.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.belveria.data.api.STSortInfo;

public class SortListAdapter extends BaseAdapter implements ListAdapter {
    private Context mContext;
    /**
     * Raw sort keys. getItem returns them unchanged, and getView maps them to labels.
     */
    private String[] mSortings;
    private boolean mDescending;
    private int mSelected;
    private LayoutInflater mLayoutInflater;

    public SortListAdapter(Context c, String[] sortings, int selected, boolean descending) {
        mContext = c;
        mSortings = sortings;
        mDescending = descending;
        mSelected = selected;

        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mSortings.length;
    }

    @Override
    public Object getItem(int pos) {
        return mSortings[pos];
    }

    /**
     * For example, with 2 selected and ascending: setSelected(2) gives descending, setSelected(2)
     * again gives ascending, and setSelected(0) selects 0, ascending.
     */
    public void setSelected(int pos) {
        if(pos == mSelected)
            mDescending = !mDescending;
        else
            mDescending = false;
        mSelected = pos;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return mSelected;
    }

    public boolean isDescending() {
        return mDescending;
    }

    /**
     * Unlike setSelected, this does not refresh the list.
     */
    public void setDescending(boolean desc) {
        mDescending = desc;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View v = convertView;

        // Reused row views are fully reset below, so the icon and colors from a previous position
        // do not carry over.
        if (v == null) {
            v = mLayoutInflater.inflate(R.layout.item_sorting, null);
        }

        // Front text as sorting (with parameters)...
        String sorting = (String)getItem(pos);
        String sortDir = mDescending ? "desc" : "asc";
        // STSortInfo receives the raw key before it is replaced by its label. Keys with no label
        // are shown as they are.
        STSortInfo sorter = new STSortInfo(sorting, sortDir);

        // Change name for better readability of sortables...
        if(sorting.equals("alphabeticLocalized"))
            sorting = App.getGlobalResources().getString(R.string.sort_per_alpha);
        else if(sorting.equals("creationDate"))
            sorting = App.getGlobalResources().getString(R.string.sort_per_creation_date);
        else if(sorting.equals("distanceDepart"))
            sorting = App.getGlobalResources().getString(R.string.sort_per_proximity);
        else if(sorting.equals("distanceLocation"))
            sorting = App.getGlobalResources().getString(R.string.sort_per_proximity);
        else if(sorting.equals("length"))
            sorting = App.getGlobalResources().getString(R.string.sort_per_length);
        else if(sorting.equals("rating"))
            sorting = App.getGlobalResources().getString(R.string.sort_per_notation);
        else if(sorting.equals("mainDifficulty"))
            sorting = App.getGlobalResources().getString(R.string.sort_per_difficulty);
        else if(sorting.equals("mainDuration"))
            sorting = App.getGlobalResources().getString(R.string.sort_per_duration);
        else if(sorting.equals("quality"))
            sorting = App.getGlobalResources().getString(R.string.sort_per_quality);

        ((TextView) v.findViewById(android.R.id.text1)).setText(sorting);

        ImageView imgSortIcon = v.findViewById(R.id.imgSortArrow);
        // Selected row: accent circle, white tint and direction icon. Others: gray circle, black
        // tint and no image.
        if(getSelected() == pos) {
            imgSortIcon.setBackgroundResource(R.drawable.circle_accent_color);
            imgSortIcon.setColorFilter(0xffffffff);
            imgSortIcon.setImageDrawable(sorter.getIcon());
        } else {
            imgSortIcon.setImageDrawable(null);
            imgSortIcon.setBackgroundResource(R.drawable.circle_gray);
            imgSortIcon.setColorFilter(0xff000000);
        }

        return v;
    }
}
