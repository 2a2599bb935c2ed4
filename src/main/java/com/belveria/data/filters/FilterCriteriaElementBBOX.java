/*
 * Turns an object type and a bounding box into one "within" criterion for the search request,
 * names itself after the box, and survives parcelling. It is mandatory and enabled from
 * construction, and its equality covers the enabled flag, the type and the box.
 */
package com.belveria.data.filters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;
import com.belveria.data.CatalogObjectType;

import java.util.ArrayList;
import java.util.List;

/**
 * Area filter: keeps the trails starting, or the places lying, inside a bounding box (the visible
 * part of a map). It is set by the map screens, not by the user, so it is mandatory.
 */
public class FilterCriteriaElementBBOX extends FilterCriteriaElement {

    /**
     * Kept distinct from the SUBCLASS_ID of the other filter element classes, e.g. 1 for category
     * and 2 for criterias.
     */
    static final int SUBCLASS_ID = 3;

    private CatalogObjectType mType;
    private BBOX mBBOX;

    public FilterCriteriaElementBBOX(CatalogObjectType type, BBOX bbox) {
        super();
        mType = type;
        mBBOX = bbox;
        // mMandatory belongs to the parent class and is set for every box filter.
        mMandatory = true;
        setEnabled(true);
    }

    public BBOX getBBOX() {
        return mBBOX;
    }

    @Override
    public List<FilterCriteria> toFilterCriterias() {
        List<FilterCriteria> filterCriterias = new ArrayList<FilterCriteria>();
        FilterCriteria fc = new FilterCriteria();
        fc.setFilterType("base");
        fc.setComparator("within");
        fc.setFieldType("geompoint");
        // Same fields as the proximity filter: the start of a trail, the location of a place.
        if (mType == CatalogObjectType.Trail) fc.setFieldName("depart");
        else if (mType == CatalogObjectType.Place) fc.setFieldName("location");
        fc.setValue(mBBOX);
        filterCriterias.add(fc);
        return filterCriterias;
    }

    @Override
    public View buildFilterView(Context context) {
        TextView view = new TextView(context);
        // Shows the same text as getName: the box's toString, or empty when there is no box.
        view.setText(getName());
        return view;
    }

    @Override
    public String getName() {
        return mBBOX == null ? "" : mBBOX.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FilterCriteriaElementBBOX)) return false;
        FilterCriteriaElementBBOX other = (FilterCriteriaElementBBOX) obj;
        if (this.isEnabled() != other.isEnabled()) return false;
        if (this.mType != other.mType) return false;
        // Two null boxes count as equal; a null box never equals a set one.
        if (this.mBBOX == null) return other.mBBOX == null;
        return this.mBBOX.equals(other.mBBOX);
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
        // The parent's fields are written first, matching super(in) in the Parcel constructor.
        super.writeToParcel(dest, flags);
        // Type then box; the Parcel constructor reads in this same order.
        dest.writeInt(mType == null ? -1 : mType.ordinal());
        dest.writeSerializable(mBBOX);
    }

    protected FilterCriteriaElementBBOX(Parcel in) {
        super(in);
        int type = in.readInt();
        // -1 gives back a null type; any other value is an ordinal of CatalogObjectType, so
        // parcelled data depends on that enum's declaration order.
        mType = type < 0 ? null : CatalogObjectType.values()[type];
        mBBOX = (BBOX) in.readSerializable();
    }

    /**
     * Lets Parcel rebuild this class through the protected constructor.
     */
    public static final Parcelable.Creator<FilterCriteriaElementBBOX> CREATOR = new Parcelable.Creator<FilterCriteriaElementBBOX>() {
        @Override
        public FilterCriteriaElementBBOX createFromParcel(Parcel source) {
            return new FilterCriteriaElementBBOX(source);
        }

        @Override
        public FilterCriteriaElementBBOX[] newArray(int size) {
            return new FilterCriteriaElementBBOX[size];
        }
    };
}
