/*
 * Builds the state carried through a sign-on round trip. Static factories fill a return target
 * (the requested web URL or the literal "android"), an optional prelogin page and an optional
 * service id. buildRequestedChain packs whichever of these are set into a JSON map, Base64-encodes
 * it and prefixes a dash.
 */
package com.fenvelin.ssoclient.entities;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.util.Base64;
import com.fenvelin.ssoclient.utils.UrlUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class AuthenticationRequest {
	private static final String REQUESTED_CHAIN_PREFIX_V3 = "-";
	
	private String mReturnUrl; //Web : complete requested url
	//Android : -> "android"
	private String mPreloginPage; //only used in case of web 
	private Integer mServiceId;
	
	/**
	 * Private, so instances come only from the factories, each of which sets mReturnUrl before
	 * buildRequestedChain can run.
	 */
	private AuthenticationRequest() {
		
	}
	
	public static AuthenticationRequest forWeb(HttpServletRequest pReq, String pPreloginPage) {
		AuthenticationRequest req = new AuthenticationRequest();
		req.mReturnUrl = UrlUtils.getRequestedURL(pReq);
		req.mPreloginPage = pPreloginPage;
		return req;
	}
	
	public static AuthenticationRequest forWeb(HttpServletRequest pReq, String pPreloginPage, int pApplicationId) {
		AuthenticationRequest req = new AuthenticationRequest();
		req.mReturnUrl = UrlUtils.getRequestedURL(pReq);
		req.mPreloginPage = pPreloginPage;
		req.mServiceId = pApplicationId;
		return req;
	}

	public static AuthenticationRequest forAndroid() {
		AuthenticationRequest req = new AuthenticationRequest();
		req.mReturnUrl = "android";
		
		return req;
	}
	
	public static AuthenticationRequest forAndroid(int pApplicationId) {
		AuthenticationRequest req = new AuthenticationRequest();
		req.mReturnUrl = "android";
		req.mServiceId = pApplicationId;
		
		return req;
	}
	
	
	/**
	 * Keys are r, p and s, and p and s are left out when null, so forAndroid() yields a map
	 * holding only r. If Jackson fails to serialize, the exception is swallowed and the method
	 * returns an empty string instead of a prefixed chain.
	 */
	public String buildRequestedChain() {
		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("r", this.mReturnUrl);
		if(this.mPreloginPage != null) vals.put("p", this.mPreloginPage);
		if(this.mServiceId != null) vals.put("s", this.mServiceId);
		
		ObjectMapper mapper = new ObjectMapper();
		String jsonVals = null;
		try {
			jsonVals = mapper.writeValueAsString(vals);
		} catch (JsonProcessingException e) {
		}
		if(jsonVals != null) {
			return REQUESTED_CHAIN_PREFIX_V3 + Base64.encode(jsonVals.getBytes());	
		} else {
			return "";
		}
	}
}
