/*
 * Common view of search hits: a display name and a type string.
 */
package com.belveria.data;

public interface SearchResult {
    public String getName();
    public String getType();
}
