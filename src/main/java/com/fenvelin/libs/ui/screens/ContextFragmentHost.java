/*
 * Declares how a host accepts catalog context fragments being added and removed.
 */
package com.fenvelin.libs.ui.screens;

import com.fenvelin.libs.ui.screens.fragments.CatalogContextFragment;

public interface ContextFragmentHost {
    public void addDataFragment(CatalogContextFragment dataFragment);
    public void removeDataFragment(CatalogContextFragment dataFragment);
}
