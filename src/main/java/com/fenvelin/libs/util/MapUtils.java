/*
 * Builds a new LinkedHashMap whose insertion order follows ascending values; the source map itself
 * is not reordered.
 */
package com.fenvelin.libs.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map helpers.
 */
public class MapUtils {

    /**
     * @return a copy of the map whose iteration order is by ascending value.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        // List.sort is stable, so entries with equal values keep the source map's iteration order;
        // a null value makes the value comparator throw.
        entries.sort(Map.Entry.comparingByValue());
        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : entries) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
