/*
 * Empty type shared by raster and vector providers, so callers can hold either one.
 */
package com.fenvelin.libs.maps.libs;

public interface PersistentProvider {

}
