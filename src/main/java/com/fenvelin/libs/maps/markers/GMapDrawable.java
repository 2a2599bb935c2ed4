package com.fenvelin.libs.maps.markers;


/**
 * An image laid on the map; made by {@link GMarkerFactory#newMapDrawable()}.
 */
public interface GMapDrawable extends GVectorObject {
}
