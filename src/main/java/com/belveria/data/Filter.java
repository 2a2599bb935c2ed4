/*
 * A named filter of a given type (the constructor's portal argument) with a sort priority, a
 * custom flag and a list of FilterCriteriaElement. It converts to and from STFilterInfo by passing
 * only the criteria list across. It raises its priority in memory and saves the new value to the
 * database on a background thread. Only name, type, priority and the custom flag travel through
 * Parcel.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.belveria.data.api.STFilterInfo;
import com.belveria.data.db.DatabaseHelper;

import java.util.ArrayList;

public class Filter implements Parcelable {

    /** Filter name */
    private String mName;

    /** Filter type */
    private String mType;

    /** Filter priority (in order to sort them) */
    private int mPriority;

    private boolean mIsCustomFilter;

    private ArrayList<FilterCriteriaElement> mCriterias;



    public Filter(String name, String portal) {
        mName = name;
        mType = portal;
        mCriterias = new ArrayList<>();
    }


    public void setType(String type) {
        this.mType = type;
    }

    public String getType() {
        return mType;
    }

    /**
     * Increments the priority in memory right away, then starts a new thread on each call to store
     * the value under mName. The runnable reads mPriority when it runs, not when it was created,
     * so two quick calls may both store the latest value.
     */
    public void incrementPriorityAsync() {
        mPriority++;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.getDataDatabase().updateFilterPriority(mName, mPriority);
            }
        };
        new Thread(r).start();
    }


    public void renameAsync(String newName) {

    }

    public void deleteAsync() {

    }

    public String getName() {
        return mName;
    }



    public void setIsCustomFilter(boolean flag) {
        mIsCustomFilter = flag;
    }

    public boolean isCustomFilter() {
        return mIsCustomFilter;
    }


    public void setCriterias(ArrayList<FilterCriteriaElement> criterias) {
        this.mCriterias = criterias;
    }

    public ArrayList<FilterCriteriaElement> getCriterias() {
        return mCriterias;
    }


    public static Filter fromFilterInfo(String portal, STFilterInfo filterInfo) {
        // A filter built from server info gets an empty name, the portal as its type, priority 0
        // and the custom flag set. Its criteria list is whatever filterInfo.getCriterias()
        // returns.
        Filter f = new Filter("", portal);
        f.mCriterias = filterInfo.getCriterias();
        f.mIsCustomFilter = true;
        return f;
    }


    public STFilterInfo buildForQueryFilter() {
        STFilterInfo queryFilter = new STFilterInfo();
        ArrayList<FilterCriteriaElement> list = new ArrayList<>();
        // Only the criteria go into the query filter; name, type and priority do not.
        queryFilter.setCriterias(mCriterias);
        return queryFilter;
    }



    /***********************************************************
     ******************     AUTO-PARCELABLE     ******************
     ***********************************************************/

    protected Filter(Parcel in) {
        // Reads the four written fields in the same order. The criteria list is not in the parcel,
        // so a filter rebuilt here has mCriterias null until setCriterias is called.
        mName = in.readString();
        mType = in.readString();
        mPriority = in.readInt();
        mIsCustomFilter = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mType);
        dest.writeInt(mPriority);
        dest.writeByte((byte) (mIsCustomFilter ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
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

}
