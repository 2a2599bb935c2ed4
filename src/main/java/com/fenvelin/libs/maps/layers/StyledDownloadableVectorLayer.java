/*
 * A styled vector layer that also keeps its style URL and a downloadable flag. It gives a rough
 * size estimate for a region, scaled linearly from the region's area in square kilometres.
 */
package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.libs.PersistentVectorProvider;
import com.fenvelin.libs.stylejson.Style;

public class StyledDownloadableVectorLayer extends StyledVectorLayer implements IdentifiableOverlay, PersistentVectorProvider {

    /**
     * Defaults to false until setDownloadable is called.
     */
    private boolean mDownloadable;
    private String mStyleUrl;
    public StyledDownloadableVectorLayer(String mName, String mJson, String mStyleUrl) {
        super(mName, mJson);
        this.mStyleUrl = mStyleUrl;
    }

    public StyledDownloadableVectorLayer(String mName, Style mStyle, String mStyleUrl) {
        super(mName, mStyle);
        this.mStyleUrl = mStyleUrl;
    }

    public String getStyleUrl() {
        return mStyleUrl;
    }

    /**
     * Delegates to the area overload, using the bounding box's area in square kilometres.
     */
    public long estimateSize(BBOX bbox) {
        return this.estimateSize(bbox.getAreaKm2());
    }

    public void setDownloadable(boolean downloadable) {
        this.mDownloadable = downloadable;
    }

    public boolean isDownloadable() {
        return this.mDownloadable;
    }

    /**
     * Scales linearly at 6900 per km², truncated toward zero. Example: 10 km² gives 69000, and 0.5
     * km² gives 3450.
     */
    public long estimateSize(double areaKm2) {
        return (long) (areaKm2 * 6900);
    }

}
