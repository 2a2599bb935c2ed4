/*
 * Contract for pruning entries of a MemoryLocationStore with reference to a Track.
 */
package com.fenvelin.libs.tracking.modules.maneuver;

import com.fenvelin.libs.tracking.logic.Track;
import com.fenvelin.libs.tracking.stores.MemoryLocationStore;

public interface LocationStorePurger {
	void purge(MemoryLocationStore locationStore, Track track);
}
