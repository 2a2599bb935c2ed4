package com.fenvelin.libs.ui.screens;

import com.fenvelin.libs.ui.FenvelinCompatActivityBackStack;

/**
 * Base of the catalog screens, which pile up on the back stack as the user browses the catalog
 * (an item, its author, another item...): their toolbar's navigation button goes back to the
 * previous one.
 */
public abstract class CatalogActivityStack extends FenvelinCompatActivityBackStack {
}
