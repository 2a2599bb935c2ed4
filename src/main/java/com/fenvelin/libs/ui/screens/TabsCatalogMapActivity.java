package com.fenvelin.libs.ui.screens;

/**
 * Standard main activity used when a list of fenvelin contents has to be displayed
 * along with a 'favorites' section and with a map. Add to this class to ease your
 * everyday work.
 *
 */
public abstract class TabsCatalogMapActivity extends CatalogMapActivity {

}
