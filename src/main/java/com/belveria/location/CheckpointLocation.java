/*
 * A map location with a mutable reached flag, false at construction, set by
 * CheckpointTrailIndicator when a fix comes close.
 */
package com.belveria.location;

import com.fenvelin.libs.maps.Location;

public class CheckpointLocation extends Location {
    private boolean mReached = false;
    public CheckpointLocation(double lat, double lon) {
        super(lat, lon);
    }

    public void setReached(boolean reached) {
        mReached = reached;
    }

    public boolean isReached() {
        return mReached;
    }
}
