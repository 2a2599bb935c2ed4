/*
 * Shows a spinner of integer distances parsed from a string-array resource, labelled from a
 * parallel entries array, with a fixed "none" label at position 0. isEnabled and getDropDownView
 * share selectableIndex: -1 enables every row, 0 leaves only position 0 enabled, and any other
 * value enables that position plus position 0. indexForAccuracy maps a stored distance back to its
 * spinner position, for example to preselect it.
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

/**
 * Spinner adapter listing the navigation projection distances. The first entry ("none") is always
 * enabled; the other entries can be restricted to a single one with setSelectableIndex().
 */
public class OptimizationDistanceSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Parsed once in the constructor. A position indexes both this array and the entries array, so
     * the entries array needs at least as many items as the values array.
     */
    private int distances[];
    /**
     * -1 means no restriction; otherwise it is a spinner position.
     */
    private int selectableIndex=-1;


    public OptimizationDistanceSpinnerAdapter(Context context) {
        super();
        this.mContext=context;

        String[] navString = App.getGlobalResources().getStringArray(R.array.navigationProjectionValues);
        distances=new int[navString.length];
        for(int i=0;i<navString.length;i++){
            // Integer.parseInt throws NumberFormatException on any non-numeric item, so every
            // value in the array must be a plain integer.
            distances[i] = Integer.parseInt(navString[i]);
        }

        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public boolean isEnabled(int position){
        if(position==0) //the "none" entry is always enabled.
            return true;
        if(selectableIndex==0) //then all others are greyed out.
            return false;
        if(selectableIndex==-1 //no access level have been defined, so we should return true.
                || selectableIndex==position) //our accuracy is the same as param (so should display).
            return true;
        return false;
    }

    /**
     * The argument is a spinner position, not a distance. For example, 2 enables positions 0 and 2
     * only, 0 greys out everything but "none", and -1 lifts the restriction.
     */
    public void setSelectableIndex(int uniformityLevel){
        this.selectableIndex=uniformityLevel;
    }

    public int getSelectableIndex(){
        return selectableIndex;
    }

    @Override
    public int getCount() {
        return distances.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the distance as a boxed Integer, not its label.
        return distances[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated on every call, with no parent, so the
        // text size is set here in code.
        TextView txtView = (TextView)mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        if(position==0){
            txtView.setText(R.string.word_none);
        }else {
            String[] entries=App.getGlobalResources().getStringArray(R.array.navigationProjectionEntries);
            txtView.setText(entries[position]);
        }
        return txtView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView txtView = (TextView)mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        if(position==0){
            txtView.setText(R.string.word_none);
        }else {
            String[] entries=App.getGlobalResources().getStringArray(R.array.navigationProjectionEntries);
            txtView.setText(entries[position]);
            // Disabled rows are only dimmed, to half opacity, in the drop-down list. The closed
            // spinner view in getView is never dimmed.
            txtView.setAlpha(isEnabled(position)?1:.5f);
        }

        return txtView;
    }

    private int uniformFor(int uniformityLevel){
        return 10;
    }
    private int accuracyFor(int uniformityLevel){
        // Returns the distance at that position, with no bounds check.
        return distances[uniformityLevel];
    }

    /**
     * Linear search that returns the first matching position, or -1 when no value matches. For
     * example, with values {0, 50, 100}, an accuracy of 100 gives 2.
     */
    public int indexForAccuracy(int accuracy){
        for (int i=0;i<distances.length;i++) {
            if(accuracy==distances[i])
                return i;
        }
        return -1;
    }
}
