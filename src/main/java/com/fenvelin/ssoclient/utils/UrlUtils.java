/*
 * Builds URLs from request data and from C's static settings. getRequestedURL rebuilds the current
 * address with its query string, leaving out any ssotoken parameter, and buildApiUrl composes an
 * SSO API URL whose layout depends on C.current_mode.
 */
package com.fenvelin.ssoclient.utils;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import com.fenvelin.ssoclient.core.SSOManager;

public class UrlUtils {
    /**
     * get requested url in valid URL format including query string
     * @param req
     * @return 
     */
    public static String getRequestedURL(HttpServletRequest req){
        String url = String.valueOf(req.getRequestURL())+"?";
        
        
        //Adds protocol
        String protocol = req.getScheme();
        Enumeration<String> headers = req.getHeaders("ssohttps");
        boolean aheadertest = false;
        while(headers.hasMoreElements()){
            String lheader = headers.nextElement();
            aheadertest = true;
        }
        // The scheme is switched to https when the request reports https, is secure, or carries
        // any ssohttps header, whatever its value.
        if(protocol.equals("https")||req.isSecure() ||(aheadertest==true)){
            url = url.replaceFirst("^http://", "https://");
        }
        
        //Adds parameters
        Enumeration<String> names = req.getParameterNames();
        while(names.hasMoreElements()){
            String name = names.nextElement();
            //skip the ssotoken parameter
            if(!name.equals("ssotoken")){
                String[] params = req.getParameterValues(name);
                for (int i = 0; i < params.length; i++) {
                    url += name+"="+params[i]+"&";
                }
            }
        }
        //Removes the end &
        url = url.substring(0, url.length()-1);
        return url;
    }
    
    public static String buildApiUrl(String parameters){
        // External mode puts the app key in the path, as host + key + "/SSOAPI/?" + parameters;
        // any other mode passes it as a key query parameter after "SSOAPI?".
        if(C.current_mode == SSOManager.MODE_EXTERNAL){
            return C.getSsoApiHost() + C.private_app_key + "/" + C.sso_api_path + "/?" + parameters;
        }else{
            //internal mode
            return C.getSsoApiHost()+ C.sso_api_path + "?key="+C.private_app_key +"&" + parameters;
        }
    }
}
