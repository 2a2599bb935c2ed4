/*
 * Wraps a key-value map from the SSO service and exposes typed getters that cast fixed uppercase
 * keys. Each getter returns null when its key is absent and throws ClassCastException when the
 * stored value has another type.
 */
package com.fenvelin.ssoclient.entities;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationResult extends HashMap<String, Object> {

	public AuthenticationResult(Map<String, Object> pVals) {
		super(pVals);
	}
	
	
	public String getRoles() {
		return (String) get("ROLES");
	}
	
	public Integer getIdUser() {
		return (Integer) get("ID_USER");
	}
	
	public String getLogin() {
		return (String) get("USER");
	}
	
	public String getGroup() {
		return (String) get("GROUP");
	}
	
	public String getToken() {
		return (String) get("SSOTOKEN");
	}
	
	/**
	 * Converts the nested USER_DATA map into a Users bean through the shared Jackson mapper, and
	 * returns null when that entry is missing.
	 */
	public Users getUser() {
		Map<String, Object> vals = (Map<String, Object>) get("USER_DATA");
		if(vals == null) return null;
		ObjectMapper objectMapper = JsonUtils.getObjectMapper();
		Users user = objectMapper.convertValue(vals, Users.class);
		return user;
	}
}
