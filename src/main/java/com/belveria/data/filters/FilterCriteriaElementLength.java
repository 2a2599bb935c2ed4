/*
 * Filters items by a length field using one of six fixed buckets chosen in a spinner. The chosen
 * bucket lives in mRange: the constructor or the parcel sets it, buildFilterView preselects it and
 * overwrites it on each selection, and toFilterCriterias turns its bounds into one or two numeric
 * criteria on "length". Because the spinner listener writes mRange, criteria built after the view
 * is shown reflect the user's latest choice.
 */
package com.belveria.data.filters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.math.Range;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;
import com.belveria.data.adapters.LengthRangeSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FilterCriteriaElementLength extends FilterCriteriaElement {

    /**
     * Package-visible id of this subclass, also the value describeContents reports.
     */
    static final int SUBCLASS_ID = 4;

    /**
     * Contiguous buckets in ascending order: each shares its left bound with the previous bucket's
     * right bound, and the last one has no upper limit. Spinner positions are indexes into this
     * array.
     */
    private static final Range[] RANGES = new Range[]{
            new Range(0, 5),
            new Range(5, 10),
            new Range(10, 20),
            new Range(20, 50),
            new Range(50, 100),
            new Range(100, Float.POSITIVE_INFINITY)
    };
    /**
     * Current bucket; after a spinner selection it points at the shared RANGES entry itself.
     */
    private Range mRange;


    public FilterCriteriaElementLength(float start, float end) {
        mRange = new Range(start, end);
    }

    @Override
    public List<FilterCriteria> toFilterCriterias() {
        List<FilterCriteria> filterCriterias = new ArrayList<FilterCriteria>();
        FilterCriteria fc = new FilterCriteria();
        fc.setFilterType("base");
        fc.setFieldType("numeric");
        fc.setComparator("meq");
        fc.setFieldName("length");
        // Bounds are multiplied by 1000 and truncated to long; for the bucket 5 to 10 this gives
        // 5000 here and 10000 below.
        fc.setValue((long)(mRange.getLeft()*1000));
        filterCriterias.add(fc);
        // An open-ended bucket yields only the lower-bound criterion, e.g. 100 to infinity
        // produces a single "meq" criterion with value 100000.
        if(!Float.isInfinite(mRange.getRight())) {
            fc = new FilterCriteria();
            fc.setFilterType("base");
            fc.setFieldType("numeric");
            fc.setComparator("leq");
            fc.setFieldName("length");
            fc.setValue((long)(mRange.getRight()*1000));
            filterCriterias.add(fc);
        }
        return filterCriterias;
    }

    @Override
    public View buildFilterView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_filter_length, null);
        TextView tv = (TextView)view.findViewById(R.id.textView);

        Spinner spiLength = (Spinner)view.findViewById(R.id.spiLength);
        spiLength.setAdapter(new LengthRangeSpinnerAdapter(spiLength.getContext(), RANGES));
        int indexOfRange = -1;
        // Only a range equal to a RANGES entry is preselected; any other start and end passed to
        // the constructor leave the spinner on its default position, while mRange keeps the custom
        // values until the user picks a bucket.
        if((indexOfRange = findIndexOfRange(RANGES, mRange)) >= 0){
            spiLength.setSelection(indexOfRange);
        }
        spiLength.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position indexes RANGES directly, which works because the adapter is
                // built from the same array.
                mRange = RANGES[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                //Zero range by default
                mRange = RANGES[0];
            }
        });

        return view;
    }

    @Override
    public String getName() {
        return App.getGlobalResources().getString(R.string.filter_per_length);
    }

    @JsonIgnore
    private int findIndexOfRange(Range[] possibleRanges, Range rangeToFind){
        for(int i=0; i<possibleRanges.length; i++){
            Range range = possibleRanges[i];
            // Matches by exact float equality on both bounds; returns -1 when no bucket matches.
            if(range.getLeft() == rangeToFind.getLeft() && range.getRight() == rangeToFind.getRight()) return i;
        }
        return -1;
    }

    @Override
    public boolean equals(Object obj) {
        // Objects of other types, including null, are unequal; otherwise the enabled state and
        // both bounds are compared.
        if(!(obj instanceof FilterCriteriaElementLength)) return false;
        FilterCriteriaElementLength other = (FilterCriteriaElementLength)obj;
        if(this.isEnabled() != other.isEnabled()) return false;
        if(this.mRange == null && other.mRange != null) return false;
        if(this.mRange != null && other.mRange == null) return false;
        if(this.mRange.getLeft() != other.mRange.getLeft()) return false;
        if(this.mRange.getRight() != other.mRange.getRight()) return false;
        return true;
    }


    /**************
     * Parcelable *
     **************/

    @Override
    public int describeContents() {
        return FilterCriteriaElementLength.SUBCLASS_ID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass state, so the Parcel constructor must read in the same
        // order.
        dest.writeParcelable(mRange, 0);
    }

    protected FilterCriteriaElementLength(Parcel in) {
        super(in);
        // Uses the application class loader so the Range class can be resolved when unparcelling.
        mRange = in.readParcelable(App.getApplication().getClassLoader());
    }

    public static final Parcelable.Creator<FilterCriteriaElementLength> CREATOR = new Parcelable.Creator<FilterCriteriaElementLength>() {
        @Override
        public FilterCriteriaElementLength createFromParcel(Parcel source) {
            return new FilterCriteriaElementLength(source);
        }

        @Override
        public FilterCriteriaElementLength[] newArray(int size) {
            return new FilterCriteriaElementLength[size];
        }
    };
}
