/*
 * Public callback interface with one method, onDetailAsked, which takes an int id.
 */
package com.belveria.data.adapters;

public interface MapAdapterListener {
    public void onDetailAsked(int id);
}
