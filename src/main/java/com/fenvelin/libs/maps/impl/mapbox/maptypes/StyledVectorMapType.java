package com.fenvelin.libs.maps.impl.mapbox.maptypes;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.maptypes.VectorDownloadableMapType;

/**
 * MapBox implementation of a {@link com.fenvelin.libs.maps.maptypes.VectorDownloadableMapType}.
 * Constructor stores the display name and the style URL.
 * <p>
 * Additionally, it implements the method {@link #getStyleUrl()} that just returns the style URL provided on object
 * creation.
 *
 */
public class StyledVectorMapType extends VectorDownloadableMapType {
    private String mStyleUrl;

    public StyledVectorMapType(String displayName, String styleUrl){
        mName = displayName;
        mStyleUrl = styleUrl;
    }

    @Override
    public String getStyleUrl() {
        return mStyleUrl;
    }

    /*
        ESTIMATION STUFF
     */

    @Override
    public long estimateSize(BBOX bbox){
        // Only the box area feeds the estimate; its position and shape do not change the result.
        return estimateSize(bbox.getAreaKm2());
    }

    /**
     * Linear in area: 27750 bytes per km², so 2.5 km² estimates 69375, and the cast truncates any
     * fraction.
     */
    @Override
    public long estimateSize(double areaKm2){
        // TODO: get better formula
        return (long)(27750 * areaKm2);

    }
}
