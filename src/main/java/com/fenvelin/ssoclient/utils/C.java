package com.fenvelin.ssoclient.utils;

import com.fenvelin.ssoclient.core.SSOManager;

@Deprecated
public class C {

    /** production api servers URLs */
    public static String sso_prod_api_host = "https://sso.example/";
    /** production login servers URLs */
    public static String sso_prod_login_host = "https://sso.example/";
    /** acceptance api servers URLs */
    public final static String sso_accept_api_host = "https://sso-acceptance.example/";
    /** acceptance login URLs*/
    public final static String sso_accept_login_host = "https://sso-acceptance.example/";
    /** internal api URLs (for services using sso)*/
    public final static String internal_api_host = "http://sso-api-service.internal.example:8080/";
    public final static String sso_api_path = "SSOAPI";
    
    public static int current_api_level = 0;
    /** The current mode if 0 external, 1 if internal */
    public static int current_mode = 0;
    
    public static String prelogin_url = "";
    
    public static String private_app_key = "change_me";
    /** Base64 HMAC key that JwtUtils.checkToken verifies tokens with; it has no built-in value and must be set first */
    public static String jwt_secret;
    public static Integer service_id ;
    
    /**
     * Gets the sso login host for the current api level (1 for acceptance, otherwise production)
     */
    public static String getSsoLoginHost(){
        if (C.current_api_level == SSOManager.API_LEVEL_ACCEPT) {
            return C.sso_accept_login_host;
        } else { // (current_api_level == 0)
            return C.sso_prod_login_host;
        }
    }
    
    /**
     * Gets the sso api host: internal host in internal mode, otherwise acceptance or production host by api level
     */
    public static String getSsoApiHost(){
        if (C.current_mode == SSOManager.MODE_INTERNAL) {
            return C.internal_api_host;
        } else {
            if (C.current_api_level == SSOManager.API_LEVEL_ACCEPT) {
                return C.sso_accept_api_host;
            } else {
                return C.sso_prod_api_host;
            }
        }
    }
    
    
    
}
