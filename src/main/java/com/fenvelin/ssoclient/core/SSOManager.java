/*
 * Acts as a static facade over the SSO client: setters store the app key, pre-login URL, service
 * id, mode and API level in shared static fields of C. Every check or lookup method builds a fresh
 * SSOAPIClient from those fields through buildFromSettings before calling it, so setAppKey has to
 * run first or an IllegalStateException is thrown. The many overloads only fill in defaults and
 * delegate to one full variant per operation. Web checks go through an SSORequestHandler assembled
 * from the servlet request and response, and results come back as maps.
 */
package com.fenvelin.ssoclient.core;

import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.ssoclient.entities.AuthenticationRequest;
import com.fenvelin.ssoclient.entities.Users;
import com.fenvelin.ssoclient.sityapi.Roles;
import com.fenvelin.ssoclient.sityapi.RolesGroup;
import com.fenvelin.ssoclient.ssoapi.SSOAPIClient;
import com.fenvelin.ssoclient.ssoapi.SSOAPIException;
import com.fenvelin.ssoclient.ssoapi.SSORequestHandler;
import com.fenvelin.ssoclient.utils.C;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class SSOManager {

    /**
     * Values for setApiLevel; buildFromSettings passes the stored level straight to the client.
     */
    public static final int API_LEVEL_PROD = 0;
    public static final int API_LEVEL_ACCEPT = 1;
    public static final int API_LEVEL_DEV_LOCAL = 2;
    /**
     * Values for setMode; MODE_INTERNAL makes buildFromSettings switch the client to its local
     * production level.
     */
    public static final int MODE_EXTERNAL = 0;
    public static final int MODE_INTERNAL = 1;


    /**
     * Exception if we forgot to set APP key
     */
    private static void checkPrivateAppKeyInitialized() {
        // A key still holding the literal placeholder means setAppKey was never called.
        if (C.private_app_key.equals("change_me")) {
            throw new IllegalStateException("Private APP key not set - Please set call SSOManager.setAppKey first");
        }
    }

    /**
     * Sets the private APP key used by the built SSO clients.
     */
    public static void setAppKey(String app_key) {
        // Stored in a static field, so every client built afterwards uses this key.
        C.private_app_key = app_key;
    }

    /**
     * Sets the pre-login URL used for web authentication requests.
     */
    public static void setPreloginUrl(String prelogin_url) {
        // Read by each web check when it builds the authentication request.
        C.prelogin_url = prelogin_url;
    }

    /**
     * Sets the service id.
     */
    public static void setServiceId(Integer service_id) {
        // Only stored here; none of the methods in this class read it.
        C.service_id = service_id;
    }


    /**
     * MODE_INTERNAL or MODE_EXTERNAL
     */
    public static void setMode(int current_mode) {
        C.current_mode = current_mode;
    }

    /**
     * Selects the API level (API_LEVEL_PROD, API_LEVEL_ACCEPT or API_LEVEL_DEV_LOCAL)
     */
    public static void setApiLevel(int current_api_level) {
        C.current_api_level = current_api_level;
    }



    /**
     * Builds a new SSOAPIClient
     */
    @Deprecated
    public static SSOAPIClient buildFromSettings() {
        // Fails before building a client when the app key is unset.
        checkPrivateAppKeyInitialized();
        SSOAPIClient sclient = new SSOAPIClient();
        sclient.setAppKey(C.private_app_key);
        sclient.setApi_level(C.current_api_level);
        // Internal mode overrides whatever API level was configured.
        if (C.current_mode == MODE_INTERNAL) {
            sclient.setApi_level(SSOAPIClient.API_LEVEL_PROD_LOCAL);
        }
        // The development host and port are set on every client, whatever level is chosen.
        sclient.setDev_server_host("localhost");
        sclient.setDev_server_port(8091);
        return sclient;
    }


    @Deprecated
    public static Map<String, Object> checkSession(HttpServletRequest request, HttpServletResponse response) throws SSOAPIException, IOException {
        // Defaults are redirect allowed, no API key, an empty role string, no app check and the
        // session check on, which checkWebAuth always adds anyway.
        return checkWebAuth(request, response, true, false, "", false, "", "");
    }


    @Deprecated
    public static Map<String, Object> checkAuth(HttpServletRequest request, HttpServletResponse response, boolean redirectAllowed, boolean apiKeyAllowed, String neededRoles, boolean checkApp, String appId, String appKey) throws IOException, SSOAPIException {
        // Defaults checkSession to true.
        return checkAuth(request, response, redirectAllowed, apiKeyAllowed, neededRoles, checkApp, appId, appKey, true);
    }


    @Deprecated
    public static Map<String, Object> checkAuth(HttpServletRequest request, HttpServletResponse response, boolean redirectAllowed, boolean apiKeyAllowed, String neededRoles, boolean checkApp, String appId, String appKey, boolean checkSession) throws IOException, SSOAPIException {
        // A role string is wrapped in Roles.Or before delegating.
        Roles.Or roles = new Roles.Or(neededRoles);
        return checkAuth(request, response, redirectAllowed, apiKeyAllowed, roles, checkApp, appId, appKey, checkSession);
    }



    @Deprecated
    public static Map<String, Object> checkAuth(HttpServletRequest request, HttpServletResponse response, boolean redirectAllowed, boolean apiKeyAllowed, RolesGroup neededRoles, boolean checkApp, String appId, String appKey, boolean checkSession) throws IOException, SSOAPIException {
        // Defaults createSession to false.
        return checkAuth(request, response, redirectAllowed, apiKeyAllowed, neededRoles, checkApp, appId, appKey, checkSession, false);
    }


    @Deprecated
    public static Map<String, Object> checkAuth(HttpServletRequest request, HttpServletResponse response, boolean redirectAllowed, boolean apiKeyAllowed, RolesGroup neededRoles, boolean checkApp, String appId, String appKey, boolean checkSession, boolean createSession) throws IOException, SSOAPIException {
        // In the full variant, each call builds a new client from the stored settings, then an
        // authentication request from the servlet request and the pre-login URL.
        SSOAPIClient sclient = buildFromSettings();
        AuthenticationRequest auth = AuthenticationRequest.forWeb(request, C.prelogin_url);
        SSORequestHandler.Builder builder = new SSORequestHandler.Builder(request, response, auth, sclient)
                .setRedirectAllowed(redirectAllowed)
                .setNeededRoles(neededRoles)
                .setApiKeyAllowed(apiKeyAllowed);
        // App key verification, session check and session creation are added only when their flags
        // are set.
        if (checkApp) {
            builder.setAppKeyVerification(appId, appKey);
        }
        if (checkSession) {
            builder.flagSessionCheck();
        }
        if (createSession) {
            builder.flagSessionCreation();
        }
        SSORequestHandler handler =  builder.build();
        // The handler's result map is returned directly, and its exceptions propagate to the
        // caller.
        return handler.handleRequest();
    }


    @Deprecated
    public static Map<String, Object> checkWebAuth(HttpServletRequest request, HttpServletResponse response, boolean redirectAllowed, boolean apikey_allowed, String neededRole, boolean check_app, String app, String app_key) throws SSOAPIException, IOException {
        // Defaults create_session to false.
        return checkWebAuth(request, response, redirectAllowed, apikey_allowed, neededRole, check_app, app, app_key, false);
    }


    @Deprecated
    public static Map<String, Object> checkWebAuth(HttpServletRequest request, HttpServletResponse response, boolean redirectAllowed, boolean apikey_allowed, String neededRole, boolean check_app, String app, String app_key, boolean create_session) throws SSOAPIException, IOException {
        // Builds the same handler as the full checkAuth, except that the session check is always
        // flagged.
        Roles.Or roles = new Roles.Or(neededRole);
        SSOAPIClient sclient = buildFromSettings();
        AuthenticationRequest auth = AuthenticationRequest.forWeb(request, C.prelogin_url);
        SSORequestHandler.Builder builder = new SSORequestHandler.Builder(request, response, auth, sclient)
                .setRedirectAllowed(redirectAllowed)
                .setNeededRoles(roles)
                .setApiKeyAllowed(apikey_allowed)
                .flagSessionCheck();

        if (check_app) {
            builder.setAppKeyVerification(app, app_key);
        }
        if (create_session) {
            builder.flagSessionCreation();
        }
        SSORequestHandler handler =  builder.build();
        return handler.handleRequest();
    }

    @Deprecated
    public static Users extractUserInfos(Map<String, Object> session_infos) {
        // Reads the user from the USER_DATA entry of the map.
        return extractUserInfos(session_infos, "USER_DATA");
    }


    @Deprecated
    public static Users extractUserInfos(Map<String, Object> session_infos, String key) {
        // Converts the entry under key into a Users through the object mapper from JsonUtils; the
        // map itself must not be null.
        return JsonUtils.getObjectMapper().convertValue(session_infos.get(key), Users.class);
    }



    @Deprecated
    public static Users getUserInfos(String ssotoken) {
        return getUserInfos(ssotoken, false);
    }


    @Deprecated
    public static Users getUserInfos(String ssotoken, boolean check_ascii) {
        // An SSOAPIException is logged at SEVERE and null is returned, so callers must check for
        // null. Only that exception is caught, so a missing app key still throws
        // IllegalStateException.
        try {
            SSOAPIClient sclient = SSOManager.buildFromSettings();
            return sclient.getUserInfos(ssotoken, check_ascii,5);
        } catch (SSOAPIException ex) {
            Logger.getLogger(SSOManager.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }


    @Deprecated
    public static Users getUserInfos(int iduser) {
        try {
            // Same handling as the token variant: an SSOAPIException is logged and null is
            // returned.
            SSOAPIClient sclient = SSOManager.buildFromSettings();
            sclient.setAppKey(C.private_app_key);
            return sclient.getUserInfos(iduser,30);
        } catch (SSOAPIException ex) {
            Logger.getLogger(SSOManager.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }


    /**
     * Checks an API key.
     *
     * @param ssotoken The SSO Token assigned to the user
     * @throws com.fenvelin.ssoclient.ssoapi.SSOAPIException
     */
    @Deprecated
    public static Map<String, Object> checkApiKey(String ssotoken) throws SSOAPIException {
        // The shorter overloads default to no app key registration, empty app strings and a remote
        // API level of -1.
        return checkApiKey(ssotoken, false, "", "");
    }


    @Deprecated
    public static Map<String, Object> checkApiKey(String ssotoken, int remote) throws SSOAPIException {
        // remote is passed through as the remote API level.
        return checkApiKey(ssotoken, false, "", "", remote);
    }



    /**
     * Same with App key
     */
    @Deprecated
    public static Map<String, Object> checkApiKey(String ssotoken, boolean register_new_app_key, String app, String app_key) throws SSOAPIException {
        return checkApiKey(ssotoken, register_new_app_key, app, app_key, -1);
    }


    @Deprecated
    public static Map<String, Object> checkApiKey(String ssotoken, boolean register_new_app_key, String app, String app_key, int remote_api_level) throws SSOAPIException {
        SSOAPIClient sclient = buildFromSettings();
        Map<String, Object> json_object;
        // App and key are sent only when register_new_app_key is true; otherwise nulls are sent
        // and the given strings are ignored.
        if (register_new_app_key) {
            json_object = sclient.checkApiKey(ssotoken, app, app_key, remote_api_level);

        } else {
            json_object = sclient.checkApiKey(ssotoken, null, null, remote_api_level);

        }
        // The client's map is returned as is, while checkSSOToken converts its result with asMap.
        return json_object;
    }


    @Deprecated
    public static Map<String, Object> checkSSOToken(String ssotoken) throws SSOAPIException {
        // Same defaults as checkApiKey: no registration, empty strings and remote level -1.
        return checkSSOToken(ssotoken, false, "", "");
    }


    @Deprecated
    public static Map<String, Object> checkSSOToken(String ssotoken, int remote) throws SSOAPIException {
        return checkSSOToken(ssotoken, false, "", "", remote);
    }


    @Deprecated
    public static Map<String, Object> checkSSOToken(String ssotoken, boolean register_new_app_key, String app, String app_key) throws SSOAPIException {
        return checkSSOToken(ssotoken, register_new_app_key, app, app_key, -1);
    }



    @Deprecated
    public static Map<String, Object> checkSSOToken(String ssotoken, boolean register_new_app_key, String app, String app_key, int remote_api_level) throws SSOAPIException {
        SSOAPIClient sclient = buildFromSettings();
        Map<String, Object> json_object;
        // As in checkApiKey, app and key reach the client only when registration is requested.
        if (register_new_app_key) {
            json_object = sclient.checkSSOToken(ssotoken, app, app_key, remote_api_level).asMap();
        } else {
            json_object = sclient.checkSSOToken(ssotoken, null, null, remote_api_level).asMap();
        }
        return json_object;
    }



    @Deprecated
    public static Map<String, Object> createSSOToken(String remote_ip) throws SSOAPIException {
        // Without app credentials, the empty strings make the full variant send nulls.
        return createSSOToken(remote_ip, "", "");
    }



    @Deprecated
    public static Map<String, Object> createSSOToken(String remote_ip, int remote) throws SSOAPIException {
        return createSSOToken(remote_ip, "", "", remote);
    }



    @Deprecated
    public static Map<String, Object> createSSOToken(String remote_ip, String app, String app_key) throws SSOAPIException {
        return createSSOToken(remote_ip, app, app_key, -1);
    }


    @Deprecated
    public static Map<String, Object> createSSOToken(String remote_ip, String app, String app_key, int remote_api_level) throws SSOAPIException {
        // app and app_key must not be null, since isEmpty is called on both; they are sent only
        // when both are non-empty.
        Map<String, Object> json_object = null;
        SSOAPIClient sclient = buildFromSettings();
        if (!app.isEmpty() && !app_key.isEmpty()) {
            json_object = sclient.createSSOToken(remote_ip, app, app_key, remote_api_level).asMap();
        } else {
            json_object = sclient.createSSOToken(remote_ip, null, null, remote_api_level).asMap();
        }
        return json_object;
    }


    @Deprecated
    public static Map<String, Object> verifyApp(String app) throws SSOAPIException {
        // Verification without a key sends null as the key.
        return verifyApp(app, null, -1);
    }


    @Deprecated
    public static Map<String, Object> verifyApp(String app, int remote_api_level) throws SSOAPIException {
        return verifyApp(app, null, remote_api_level);
    }


    @Deprecated
    public static Map<String, Object> verifyApp(String app, String app_key) throws SSOAPIException {
        return verifyApp(app, app_key, -1);
    }


    @Deprecated
    public static Map<String, Object> verifyApp(String app, String app_key, int remote_api_level) throws SSOAPIException {
        // Each call builds a fresh client and returns its result converted with asMap.
        Map<String, Object> json_object = null;
        SSOAPIClient sclient = buildFromSettings();
        if (app_key != null) {
            json_object = sclient.verifyApp(app, app_key, remote_api_level).asMap();
        } else {
            json_object = sclient.verifyApp(app, null, remote_api_level).asMap();
        }
        return json_object;
    }

    /**
     * Returns the id of the user stored in the request's "user" attribute, or null
     */
    public static Integer getIdUser(HttpServletRequest request) {
        // Stays null when no user attribute is set or anything fails.
        Integer iduser=null;
        try {
            // An attribute that is not a Users makes the cast throw, and the catch turns that into
            // a null result.
            Users infos_utilisateur = (Users) request.getAttribute("user");
            if (infos_utilisateur!=null) {
                iduser = infos_utilisateur.getIdUser();
            }
        } catch (Exception ex) {

        }
        return iduser;
    }




}
