/*
 * Authenticates one servlet request against the SSO service using settings filled in by the nested
 * Builder. handleRequest looks for a credential in a fixed order: the ssotoken parameter, then the
 * apikey parameter if allowed, then a token stored in the session, then the configured app key. It
 * verifies that credential through the SSOAPIClient and checks the required roles. On failure it
 * either redirects to login with an error_code or sends an HTTP error, and then returns null. On
 * success it returns an AuthenticationResult built from the returned map.
 */
package com.fenvelin.ssoclient.ssoapi;

import com.fenvelin.libs.util.GLog;
import com.fenvelin.ssoclient.entities.AuthenticationRequest;
import com.fenvelin.ssoclient.entities.AuthenticationResult;
import com.fenvelin.ssoclient.sityapi.RolesGroup;
import com.fenvelin.ssoclient.utils.Redirect;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SSORequestHandler {

    /**
     * Configuration fields are written only by Builder, so any setter that is not called leaves
     * its field false or null.
     */
    boolean mRedirectAllowed;
    boolean mApiKeyAllowed;
    RolesGroup mNeededRoles;
    /**
     * The mFinalAppKey and mFinalAppRoles pair is passed to every client check. When both are
     * non-empty, a request carrying no credential is verified by app key alone.
     */
    String mFinalAppKey;
    String mFinalAppRoles;
    /**
     * getSession(mCreateSession) with false gives the existing session or null, so mCheckSession
     * alone never creates a session.
     */
    boolean mCheckSession;
    boolean mCreateSession;
    String mPage;
    
    private SSOAPIClient mClient;
    private AuthenticationRequest mAuthRequest;
    private HttpServletRequest mRequest;
    private HttpServletResponse mResponse;

    
    protected SSORequestHandler() {
       
    }

    public AuthenticationResult handleRequest() throws SSOAPIException, IOException {

        String ssotoken = "";
        String api_key = "";
        HttpSession session = null;
        if(mCheckSession){
            session = mRequest.getSession(mCreateSession);
        }

        // A token in the URL wins over one stored in the session, so a fresh login replaces the
        // stored token. An apikey is looked at only when no ssotoken parameter is present at all.
        if (mRequest.getParameter("ssotoken") != null) {
            ssotoken = mRequest.getParameter("ssotoken");
            GLog.v(this, "Found a ssotoken in the request");
        } else if(mApiKeyAllowed && mRequest.getParameter("apikey") != null) {
            api_key = mRequest.getParameter("apikey");
            GLog.v(this, "Found an apikey in the request");
        }
        else if(session != null && session.getAttribute("ssotoken") != null){
            ssotoken = (String) session.getAttribute("ssotoken");
            GLog.v(this, "Found a ssotoken in the session");
        }else if(!mustCheckAppKey()){
            if(mRedirectAllowed){
                //since redirection is allowed we can ask for authentication
                Redirect.redirectToLoginAndJS(mRequest, mResponse, mAuthRequest, mPage, "");
            }else{
                triggerError(403,"BAD AUTHENTICATION");
            }

            return null;
        }else{
            GLog.v(this, "Only check app key");
        }

        // A present but blank ssotoken parameter makes ssotoken "" here. That skips the token
        // check and falls through to app key verification, then to a BAD_REQUEST redirect, or else
        // a 400 error.
        if(!ssotoken.isEmpty()){
            //TOKEN VERIFICATION
            return authenticateWithToken(session, ssotoken);
        }else if(!api_key.isEmpty()) {
            //API KEY VERIFICATION
            return authenticateWithApiKey(session, api_key);
        }else if(mustCheckAppKey()){
            //APP KEY VERIFICATION
            return authenticateWithAppKey();
        }else if(mRedirectAllowed){
            Redirect.redirectToLoginAndJS(mRequest, mResponse, mAuthRequest, mPage,
                    "&error_code=BAD_REQUEST");
            return null;
        }else{
            triggerError(400,"BAD REQUEST");
            return null;
        }
    }

    //TODO Can't return AppRoles with this for the moment...
    private AuthenticationResult authenticateWithAppKey() throws SSOAPIException, IOException {
        try {
            mClient.verifyApp(mFinalAppKey, mFinalAppRoles, 30);
        } catch (SSOAPIException outer) {
            // Any verification failure becomes a 403 and a null result.
            triggerError(403,"APP KEY VERIFICATION FAILURE");
            return null;
        }
        return null;
    }

    private AuthenticationResult authenticateWithApiKey(HttpSession session, String api_key) throws SSOAPIException, IOException {
        Map ssoMap;
        try {
            // The key is trimmed before the check, so surrounding spaces in the query parameter do
            // not cause a rejection.
            ssoMap = checkApiKey(api_key.trim(), 30);
            ssoMap = checkRolesFromSsoMap(ssoMap);
            if(ssoMap == null){
                return null;
            }
            AuthenticationResult result = new AuthenticationResult(ssoMap);
            return result;
        } catch (SSOAPIException outer) {
            if(mRedirectAllowed){
                Redirect.redirectToLoginAndJS(mRequest, mResponse, mAuthRequest, mPage,
                    "&error_code=BAD_API_KEY");
            }else{
                triggerError(403,"API KEY VERIFICATION FAILURE");
            }
            return null;
        }
    }

    /**
     * The trimmed token is stored in the session only after checkSSOToken succeeds, so a later
     * request without the parameter is found through the session branch. The role check runs
     * afterwards, outside the try.
     */
    private AuthenticationResult authenticateWithToken(HttpSession session, String stoken) throws SSOAPIException, IOException {
        Map ssoMap;
        try {
            String token = stoken.trim();
            if(session == null ){
                GLog.v("Checking sso token for no session");
            }else{
                GLog.v("Checking sso token for session " + session.getId());
            }
            ssoMap = checkSSOToken(token, 30);
            GLog.v("SSOMAP "+(ssoMap == null ? null : ssoMap.keySet()));
            
            if(session != null){
                GLog.v("Setting ssotoken for session "+session.getId());
                session.setAttribute("ssotoken", token);
            }
        } catch (SSOAPIException outer) {
            if(mRedirectAllowed){
                Redirect.redirectToLoginAndJS(mRequest, mResponse, mAuthRequest, mPage,
                    "&error_code=BAD_TOKEN");
            }else{
                triggerError(403,"AUTHENTICATION FAILURE");
            }
            return null;
        }

        ssoMap = checkRolesFromSsoMap(ssoMap);
        if(ssoMap == null){
            return null;
        }
        AuthenticationResult result = new AuthenticationResult(ssoMap);
        return result;
    }

    /**
     * The ROLES entry is read as a String. A null return means the roles were insufficient and the
     * redirect or error has already been issued.
     */
    private Map<String, Object> checkRolesFromSsoMap(Map<String, Object> ssoMap) throws SSOAPIException, IOException {
        String roles = (String) ssoMap.get("ROLES");
        if(mNeededRoles != null && !mNeededRoles.check(roles)){
            if(mRedirectAllowed){
                Redirect.redirectToLoginAndJS(mRequest, mResponse, mAuthRequest, mPage,
                    "&error_code=MISSING_ROLE");
            }else{
                triggerError(403,"MISSING ROLE");
            }
            return null;
        }else{
            return ssoMap;
        }
    }

    /**
     * Without a response object to write to, the error reaches the caller as an SSOAPIException
     * carrying the same code and message.
     */
    private void triggerError(int responseCode, String responseMessage) throws SSOAPIException, IOException {
        if(mResponse == null){
            throw new SSOAPIException(responseCode, responseMessage);
        }else{
            mResponse.sendError(responseCode, responseMessage);
        }
    }

    /**
     * Both values must be non-null and non-empty. For example, key "a" with roles "" gives false.
     */
    private boolean mustCheckAppKey() {
        return (mFinalAppKey != null && !mFinalAppKey.isEmpty() && mFinalAppRoles != null && !mFinalAppRoles.isEmpty());
    }

    /**
     * An SSOAPIException is rethrown unchanged, and any other exception is wrapped as a 403
     * SSOAPIException, so callers only need to catch one type.
     */
    private Map<String, Object> checkSSOToken(String token, int type) throws SSOAPIException {
        try {
            return mClient.checkSSOToken(token, mFinalAppKey, mFinalAppRoles, 30).asMap();
        } catch (SSOAPIException t) {
            throw t;
        } catch (Exception t) {
            throw new SSOAPIException(403, "SSOFAILURE error checking sso token");
        }
    }
    
    private Map<String,Object> checkApiKey(String apiKey, int type) throws SSOAPIException {
        // A null key skips the client call and yields null.
        if ( apiKey != null) {
            try {
                Map<String,Object> resp = mClient.checkApiKey(apiKey, mFinalAppKey, mFinalAppRoles, 30);
                return resp;
            }catch (SSOAPIException t) {
                throw t;
            } catch (Exception t) {
                throw new SSOAPIException(403, "SSOFAILURE error checking sso API KEY");
            }
        }
        return null;
    }
    
    private String getNeededRolesUrl(){
        if(mNeededRoles != null){
            return "role="+mNeededRoles;
        }else{
            return "";
        }
    }
    
    /**
     * Builder holds a single handler and each setter mutates it directly. build returns that same
     * object, so a setter called after build still changes the built handler.
     */
    public static class Builder{
        
        private SSORequestHandler mInstance;
        
        /**
         * This constructor creates its own client set to appKey and starts mPage as "".
         */
        public Builder(HttpServletRequest request, HttpServletResponse response,
                AuthenticationRequest authRequest, String appKey){
            mInstance = new SSORequestHandler();
            mInstance.mAuthRequest = authRequest;
            mInstance.mRequest = request;
            mInstance.mResponse = response;
            mInstance.mPage = "";
            
            SSOAPIClient client = new SSOAPIClient();
            client.setAppKey(appKey);
            mInstance.mClient = client;
        }
        
        /**
         * Here the caller supplies the client, and mPage stays null unless setPage is called.
         */
        public Builder(HttpServletRequest request, HttpServletResponse response,
                AuthenticationRequest authRequest, SSOAPIClient client){
            mInstance = new SSORequestHandler();
            mInstance.mAuthRequest = authRequest;
            mInstance.mRequest = request;
            mInstance.mResponse = response;
            mInstance.mClient = client;
        }
        
        public Builder setRedirectAllowed(boolean isAllowed){
            mInstance.mRedirectAllowed = isAllowed;
            return this;
        }
        
        public Builder setApiKeyAllowed(boolean isAllowed){
            mInstance.mApiKeyAllowed = isAllowed;
            return this;
        }
        
        public Builder setNeededRoles(RolesGroup neededRoles){
            mInstance.mNeededRoles = neededRoles;
            return this;
        }
        
        /**
         * The second argument is stored as mFinalAppRoles and sent as the roles value in every
         * client check.
         */
        public Builder setAppKeyVerification(String appKey, String appToken){
            mInstance.mFinalAppKey = appKey;
            mInstance.mFinalAppRoles = appToken;
            return this;
        }
        
        public Builder flagSessionCheck(){
            mInstance.mCheckSession = true;
            return this;
        }
        
        public Builder flagSessionCreation(){
            mInstance.mCreateSession = true;
            return this;
        }

        public Builder setPage(String page) {
            mInstance.mPage = page;
            return this;
        }
        
        public SSORequestHandler build(){
            return mInstance;
        }
        
    }
    
}
