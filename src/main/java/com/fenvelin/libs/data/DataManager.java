/*
 * Declares the name and listener registration of a request source; delivering results to those
 * listeners is left to implementations.
 */
package com.fenvelin.libs.data;

/**
 * A source of asynchronous requests whose results (success, failure, progress information) are
 * delivered to its DataManagerListeners with the request code.
 */
public interface DataManager {

    String getDataManagerName();

    void addListener(DataManagerListener listener);

    void removeListener(DataManagerListener listener);
}
