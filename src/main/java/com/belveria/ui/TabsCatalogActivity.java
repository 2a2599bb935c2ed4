/*
 * Abstract tabbed catalog screen that inherits everything from CatalogActivity unchanged.
 */
package com.belveria.ui;

public abstract class TabsCatalogActivity extends CatalogActivity {
}
