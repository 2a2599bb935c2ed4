/*
 * Declares a store that saves locations and returns the newest one or the newest several.
 */
package com.fenvelin.libs.tracking.stores;

import com.fenvelin.libs.maps.Location;

import java.util.List;

public interface LocationStore {
    int getSize();
    void save(Location location);
    Location restoreLastLocation();
    List<Location> restoreLastLocations(int howMany);
}
