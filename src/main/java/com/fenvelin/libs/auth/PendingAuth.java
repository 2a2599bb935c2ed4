/*
 * Fluent helper that asks the account manager for a token from an activity and runs a callback on
 * the outcome. Configure it with useCaller, doOnSuccess, doOnFailed and thenKeep or thenDestroy,
 * then call login, which registers this object as a listener before starting the request. The
 * callbacks react to any REQUEST_GET_AUTH_TOKEN result from the manager, not only to this caller's
 * request.
 */
package com.fenvelin.libs.auth;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;
import com.fenvelin.libs.util.GLog;

public class PendingAuth implements DataManagerListener {
    private GLVDataManagerCallerRequest mCallerRequest;
    private Activity mActivity;
    private Runnable mSuccessRunnable, mFailRunnable;
    private Handler mHandler;
    private boolean mDestroyAfter;
    /**
     * Request id used when no caller request is supplied.
     */
    private final static int DATAMANAGER_CALLER_ID = 10007;

    public static PendingAuth with(Activity act) {
        PendingAuth pendingAuth = new PendingAuth(act);
        return pendingAuth;
    }

    private PendingAuth(Activity activity) {
        this.mActivity = activity;
        mHandler = new Handler();
    }

    public PendingAuth useCaller(GLVDataManagerCallerRequest callerRequest) {
        this.mCallerRequest = callerRequest;
        return this;
    }

    public PendingAuth doOnSuccess(Runnable success) {
        this.mSuccessRunnable = success;
        return this;
    }

    public PendingAuth doOnFailed(Runnable fail) {
        this.mFailRunnable = fail;
        return this;
    }

    /**
     * Keeping is also the default, since mDestroyAfter starts false.
     */
    public PendingAuth thenKeep() {
        this.mDestroyAfter = false;
        return this;
    }

    public PendingAuth thenDestroy() {
        this.mDestroyAfter = true;
        return this;
    }

    public void login() {
        if (mCallerRequest == null) {
            mCallerRequest = new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID);
            // The default request carries this object under "activity" in its additional data.
            mCallerRequest.getAdditionalData().put("activity", this);
        }
        // Registration must come first, because a cached token is reported synchronously inside
        // getAuthToken.
        GLVSityAccountDataManager.instance().addListener(this);
        GLVSityAccountDataManager.instance().getAuthToken(mActivity, mCallerRequest);
    }

    private void destroy() {
        // new Handler() binds to the calling thread's looper. The listener is removed 100 ms later
        // rather than while the callback is still running.
        Handler handler = new Handler();
        Runnable destroy = new Runnable() {
            @Override
            public void run() {
                GLVSityAccountDataManager.instance().removeListener(PendingAuth.this);
            }
        };
        handler.postDelayed(destroy, 100);
    }

    @Override
    public void onRequestSuccess(DataManager dataManager, int requestId, Object operation) {
        if (dataManager instanceof GLVSityAccountDataManager) {
            if (requestId == GLVSityAccountDataManager.REQUEST_GET_AUTH_TOKEN) {
                Toast.makeText(App.getApplication(), "Token received", Toast.LENGTH_LONG).show();
                GLog.i("GLVAboDataManager", "getAuthToken succeeded");
                GLog.d(this, "Data get: " + ((Bundle) operation).keySet());
                if (mSuccessRunnable != null) {
                    // The success work runs on a new background thread, not on the thread that
                    // delivered the result. The listener is dropped only when a success runnable
                    // was set.
                    new Thread(mSuccessRunnable).start();
                    if (mDestroyAfter) {
                        destroy();
                    }
                }
            }
        }
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int requestId, Object operation) {
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int requestId, Exception error) {
        if (dataManager instanceof GLVSityAccountDataManager) {
            if (requestId == GLVSityAccountDataManager.REQUEST_GET_AUTH_TOKEN) {
                if (mFailRunnable != null) {
                    // As with success, without a fail runnable the listener stays registered even
                    // after thenDestroy.
                    new Thread(mFailRunnable).start();
                    if (mDestroyAfter) {
                        destroy();
                    }
                }
            }
        }
    }

}
