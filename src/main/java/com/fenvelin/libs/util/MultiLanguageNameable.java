/*
 * Contract for objects that return a name for a given language string.
 */
package com.fenvelin.libs.util;

public interface MultiLanguageNameable {
	public String getName(String lang);
}
