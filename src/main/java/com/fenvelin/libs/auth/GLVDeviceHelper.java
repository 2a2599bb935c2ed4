/*
 * Registers this device with the SSO service. It first asks Firebase Messaging for a push token,
 * then on a new thread builds a device record and sends it together with the current account auth
 * token. A failed token fetch still registers the device, only with a null notification key. SSO
 * errors are only printed, so the caller never learns the outcome.
 */
package com.fenvelin.libs.auth;

import android.os.Build;

import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.CompileInfo;
import com.fenvelin.ssoclient.entities.SsoAppsUsersDevices;
import com.fenvelin.ssoclient.ssoapi.SSOAPIClient;
import com.fenvelin.ssoclient.ssoapi.SSOAPIException;
import com.google.firebase.messaging.FirebaseMessaging;

public class GLVDeviceHelper {

    public static void asyncRegisterDevice(final String deviceId){

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            final String firebaseToken;
            if (task.isSuccessful()) {
                firebaseToken = task.getResult();
            } else {
                firebaseToken = null;
                GLog.w("Fetching FCM registration token failed", task.getException());
            }

            // Firebase delivers completion listeners on the main thread by default, so the network
            // call and the synchronous auth-token fetch run on a fresh thread to keep it
            // unblocked.
            new Thread(() -> {
                try {
                    SSOAPIClient sityAccountApiClient = GLVSityAccountAPI.buildSSOAPIClient();
                    sityAccountApiClient.setAppKey(SityAPIKey.getAppKey());
                    sityAccountApiClient.registerDevice(buildDevice(deviceId, firebaseToken), GLVSityAccountDataManager.instance().getAuthTokenSynchronous(), 10);
                } catch (SSOAPIException e) {
                    e.printStackTrace();
                }
            }).start();
        });
    }

	private static SsoAppsUsersDevices buildDevice(final String deviceId, final String notificationsKey) {
		SsoAppsUsersDevices device = new SsoAppsUsersDevices();
		// The comparison is case-sensitive; for example "Xiaomi" and "Redmi" give "Xiaomi Redmi",
		// while equal values give the manufacturer alone.
		if(Build.MANUFACTURER.equals(android.os.Build.BRAND)){
			device.setDeviceBrand(Build.MANUFACTURER);
		}
		else{
			device.setDeviceBrand(android.os.Build.MANUFACTURER + " " + Build.BRAND);
		}
		device.setDeviceModel(Build.MODEL);
		// Produces the version name followed by the build code in parentheses, e.g. "2.3.1 (231)".
		device.setAppVersion(CompileInfo.instance().getBuildVersion() + " ("+ CompileInfo.instance().getBuildCode()+")");
		device.setDeviceId(deviceId);
		device.setOsVersion("Android " + Build.VERSION.RELEASE);
		device.setNotificationsKey(notificationsKey);

		return device;
	}

}
