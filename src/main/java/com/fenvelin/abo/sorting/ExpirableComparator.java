/*
 * Orders Expirable items by end date, ascending by default and descending when built inverted.
 * Null items and null end dates sort last in normal order and first when inverted.
 */
package com.fenvelin.abo.sorting;

import com.fenvelin.abo.entities.Expirable;

import java.util.Comparator;

public class ExpirableComparator implements Comparator<Expirable> {
	private boolean mInvertedWay;

	public ExpirableComparator(boolean inverted){
		mInvertedWay = inverted;
	}
	
	@Override
	public int compare(Expirable exp1, Expirable exp2) {
		// Sign multiplier: 1 keeps natural order, -1 flips every result, including where nulls
		// land.
		int returnedValue = mInvertedWay ? -1 : 1;
		// 1. null case
		if(exp1==null && exp2==null) return 0;
		if(exp1==null) return returnedValue;
		if(exp2==null) return -1 * returnedValue;
		
		// 2. Date case
		if(exp1.getEndDate()==null && exp2.getEndDate()==null) return 0;
		if(exp1.getEndDate()==null) return returnedValue;
		if(exp2.getEndDate()==null) return -1 * returnedValue;
		
		return exp1.getEndDate().compareTo(exp2.getEndDate()) * returnedValue;
	}

}
