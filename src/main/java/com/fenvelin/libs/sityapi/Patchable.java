package com.fenvelin.libs.sityapi;

/**
 * Marker interface.
 */
public interface Patchable {

	
	
}
