/*
 * Abstract tabbed map catalog screen that inherits everything from CatalogMapActivity.
 */
package com.belveria.ui;

public abstract class TabsCatalogMapActivity extends CatalogMapActivity {
}
