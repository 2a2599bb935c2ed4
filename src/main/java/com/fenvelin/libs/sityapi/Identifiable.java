package com.fenvelin.libs.sityapi;

/**
 * Denotes an object that has an id.
 */
public interface Identifiable {
	/**
	 * The id type is left open; implementers choose it.
	 */
	public Object getId();
}
