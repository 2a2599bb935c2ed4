/*
 * A parcelable filter that holds a name, a target type, a criteria list, a custom flag and a
 * priority, and converts to and from the FilterInfo query form. fromFilterInfo builds an unnamed
 * custom filter from a query's criteria, and buildForQueryFilter puts this filter's criteria into
 * a new FilterInfo. Filter keeps whatever criteria list it is given, without copying it.
 */
package com.fenvelin.libs.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.data.api.FilterInfo;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;

import java.util.ArrayList;

//A REFACTORISER, mixe les données des filtres et ses fonctionnalités
public class Filter implements Parcelable {
    public Filter(String name, String type) {
        this.mName = name;
        this.mType = type;
        mCriterias = new ArrayList<FilterCriteriaElement>();
    }

    private String mName;
    private String mType;
    private ArrayList<FilterCriteriaElement> mCriterias;
    private boolean mIsCustomFilter;
    //todo:renommer en priorité en minuscules
    private int mPriority;

    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public void setIsCustomFilter(boolean b) {
        mIsCustomFilter = b;
    }

    public boolean isCustomFilter() {
        return mIsCustomFilter;
    }

    /**
     * Stores the given list itself, so later changes made by the caller show through this filter.
     */
    public void setCriterias(ArrayList<FilterCriteriaElement> mCritheres) {
        this.mCriterias = mCritheres;
    }

    // TODO: peut être déduit du type !
    public static Filter fromFilterInfo(String mTargetType, FilterInfo queryFilter) {
        // The result has an empty name, the caller's type and the custom flag set; priority stays
        // 0.
        Filter filter = new Filter("", mTargetType);
        filter.setCriterias(queryFilter.getCriterias());
        filter.setIsCustomFilter(true);

        return filter;
    }

    public FilterInfo buildForQueryFilter() {
        FilterInfo qFilter = new FilterInfo();
        ArrayList<String> queryCriterias = new ArrayList<String>();

        qFilter.setCriterias(mCriterias);

        return qFilter;
    }

    public ArrayList<FilterCriteriaElement> getCriterias() {
        return mCriterias;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. Criteria are not in the parcel,
     * so a filter rebuilt here has a null criteria list until setCriterias is called.
     */
    protected Filter(Parcel in) {
        mName = in.readString();
        mType = in.readString();
        mPriority = in.readInt();
        mIsCustomFilter = in.readByte() != 0;
    }

    public static final Creator<Filter> CREATOR = new Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel in) {
            return new Filter(in);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keep this order matched with Filter(Parcel): name, type, priority, then the custom flag as
     * one byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mType);
        dest.writeInt(mPriority);
        dest.writeByte((byte) (mIsCustomFilter ? 1 : 0));
    }

    public void deleteAsync() {
    }


    public void renameAsync(String newLabel) {
    }
}
