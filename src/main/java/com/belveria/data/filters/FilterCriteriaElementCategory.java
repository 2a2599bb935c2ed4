/*
 * Turns a category id into one relation criterion, builds its view and name from the category
 * stored on the device, and writes and reads its two ints through a Parcel. The object type
 * decides both the request field and the kind of category view.
 */
package com.belveria.data.filters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.fenvelin.belveria.entities.Categories;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;
import com.fenvelin.libs.util.GLog;
import com.belveria.data.Category;
import com.belveria.data.converters.CategoryConverter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.ui.views.CategoryView;

import java.util.ArrayList;
import java.util.List;

/**
 * Category filter: keeps the trails of an activity, or the places of a category (sub categories
 * included, see FilterScriptBuilder).
 */
public class FilterCriteriaElementCategory extends FilterCriteriaElement {

    /**
     * Values of mFilterObjectType; any other value is handled like FILTER_OBJECT_TYPE_PLACE, both
     * in the request and in the view.
     */
    public static final int FILTER_OBJECT_TYPE_TRAIL = 0;
    public static final int FILTER_OBJECT_TYPE_PLACE = 1;

    static final int SUBCLASS_ID = 1;

    int mCategoryID;
    int mFilterObjectType;

    public FilterCriteriaElementCategory(int categoryID, int filterObjectType) {
        super();
        mCategoryID = categoryID;
        mFilterObjectType = filterObjectType;
    }

    public int getCategoryID() {
        return mCategoryID;
    }

    @Override
    public List<FilterCriteria> toFilterCriterias() {
        List<FilterCriteria> filterCriterias = new ArrayList<FilterCriteria>();
        FilterCriteria fc = new FilterCriteria();
        fc.setFilterType("rel");
        fc.setComparator("eq");
        // Trails relate to activities, places to categories.
        fc.setFieldName(mFilterObjectType == FILTER_OBJECT_TYPE_TRAIL ? "activity" : "category");
        fc.setFieldType("numeric");
        // The id is compared for equality as a number, e.g. id 12 for a trail gives activity eq
        // 12.
        fc.setValue(mCategoryID);
        filterCriterias.add(fc);
        return filterCriterias;
    }

    /**
     * The category as stored on the device, or null when it is not there.
     */
    private Category findCategory() {
        // Any failure while reading or converting is logged and treated like a missing category,
        // so the view and the name fall back instead of throwing.
        try {
            // Reads from the device database on every call; buildFilterView and getName each do
            // their own lookup.
            Categories categories = DatabaseHelper.getDataDatabase().getCategory(mCategoryID);
            if (categories == null) return null;
            return new CategoryConverter().convert(categories);
        } catch (Exception e) {
            GLog.w("Cannot read category " + mCategoryID, e);
            return null;
        }
    }

    @Override
    public View buildFilterView(Context context) {
        CategoryView view = new CategoryView(context, mFilterObjectType == FILTER_OBJECT_TYPE_TRAIL ? CategoryView.TYPE_TRAILS : CategoryView.TYPE_PLACES);
        Category category = findCategory();
        // Without a stored category, the view is returned with only its type set.
        if (category != null) view.setCategory(category);
        return view;
    }

    @Override
    public String getName() {
        Category category = findCategory();
        // e.g. id 42 missing from the device gives the name "42".
        return category == null ? String.valueOf(mCategoryID) : category.getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FilterCriteriaElementCategory)) return false;
        FilterCriteriaElementCategory other = (FilterCriteriaElementCategory) obj;
        // Equality covers the enabled state, the id and the object type; instances of subclasses
        // also pass the instanceof test.
        if (this.isEnabled() != other.isEnabled()) return false;
        if (this.mCategoryID != other.mCategoryID) return false;
        if (this.mFilterObjectType != other.mFilterObjectType) return false;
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
        // The parent's fields come first, matching super(in) in the Parcel constructor.
        super.writeToParcel(dest, flags);
        // Category then object type; the Parcel constructor reads in this same order.
        dest.writeInt(mCategoryID);
        dest.writeInt(mFilterObjectType);
    }

    protected FilterCriteriaElementCategory(Parcel in) {
        super(in);
        mCategoryID = in.readInt();
        mFilterObjectType = in.readInt();
    }

    /**
     * Rebuilds this class from a Parcel through the protected constructor; the subclass has a
     * CREATOR of its own.
     */
    public static final Parcelable.Creator<FilterCriteriaElementCategory> CREATOR = new Parcelable.Creator<FilterCriteriaElementCategory>() {
        @Override
        public FilterCriteriaElementCategory createFromParcel(Parcel source) {
            return new FilterCriteriaElementCategory(source);
        }

        @Override
        public FilterCriteriaElementCategory[] newArray(int size) {
            return new FilterCriteriaElementCategory[size];
        }
    };
}
