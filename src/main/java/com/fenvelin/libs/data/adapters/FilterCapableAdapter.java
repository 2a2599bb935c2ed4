/*
 * Contract for adapters that narrow their items by a filter string and expose the narrowed list.
 */
package com.fenvelin.libs.data.adapters;

import java.util.List;

public interface FilterCapableAdapter {
    void applyFilter(String filter);
    List getFilteredElements();
}
