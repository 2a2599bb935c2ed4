/*
 * Contract for catalog entries that can be shared, adding location, free-access, favorite and
 * per-user sharing checks.
 */
package com.belveria.data;

import android.location.Location;

import com.fenvelin.libs.data.CatalogObject;
import com.fenvelin.libs.data.SharableWithStatus;

public interface STCatalogObject extends CatalogObject, SharableWithStatus {
    Location getLocation();
    boolean isOnFreeAccess();
    boolean isFavorite();
    boolean canBeSharedFor(User user);
}
