/*
 * Contract for adapters that hand back the items they currently hold.
 */
package com.fenvelin.libs.data.adapters;

import java.util.ArrayList;

public interface QueryableAdapter {
    ArrayList getItems();
}
