/*
 * A filter element that holds a tier choice and a minimum quality, turns them into zero, one or
 * two FilterCriteria, and builds the view that edits both. The view's range bar and click
 * listeners write straight into the two fields, so toFilterCriterias reflects whatever the user
 * last picked on that view. Both fields survive parceling, and equals compares them together with
 * the enabled flag.
 */
package com.belveria.data.filters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;
import com.fenvelin.libs.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterCriteriaElementQuality extends FilterCriteriaElement {
	static final int SUBCLASS_ID=10;
	
	/**
	 * Tier level: 1, 2 and 3 each select a set of isPro values, while 0 and IS_PRO_MINIMUM_NONE
	 * both mean no tier criterion is emitted.
	 */
	private int mIsProMinimum;
	
	/**
	 * Minimum quality. It is set from the range bar as pin index plus one and clamped to 1..5 when
	 * read from a parcel. A value of 1 emits no criterion.
	 */
	private int mBestOfLimit;

	public static final int IS_PRO_MINIMUM_NONE=4;
	
	public FilterCriteriaElementQuality(int isProMinimum) {
		super();
		this.mIsProMinimum=isProMinimum;
		// A new element therefore starts by filtering on quality of at least 3.
		this.mBestOfLimit=3;
	}

	@Override
	public List<FilterCriteria> toFilterCriterias() {
		ArrayList<FilterCriteria> result=new ArrayList<>();
		
		// Both 0 and IS_PRO_MINIMUM_NONE skip the tier criterion entirely.
		if(mIsProMinimum!=IS_PRO_MINIMUM_NONE && mIsProMinimum!=0){
			ArrayList<Object> valeurs=new ArrayList<>();
			// Each level widens the accepted set: level 1 gives [1], level 2 gives [1,3], and
			// level 3 gives [1,2,3].
			if(mIsProMinimum==1) valeurs= ArrayUtils.buildArrayList(1);
			else if(mIsProMinimum==2) valeurs=ArrayUtils.buildArrayList(1,3);
			else if(mIsProMinimum==3) valeurs=ArrayUtils.buildArrayList(1,2,3);
			
			FilterCriteria filter=new FilterCriteria();
			filter.setFilterType("rel");
			filter.setComparator("in");
			filter.setFieldName("isPro");
			filter.setFieldType("numeric");
			filter.setValue(valeurs);
			result.add(filter);
		}
		
		// The lowest limit, 1, counts as no filter. A limit of 3, for example, yields a "meq"
		// criterion on quality with value 3.
		if(this.mBestOfLimit>1){
			FilterCriteria filter=new FilterCriteria();
			filter.setFilterType("base");
			filter.setComparator("meq");
			filter.setFieldName("quality");
			filter.setFieldType("numeric");
			filter.setValue(this.mBestOfLimit);
			result.add(filter);
		}
		
		return result;
	}

	@Override
	public View buildFilterView(Context context) {
		LayoutInflater inflater=LayoutInflater.from(context);
		View scrollView=inflater.inflate(R.layout.view_filter_quality, null);
		
		TextView txtAbout=scrollView.findViewById(R.id.txtAbout);
		// The message is HTML. LinkMovementMethod makes the links inside it respond to taps.
		txtAbout.setText(Html.fromHtml(App.getGlobalResources().getString(R.string.message_about_quality_index)));
		txtAbout.setMovementMethod(LinkMovementMethod.getInstance());
		
		RangeBar bestOfLimits=scrollView.findViewById(R.id.rangebar);

		// Pin indexes are zero-based, so the limit is shifted down by one. For example, a limit of
		// 3 selects index 2, and the listener maps index 2 back to 3.
		bestOfLimits.setSeekPinByIndex(mBestOfLimit-1);
		bestOfLimits.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
			@Override
			public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
				// Only the right pin is read; the left pin's value is ignored.
				mBestOfLimit=rightPinIndex+1;
			}
		});
		
		TextView txtNone=scrollView.findViewById(R.id.txtNone);
		txtNone.setText(App.getGlobalResources().getString(R.string.word_all).toUpperCase());
		// The clickable targets are the FrameLayouts that wrap the labels, because the click
		// listener compares the clicked view against these frames.
		final FrameLayout flNone=(FrameLayout)txtNone.getParent();
		TextView txtPro=scrollView.findViewById(R.id.txtPro);
		txtPro.setText("PRO");
		final FrameLayout flPro=(FrameLayout)txtPro.getParent();
		TextView txtGuidePlus=scrollView.findViewById(R.id.txtGuidePlus);
		txtGuidePlus.setText("GUIDE+");
		final FrameLayout flGuidePlus=(FrameLayout)txtGuidePlus.getParent();
		TextView txtGuide=scrollView.findViewById(R.id.txtGuide);
		txtGuide.setText("GUIDE");
		final FrameLayout flGuide=(FrameLayout)txtGuide.getParent();
		
		// The listener first maps the clicked frame to a level, then redraws the highlight
		// cumulatively. Level 1 highlights PRO only, level 2 adds GUIDE+, level 3 adds GUIDE, and
		// IS_PRO_MINIMUM_NONE highlights all four. A view that matches no frame leaves the level
		// unchanged.
		View.OnClickListener listener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v==flPro) mIsProMinimum=1;
				else if(v==flGuidePlus) mIsProMinimum=2;
				else if(v==flGuide) mIsProMinimum=3;
				else if(v==flNone) mIsProMinimum=IS_PRO_MINIMUM_NONE;
				
				// Level 0 also falls into this branch, so it highlights PRO alone.
				if(mIsProMinimum<=1){
					flPro.setBackgroundResource(R.drawable.border_accent_strong);
					flGuidePlus.setBackground(null);
					flGuide.setBackground(null);
					flNone.setBackground(null);
				} else if(mIsProMinimum<=2){
					flPro.setBackgroundResource(R.drawable.border_accent_strong);
					flGuidePlus.setBackgroundResource(R.drawable.border_accent_strong);
					flGuide.setBackground(null);
					flNone.setBackground(null);
				} else if(mIsProMinimum<=3){
					flPro.setBackgroundResource(R.drawable.border_accent_strong);
					flGuidePlus.setBackgroundResource(R.drawable.border_accent_strong);
					flGuide.setBackgroundResource(R.drawable.border_accent_strong);
					flNone.setBackground(null);
				} else if(mIsProMinimum==IS_PRO_MINIMUM_NONE){
					flPro.setBackgroundResource(R.drawable.border_accent_strong);
					flGuidePlus.setBackgroundResource(R.drawable.border_accent_strong);
					flGuide.setBackgroundResource(R.drawable.border_accent_strong);
					flNone.setBackgroundResource(R.drawable.border_accent_strong);
				}
				
			}
		};
		flPro.setOnClickListener(listener);
		flGuidePlus.setOnClickListener(listener);
		flGuide.setOnClickListener(listener);
		flNone.setOnClickListener(listener);
		// A null view matches none of the frames, so this call keeps the current level and only
		// draws its initial highlight.
		listener.onClick(null);
		return scrollView;
	}

	@Override
	public String getName() {
		return App.getGlobalResources().getString(R.string.filter_per_quality);
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof FilterCriteriaElementQuality)) return false;
		FilterCriteriaElementQuality that=((FilterCriteriaElementQuality) o);
		
		return this.isEnabled()==that.isEnabled()
				&& this.mIsProMinimum==that.mIsProMinimum
				&& this.mBestOfLimit==that.mBestOfLimit;
	}
	
	
	/**
	 * The reads must follow the order used in writeToParcel: superclass data, then the level, then
	 * the limit. The limit is clamped, so a stored 7 becomes 5 and a stored 0 becomes 1.
	 */
	protected FilterCriteriaElementQuality(Parcel in) {
		super(in);
		this.mIsProMinimum=in.readInt();
		this.mBestOfLimit=in.readInt();
		if(this.mBestOfLimit>5) this.mBestOfLimit=5;
		if(this.mBestOfLimit<1) this.mBestOfLimit=1;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    	dest.writeInt(this.mIsProMinimum);
    	dest.writeInt(this.mBestOfLimit);
    }

	@Override
	public int describeContents() {
		return SUBCLASS_ID;
	}

	/**
	 * The Parcelable creator hands each parcel to the protected parcel constructor.
	 */
	public static final Parcelable.Creator<FilterCriteriaElementQuality> CREATOR = new Parcelable.Creator<FilterCriteriaElementQuality>() {
		@Override
		public FilterCriteriaElementQuality createFromParcel(Parcel source) {
			return new FilterCriteriaElementQuality(source);
		}

		@Override
		public FilterCriteriaElementQuality[] newArray(int size) {
			return new FilterCriteriaElementQuality[size];
		}
	};    
    
}
