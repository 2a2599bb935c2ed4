/*
 * Chooses the location manager: the fused one on wear devices. Elsewhere it returns the basic one
 * only when preference "app.navigation.locationProvider" equals "basic", and the fused one
 * otherwise, including when the preference is unset.
 */
package com.belveria.location;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.geo.GLVBasicLocationManager;
import com.fenvelin.libs.geo.GLVFusedLocationManager;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.util.android.AndroidUtils;

public class LocationManagerFactory {
    public static GLVLocationManager getLocationManager() {
        if(AndroidUtils.isWear()) {
            return GLVFusedLocationManager.instance();
        } else {
            if(App.getPreferences().getString("app.navigation.locationProvider", "fused").equals("basic"))
                return GLVBasicLocationManager.instance();
            else
                return GLVFusedLocationManager.instance();
        }
    }
}
