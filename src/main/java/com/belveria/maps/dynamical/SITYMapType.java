/*
 * Wraps another raster map type, taking its name and downloadable flag and forwarding tile URL
 * building to it. Tile fetching uses the parent's logic but allows downloads only when the app has
 * internet and offline mode is off.
 */
package com.belveria.maps.dynamical;

import com.fenvelin.libs.maps.maptypes.RasterDownloadableMapType;
import com.belveria.connectivity.AppConnectivity;
import com.belveria.connectivity.OfflineManager;

public class SITYMapType extends RasterDownloadableMapType {
	private RasterDownloadableMapType mBase;
	private boolean mHD;

	public SITYMapType(RasterDownloadableMapType base) {
		super(base.name());
		mBase = base;
		setDownloadable(base.isDownloadable());
	}

	@Override
	public String getMapTileURL(int x, int y, int zoom) {
		return mBase.getMapTileURL(x, y, zoom);
	}

	@Override
	protected byte[] getTile(int x, int y, int zoom, boolean downloadIfNotPresent) throws Exception {
		return super.getTile(x, y, zoom, downloadIfNotPresent, AppConnectivity.instance().isInternetEnabled() && !OfflineManager.instance().isOffline());
	}

	@Override
	public String getHttpAgent() {
		return "SITYTRAIL";
	}
	
	@Override
	public long getAverageTileSize() {
		// HD raises the estimate by half, so an average of 20000 becomes 30000.
		if(isHD()) {
			return (long) (super.getAverageTileSize() * 1.5);
		} else {
			return super.getAverageTileSize();
		}
	}

	public void setHD(boolean b) {
		mHD = b;
	}
	
	public boolean isHD() {
		return mHD;
	}
}
