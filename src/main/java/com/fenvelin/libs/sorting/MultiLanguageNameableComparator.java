/*
 * Orders objects by their name in one fixed language, comparing names as plain strings. Null
 * objects and null names sort after all named ones, or before them when the order is inverted.
 */
package com.fenvelin.libs.sorting;

import com.fenvelin.libs.util.MultiLanguageNameable;

import java.util.Comparator;

public class MultiLanguageNameableComparator
implements Comparator<MultiLanguageNameable>
{
	private String mLang;
	private boolean mInvertedWay;
	
	public MultiLanguageNameableComparator(String lang, boolean invertedWay){
		mLang = lang;
		mInvertedWay = invertedWay;
	}
	
	
	@Override
	public int compare(MultiLanguageNameable left, MultiLanguageNameable right) {
		// The sign multiplier flips every result, including where nulls land. For example, a null
		// left item gives 1 (left sorts after right) normally and -1 when inverted.
		int r = mInvertedWay ? -1 : 1;
		if(left == null && right == null) return 0;
		if(left == null) return r;
		if(right == null) return -1 * r;
		
		if(left.getName(mLang) == null && right.getName(mLang) == null) return 0;
		if(left.getName(mLang) == null) return r;
		if(right.getName(mLang) == null) return -1 * r;
		
		int res = left.getName(mLang).compareTo(right.getName(mLang));
		return res * r;
	}

}
