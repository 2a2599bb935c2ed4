/*
 * Classifies an HTTP client as mobile, tablet or smartphone by feeding the User-Agent and Accept
 * headers to a new UAgentInfo on each call. The request overloads only pull the two headers, which
 * the servlet API returns as null when absent, and then delegate to the string overloads. isMobile
 * is true when either the smartphone or the tier-tablet check passes.
 */
package com.fenvelin.libs.util;

import javax.servlet.http.HttpServletRequest;

public class DeviceDetector {

	public static boolean isMobile(HttpServletRequest request) {
		return isMobile(request.getHeader("User-Agent"),request.getHeader("Accept"));	
	}
	
	public static boolean isMobile(String userAgent, String httpAccept) {

		UAgentInfo d = new UAgentInfo(userAgent, httpAccept);
		if(d.detectSmartphone() || d.detectTierTablet()) return true;
		return false;
	}

	public static boolean isTablet(HttpServletRequest request) {
		return isTablet(request.getHeader("User-Agent"),request.getHeader("Accept"));
	}
	
	public static boolean isTablet(String userAgent, String httpAccept) {
		UAgentInfo d = new UAgentInfo(userAgent, httpAccept);
		if(d.detectTierTablet()) return true;
		return false;
	}
	
	public static boolean isSmartphone(HttpServletRequest request) {
		return isSmartphone(request.getHeader("User-Agent"),request.getHeader("Accept"));
	}
	
	public static boolean isSmartphone(String userAgent, String httpAccept) {
		UAgentInfo d = new UAgentInfo(userAgent, httpAccept);
		if(d.detectSmartphone()) return true;
		return false;
	}
}
