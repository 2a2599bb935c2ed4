/*
 * Declares an empty class with no fields or methods.
 */
package com.fenvelin.libs.ui;

public class MapCalloutView {
}
