/*
 * Contract for adapters that expose their current backing list.
 */
package com.belveria.data.adapters;

import java.util.ArrayList;

public interface QueryableAdapter {
    ArrayList getItems();
}
