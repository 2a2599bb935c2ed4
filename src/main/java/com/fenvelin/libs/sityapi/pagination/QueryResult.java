package com.fenvelin.libs.sityapi.pagination;

/**
 * This interface should be implemented by all objects containing the result
 * of a query
 */
public interface QueryResult {
}
