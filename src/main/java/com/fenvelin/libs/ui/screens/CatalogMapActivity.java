package com.fenvelin.libs.ui.screens;

/**
 * Standard activity used when showing a map with a list of fenvelin contents on it. Add to this class to ease your
 * everyday work.
 *
 */
public abstract class CatalogMapActivity extends CatalogActivityStack {

}
