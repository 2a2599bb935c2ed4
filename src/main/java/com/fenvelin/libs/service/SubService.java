/*
 * A helper bound to a BaseService; the constructor calls onCreate before any subclass field
 * initializers or constructor body run.
 */
package com.fenvelin.libs.service;

public abstract class SubService {
    protected BaseService mService;

    public SubService(BaseService service) {
        mService = service;
        onCreate();
    }

    public BaseService getService() {
        return mService;
    }

    public abstract void onCreate();
    public abstract void onDestroy();

}
