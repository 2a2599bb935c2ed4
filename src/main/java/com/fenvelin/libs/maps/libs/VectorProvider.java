/*
 * Map data source identified by a name.
 */
package com.fenvelin.libs.maps.libs;

public interface VectorProvider {
    String name();
}
