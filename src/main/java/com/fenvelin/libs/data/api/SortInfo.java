/*
 * Describes one sort, made of a sort key and a direction, and turns it into SortParams for the API
 * or the local database. The two basic keys map to a name field, the empty key means no sorting,
 * and any other key passes through unchanged. Subclasses provide an icon and decide which object
 * classes the sort applies to.
 */
package com.fenvelin.libs.data.api;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.sityapi.sorting.SortParams;
import com.fenvelin.libs.util.StringUtils;

import java.util.Locale;

public abstract class SortInfo implements Parcelable, QueryCommandable {

    /*
		Basic sort types
	 */
    public static final String BASIC_SORT_TYPE_ALPHABETIC = "alphabetic";
    public static final String BASIC_SORT_TYPE_ALPHABETIC_LOCALIZED = "alphabeticLocalized";
    public static final String BASIC_SORT_TYPE_NONE = "";


    public static final String WAY_DESC = "desc";
    public static final String WAY_ASC = "asc";

    private static final int SINGLE_SORT_TYPE = 1;
    private static final int COMPLEX_SORT_TYPE = 10;

    protected int mSortType;
    protected String mSort;
    protected String mWay;
    /**
     * Not parceled, so a restored instance uses the default locale in effect at restore time.
     */
    protected Locale mLocale = Locale.getDefault();

    protected SortInfo(Parcel parcel) {
        mSortType = parcel.readInt();
        mSort = parcel.readString();
        mWay = parcel.readString();
    }

    public SortInfo(String sort) {
        mSortType = SINGLE_SORT_TYPE;
        mSort = sort;
        mWay = WAY_ASC;
    }

    public SortInfo(String sort, String way) {
        mSortType = SINGLE_SORT_TYPE;
        mSort = sort;
        mWay = way;
    }

    public void setSort(String sort) {
        mSort = sort;
    }

    public String getSort() {
        return mSort;
    }

    public void setSortWay(String way) {
        mWay = way;
    }

    public String getSortWay() {
        return mWay;
    }

    private String getFieldBasedOnLocale(String basicString) {
        // The += changes only the local parameter; the result is the given string followed by the
        // language code passed through StringUtils.capitalize.
        return basicString += StringUtils.capitalize(mLocale.getLanguage());
    }

    public void invertWay() {
        // Any value other than desc, null included, becomes desc, and desc becomes asc.
        if (WAY_DESC.equals(mWay)) {
            mWay = WAY_ASC;
        } else {
            mWay = WAY_DESC;
        }
    }

    public abstract boolean isValidForObject(Class clazz);

    @Override
    public SortParams buildObjectForAPI() {
        // getSort must not be null here, since equals is called on it; the empty key yields null,
        // meaning no sort parameters.
        String sort = getSort().equals(BASIC_SORT_TYPE_ALPHABETIC) ? "name" : (getSort().equals(BASIC_SORT_TYPE_ALPHABETIC_LOCALIZED) ? this.getFieldBasedOnLocale("name") : (!getSort().equals(BASIC_SORT_TYPE_NONE) ? getSort(): null));
        if (sort == null) {
            return null;
        }
        // Any direction other than asc, null included, is sent as desc.
        String way = (WAY_ASC.equals(mWay) ? WAY_ASC : WAY_DESC);
        return new SortParams(sort, way);
    }

    @Override
    public SortParams buildObjectForLocalDatabase() {
        return buildObjectForAPI();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSortType);
        dest.writeString(mSort);
        dest.writeString(mWay);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public abstract Drawable getIcon();
}
