/*
 * Sends the browser to the SSO login host in two ways: an HTTP redirect, and an HTML page whose
 * script navigates after 1.5 seconds. Both build the same URL from C.getSsoLoginHost(), an
 * optional page parameter, the caller's extra query data and the AuthenticationRequest's requested
 * chain. They return 1 on success and -1 when there is no response or writing fails.
 */
package com.fenvelin.ssoclient.utils;

import com.fenvelin.libs.util.GLog;
import com.fenvelin.ssoclient.core.SSOManager;
import com.fenvelin.ssoclient.entities.AuthenticationRequest;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Redirect {

    public static int redirectToLogin(HttpServletRequest request, HttpServletResponse response, AuthenticationRequest authRequest, String strPage, String data) {
        try {
            GLog.i("Querying a redirection to SSO login (data: "+data+")");

            if (response != null) {
                // With a null page, data follows the "?" directly; data "&error_code=BAD_TOKEN"
                // gives "?&error_code=BAD_TOKEN&requested=...".
                if(strPage == null){
                    response.sendRedirect(C.getSsoLoginHost()+"?" + data+"&requested="+authRequest.buildRequestedChain());
                }else{
                    // Page "home" with data "&error_code=BAD_TOKEN" gives
                    // "?page=home&error_code=BAD_TOKEN&requested=...", while an empty page yields
                    // "?page=&error_code=...".
                    response.sendRedirect(C.getSsoLoginHost()+"?page="+strPage+data+"&requested="+authRequest.buildRequestedChain());
                }
                return 1;
            }
        } catch (IOException ex) {
            Logger.getLogger(SSOManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        return -1;

    }

    public static int RedirectJS(HttpServletRequest request, HttpServletResponse response, AuthenticationRequest authRequest, String strPage, String data) {
        if (response != null) {

            try {

                PrintWriter p = response.getWriter();
                p.print("<center>Please wait...</center>");
                if(strPage == null){
                    String url = C.getSsoLoginHost() + "?" + data + "&requested="+authRequest.buildRequestedChain();
                    p.print("<script>setTimeout(function() { location.href=\"" + escapeJs(url) + "\"},"
                        + "1500)</script>");
                }else{
                    String url = C.getSsoLoginHost() + "?page="+strPage + data + "&requested="+authRequest.buildRequestedChain();
                    p.print("<script>setTimeout(function() { location.href=\"" + escapeJs(url) + "\"},"
                        + "1500)</script>");
                }

                return 1;
            } catch (IOException ex) {
                Logger.getLogger(SSOManager.class.getName()).log(Level.SEVERE, null, ex);
                return -1;
            }
        } else {
            return -1;
        }
    }

    private static String escapeJs(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>'
                    || c == '&' || c == '/' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void redirectToLoginAndJS(HttpServletRequest request, HttpServletResponse response, AuthenticationRequest authRequest, String page, String data){
        // Both steps run in order whatever the first one returns, and their return codes are
        // discarded.
        redirectToLogin(request, response, authRequest, page, data);
        RedirectJS(request, response, authRequest, page, data);
    }
    
}
