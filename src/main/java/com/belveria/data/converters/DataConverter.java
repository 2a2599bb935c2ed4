/*
 * Declares an empty class with no fields or methods.
 */
package com.belveria.data.converters;

public class DataConverter {
}
