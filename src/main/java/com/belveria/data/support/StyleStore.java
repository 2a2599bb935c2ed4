package com.belveria.data.support;

import com.fenvelin.libs.stylejson.Style;

import java.util.HashMap;

/**
 * This class exists because we cannot pass all the descriptions of the SITYSTYLE styles to activity
 * through Intent. So we will have to wait for the results in the activities once we have called 
 * this singleton.
 */

public class StyleStore {
	private static StyleStore __INSTANCE;
	private HashMap<Integer, Style> mStyles;
	
	public static StyleStore instance() {
		// The lazy initialization is not synchronized.
		if(__INSTANCE==null) __INSTANCE = new StyleStore();
		return __INSTANCE;
	}
	
	private StyleStore() {
		mStyles = new HashMap<Integer, Style>();
	}
	
	public int storeStyle(Style style) {
		// The key is the hash of the style ID, so two styles whose IDs hash alike overwrite each
		// other.
		int key = style.getId().hashCode();
		mStyles.put(key, style);
		return key;
	}
	
	/**
	 * A retrieve is one-shot: the entry is removed, so a second call returns null.
	 */
	public Style retrieveStyle(int key) {
		Style t = mStyles.get(key);
		mStyles.remove(key);
		return t;
	}
}
