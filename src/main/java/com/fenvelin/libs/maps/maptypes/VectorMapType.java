/*
 * Abstract vector map type whose subclasses must report their style URL.
 */
package com.fenvelin.libs.maps.maptypes;

import com.fenvelin.libs.maps.libs.VectorProvider;

public abstract class VectorMapType extends BaseMapType implements VectorProvider {
	public abstract String getStyleUrl();
}
