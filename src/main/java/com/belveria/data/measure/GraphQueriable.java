/*
 * Supplies a measure's values keyed by timestamp for a time range, in the order the graph plots
 * them.
 */
package com.belveria.data.measure;

import java.util.LinkedHashMap;

public interface GraphQueriable {
    LinkedHashMap<Long, Object> getMeasureOnTime(String id, long startTime, long endTime);
}
