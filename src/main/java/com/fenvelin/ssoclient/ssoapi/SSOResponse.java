/*
 * Wraps the map returned by the SSO API; asMap returns the very map passed to the constructor, and
 * the getters cast the ID_USER, SSOTOKEN and ROLES entries, so a value of another type throws
 * ClassCastException.
 */
package com.fenvelin.ssoclient.ssoapi;

import java.util.Map;

public class SSOResponse {
    
    
    protected Map<String, Object> mContent;
    
    SSOResponse(Map<String, Object> content){
        mContent = content;
    }
    
    public Map<String, Object> asMap(){
        return mContent;
    }
    
    public Integer getUserId(){
        Integer userId = (Integer) mContent.get("ID_USER");
        return userId;
    }
    
    public String getToken(){
        return (String) mContent.get("SSOTOKEN");
    }
    
    public String getRoles(){
        String roles = (String) mContent.get("ROLES");
        return roles;
    }

}
