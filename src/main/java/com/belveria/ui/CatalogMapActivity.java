/*
 * Abstract map catalog screen base, adding no members to CatalogActivityStack.
 */
package com.belveria.ui;

public abstract class CatalogMapActivity extends CatalogActivityStack {
}
