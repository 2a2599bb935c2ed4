/*
 * Declares an empty public class with no fields or methods.
 */
package com.fenvelin.libs.tracking;

public class ProjectionUtils {
}
