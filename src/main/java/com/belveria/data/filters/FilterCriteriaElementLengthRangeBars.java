/*
 * Deprecated length filter that keeps a start and end value edited through a two-pin range bar.
 * The bar's formatter labels the pins, its listener writes mStartValue and mEndValue, and
 * toFilterCriterias turns them into a lower-bound criterion plus an upper bound when the end is
 * finite. An open end is stored as Float.POSITIVE_INFINITY and mapped to 105 when positioning the
 * pins, the value the formatter treats as its open top.
 */
package com.belveria.data.filters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;
import com.belveria.utils.DistanceFormatterFactory;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class FilterCriteriaElementLengthRangeBars extends FilterCriteriaElement {

    static final int SUBCLASS_ID = 8;

    /**
     * Start and end in the same units as the bar values; mEndValue is positive infinity when there
     * is no upper limit.
     */
    private float mStartValue;
    private float mEndValue;

    public FilterCriteriaElementLengthRangeBars(float start, float end){
        super();
        mStartValue = start;
        mEndValue = end;
    }

    @Override
    public List<FilterCriteria> toFilterCriterias() {
        List<FilterCriteria> filterCriterias = new ArrayList<FilterCriteria>();
        FilterCriteria fc = new FilterCriteria();
        fc.setFilterType("base");
        fc.setFieldType("numeric");
        fc.setComparator("meq");
        fc.setFieldName("length");
        // Value times 1000, truncated to long, so a start of 20 becomes 20000; the end below uses
        // the same conversion.
        fc.setValue((long)(mStartValue*1000));
        filterCriterias.add(fc);
        // With an infinite end only the lower-bound criterion is produced.
        if(!Float.isInfinite(mEndValue)) {
            fc = new FilterCriteria();
            fc.setFilterType("base");
            fc.setFieldType("numeric");
            fc.setComparator("leq");
            fc.setFieldName("length");
            fc.setValue((long)(mEndValue*1000));
            filterCriterias.add(fc);
        }
        return filterCriterias;
    }

    @Override
    public View buildFilterView(Context c) {
        LayoutInflater inflater = LayoutInflater.from(c);
        View view = inflater.inflate(R.layout.view_filter_length_rangebars, null);

        final TextView tv = (TextView)view.findViewById(R.id.textView);
        RangeBar rb = (RangeBar)view.findViewById(R.id.rangebar);
        rb.setPinTextFormatter(new RangeBar.PinTextFormatter() {
            @Override
            public String getText(String s) {
                Long l = Long.parseLong(s);
                // Pin value 0 gets a fixed lower label and any value of 105 or more a fixed
                // open-ended label; others are formatted after multiplying by 1000, e.g. 30
                // becomes 30000.
                if(l==0){
                    return "<5 km.";
                }else if(l>=105){
                    return "\u221E km.";
                }else{
                    return DistanceFormatterFactory.getDistanceFormatter(1).format(l*1000);
                }
            }
        });

        rb.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                tv.setText("Entre " + leftPinValue + " et " + rightPinValue);
                long start, end;
                // The leftmost pin means 0 and right index 21 means no limit; otherwise the number
                // before the first space of the pin text is parsed.
                start = leftPinIndex == 0 ? 0 : Long.parseLong(leftPinValue.split(" ")[0]);
                end = rightPinIndex == 21 ? 999999 : Long.parseLong(rightPinValue.split(" ")[0]);
                mStartValue = start;
                // 999999 serves only as a marker for the rightmost index and becomes infinity
                // here.
                mEndValue =  end == 999999 ? Float.POSITIVE_INFINITY : end;
            }
        });

        // Infinity cannot place a pin, so the open end is mapped to 105, the value the formatter
        // labels as unbounded.
        float fEnd = Float.isInfinite(mEndValue) ? 105 : mEndValue;

        rb.setRangePinsByValue(mStartValue, fEnd);

        return view;
    }

    @Override
    public String getName() {
        return "Par longueur";
    }

    /**************
     * Parcelable *
     **************/

    @Override
    public int describeContents() {
        return FilterCriteriaElementLengthRangeBars.SUBCLASS_ID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Start then end, after the superclass state; the Parcel constructor reads them back in
        // this order.
        dest.writeFloat(mStartValue);
        dest.writeFloat(mEndValue);
    }

    protected FilterCriteriaElementLengthRangeBars(Parcel in) {
        super(in);
        mStartValue = in.readFloat();
        mEndValue = in.readFloat();
    }

    public static final Parcelable.Creator<FilterCriteriaElementLengthRangeBars> CREATOR = new Parcelable.Creator<FilterCriteriaElementLengthRangeBars>() {
        @Override
        public FilterCriteriaElementLengthRangeBars createFromParcel(Parcel source) {
            return new FilterCriteriaElementLengthRangeBars(source);
        }

        @Override
        public FilterCriteriaElementLengthRangeBars[] newArray(int size) {
            return new FilterCriteriaElementLengthRangeBars[size];
        }
    };
}
