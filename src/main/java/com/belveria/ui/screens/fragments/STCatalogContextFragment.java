/*
 * Adds getType to CatalogContextFragment, so implementations report a CatalogObjectType alongside
 * the catalog context.
 */
package com.belveria.ui.screens.fragments;

import com.fenvelin.libs.ui.screens.fragments.CatalogContextFragment;
import com.belveria.data.CatalogObjectType;

public interface STCatalogContextFragment extends CatalogContextFragment {

    CatalogObjectType getType();

}
