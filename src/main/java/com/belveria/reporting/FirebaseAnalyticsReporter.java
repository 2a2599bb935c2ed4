/*
 * Forwards screens, user properties and events to Firebase Analytics. trackScreen sets the current
 * screen. trackUser maps the user id and each remaining property onto Firebase user fields. The
 * three-argument trackEvent wraps its single parameter in a map and delegates to the map version,
 * which copies the supported value types into a Bundle before logging.
 */
package com.belveria.reporting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.reporting.Screen;
import com.fenvelin.libs.util.StringUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalyticsReporter extends BaseAnalyticsReporter {
    FirebaseAnalytics mAnalytics;

    public FirebaseAnalyticsReporter(Context context) {
        mAnalytics = FirebaseAnalytics.getInstance(App.getApplication());
    }

    @Override
    public void trackScreen(Activity activity) {
        // The @Screen annotation name wins; an activity without it is reported under its package
        // name.
        Screen anno = activity.getClass().getAnnotation(Screen.class);
        String screenName = anno != null ? anno.name() : activity.getPackageName();
        mAnalytics.setCurrentScreen(activity, screenName, null); // no screen class override: the activity's class name is used
    }

    @Override
    public void trackUser(Map<String, String> userInfo) {
        // A null user_id, as AnalyticsUserInfo produces for a logged-out user, is reported as
        // "NOT_LOGGED".
        if (userInfo.get("user_id") == null) {
            mAnalytics.setUserId("NOT_LOGGED");
        } else {
            mAnalytics.setUserId(userInfo.get("user_id"));
        }

        for (Map.Entry<String, String> entry: userInfo.entrySet()) {
            if (!entry.getKey().equals("user_id")) {
                // Null or empty values are sent as "UNKNOWN", so a free user's null
                // gl_initial_product appears as "UNKNOWN" rather than null.
                if (StringUtils.nullToBlank(entry.getValue()).equals("")) {
                    mAnalytics.setUserProperty(entry.getKey(), "UNKNOWN");
                } else {
                    mAnalytics.setUserProperty(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    @Override
    public void trackEvent(String category) {
        mAnalytics.logEvent(category, null);
    }

    @Override
    public void trackEvent(String category, String label, Object value) {
        HashMap<String, Object> params = new HashMap<>(1);
        params.put(label, value);
        trackEvent(category, params);
    }

    @Override
    public void trackEvent(String category, HashMap<String, Object> parameters) {
        Bundle params = new Bundle();

        // Only String, Integer, Long, Float, Double and Boolean values become Bundle entries;
        // nulls and other types are dropped, so {a:"x", b:null} logs only a.
        for (Map.Entry<String, Object> entry: parameters.entrySet()) {
            String paramName = entry.getKey();
            Object value = entry.getValue();

            if (value == null) {
                continue;
            } else if (value instanceof String) {
                params.putString(paramName, (String) value);
            } else if (value instanceof Integer) {
                params.putInt(paramName, (Integer) value);
            } else if (value instanceof Long) {
                params.putLong(paramName, (Long) value);
            } else if (value instanceof Float) {
                params.putFloat(paramName, (Float) value);
            } else if (value instanceof Double) {
                params.putDouble(paramName, (Double) value);
            } else if (value instanceof Boolean) {
                params.putBoolean(paramName, (Boolean) value);
            }
        }
        // When nothing survives the conversion, the event is logged with null parameters, the same
        // as the one-argument trackEvent.
        if(params.isEmpty()) {
            mAnalytics.logEvent(category, null);
        } else {
            mAnalytics.logEvent(category, params);
        }
    }

    @Override
    public void trackPurchaseEvent(String category, String label) {
        Bundle params = new Bundle();

        // The label is sent as Firebase's item id parameter.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, label);

        mAnalytics.logEvent(category, params);
    }
}
