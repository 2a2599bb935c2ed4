/*
 * Adapters that apply a named filter and return the filtered elements.
 */
package com.belveria.data.adapters;

import java.util.List;

public interface FilterCapableAdapter {
    void applyFilter(String filterName);
    List getFilteredElements();
}
