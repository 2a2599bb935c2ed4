/*
 * Gives an offline-region observer a slot for the OfflineRegion it watches: setContext stores it,
 * and subclass callbacks read it back with getContext.
 */
package com.fenvelin.libs.maps.impl.mapbox.cache;

import org.maplibre.android.offline.OfflineRegion;

public abstract class ContextualOfflineRegionObserver implements OfflineRegion.OfflineRegionObserver {

    private OfflineRegion mOfflineRegion;

    public ContextualOfflineRegionObserver() {
    }

    public void setContext(OfflineRegion offlineRegion) {
        mOfflineRegion = offlineRegion;
    }

    public OfflineRegion getContext() {
        return mOfflineRegion;
    }
}
