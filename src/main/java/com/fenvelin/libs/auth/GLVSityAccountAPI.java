/*
 * Builds SSO API clients configured from the debug platform preference, checks tokens, and creates
 * auth tokens from an API key. After a service failure, getAuthToken stores the failure in shared
 * static fields. For ten seconds after that failure it returns the stored status string instead of
 * calling the server. It is synchronized, so concurrent callers read and update that state
 * together. The static block registers the app key with SSOManager once, when the class is first
 * loaded.
 */
package com.fenvelin.libs.auth;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.ssoclient.core.SSOManager;
import com.fenvelin.ssoclient.ssoapi.SSOAPIClient;
import com.fenvelin.ssoclient.ssoapi.SSOAPIException;

import java.util.Date;

public class GLVSityAccountAPI {
    private static final String ANDROID_SITYACCOUNT_APP_KEY = "YOUR_SSO_APP_KEY";
    /**
     * Status string returned during the back-off window; getAuthToken sets it together with
     * lastServiceUnavailableDate.
     */
    private static String lastServiceUnavailableStatus;
    private static Date lastServiceUnavailableDate;
    /**
     * Back-off window of 10 000 ms, measured from the last SSOFAILURE.
     */
    private static final long MIN_TIME_BEFORE_RETRY_AFTER_SERVICE_UNAVAILABLE_MS = 10*1000;

    static{
        SSOManager.setAppKey(ANDROID_SITYACCOUNT_APP_KEY);
    }

    public static SSOAPIClient buildSSOAPIClient(){
        SSOAPIClient ssoapiClient = new SSOAPIClient();
        ssoapiClient.setAppKey(SityAPIKey.getAppKey());

        // Defaults to "prod" when the preference is absent; any value other than "accept" or "dev"
        // keeps the client's default API level.
        String platform = App.getPreferences().getString("app.debug.platform", "prod");
        if(platform.equals("accept"))
            ssoapiClient.setApi_level(SSOAPIClient.API_LEVEL_ACCEPT);
        else if(platform.equals("dev")) {
            ssoapiClient.setApi_level(SSOAPIClient.API_LEVEL_DEV_LOCAL);
            // The "app.debug.server" preference (e.g. "http://127.0.0.1:8080/") gives the dev host
            // and port; without it the client keeps its own defaults.
            String server = App.getPreferences().getString("app.debug.server", null);
            if(server != null) {
                java.net.URI uri = java.net.URI.create(server);
                ssoapiClient.setDev_server_host(uri.getHost());
                ssoapiClient.setDev_server_port(uri.getPort());
            }
        }
        return ssoapiClient;
    }
    public static boolean isTokenValid(String token){
        try{
            SSOAPIClient apiClient = buildSSOAPIClient();
            // A token counts as valid only if the server echoes the same token back; any
            // exception, including a null response, yields false.
            return apiClient.checkSSOToken(token, "", "", 10).getToken().equals(token);
        }
        catch(Exception e){
            return false;
        }
    }
    public synchronized static String getAuthToken(String apiKey){
        Date date = new Date();
        // Example: a failure at t=0 and a call at t=4000 ms gives 4000 < 10000, so the stored
        // status is returned; a call at t=10000 ms reaches the server again.
        if(lastServiceUnavailableDate != null && date.getTime() - lastServiceUnavailableDate.getTime() < MIN_TIME_BEFORE_RETRY_AFTER_SERVICE_UNAVAILABLE_MS){
            GLog.i("GLVSityAccountAPI", "Service was unavailable - retry not yet possible");
            return lastServiceUnavailableStatus; // Keep the last status
        }
        try{
            GLog.i("GLVSityAccountAPI", "creating SSO token");
            String token = buildSSOAPIClient().createSSOToken (
                    apiKey,
                    "",
                    "",
                    10).getToken();
            GLog.i("GLVSityAccountAPI", "token created");
            return token;
        }
        catch(SSOAPIException e){
            e.printStackTrace();
            // The more specific prefix is tested first, because a "No response" message also
            // starts with "SSOFAILURE".
            if(e.getMessage().startsWith("SSOFAILURE - No response")){
                lastServiceUnavailableDate = new Date();
                lastServiceUnavailableStatus = "SERVICE_UNREACHABLE";
                return "SERVICE_UNREACHABLE";
            }
            else if(e.getMessage().startsWith("SSOFAILURE")){
                lastServiceUnavailableDate = new Date();
                lastServiceUnavailableStatus = "SERVICE_UNAVAILABLE";
                return "SERVICE_UNAVAILABLE";
            }
            // Other SSO errors return null without touching the back-off state, so the next call
            // retries at once.
            return null;
        }
        catch(Exception e){
            e.printStackTrace();
            // Exceptions that are not SSO errors are logged and rethrown to the caller unchanged.
            throw e;
        }
    }
}
