package com.belveria.data.api;

/**
 * Lets one query description produce parameters for both the server and the local database.
 */
public interface QueryCommandable
{

    /**
     * Returns an object that should correspond to the parameter expected by the API client in
     * order to query the server.
     */
    public Object buildObjectForAPI();

    /**
     * Returns an object that should correspond to the parameter to use when querying the local database.
     */
    public Object buildObjectForLocalDatabase();

}
