/*
 * Restricts trails or places to those whose point lies within an envelope around a reference
 * location. mMaxDistance holds a distance in steps of 5, edited by a single-pin range bar whose
 * index i maps to (i+1)*5, and toFilterCriterias converts it times 1000 into a BBOX around the
 * current LocationReference point. The view also switches the shared LocationReference between two
 * modes and restyles both toggle rows after each change, so the location used depends on the mode
 * at the time criteria are built.
 */
package com.belveria.data.filters;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;
import com.belveria.location.LocationReference;
import com.belveria.utils.DistanceFormatterFactory;

import java.util.ArrayList;
import java.util.List;

public class FilterCriteriaElementProximity extends FilterCriteriaElement {

    /**
     * Object type constants choose the geometry field: trails filter on "depart", places on
     * "location".
     */
    public static final int FILTER_OBJECT_TYPE_TRAIL = 0;
    public static final int FILTER_OBJECT_TYPE_PLACE = 1;

    static final int SUBCLASS_ID = 5;

    private float mMaxDistance;
    /**
     * One of the FILTER_OBJECT_TYPE constants; any other value leaves the criterion without a
     * field name.
     */
    int mFilterObjectType;


    public FilterCriteriaElementProximity(float maxDistance, int filterObjectType){
        this(maxDistance, filterObjectType, false);
    }

    /**
     * A mandatory element is switched on at construction; otherwise it keeps the superclass's
     * default enabled state.
     */
    public FilterCriteriaElementProximity(float maxDistance, int filterObjectType, boolean isMandatory){
        super();
        mMaxDistance = maxDistance;
        mFilterObjectType = filterObjectType;
        mMandatory = isMandatory;
        if(mMandatory) setEnabled(true);
    }

    @Override
    public List<FilterCriteria> toFilterCriterias() {
        List<FilterCriteria> filterCriterias = new ArrayList<FilterCriteria>();

        FilterCriteria fc = new FilterCriteria();
        fc.setFilterType("base");
        fc.setComparator("within");
        // The reference location is read when criteria are built, not when the view was shown.
        Location l = LocationReference.instance().getReference();
        // The distance times 1000, truncated to long, sizes the envelope; e.g. 15 gives 15000.
        fc.setValue(BBOX.envelope(new com.fenvelin.libs.maps.Location(l.getLatitude(), l.getLongitude()), (long) (mMaxDistance * 1000)));
        if(mFilterObjectType == FILTER_OBJECT_TYPE_TRAIL) fc.setFieldName("depart");
        else if(mFilterObjectType == FILTER_OBJECT_TYPE_PLACE) fc.setFieldName("location");
        fc.setFieldType("geompoint");
        filterCriterias.add(fc);

        return filterCriterias;
    }

    @Override
    public View buildFilterView(Context c) {
        LayoutInflater inflater = LayoutInflater.from(c);
        final View v = inflater.inflate(R.layout.view_filter_proximity, null);
        final TextView tv = (TextView)v.findViewById(R.id.textView);
        RangeBar rb = (RangeBar)v.findViewById(R.id.rangebar);
        rb.setPinTextFormatter(new RangeBar.PinTextFormatter() {
            @Override
            public String getText(String s) {
                Long l = Long.parseLong(s);
                // Pin index to distance: index "2" becomes (2+1)*5 = 15, formatted from 15000.
                l++; l*=5;
                return DistanceFormatterFactory.getDistanceFormatter(1).format(l * 1000);
            }
        });
        rb.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int i, int rightPinIdx, String s, String rightPinValue) {
                tv.setText(App.getGlobalResources().getString(R.string.word_in_range_of, rightPinValue));
                // Same index mapping as the label, so a value set here is always a multiple of 5,
                // e.g. index 3 stores 20.
                mMaxDistance = (rightPinIdx+1)*5;
            }
        });
        // Inverse mapping: 20 selects index 20/5-1 = 3, while a value that is not a multiple of 5
        // is truncated, e.g. 12 gives index 1.
        if(mMaxDistance == 0) rb.setSeekPinByIndex(0);
        else rb.setSeekPinByIndex((int)((mMaxDistance/5f)-1));

        final LinearLayout llMapCenter = (LinearLayout)v.findViewById(R.id.llMapCenter);
        final LinearLayout llGpsCenter = (LinearLayout)v.findViewById(R.id.llGpsCenter);
        llMapCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map row sets reference mode 1 and the GPS row mode 0; each click restyles
                // the view right after.
                LocationReference.instance().setLocationReference(1);
                updateLocationReferenceMode(v);
            }
        });
        llGpsCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationReference.instance().setLocationReference(0);
                updateLocationReferenceMode(v);
            }
        });
        // Styles the rows once so the initial look matches the current mode.
        updateLocationReferenceMode(v);

        return v;
    }

    private void updateLocationReferenceMode(View v){
        LinearLayout llMapCenter = (LinearLayout)v.findViewById(R.id.llMapCenter);
        // Only direct ImageView and TextView children are tinted; the selected row gets white
        // content and a selected background, the other gets the accent colour and no background.
        for(int i=0; i<llMapCenter.getChildCount(); i++){
            View child = llMapCenter.getChildAt(i);
            if(child instanceof ImageView){
                if(LocationReference.instance().getLocationReference()
                        == 1) ((ImageView)child).setColorFilter(App.getGlobalResources().getColor(android.R.color.white));
                else ((ImageView)child).setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            }else if(child instanceof TextView){
                if(LocationReference.instance().getLocationReference()
                        == 1) ((TextView)child).setTextColor(App.getGlobalResources().getColor(android.R.color.white));
                else ((TextView)child).setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            }
        }
        if(LocationReference.instance().getLocationReference()
                == 1) llMapCenter.setBackgroundResource(R.drawable.tab_accent_chooser_left_selected);
        else llMapCenter.setBackground(null);
        LinearLayout llGpsCenter = (LinearLayout)v.findViewById(R.id.llGpsCenter);
        for(int i=0; i<llGpsCenter.getChildCount(); i++){
            View child = llGpsCenter.getChildAt(i);
            if(child instanceof ImageView){
                if(LocationReference.instance().getLocationReference()
                        == 0) ((ImageView)child).setColorFilter(App.getGlobalResources().getColor(android.R.color.white));
                else ((ImageView)child).setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            }else if(child instanceof TextView){
                if(LocationReference.instance().getLocationReference()
                        == 0) ((TextView)child).setTextColor(App.getGlobalResources().getColor(android.R.color.white));
                else ((TextView)child).setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            }
        }
        if(LocationReference.instance().getLocationReference()
                == 0) llGpsCenter.setBackgroundResource(R.drawable.tab_accent_chooser_right_selected);
        else llGpsCenter.setBackground(null);
    }

    public float getMaxDistance(){
        // Returns the stored distance multiplied by 1000, the same factor used for the envelope.
        return mMaxDistance * 1000;
    }

    @Override
    public String getName() {
        return App.getGlobalResources().getString(R.string.filter_per_proximity);
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof FilterCriteriaElementProximity)) return false;
        FilterCriteriaElementProximity other = (FilterCriteriaElementProximity)obj;
        if(this.isEnabled() != other.isEnabled()) return false;
        // Compares enabled state and distance only; mFilterObjectType does not take part.
        if(this.mMaxDistance != other.mMaxDistance) return false;
        return true;
    }

    /**************
     * Parcelable *
     **************/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Distance then object type, after the superclass state; the Parcel constructor reads them
        // in that order.
        dest.writeFloat(mMaxDistance);
        dest.writeInt(mFilterObjectType);
    }

    protected FilterCriteriaElementProximity(Parcel in) {
        super(in);
        mMaxDistance = in.readFloat();
        mFilterObjectType = in.readInt();
    }

    public static final Parcelable.Creator<FilterCriteriaElementProximity> CREATOR = new Parcelable.Creator<FilterCriteriaElementProximity>() {
        @Override
        public FilterCriteriaElementProximity createFromParcel(Parcel source) {
            return new FilterCriteriaElementProximity(source);
        }

        @Override
        public FilterCriteriaElementProximity[] newArray(int size) {
            return new FilterCriteriaElementProximity[size];
        }
    };
}
