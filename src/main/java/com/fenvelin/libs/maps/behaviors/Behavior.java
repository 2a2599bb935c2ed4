/*
 * Contract for map behaviours that attach to a GMap and later detach.
 */
package com.fenvelin.libs.maps.behaviors;

import com.fenvelin.libs.maps.GMap;

public interface Behavior {

    void bindTo(GMap map);

    void unbind();

}
