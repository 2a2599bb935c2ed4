/*
 * Counts activity creations and destructions, and tracks whether a MainActivity instance currently
 * exists. Callers can then ask whether the main screen is alive or whether only one activity
 * remains.
 */
package com.fenvelin.apps.belveria;

import android.app.Activity;
import android.os.Bundle;

import com.fenvelin.libs.app.AppLifecycleActivityHandler;
import com.belveria.ui.screens.MainActivity;

public class BelveriaAppLifecycleActivityHandler extends AppLifecycleActivityHandler {

    private boolean mMainScreenAvailable = false;
    private int created = 0, destroyed = 0;

    public BelveriaAppLifecycleActivityHandler() {
        super();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        created++;
        if(activity instanceof MainActivity){
            mMainScreenAvailable = true;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        destroyed++;
        if(activity instanceof MainActivity){
            mMainScreenAvailable = false;
        }
    }

    public boolean isMainScreenAvailable() {
        return mMainScreenAvailable;
    }

    /**
     * True when exactly one created activity has not yet been destroyed; for example, 3 created
     * and 2 destroyed gives true.
     */
    public boolean isLastScreen(){
        return created == destroyed+1;
    }
}
