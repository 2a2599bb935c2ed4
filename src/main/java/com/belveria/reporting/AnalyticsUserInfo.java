/*
 * Builds the user-level analytics properties from one of three sources: no user, values stored in
 * preferences, or a loaded user record. The static factories fill the user id, register date and
 * notification fields. getProperties then turns them into a map with a fixed set of keys. It adds
 * the premium state and product references, which it asks SubscriptionUtils for at the moment it
 * is called. When no user id is set, all six keys are still present but map to null, so consumers
 * always receive the same key set.
 */
package com.belveria.reporting;

import com.fenvelin.abo.entities.GLVAboSubscriptiongroupActivation;
import com.fenvelin.libs.abo.GLVAboSubscriptiongroupResult;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.belveria.entities.UserDetails;
import com.belveria.pricing.SubscriptionUtils;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsUserInfo {
    private String mUserID;
    private String mNotifications;
    private String mRegisterDate;

    /**
     * Every field stays null, so getProperties on this instance takes the not-logged-in branch and
     * returns the all-null map.
     */
    public static AnalyticsUserInfo noUserInfo() {
        final AnalyticsUserInfo userInfo = new AnalyticsUserInfo();
        return userInfo;
    }
    public static AnalyticsUserInfo fromPreferences() {
        final AnalyticsUserInfo userInfo = new AnalyticsUserInfo();
        // -2 marks a missing user id
        final int ssoUserID = App.getPreferences().getInt("app.user.id", -2);
        // A stored id of 42 becomes "42"; a missing id becomes null, which getProperties treats as
        // a logged-out user.
        userInfo.setUserID(ssoUserID == -2 ? null : ""+ssoUserID);
        userInfo.setRegisterDate(App.getPreferences().getString("app.user.registerDate", null));
        userInfo.setNotifications(App.getPreferences().getString("app.user.notifications", null));
        return userInfo;
    }
    public static AnalyticsUserInfo fromUser(UserDetails user) {
        final AnalyticsUserInfo userInfo = new AnalyticsUserInfo();
        // Concatenating with "" always yields a non-null string here, so a user built this way
        // always takes the logged-in branch of getProperties.
        userInfo.setUserID("" +user.getUser().getId());
        userInfo.setRegisterDate(user.getSsoUser().getRegisterDate());
        // Only a Boolean true flag gives "mail"; a null or false flag both give an empty string.
        userInfo.setNotifications(user.getSsoUser().getMailNotification() == null || !user.getSsoUser().getMailNotification() ? "" : "mail");
        return userInfo;
    }

    /**
     * Private, so instances come only from the three factories.
     */
    private AnalyticsUserInfo() {
    }

    public Map<String, String> getProperties() {
        final Map<String, String> result = new HashMap<>();
        // A null user id is the only thing that selects the all-null map; the other fields are not
        // consulted in that case.
        if(mUserID == null) {
            result.put("user_id", null);
            result.put("gl_notifications", null);
            result.put("gl_register_date", null);
            result.put("gl_premium_state", null);
            result.put("gl_initial_product", null);
            result.put("gl_current_product", null);
        } else {
            result.put("user_id",mUserID);
            result.put("gl_notifications", StringUtils.nullToBlank(getNotifications()));
            result.put("gl_register_date", StringUtils.nullToBlank(getRegisterDate()));
            // Premium state is read live on each call, so the map reflects the subscription at
            // that moment rather than when this object was built.
            if(SubscriptionUtils.isPremium()) {
                result.put("gl_premium_state", "paid");
                final GLVAboSubscriptiongroupResult subscription = SubscriptionUtils.getPremiumDetails();
                // A paid user without subscription details still gets "paid", with both product
                // keys set to null.
                if(subscription == null) {
                    result.put("gl_initial_product", null);
                    result.put("gl_current_product", null);
                } else {
                    final GLVAboSubscriptiongroupActivation activation = subscription.getActivation();
                    result.put("gl_initial_product", StringUtils.nullToBlank(activation.getInitialProductRef()));
                    result.put("gl_current_product", StringUtils.nullToBlank(activation.getCurrentProductRef()));
                }
            } else {
                result.put("gl_premium_state", "free");
                result.put("gl_initial_product", null);
                result.put("gl_current_product", null);
            }
        }
        return result;
    }

    public String getUserID() {
        return mUserID;
    }

    public void setUserID(String mUserID) {
        this.mUserID = mUserID;
    }

    public String getNotifications() {
        return mNotifications;
    }

    public void setNotifications(String mNotifications) {
        this.mNotifications = mNotifications;
    }

    public String getRegisterDate() {
        return mRegisterDate;
    }

    public void setRegisterDate(String mRegisterDate) {
        this.mRegisterDate = mRegisterDate;
    }
}
