/*
 * A category filter element that differs from its parent only by its class: requests, view, name
 * and parcel contents all come from FilterCriteriaElementCategory.
 */
package com.belveria.data.filters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Category filter started from the category chips of a trail or place details screen; it filters
 * as FilterCriteriaElementCategory does.
 */
public class FilterCriteriaElementCategoryRangeBars extends FilterCriteriaElementCategory {

    /**
     * Hides the parent's SUBCLASS_ID of 1 when the field is read through this class.
     */
    static final int SUBCLASS_ID = 7;

    public FilterCriteriaElementCategoryRangeBars(int categoryID, int filterObjectType) {
        super(categoryID, filterObjectType);
    }

    @Override
    public boolean equals(Object obj) {
        // obj must be this subclass before the parent's checks of enabled state, id and object
        // type run.
        if (!(obj instanceof FilterCriteriaElementCategoryRangeBars)) return false;
        return super.equals(obj);
    }

    /**************
     * Parcelable *
     **************/

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads exactly what the parent writes, since there is no writeToParcel override adding
     * fields.
     */
    protected FilterCriteriaElementCategoryRangeBars(Parcel in) {
        super(in);
    }

    /**
     * Its own CREATOR makes unparcelling yield this subclass rather than the parent class.
     */
    public static final Parcelable.Creator<FilterCriteriaElementCategoryRangeBars> CREATOR = new Parcelable.Creator<FilterCriteriaElementCategoryRangeBars>() {
        @Override
        public FilterCriteriaElementCategoryRangeBars createFromParcel(Parcel source) {
            return new FilterCriteriaElementCategoryRangeBars(source);
        }

        @Override
        public FilterCriteriaElementCategoryRangeBars[] newArray(int size) {
            return new FilterCriteriaElementCategoryRangeBars[size];
        }
    };
}
