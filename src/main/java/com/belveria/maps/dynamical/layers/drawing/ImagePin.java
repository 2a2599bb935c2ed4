/*
 * Declares an empty public class carrying no state or behavior.
 */
package com.belveria.maps.dynamical.layers.drawing;

public class ImagePin {
}
