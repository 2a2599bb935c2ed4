/*
 * Filter description that turns its list of criteria elements into query parameters and can be
 * passed through a Parcel. Each element expands into one or more FilterCriteria, and these are
 * gathered into one FilterQueryParams. The local-database form returns that same object. The
 * inherited criteria list and basic filter type are the state every method here reads or changes.
 * NONE is a shared instance created through the private constructor with basic type zero.
 */
package com.belveria.data.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.api.FilterInfo;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;
import com.fenvelin.libs.sityapi.filtering.FilterQueryParams;
import com.belveria.data.filters.FilterCriteriaElementProximity;

import java.util.ArrayList;

public class STFilterInfo extends FilterInfo {

    private static final int COMPLEX_FILTER_TYPE = 10;
    private static final int BASIC_FILTER_NONE = 0;

    public STFilterInfo()
    {
        super();
    }

    /**
     * Private, so only the NONE constant below is built through it.
     */
    private STFilterInfo(int filterType)
    {
        super(filterType);
    }

    public STFilterInfo(FilterInfo info)
    {
        super(info);
    }

    @Override
    public FilterQueryParams buildObjectForAPI()
    {
        ArrayList<FilterCriteria> criterias = new ArrayList<FilterCriteria>();
        // Criteria are expanded in list order, so the output keeps the order of mCriterias.
        for (int i=0; i<mCriterias.size(); i++) {
            criterias.addAll(mCriterias.get(i).toFilterCriterias());
        }
        return new FilterQueryParams.Builder()
                .addFilters(criterias)
                .build();
    }

    public boolean hasFilterWithFieldName(String fieldName)
    {
        // Only "depart" and "location" pass this check. Any other name throws, and a null name
        // fails on the equals call.
        if (!fieldName.equals("depart") && !fieldName.equals("location")) {
            throw new IllegalArgumentException("This method doesn't work for other fields than depart and location");
        }
        for (int i=0; i<mCriterias.size(); i++) {
            FilterCriteriaElement element = mCriterias.get(i);
            // Past the check, the name is not looked at: any enabled proximity element gives true
            // for either name, and disabled elements are skipped.
            if (element instanceof FilterCriteriaElementProximity && element.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isValidForObject(Class objectClass)
    {
        // Every object class is accepted.
        return true;
    }

    @Override
    public ArrayList<FilterCriteria> buildObjectForLocalDatabase()
    {
        return buildObjectForAPI();
    }

    protected STFilterInfo(Parcel in) {
        mBasicFilterType = in.readInt();
        // The criteria list is read with the application class loader so that custom element
        // classes can be recreated.
        mCriterias = in.readArrayList(App.getApplication().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, type int first and then the list, must match the reads in the Parcel
        // constructor above.
        dest.writeInt(mBasicFilterType);
        dest.writeList(mCriterias);
    }

    public static final Parcelable.Creator<STFilterInfo> CREATOR = new Parcelable.Creator<STFilterInfo>() {
        @Override
        public STFilterInfo createFromParcel(Parcel in) {
            return new STFilterInfo(in);
        }

        @Override
        public STFilterInfo[] newArray(int size) {
            return new STFilterInfo[size];
        }
    };

    @Override
    public void removeCriteriasOfType(Class criteriaTypeClass)
    {
        // Matches are collected first and removed afterwards, so the list is not changed while it
        // is being indexed. isInstance also matches subclasses of the given type.
        ArrayList<FilterCriteriaElement> criteriasToRemove = new ArrayList<FilterCriteriaElement>();
        for (int i=0; i<getCriterias().size(); i++) {
            if (criteriaTypeClass.isInstance(getCriterias().get(i))) {
                criteriasToRemove.add(getCriterias().get(i));
            }
        }
        getCriterias().removeAll(criteriasToRemove);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Shared static instance, so removing criteria from it changes it for every caller.
     */
    public static final STFilterInfo NONE = new STFilterInfo(BASIC_FILTER_NONE);
}
