/*
 * Abstract, memberless base for GMap; concrete subclasses supply every method.
 */
package com.fenvelin.libs.maps;

public abstract class MapController implements GMap {
}
