/*
 * Vector map source that can be stored locally and estimate download size.
 */
package com.fenvelin.libs.maps.libs;

import com.fenvelin.libs.maps.BBOX;

public interface PersistentVectorProvider extends VectorProvider, PersistentProvider {
    boolean isDownloadable();

    String getStyleUrl();

    /** input: A valid BBOX; output: bytes */
    long estimateSize(BBOX bbox);

    long estimateSize(double areaKm2);
}
