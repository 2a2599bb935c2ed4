/*
 * Holds two yes/no states and a list of criteria ids and turns them into request criteria. Its
 * view shows the two states as a list of switches whose listener assigns the adapter's states back
 * to the fields. All of it is written to and read from a Parcel in a fixed order.
 * toFilterCriterias, equals and parcelling read the fields, so they follow the latest choice made
 * in the view.
 */
package com.belveria.data.filters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;
import com.belveria.data.CriteriaBoolean;
import com.belveria.data.adapters.CriteriaBooleanFilterListAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Filter on the trails' yes/no properties: loop route and waymarking ("balise"), each either not
 * filtered or asked yes or no, plus a list of criteria ids that results must have.
 */
public class FilterCriteriaElementCriterias extends FilterCriteriaElement {

    static final int SUBCLASS_ID = 2;

    /**
     * Either state must be non-null: toFilterCriterias, equals and writeToParcel read them without
     * a check.
     */
    private CriteriaState mLoopState;
    private CriteriaState mBaliseState;
    private ArrayList<Long> mCriterias;
    int mFilterObjectType;

    public FilterCriteriaElementCriterias(CriteriaState loopState, CriteriaState baliseState, ArrayList<Long> criterias, int filterObjectType) {
        super();
        mLoopState = loopState;
        mBaliseState = baliseState;
        // A null list becomes an empty one, so the loops over mCriterias never see null.
        mCriterias = criterias == null ? new ArrayList<Long>() : criterias;
        mFilterObjectType = filterObjectType;
    }

    @Override
    public List<FilterCriteria> toFilterCriterias() {
        List<FilterCriteria> filterCriterias = new ArrayList<FilterCriteria>();
        // One "crit" criterion per id, in list order, e.g. ids 4 and 9 give criteria eq 4 and
        // criteria eq 9.
        for (Long criteriaID : mCriterias) {
            FilterCriteria fc = new FilterCriteria();
            fc.setFilterType("crit");
            fc.setComparator("eq");
            fc.setFieldName("criteria");
            fc.setFieldType("numeric");
            fc.setValue(criteriaID);
            filterCriterias.add(fc);
        }
        // Yes/no values are sent as 1 or 0, as FilterCriteriaConverter reads them back.
        if (mLoopState.enabled) {
            // A disabled state adds nothing, so that field is not filtered; e.g. loop enabled and
            // checked adds isLoop eq 1.
            filterCriterias.add(buildBooleanCriteria("isLoop", mLoopState.checked));
        }
        if (mBaliseState.enabled) {
            filterCriterias.add(buildBooleanCriteria("balise", mBaliseState.checked));
        }
        return filterCriterias;
    }

    /**
     * Builds a base criterion that compares a numeric field for equality with 1 for true and 0 for
     * false.
     */
    private FilterCriteria buildBooleanCriteria(String fieldName, boolean value) {
        FilterCriteria fc = new FilterCriteria();
        fc.setFilterType("base");
        fc.setComparator("eq");
        fc.setFieldName(fieldName);
        fc.setFieldType("numeric");
        fc.setValue(value ? 1 : 0);
        return fc;
    }

    /**
     * A list of two switches, loop route and waymarked, each off (not filtered), yes or no.
     */
    @Override
    public View buildFilterView(Context context) {
        // Insertion order keeps loop first and balise second, and their ids 0 and 1 match the
        // indexes the listener passes to getState.
        LinkedHashMap<CriteriaBoolean, CriteriaState> states = new LinkedHashMap<>();
        states.put(new CriteriaBoolean(0, App.getGlobalResources().getString(R.string.word_route_type_loop), mLoopState.checked, false), mLoopState);
        states.put(new CriteriaBoolean(1, App.getGlobalResources().getString(R.string.word_balise), mBaliseState.checked, false), mBaliseState);
        final CriteriaBooleanFilterListAdapter adapter = new CriteriaBooleanFilterListAdapter(context, states);
        adapter.setOnStateChanged(new CriteriaBooleanFilterListAdapter.OnStateChangeListener() {
            @Override
            public void onStateChange() {
                // Each change replaces both fields with the adapter's states, so later requests,
                // equality and parcels follow the switches.
                mLoopState = adapter.getState(0);
                mBaliseState = adapter.getState(1);
            }
        });
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    public String getName() {
        // A fixed label, the same whatever the states are.
        return App.getGlobalResources().getString(R.string.word_route_type_loop) + ", " + App.getGlobalResources().getString(R.string.word_balise);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FilterCriteriaElementCriterias)) return false;
        FilterCriteriaElementCriterias other = (FilterCriteriaElementCriterias) obj;
        if (this.isEnabled() != other.isEnabled()) return false;
        if (!this.mLoopState.equals(other.mLoopState)) return false;
        if (!this.mBaliseState.equals(other.mBaliseState)) return false;
        // Criteria ids compare in order, so the same ids in another order make two elements
        // unequal.
        return this.mCriterias.equals(other.mCriterias);
    }

    /**************
     * Parcelable *
     **************/

    @Override
    public int describeContents() {
        return FilterCriteriaElementCriterias.SUBCLASS_ID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Loop, balise, criteria ids, object type; the Parcel constructor reads in this order.
        dest.writeInt(mLoopState.enabled ? 1 : 0);
        dest.writeInt(mLoopState.checked ? 1 : 0);
        dest.writeInt(mBaliseState.enabled ? 1 : 0);
        dest.writeInt(mBaliseState.checked ? 1 : 0);
        // Unboxed into a long array for writeLongArray; createLongArray in the Parcel constructor
        // reads it back.
        long[] ids = new long[mCriterias.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = mCriterias.get(i);
        dest.writeLongArray(ids);
        dest.writeInt(mFilterObjectType);
    }

    protected FilterCriteriaElementCriterias(Parcel in) {
        super(in);
        // Java evaluates arguments left to right, so enabled is read before checked, matching the
        // write order.
        mLoopState = new CriteriaState(in.readInt() == 1, in.readInt() == 1);
        mBaliseState = new CriteriaState(in.readInt() == 1, in.readInt() == 1);
        long[] ids = in.createLongArray();
        mCriterias = new ArrayList<Long>();
        for (long id : ids) mCriterias.add(id);
        mFilterObjectType = in.readInt();
    }

    /**
     * Rebuilds this class from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<FilterCriteriaElementCriterias> CREATOR = new Parcelable.Creator<FilterCriteriaElementCriterias>() {
        @Override
        public FilterCriteriaElementCriterias createFromParcel(Parcel source) {
            return new FilterCriteriaElementCriterias(source);
        }

        @Override
        public FilterCriteriaElementCriterias[] newArray(int size) {
            return new FilterCriteriaElementCriterias[size];
        }
    };
}
