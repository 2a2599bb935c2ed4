/*
 * Abstract catalog screen base that adds nothing to CatalogActivityStack itself.
 */
package com.belveria.ui;

public abstract class CatalogActivity extends CatalogActivityStack {
}
