/*
 * Holds one text as six separately settable language fields. isEmpty reports whether none of the
 * six carries any text.
 */
package com.fenvelin.libs.util;

import java.io.Serializable;

public class LocalizedText implements Serializable {
	private String mFr;
	private String mEn;
	private String mNl;
	private String mDe;
	private String mEs;
	private String mIt;
	
	public LocalizedText() {
		
	}
	
	/**
	 * Copies the same string into all six languages, for text that does not vary by language.
	 */
	public LocalizedText(String noLocale) {
		this(noLocale, noLocale, noLocale, noLocale, noLocale, noLocale);
	}
	
	/**
	 * Parameter order starts with en and then fr, which differs from the order of the field
	 * declarations, so callers must pass arguments in this signature's order.
	 */
	public LocalizedText(String en, String fr, String nl, String de, String es, String it) {
		mEn = en;
		mFr = fr;
		mNl = nl;
		mDe = de;
		mEs = es;
		mIt = it;
	}
	
	public void setFr(String fr) {
		mFr = fr;
	}
	
	public String getFr() {
		return mFr;
	}
	
	public void setEn(String en) {
		mEn = en;
	}
	
	public String getEn() {
		return mEn;
	}
	
	public void setNl(String nl) {
		mNl = nl;
	}
	
	public String getNl() {
		return mNl;
	}
	
	public void setDe(String de) {
		mDe = de;
	}
	
	public String getDe() {
		return mDe;
	}
	
	public void setEs(String es) {
		mEs = es;
	}
	
	public String getEs() {
		return mEs;
	}
	
	public void setIt(String it) {
		mIt = it;
	}
	
	public String getIt() {
		return mIt;
	}
	
	/**
	 * Checks if object is empty. If all locales are empty, then return true
	 *
	 * @return True or False
	 */
	public boolean isEmpty() {
		// Null and "" both count as empty, while a whitespace-only value counts as text. The
		// result is true only when all six fields are empty.
		if ((mFr == null || mFr.equals("")) && (mEn == null || mEn.equals("")) && (mNl == null || mNl.equals("")) && (mDe == null || mDe.equals("")) && (mEs == null || mEs.equals("")) && (mIt == null || mIt.equals(""))) {
			return true;
		}
		return false;
	}
}
