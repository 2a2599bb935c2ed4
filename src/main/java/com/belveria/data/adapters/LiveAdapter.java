/*
 * Package-private contract with one no-argument hook, flagNewDataAvailable, which
 * HomeRecyclerViewAdapter implements.
 */
package com.belveria.data.adapters;

interface LiveAdapter {
    void flagNewDataAvailable();
}
