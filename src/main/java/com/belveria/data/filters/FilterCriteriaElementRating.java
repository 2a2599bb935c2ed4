/*
 * A filter element that holds a minimum star rating and always emits exactly one "base"/"meq"
 * criterion on the rating field. It also builds a spinner view that edits the value in place. When
 * parceled, the superclass data is written first, followed by the rating.
 */
package com.belveria.data.filters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;

import java.util.ArrayList;
import java.util.List;

public class FilterCriteriaElementRating extends FilterCriteriaElement {
	static final int SUBCLASS_ID=6;
	
	/**
	 * Intended to run from 1 to 5 to match the five spinner positions, with position p mapping to
	 * rating p+1.
	 */
	private int mMinimumRating;
	
	public FilterCriteriaElementRating(int minimumRating) {
		super();
		this.mMinimumRating=minimumRating;
	}

	@Override
	public List<FilterCriteria> toFilterCriterias() {
		ArrayList<FilterCriteria> result=new ArrayList<>();
		
		// Unlike a thresholded filter, a criterion is emitted for every value. A rating of 1, for
		// example, still yields "rating meq 1".
		FilterCriteria c=new FilterCriteria();
		c.setFilterType("base");
		c.setComparator("meq");
		c.setFieldName("rating");
		c.setFieldType("numeric");
		c.setValue(mMinimumRating);
		result.add(c);
		
		return result;
	}

	@Override
	public View buildFilterView(Context context) {
		LayoutInflater inflater=LayoutInflater.from(context);
		View view=inflater.inflate(R.layout.view_filter_rating, null);
		
		Spinner spiMinimumStars=(Spinner)view.findViewById(R.id.spiRating);
		
		// Five labels are formatted with the counts 1 to 5, so items[0] is the one-star label.
		String[] items=new String[5];
		for(int i=1;i<=5;i++){
			items[i-1]=App.getGlobalResources().getString(R.string.word_count_stars, i);
		}
		
		spiMinimumStars.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
		spiMinimumStars.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				// For example, position 2 becomes a minimum rating of 3.
				mMinimumRating=position+1;
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// The current rating picks its zero-based position; a rating of 4 selects position 3.
		spiMinimumStars.setSelection(mMinimumRating-1);
		
		return view;
	}

	@Override
	public String getName() {
		return App.getGlobalResources().getString(R.string.filter_per_notation);
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof FilterCriteriaElementRating)) return false;
		FilterCriteriaElementRating that=((FilterCriteriaElementRating) o);
		// Two elements are equal only when both their enabled flag and their rating match.
		if(this.isEnabled()!=that.isEnabled()) return false;
		if(this.mMinimumRating!=that.mMinimumRating) return false;
		return true;
	}
	

	/**
	 * The int must be read after the superclass data, matching the order in writeToParcel.
	 */
	protected FilterCriteriaElementRating(Parcel in) {
		super(in);
		this.mMinimumRating=in.readInt();
	}
	
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    	dest.writeInt(this.mMinimumRating);
    }

	@Override
	public int describeContents() {
		return SUBCLASS_ID;
	}

	/**
	 * The Parcelable creator delegates to the protected parcel constructor.
	 */
	public static final Parcelable.Creator<FilterCriteriaElementRating> CREATOR = new Parcelable.Creator<FilterCriteriaElementRating>() {
		@Override
		public FilterCriteriaElementRating createFromParcel(Parcel source) {
			return new FilterCriteriaElementRating(source);
		}

		@Override
		public FilterCriteriaElementRating[] newArray(int size) {
			return new FilterCriteriaElementRating[size];
		}
	};	
	
}
