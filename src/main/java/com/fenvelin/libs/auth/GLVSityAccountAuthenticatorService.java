package com.fenvelin.libs.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GLVSityAccountAuthenticatorService extends Service {

    public GLVSityAccountAuthenticatorService() {
    }

    /**
     * Hands the framework a new authenticator per bind, wrapping this service as its context.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // This is the entry into the sity account authenticator when a user adds an account
        // in the mobile settings

        GLVSityAccountAuthenticator authenticator = new GLVSityAccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
