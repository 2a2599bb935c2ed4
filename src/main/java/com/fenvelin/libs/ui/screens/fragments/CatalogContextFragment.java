/*
 * Contract for fragments that hold a filter and refresh content, silently or with reset.
 */
package com.fenvelin.libs.ui.screens.fragments;

import com.fenvelin.libs.data.api.FilterInfo;

public interface CatalogContextFragment {
    public void setFilter(FilterInfo filter);
    public FilterInfo getFilter();
    public void refreshContent(boolean silently, boolean reset);
}
