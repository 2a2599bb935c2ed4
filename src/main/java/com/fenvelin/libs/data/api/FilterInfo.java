/*
 * Carries a basic filter type and a list of filter criteria, and builds query parameters as a new
 * FilterQueryParams that does not use the criteria. Parceling writes and reads only the basic
 * type, so an instance rebuilt from a Parcel starts with the empty criteria list from the field
 * initializer. The shared NONE instance uses the no-filter type.
 */
package com.fenvelin.libs.data.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;
import com.fenvelin.libs.sityapi.filtering.FilterQueryParams;

import java.util.ArrayList;

public class FilterInfo implements Parcelable, QueryCommandable {

    private static final int BASIC_FILTER_NONE = 0;
    private static final int COMPLEX_FILTER_TYPE = 10;

    protected int mBasicFilterType;
    protected ArrayList<FilterCriteriaElement> mCriterias = new ArrayList<>();

    /**
     * A single shared instance whose criteria list is mutable, so changes made through it reach
     * every caller that uses NONE.
     */
    public static final FilterInfo NONE = new FilterInfo(BASIC_FILTER_NONE);

    public FilterInfo() {
        mBasicFilterType = BASIC_FILTER_NONE;
        mCriterias = new ArrayList<>();
    }


    protected FilterInfo(int basicFilterType) {
        // Only the no-filter type is stored; any other value leaves the field at its default of 0.
        if (basicFilterType == BASIC_FILTER_NONE) {
            mBasicFilterType = basicFilterType;
        }
    }

    protected FilterInfo(Parcel in) {
        mBasicFilterType = in.readInt();
    }

    public FilterInfo(FilterInfo previousFilterInfo) {
        mBasicFilterType = previousFilterInfo.mBasicFilterType;
        // Copies the list but not its elements, so both instances share the same criterion
        // objects.
        mCriterias = new ArrayList<FilterCriteriaElement>(previousFilterInfo.mCriterias);
    }

    public void setCriterias(ArrayList<FilterCriteriaElement> criterias) {
        // Keeps the caller's list itself, so later changes to that list show up here.
        mCriterias = criterias;
    }

    public ArrayList<FilterCriteriaElement> getCriterias() {
        return mCriterias;
    }

    public boolean isValidForObject(Class clazz) {
        return true;
    }

    @Override
    public FilterQueryParams buildObjectForAPI() {
        return new FilterQueryParams();
    }

    @Override
    public ArrayList<FilterCriteria> buildObjectForLocalDatabase() {
        return buildObjectForAPI();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mBasicFilterType);
    }

    public static final Parcelable.Creator<FilterInfo> CREATOR
            = new Parcelable.Creator<FilterInfo>() {
        public FilterInfo createFromParcel(Parcel in) {
            return new FilterInfo(in);
        }

        public FilterInfo[] newArray(int size) {
            return new FilterInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void removeCriteriasOfType(Class filterCriteriaClass) {
        ArrayList<FilterCriteriaElement> criteriasToRemove = new ArrayList<>();
        // Matches are gathered first and removed afterwards, so the index loop never runs over a
        // shrinking list; isInstance also matches subclasses.
        for (int i = 0 ; i < getCriterias().size() ; i++) {
            if (filterCriteriaClass.isInstance(getCriterias().get(i))) {
                criteriasToRemove.add(getCriterias().get(i));
            }
        }
        getCriterias().removeAll(criteriasToRemove);
    }
}
