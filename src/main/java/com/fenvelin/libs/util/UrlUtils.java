package com.fenvelin.libs.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class UrlUtils {
	public static String getRequestedURL(HttpServletRequest request){
		// Rebuilds the URL with every parameter value, unencoded, each followed by "&".
		String getQuery = request.getRequestURL() + "?";
        String paramName = null;
        String[] paramValues;
        Enumeration<String> paramNames=request.getParameterNames();
         
        while(paramNames.hasMoreElements()){
            paramName=paramNames.nextElement();
            paramValues = request.getParameterValues(paramName);
             
            for(int i = 0 ; i < paramValues.length ; i++){
                getQuery += paramName + "=" + paramValues[i] + "&";
            }
        }

        // removing the last & and the ? because no parameters exists
        getQuery = getQuery.substring(0, getQuery.length()-1);

         return getQuery;
	}


	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			// Any failure yields an empty string rather than an exception.
			return "";
		}
	}


	public static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
     * Retourne le contenu des parametres d'une url de recherche (ce qui vient après le ? ).
     * 
     * @param link
     * @return
     * @throws Exception
     */
    public static HashMap<String, String> getUrlParameters(String link) throws Exception{
        HashMap<String, String> params = new HashMap<String, String>(); 
        try {
        	// With no "?" this throws, is caught below, and an empty map is returned.
        	String parameters = link.split("\\?")[1];
            ArrayList<String> parts = ArrayUtils.buildArrayList(parameters.split("\\&"));
            for(String p:parts) {
                String[] pp = p.split("=");
                // Pairs without exactly one "=" are dropped; for a repeated name the last value
                // wins. Values are not decoded.
                if (pp.length==2) params.put(pp[0], pp[1]);
            }
        }catch(Exception e) {
        	e.printStackTrace();
        }
        return params;  
    }
    
    /**
     * Si l'URL commence directement par "//" (change le protocole avec le protocole placé en paramètre, par defaut c'est http)
     * @param url
     * @return
     */
    public static String fixUrlProtocol(String url) {
    	return fixUrlProtocol(url, "http");
    }
    
    /**
     * Si l'URL commence directement par "//" (change le protocole avec le protocole placé en paramètre, par defaut c'est http)
     * @param url
     * @param protocol
     * @return
     */
    public static String fixUrlProtocol(String url, String protocol) {
    	if (url==null) return null;
    	if (url.startsWith("//")) return url.replaceFirst("//", protocol+"://");
    	return url;
    }
    
    
    public static String concatParams(String params1, String params2) {
    	// A null side returns the other unchanged, so two nulls give null.
    	if (params1==null) return params2;
    	if (params2==null) return params1;
    	return params1+"&"+params2;
    }

}
