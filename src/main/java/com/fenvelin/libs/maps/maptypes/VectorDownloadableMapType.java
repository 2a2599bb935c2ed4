/*
 * Adds a downloadable flag that isDownloadable reports. It stays false until setDownloadable is
 * called.
 */
package com.fenvelin.libs.maps.maptypes;

import com.fenvelin.libs.maps.libs.PersistentVectorProvider;

public abstract class VectorDownloadableMapType extends VectorMapType implements PersistentVectorProvider {
	protected boolean mDownloadable;
	
	public void setDownloadable(boolean value) {
		mDownloadable = value;
	}

	@Override
	public boolean isDownloadable() {
		return mDownloadable;
	}
}
