/*
 * Orders objects by their name using plain string comparison. The inverted flag reverses the whole
 * order, so null objects and null names move from the end of the list to the start.
 */
package com.fenvelin.libs.sorting;

import com.fenvelin.libs.util.Nameable;

import java.util.Comparator;

public class NameableComparator implements Comparator<Nameable> {
	
	private boolean mInvertedWay;
	
	public NameableComparator(boolean invertedWay){
		mInvertedWay = invertedWay;
	}

	@Override
	public int compare(Nameable lhs, Nameable rhs) {
		int r = mInvertedWay ? -1 : 1;
		if(lhs == null && rhs == null) return 0;
		if(lhs == null) return r;
		if(rhs == null) return -1 * r;
		
		if(lhs.getName() == null && rhs.getName() == null) return 0;
		if(lhs.getName() == null) return r;
		if(rhs.getName() == null) return -1 * r;
		
		int res = lhs.getName().compareTo(rhs.getName());
		return res * r;
	}

}
