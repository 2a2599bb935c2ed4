/*
 * Pairs a map type id with the persistent provider behind it.
 */
package com.fenvelin.libs.maps.libs;

public interface MapIdentifiableOfPersistentProvider {
    String getMaptypeId();
    PersistentProvider getPersistentProvider();
}
