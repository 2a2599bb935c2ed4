/*
 * Builds an API client for an app key and sets its API level from the "app.debug.platform"
 * preference. The same level is also pushed to SSOManager and the static
 * GLVAboConstants.API_LEVEL, so every call changes process-wide state as a side effect.
 */
package com.fenvelin.libs.sityapi;

import com.fenvelin.libs.abo.GLVAboConstants;
import com.fenvelin.libs.app.App;
import com.fenvelin.belveria.apiclient.GLVBelveriaApiClient;
import com.fenvelin.ssoclient.core.SSOManager;

public class GLVBelveriaApiClientFactory {
    public static GLVBelveriaApiClient getApiClient(String appKey) {
        GLVBelveriaApiClient client = new GLVBelveriaApiClient(appKey);

        // App level
        String applevel = App.getPreferences().getString("app.debug.platform", "prod");
        // Dev mode puts the SSO manager on its accept level, not a dev one. Any value other than
        // "dev" or "accept", including the "prod" default or a typo, selects production.
        if (applevel.equals("dev")) {
            client.setApiLevel(AbstractSityAPIClient.API_LEVEL_DEV);
            SSOManager.setApiLevel(SSOManager.API_LEVEL_ACCEPT);
            GLVAboConstants.API_LEVEL = AbstractSityAPIClient.API_LEVEL_DEV;
        } else if (applevel.equals("accept")) {
            client.setApiLevel(AbstractSityAPIClient.API_LEVEL_ACCEPT);
            SSOManager.setApiLevel(SSOManager.API_LEVEL_ACCEPT);
            GLVAboConstants.API_LEVEL = AbstractSityAPIClient.API_LEVEL_ACCEPT;
        } else {
            client.setApiLevel(AbstractSityAPIClient.API_LEVEL_PROD);
            SSOManager.setApiLevel(SSOManager.API_LEVEL_PROD);
            GLVAboConstants.API_LEVEL = AbstractSityAPIClient.API_LEVEL_PROD;
        }
        return client;
    }

    /**
     * The development server in dev mode, as the API clients take it; the given fixed host otherwise.
     */
    public static String getServerURL(String host) {
        // Builds a new client on each call and so reapplies all levels. getAppKey throws
        // IllegalStateException when the key is missing.
        GLVBelveriaApiClient client = getApiClient(SityAPIKey.getAppKey());
        return client.getApiLevel() == AbstractSityAPIClient.API_LEVEL_DEV ? client.getDevelopmentServerURL() : host;
    }
}
