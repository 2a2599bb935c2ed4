package com.fenvelin.libs.maps.layers;

/**
 * An overlay known by a name.
 */
public interface IdentifiableOverlay extends BaseOverlay {

    void setName(String name);

    String getName();
}
