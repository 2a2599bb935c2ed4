package com.fenvelin.libs.ui.screens;

/**
 * Standard activity used when listing fenvelin contents. Add to this class to ease your
 * everyday work.
 *
 */
public abstract class CatalogActivity extends CatalogActivityStack {



}
