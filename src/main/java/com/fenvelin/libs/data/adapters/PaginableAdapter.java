/*
 * Contract for adapters that append one more page of items to what they show.
 */
package com.fenvelin.libs.data.adapters;

import java.util.ArrayList;

public interface PaginableAdapter {
    void addItems(ArrayList items);
}
