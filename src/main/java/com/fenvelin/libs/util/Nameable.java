/*
 * Contract for objects that expose a single name with no language argument.
 */
package com.fenvelin.libs.util;

public interface Nameable {
	public String getName();
}
