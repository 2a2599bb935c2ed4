/*
 * Contract for objects that turn themselves into query parameters for the remote API and for the
 * local database.
 */
package com.fenvelin.libs.data.api;

public interface QueryCommandable {
    Object buildObjectForAPI();
    Object buildObjectForLocalDatabase();
}
