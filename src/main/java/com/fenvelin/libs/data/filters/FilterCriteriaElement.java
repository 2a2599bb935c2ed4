/*
 * Base for a filter criterion that can be enabled, made mandatory, turned into FilterCriteria and
 * shown as a View. It can be written both with Java serialization and to an Android Parcel. A
 * mandatory element always reports enabled, so isFilteringEnabled only reacts to optional
 * elements. The protected Parcel constructor reads back the three ints that writeToParcel writes,
 * in the same order.
 */
package com.fenvelin.libs.data.filters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.fenvelin.libs.sityapi.filtering.FilterCriteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class FilterCriteriaElement implements Parcelable, Serializable {

	private boolean mEnabled;
	protected boolean mMandatory;

	public FilterCriteriaElement(){}
	public void setEnabled(boolean enabled) {
		this.mEnabled = enabled;
	}
	public boolean isEnabled(){
		// Mandatory wins over whatever setEnabled stored.
		if (this.mMandatory) return true;
		return mEnabled;
	}
	public boolean isMandatory(){
		return mMandatory;
	}
	/**
	 * An empty list, or one holding only mandatory or disabled elements, gives false. For example,
	 * one mandatory element plus one disabled optional element returns false.
	 */
	public static boolean isFilteringEnabled(
			ArrayList<FilterCriteriaElement> criteria) {
		for (FilterCriteriaElement c: criteria){
			if (c.isEnabled() && (!c.isMandatory())) return true;
		}
		return false;
	}
	public abstract List<FilterCriteria> toFilterCriterias();
	public abstract String getName();
	public abstract View buildFilterView(Context context);

	/**
	 * Two nulls count as equal. Otherwise sizes must match and elements are compared pairwise with
	 * equals, so order matters.
	 */
	public static boolean compareFilters(ArrayList<FilterCriteriaElement> e1, ArrayList<FilterCriteriaElement> e2){
		if (e1 != null && e2 == null) return false;
		if (e1 == null && e2 != null) return false;
		if (e1 == null) return true;
		if (e1.size() != e2.size()) return false;
		for (int i = 0; i< e1.size();i++){
			FilterCriteriaElement _e1 = e1.get(i);
			FilterCriteriaElement _e2 = e2.get(i);
			if (!_e1.equals(_e2)) return false;
		}
		return true;
	}

	// Parcelable section
	protected FilterCriteriaElement(Parcel in) {
		// Discards the describeContents value written first.
		in.readInt();

		this.mEnabled = in.readInt() == 1 ? true:false;
		this.mMandatory = in.readInt() == 1 ? true:false;
	}

	public static final Parcelable.Creator<FilterCriteriaElement> CREATOR
	= new Parcelable.Creator<FilterCriteriaElement>() {

		public FilterCriteriaElement createFromParcel(Parcel in) {
			in.readInt();
			in.readInt();
			return null;
		}

		public FilterCriteriaElement[] newArray(int size) {
			return new FilterCriteriaElement[size];
		}
	};

	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(this.describeContents());
		dest.writeInt(this.mEnabled ? 1:0);
		dest.writeInt(this.mMandatory ? 1:0);
	}
	// End Of Parcelable section
}
