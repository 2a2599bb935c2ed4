package com.belveria.service;

import com.fenvelin.libs.auth.GLVDeviceHelper;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belveria.data.managers.AppDataManager;

/** Firebase Cloud Messaging notification handling Service */
public class CloudMessagingService extends FirebaseMessagingService {
    /**
     * These action names are not referenced by the code in this class.
     */
    private static final String ACTION_UPDATE_BADGE = "notification_action_update_badge";
    private static final String ACTION_OPEN_VIEW = "notification_action_open_view";
    private static final String ACTION_FETCH_DATA = "notification_action_fetch_data";

    public static final int GLOBAL_REQUEST_UNREAD_NOTIFS = 59842;

    public CloudMessagingService(){

    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        // The installation id, not the token passed in, is what gets registered for this device.
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
            GLVDeviceHelper.asyncRegisterDevice(task.getResult());
        });

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        /* Update badge */
        AppDataManager.instance().asyncUnreadNotificationsCount(GLOBAL_REQUEST_UNREAD_NOTIFS);
    }
}
