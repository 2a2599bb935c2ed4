/*
 * Contract for adapters that append a further page of items to their current list.
 */
package com.belveria.data.adapters;

import java.util.ArrayList;

public interface PaginableAdapter {
    void addItems(ArrayList events);
}
