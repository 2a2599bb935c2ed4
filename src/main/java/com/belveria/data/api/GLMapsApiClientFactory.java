/*
 * Builds a maps API client for the given accept-languages value and sets its API level from the
 * stored "app.debug.platform" preference.
 */
package com.belveria.data.api;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.sityapi.AbstractSityAPIClient;
import com.fenvelin.maps.apiclient.GLVMapsApiClient;

public class GLMapsApiClientFactory {

    /**
     * Get an API client whose API level follows the "app.debug.platform" preference.
     * @param acceptLanguages
     */
    public static GLVMapsApiClient getApiClient(String acceptLanguages) {
        // A new client is created on every call, so the level set here affects only the returned
        // instance.
        GLVMapsApiClient apiClient = new GLVMapsApiClient(acceptLanguages);
        // A missing preference reads as "prod". The match is exact and case-sensitive, so any
        // other value, such as "Dev", selects the production level.
        String pref = App.getPreferences().getString("app.debug.platform", "prod");
        if (pref.equals("dev")) {
            apiClient.setApiLevel(AbstractSityAPIClient.API_LEVEL_DEV);
        } else if (pref.equals("accept")) {
            apiClient.setApiLevel(AbstractSityAPIClient.API_LEVEL_ACCEPT);
        } else {
            apiClient.setApiLevel(AbstractSityAPIClient.API_LEVEL_PROD);
        }
        return apiClient;
    }

}
