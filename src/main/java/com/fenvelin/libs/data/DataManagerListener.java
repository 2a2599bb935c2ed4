/*
 * Each callback gets the reporting manager and the request code, so one listener can serve several
 * managers and requests.
 */
package com.fenvelin.libs.data;

/**
 * Receives the results of the requests of a DataManager.
 */
public interface DataManagerListener {

    void onRequestSuccess(DataManager dataManager, int requestCode, Object result);

    void onRequestFailed(DataManager dataManager, int requestCode, Exception exception);

    void onRequestInfo(DataManager dataManager, int requestCode, Object info);
}
