/*
 * A deprecated IntentService whose handler is empty, so any intent delivered to it finishes
 * without effect.
 */
package com.belveria.service;

import android.app.IntentService;
import android.content.Intent;

@Deprecated
public class UpdateAccountIntentService extends IntentService {
    /**
     * @param name Used to name the worker thread.
     */
    public UpdateAccountIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }
}
