package com.fenvelin.libs.util;

/**
 * Each implementation takes and returns a boxed value, so callers cast the result.
 */
public interface UnitConversion {
	/**
	 * Elle prend en parametre la vaeur de la grandeur physique et renvoit la valeur de la grandeur apres la conversion.
	 * 
	 */
	Object convert(Object object);
}
