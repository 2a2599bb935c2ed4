/*
 * Builds API request URLs for a selectable server tier, sends GET, POST, DELETE or multipart
 * upload requests through HttpUtils, and unwraps the JSON envelope into a data map. Subclasses
 * supply the service name and the cloud-internal host. Protected helpers take an action and a
 * query string, add getService(), build either an action-query URL (getAPIURL) or a path-style URL
 * (getAPIURLREST), and hand it to a private transport method. The API level, development host and
 * port, app key and user credentials are read while each URL is built, so setters must run before
 * the request they should affect.
 */
package com.fenvelin.libs.sityapi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.sityapi.json.JSONResponse;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpResponse;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.libs.util.JsonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSityAPIClient {

        /**
         * Compared against getApiLevel() by both URL builders to pick the host and path layout.
         * setApiLevel(String) reaches only some of these levels, so the deprecated CDN and
         * old-prod levels can be chosen only through setApiLevel(int).
         */
        public static int API_LEVEL_PROD = 2;

        @Deprecated
        public static int API_LEVEL_PROD_CDN = 3;

        public static int API_LEVEL_ACCEPT = 4;

        @Deprecated
        public static int API_LEVEL_OLD_PROD = 5;

        public static int API_LEVEL_CLOUD_INTERNAL = 6;

        public static int API_LEVEL_STAGES = 7;

        /**
         * Targets dev_server_host:dev_server_port directly and passes the app key as a "key" query
         * parameter instead of a path segment.
         */
        public static int API_LEVEL_DEV_LOCAL = 0;

        public static int API_LEVEL_DEV = 1;


        /**
         * Prod is used until setApiLevel is called.
         */
        private int api_level = API_LEVEL_PROD;
        /**
         * Read only when building URLs for API_LEVEL_DEV_LOCAL.
         */
        private int dev_server_port = 8080;
        private String dev_server_host = "localhost";

        /**
         * At most one credential reaches a URL: when both are set, the SSO token is sent and
         * userAPIKey is ignored.
         */
        protected String userSSOToken = null;
        protected String userAPIKey = null;

        /**
         * Ends up in every built URL, either as the first path segment or as the "key" parameter.
         */
        protected String appKey = null;

        /**
         * A null key is accepted here and only fails later, when getAppKey() is called during URL
         * building.
         */
        public AbstractSityAPIClient(String appKey){
            this.appKey = appKey;
        }

        protected abstract String getCloudInternalURL();


        public void setAppKey(String appKey){
            this.appKey = appKey;
        }

        /**
         * Setting the token back to null lets a previously set API key be sent again.
         */
        public void setUserSSOToken(String token){
                this.userSSOToken = token;
        }

        public void setUserAPIKey(String apiKey){
                this.userAPIKey = apiKey;
        }


        /**
         * -1 is the timeout every overload in this class passes when the caller gives none.
         */
        private Map<String, Object> getData(String url) throws SityAPIException {
            return getData(url, -1);
        }

        /**
         * A GET is expressed as postData with a null parameter map, because postData chooses
         * HttpUtils.get exactly when parameters is null.
         */
        private Map<String, Object> getData(String url, int timeout) throws SityAPIException {
            return postData(url, null, timeout);
        }

        private Map<String, Object> postData(String url, Map<String,String> parameters) throws SityAPIException {
            return postData(url, parameters, -1);
        }

        /**
         * Works in two phases: the inner try performs the request and copies the body, and the
         * outer try parses the {status, data} envelope. Transport failures that are not already
         * API errors become code -2 "error_unreachable". Parsing or casting failures become
         * "Client parsing error", or "Access denied" when the HTTP code was 403.
         */
        private Map<String, Object> postData(String url, Map<String, String> parameters, int timeout) throws SityAPIException {

            HttpResponse response = null;
            // Kept outside the inner try so the outer catch can still recognize a 403 whose body
            // failed to parse. It stays null when no response arrived.
            Integer responseCode = null;
            try {
                GLog.v("obtaining API data");
                String jsonString;
                try {
                    if(parameters == null){
                        response = HttpUtils.get(url, timeout);
                    }
                    else {
                        response = HttpUtils.post(url, parameters, timeout);
                    }
                    // The body is read into a String before the finally block closes the response,
                    // so the parsing below never touches the connection.
                    jsonString = response.asString();
                    responseCode = response.getCode();

                    // A 502 is turned into code 2 "error_unavailable" without looking at the body.
                    // The inner catch then rethrows it unchanged.
                    if(response.getCode() == 502){
                        throw new SityAPIException(2, "error_unavailable", "Service temporarily unavailable");
                    }
                } catch (Exception e) {
                    // The URL carries ssotoken or apikey values, so it is masked before logging.
                    GLog.w(this, "SityAPIClient failed on url: " + hideCredentials(url));
                    if(!(e instanceof SityAPIException)){
                        throw new SityAPIException(-2, "error_unreachable", "Unreachable", e);
                    }
                    throw e;
                } finally {
                    // response is still null when HttpUtils itself threw. Otherwise it is closed
                    // on both the success path and the error path.
                    if(response != null){
                        response.safeClose();
                    }
                }

                GLog.v("API data obtained");
                // A body that is not a JSON envelope, for example an HTML error page, throws here
                // and is handled by the generic catch at the bottom.
                JSONResponse jsonResponse = JsonUtils.getObjectMapper().readValue(jsonString, JSONResponse.class);

                String status = jsonResponse.getStatus();
                GLog.v("API data processed");
                Map<String, Object> resultData = jsonResponse.getData();

                // Only the exact string "SUCCESS" counts as success. The data map is then returned
                // exactly as parsed.
                if(status.equals("SUCCESS")){
                    GLog.v("returning API data");
                    return resultData;
                }
                else {
                    // An error envelope with no data still reports the HTTP code, for example "500
                    // - Generic error (no information given)".
                    if(resultData == null){
                        throw new SityAPIException(0, "error_unknown", response.getCode() + " - Generic error (no information given)");
                    }
                    // These casts expect the JSON types Jackson produces by default, such as a
                    // small number becoming an Integer. A field of another type throws
                    // ClassCastException, which ends in the generic catch below.
                    String stackTrace = (String) resultData.get("stacktrace");
                    String message = (String) resultData.get("message");
                    String localeKey = (String) resultData.get("localeKey");
                    Integer errorCode = (Integer) resultData.get("errorCode");
                    Map<String, Object> error = (Map<String, Object>) resultData.get("ERROR");
                    // A 403 takes precedence over every other check. For example, HTTP 403 with
                    // message "denied" yields SityAPIUnauthorizedAccessException with message "403
                    // - denied", and the server stacktrace string becomes the message of the
                    // cause.
                    if(responseCode == 403) {
                        throw new SityAPIUnauthorizedAccessException(errorCode, localeKey, "" + response.getCode() + " - " + message, new Exception(stackTrace));
                    }
                    else if(errorCode != null && localeKey != null){
                        throw new SityAPIException(errorCode, localeKey, "" + response.getCode() + " - " + message, new Exception(stackTrace));
                    }
                    else {
                        throw new SityAPIException(0, "error_unknown", "No error information given");
                    }
                }

            } catch (SityAPIException e) {
                // API errors raised above are rethrown as they are, so the generic handler below
                // does not rewrap them.
                throw e;
            } catch (Exception e) {
                // Any other failure after the transport phase is reported as code 4
                // "error_authenticate" for a 403, and as code 2 with the original exception as
                // cause in all other cases.
                if(responseCode != null && responseCode == 403){
                    throw new SityAPIUnauthorizedAccessException(4, "error_authenticate", "Access denied");
                }
                throw new SityAPIException(2, "error_unknown", "Client parsing error", e);
            }

        }


        private Map<String, Object> deleteData(String url) throws SityAPIException {
            return deleteData(url, -1);
        }
        /**
         * Follows the same flow as postData, using HttpUtils.delete. It differs in three ways:
         * transport failures use code 1, the failing URL is not logged, and an error envelope that
         * has data is thrown with its errorCode and localeKey without first checking that both are
         * present.
         */
        private Map<String, Object> deleteData(String url, int timeout) throws SityAPIException {

            HttpResponse response = null;
            Integer responseCode = null;
            try {
                GLog.v("obtaining API data");
                String jsonString;
                try {
                    response = HttpUtils.delete(url, timeout);
                    jsonString = response.asString();
                    responseCode = response.getCode();
                    if(response.getCode() == 502){
                        throw new SityAPIException(2, "error_unavailable", "Service temporarily unavailable");
                    }
                } catch (Exception e) {
                    if(!(e instanceof SityAPIException)){
                        throw new SityAPIException(1, "error_unreachable", "Unreachable", e);
                    }
                    throw e;
                } finally {
                    if(response != null){
                        response.safeClose();
                    }
                }

                GLog.v("API data obtained");
                JSONResponse jsonResponse = JsonUtils.getObjectMapper().readValue(jsonString, JSONResponse.class);

                String status = jsonResponse.getStatus();
                GLog.v("API data processed");
                Map<String, Object> resultData = jsonResponse.getData();

                if(status.equals("SUCCESS")){
                    GLog.v("returning API data");
                    return resultData;
                }
                else {
                    if(resultData == null){
                        throw new SityAPIException(0, "error_unknown", response.getCode() + " - Generic error (no information given)");
                    }
                    String stackTrace = (String) resultData.get("stacktrace");
                    String message = (String) resultData.get("message");
                    String localeKey = (String) resultData.get("localeKey");
                    Integer errorCode = (Integer) resultData.get("errorCode");
                    Map<String, Object> error = (Map<String, Object>) resultData.get("ERROR");
                    if(responseCode == 403) {
                        throw new SityAPIUnauthorizedAccessException(errorCode, localeKey, "" + response.getCode() + " - " + message, new Exception(stackTrace));
                    }
                    throw new SityAPIException(errorCode, localeKey, "" + response.getCode() + " - " + message, new Exception(stackTrace));
                }

            } catch (SityAPIException e) {
                throw e;
            } catch (Exception e) {
                if(responseCode != null && responseCode == 403){
                    throw new SityAPIUnauthorizedAccessException(4, "error_authenticate", "Access denied");
                }
                throw new SityAPIException(2, "error_unknown", "Client parsing error", e);
            }

        }

        private Map<String, Object> uploadFile(String url, File file, int timeout) throws SityAPIException {
            return uploadFile(url, file, null, timeout);
        }
        /**
         * Sends the file, plus the optional form parameters (null from the shorter overload), as
         * one POST through HttpUtils. Error handling follows deleteData: code 1 for unreachable,
         * then the same envelope checks.
         */
        private Map<String, Object> uploadFile(String url, File file, Map<String, String> parameters, int timeout) throws SityAPIException {

            HttpResponse response = null;
            Integer responseCode = null;
            try {
                GLog.v("obtaining API data");
                String jsonString;
                try {
                    response = HttpUtils.post(url, file, parameters, timeout);
                    jsonString = response.asString();
                    responseCode = response.getCode();
                    if(response.getCode() == 502){
                        throw new SityAPIException(2, "error_unavailable", "Service temporarily unavailable");
                    }
                } catch (Exception e) {
                    if(!(e instanceof SityAPIException)){
                        throw new SityAPIException(1, "error_unreachable", "Unreachable", e);
                    }
                    throw e;
                } finally {
                    if(response != null){
                        response.safeClose();
                    }
                }

                GLog.v("API data obtained");
                JSONResponse jsonResponse = JsonUtils.getObjectMapper().readValue(jsonString, JSONResponse.class);

                String status = jsonResponse.getStatus();
                GLog.v("API data processed");
                Map<String, Object> resultData = jsonResponse.getData();

                if(status.equals("SUCCESS")){
                    GLog.v("returning API data");
                    return resultData;
                }
                else {
                    if(resultData == null){
                        throw new SityAPIException(0, "error_unknown", response.getCode() + " - Generic error (no information given)");
                    }
                    String stackTrace = (String) resultData.get("stacktrace");
                    String message = (String) resultData.get("message");
                    String localeKey = (String) resultData.get("localeKey");
                    Integer errorCode = (Integer) resultData.get("errorCode");
                    Map<String, Object> error = (Map<String, Object>) resultData.get("ERROR");
                    if(responseCode == 403) {
                        throw new SityAPIUnauthorizedAccessException(errorCode, localeKey, "" + response.getCode() + " - " + message, new Exception(stackTrace));
                    }
                    throw new SityAPIException(errorCode, localeKey, "" + response.getCode() + " - " + message, new Exception(stackTrace));
                }

            } catch (SityAPIException e) {
                throw e;
            } catch (Exception e) {
                if(responseCode != null && responseCode == 403){
                    throw new SityAPIUnauthorizedAccessException(4, "error_authenticate", "Access denied");
                }
                throw new SityAPIException(2, "error_unknown", "Client parsing error", e);
            }

        }

        // Masks the user's credentials so that a URL can be logged
        private static String hideCredentials(String url) {
            if(url == null) {
                return null;
            }
            // Only the value is replaced, up to the next '&', and matching is case-sensitive. For
            // example, "x?a=1&ssotoken=abc&b=2" becomes "x?a=1&ssotoken=***&b=2".
            return url.replaceAll("(ssotoken|apikey)=[^&]*", "$1=***");
        }


        /**
         * Builds the action-style URL. Every branch here already contains a '?', so the
         * credentials and parameters are always appended with '&'. API_LEVEL_STAGES uses the
         * stages host.
         */
        private String getAPIURL(String service, String action, String parameters) throws SityAPIException {
            String url;
            if(getApiLevel() == API_LEVEL_DEV_LOCAL){
                // The service is followed by "/Manager" and the key travels as a query parameter,
                // so the path holds no app key here.
                url = "http://" + getDevelopmentServerHost() + ":" + getDevelopmentServerPort() + "/" + service + "/Manager?action=" + action + "&key=" + getAppKey();
                }
            else if(getApiLevel() == API_LEVEL_DEV) {
                // The base URL comes from the preference read in getDevelopmentServerURL, so it
                // must end with '/' for the key to form its own path segment.
                url = getDevelopmentServerURL() + getAppKey() + "/" + service + "?action=" + action;
            }
            else if(getApiLevel() == API_LEVEL_ACCEPT) {
                url = "https://acc-api.mapservice.example/" + getAppKey() + "/" + service + "?action=" + action;
            }
            else if(getApiLevel() == API_LEVEL_PROD) {
                url = "https://capi.mapservice.example/" + getAppKey() + "/" + service + "?action=" + action;
            }
            else if(getApiLevel() == API_LEVEL_PROD_CDN){
                url = "https://staticapi.mapcdn.example/" + getAppKey() + "/" + service + "?action=" + action;
            }
            else if(getApiLevel() == API_LEVEL_OLD_PROD){
                url = "https://api.mapservice.example/" + getAppKey() + "/" + service + "?action=" + action;
            }
            else if(getApiLevel() == API_LEVEL_STAGES){
                url = "https://stages-api.mapservice.example/" + getAppKey() + "/" + service + "?action=" + action;
            }
            else if(getApiLevel() == API_LEVEL_CLOUD_INTERNAL){
                // getCloudInternalURL() gives host, port and a final '/', without the scheme.
                url = "http://" + getCloudInternalURL() + service + "/Manager?action=" + action + "&key=" + getAppKey();
            }
            else {
                url = null;
            }

            // Only one credential is appended, and the token wins when both are set.
            if(userSSOToken != null){
                url += "&ssotoken=" + userSSOToken;
            }
            else if(userAPIKey != null){
                url += "&apikey=" + userAPIKey;
            }

            // A parameter string without '=' (for example "" or "x") is dropped entirely.
            // Otherwise exactly one leading '&' is ensured. Example at PROD with service "Maps",
            // action "list", token "t" and parameters "a=1":
            // ".../KEY/Maps?action=list&ssotoken=t&a=1".
            if(parameters != null && parameters.contains("=")){
                if(!parameters.startsWith("&")) {
                    url += "&";
                }
                url += parameters;
            }

            GLog.v("SityAPI url = " + hideCredentials(url));

            return url;
        }

        /**
         * Returns the full path-style URL for the subclass's service, credentials included,
         * without sending a request. The empty parameter string adds nothing.
         */
        public String getRestServiceUrl(String actionName) throws SityAPIException {
            String url = getAPIURLREST(getService(), actionName, "");
            return url;
        }


        /**
         * Builds path-style URLs ("…/KEY/service/action"). joinChar starts as '?' because most
         * branches end in a bare path. DEV_LOCAL and CLOUD_INTERNAL already carry "?key=…", so
         * they switch it to '&'. Both of those levels also use "/API/action" and leave out the
         * service.
         */
        protected String getAPIURLREST(String service, String action, String parameters) throws SityAPIException {
            String url;
            String joinChar = "?";
            if(getApiLevel() == API_LEVEL_DEV_LOCAL){
                url = "http://" + getDevelopmentServerHost() + ":" + getDevelopmentServerPort() + "/API/" + action + "?key=" + getAppKey();
                joinChar = "&";
            }
            else if(getApiLevel() == API_LEVEL_DEV) {
                url = getDevelopmentServerURL() + getAppKey() + "/" + service + "/" + action;
            }
            else if(getApiLevel() == API_LEVEL_ACCEPT) {
                url = "https://acc-api.mapservice.example/" + getAppKey() + "/" + service + "/" + action;
            }
            else if(getApiLevel() == API_LEVEL_PROD) {
                url = "https://capi.mapservice.example/" + getAppKey() + "/" + service + "/" + action;
            }
            else if(getApiLevel() == API_LEVEL_PROD_CDN){
                url = "https://staticapi.mapcdn.example/" + getAppKey() + "/" + service + "/" + action;
            }
            else if(getApiLevel() == API_LEVEL_OLD_PROD){
                url = "https://api.mapservice.example/" + getAppKey() + "/" + service + "/" + action;
            }
            else if(getApiLevel() == AbstractSityAPIClient.API_LEVEL_STAGES){
                url = "https://stages-api.mapservice.example/" + getAppKey() + "/" + service + "/" + action;
            }
            else if(getApiLevel() == API_LEVEL_CLOUD_INTERNAL){
                url = "http://" + getCloudInternalURL() + "API/" + action + "?key=" + getAppKey();
                joinChar = "&";
            }
            else {
                url = null;
            }

            // After a credential is added, any following parameters must be joined with '&'.
            if(userSSOToken != null){
                url += joinChar + "ssotoken=" + userSSOToken;
                joinChar = "&";
            }
            else if(userAPIKey != null){
                url += joinChar + "apikey=" + userAPIKey;
                joinChar = "&";
            }

            // One leading '&' is removed and replaced by joinChar. For example, at PROD with no
            // credential, "&a=1&b=2" gives ".../KEY/Maps/list?a=1&b=2". At DEV_LOCAL it gives
            // "…/API/list?key=KEY&a=1&b=2".
            if(parameters != null && parameters.contains("=")){
                if(parameters.startsWith("&")) {
                    parameters = parameters.replaceFirst("&", "");
                }
                url += joinChar + parameters;
            }

            GLog.v("SityAPI url = " + hideCredentials(url));

            return url;
        }

        /**
         * Every known API level calls this while building a URL, so a missing key fails before any
         * network request is made.
         */
        public String getAppKey() throws SityAPIException {
            if(appKey == null) {
                throw new SityAPIException("Application key not set");
            }
            return appKey;
        }

        private Map<String, Object> getDataREST(String service, String action, String parameters) throws SityAPIException {
            return getDataREST(service, action, parameters, -1);
        }

        /**
         * Builds the path-style URL and sends it as a GET, via getData(url) and then postData with
         * null parameters.
         */
        private Map<String, Object> getDataREST(String service, String action, String parameters, int timeout) throws SityAPIException {
            String url = getAPIURLREST(service, action, parameters);
            return getData(url, timeout);
        }

        private Map<String, Object> postDataREST(String service, String action, String parameters, Map<String,String> postParameters) throws SityAPIException {
            return postDataREST(service, action, parameters, postParameters, -1);
        }

        /**
         * A null postParameters map makes postData issue a GET instead of an empty POST.
         */
        private Map<String, Object> postDataREST(String service, String action, String parameters, Map<String,String> postParameters, int timeout) throws SityAPIException {
            String url = getAPIURLREST(service, action, parameters);
            return postData(url, postParameters, timeout);
        }

        private Map<String, Object> deleteDataREST(String service, String action, String parameters) throws SityAPIException {
            return deleteDataREST(service, action, parameters, -1);
        }
        /**
         * The path-style URL goes to deleteData, which reports transport failures with code 1
         * rather than -2.
         */
        private Map<String, Object> deleteDataREST(String service, String action, String parameters, int timeout) throws SityAPIException {
            String url = getAPIURLREST(service, action, parameters);
            return deleteData(url, timeout);
        }

        private Map<String, Object> uploadFileREST(String service, String action, String parameters, File file) throws SityAPIException {
            return uploadFileREST(service, action, parameters, file, null);
        }
        private Map<String, Object> uploadFileREST(String service, String action, String parameters, File file, Map<String,String> postParameters) throws SityAPIException {
            return uploadFileREST(service, action, parameters, file, postParameters, -1);
        }
        private Map<String, Object> uploadFileREST(String service, String action, String parameters, File file, int timeout) throws SityAPIException {
            return uploadFileREST(service, action, parameters, file, null, timeout);
        }
        /**
         * Every uploadFileREST overload ends here, with null form parameters and a -1 timeout
         * filling in what the caller left out.
         */
        private Map<String, Object> uploadFileREST(String service, String action, String parameters, File file, Map<String,String> postParameters, int timeout) throws SityAPIException {
            String url = getAPIURLREST(service, action, parameters);
            return uploadFile(url, file, postParameters, timeout);
        }

        /**
         * Used as the service segment by every protected helper, although DEV_LOCAL and
         * CLOUD_INTERNAL REST URLs leave it out.
         */
        protected abstract String getService();

        /**
         * Protected REST entry points for subclasses: each adds getService() and defaults the
         * timeout to -1.
         */
        protected Map<String, Object> getDataREST(String action, String parameters) throws SityAPIException {
            return getDataREST(getService(), action, parameters);
        }

        protected Map<String, Object> getDataREST(String action, String parameters, int timeout) throws SityAPIException {
            return getDataREST(getService(), action, parameters, timeout);
        }

        protected Map<String, Object> postDataREST(String action, String parameters, Map<String,String> postParameters) throws SityAPIException {
            return postDataREST(getService(), action, parameters, postParameters);
        }

        protected Map<String, Object> postDataREST(String action, String parameters, Map<String,String> postParameters, int timeout) throws SityAPIException {
            return postDataREST(getService(), action, parameters, postParameters, timeout);
        }

        protected Map<String, Object> postDataREST(String action, String parameters, String paramKey, String paramValue) throws SityAPIException {
            return postDataREST(action, parameters, paramKey, paramValue, -1);
        }

        /**
         * Wraps a single string pair in a one-entry form map.
         */
        protected Map<String, Object> postDataREST(String action, String parameters, String paramKey, String paramValue, int timeout) throws SityAPIException {
            Map<String, String> params = new HashMap<>();
            params.put(paramKey, paramValue);
            return postDataREST(getService(), action, parameters, params, timeout);
        }

        protected Map<String, Object> postDataREST(String action, String parameters, String paramKey, Object paramValue) throws SityAPIException {
            return postDataREST(action, parameters, paramKey, paramValue, -1);
        }

        /**
         * The value is serialized to JSON with the shared mapper and sent as one form field. For
         * example, key "filter" with a Map {a=1} is posted as filter={"a":1}. A serialization
         * failure is thrown with the original exception as cause.
         */
        protected Map<String, Object> postDataREST(String action, String parameters, String paramKey, Object paramValue, int timeout) throws SityAPIException {
            ObjectMapper mapper = JsonUtils.getObjectMapper();
            String jsonValue = null;
            try {
                jsonValue = mapper.writeValueAsString(paramValue);
            } catch (JsonProcessingException e) {
                throw new SityAPIException("Error serializing object to JSON", e);
            }
            Map<String, String> reqParams = new HashMap<>();
            reqParams.put(paramKey, jsonValue);
            return postDataREST(getService(), action, parameters, reqParams, timeout);
        }

        protected Map<String, Object> deleteDataREST(String action, String parameters) throws SityAPIException {
            return deleteDataREST(action, parameters, -1);
        }

        protected Map<String, Object> deleteDataREST(String action, String parameters, int timeout) throws SityAPIException {
            return deleteDataREST(getService(), action, parameters, timeout);
        }

        protected Map<String, Object> uploadFileREST(String action, String parameters, File file, String paramKey, Object paramValue) throws SityAPIException {
            return uploadFileREST(action, parameters, file, paramKey, paramValue, -1);
        }
        /**
         * Same JSON wrapping as the postDataREST overload above, except that a serialization
         * failure is printed to standard error and thrown without a cause.
         */
        protected Map<String, Object> uploadFileREST(String action, String parameters, File file, String paramKey, Object paramValue, int timeout) throws SityAPIException {
            ObjectMapper mapper = JsonUtils.getObjectMapper();
            String jsonValue = null;
            try {
                jsonValue = mapper.writeValueAsString(paramValue);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                throw new SityAPIException("Error serializing object to JSON");
            }
            HashMap<String, String> params = new HashMap<>();
            params.put(paramKey, jsonValue);
            return uploadFileREST(getService(), action, parameters, file, params, timeout);
        }

        protected Map<String, Object> uploadFileREST(String action, String parameters, File file) throws SityAPIException {
            return uploadFileREST(action, parameters, file, null);
        }
        protected Map<String, Object> uploadFileREST(String action, String parameters, File file, Map<String, String> postParameters) throws SityAPIException {
            return uploadFileREST(action, parameters, file, postParameters, -1);
        }
        protected Map<String, Object> uploadFileREST(String action, String parameters, File file, int timeout) throws SityAPIException {
            return uploadFileREST(getService(), action, parameters, file, null, timeout);
        }
        protected Map<String, Object> uploadFileREST(String action, String parameters, File file, Map<String, String> postParameters, int timeout) throws SityAPIException {
            return uploadFileREST(getService(), action, parameters, file, postParameters, timeout);
        }


        private Map<String, Object> getData(String service, String action, String parameters) throws SityAPIException {
            return getData(service, action, parameters, -1);
        }

        /**
         * Action-style GET: the URL comes from getAPIURL and is logged masked before sending.
         */
        private Map<String, Object> getData(String service, String action, String parameters, int timeout) throws SityAPIException {
            String url = getAPIURL(service, action, parameters);
            GLog.v(hideCredentials(url));
            return getData(url, timeout);
        }

        private Map<String, Object> getData(String service, String action, String parameters, Map<String,String> postParameters) throws SityAPIException {
            return getData(service, action, parameters, postParameters, -1);
        }

        /**
         * Despite the name, this sends a POST with postParameters. A null map falls back to a GET
         * inside postData.
         */
        private Map<String, Object> getData(String service, String action, String parameters, Map<String,String> postParameters, int timeout) throws SityAPIException {
            String url = getAPIURL(service, action, parameters);
            return postData(url, postParameters, timeout);
        }

        /**
         * Protected action-style entry points: all use getService() and the "?action=" URL form,
         * and all are named getData whether they GET or POST.
         */
        protected Map<String, Object> getData(String action, String parameters) throws SityAPIException {
            return getData(action, parameters, -1);
        }
        protected Map<String, Object> getData(String action, String parameters, int timeout) throws SityAPIException {
            return getData(getService(), action, parameters, timeout);
        }

        protected Map<String, Object> getData(String action, String parameters, Map<String,String> postParameters) throws SityAPIException {
            return getData(getService(), action, parameters, postParameters, -1);
        }

        protected Map<String, Object> getData(String action, String parameters, Map<String,String> postParameters, int timeout) throws SityAPIException {
            return getData(getService(), action, parameters, postParameters, timeout);
        }

        protected Map<String, Object> getData(String action, String parameters, String paramKey, String paramValue) throws SityAPIException {
            return getData(action, parameters, paramKey, paramValue, -1);
        }

        protected Map<String, Object> getData(String action, String parameters, String paramKey, String paramValue, int timeout) throws SityAPIException {
            Map<String, String> params = new HashMap<>();
            params.put(paramKey, paramValue);
            return getData(getService(), action, parameters, params, timeout);
        }

        protected Map<String, Object> getData(String action, String parameters, String paramKey, Object paramValue) throws SityAPIException {
            return getData(action, parameters, paramKey, paramValue, -1);
        }

        /**
         * The value is serialized to JSON and sent as a single POST field. On failure the
         * exception is thrown without the serializer error attached.
         */
        protected Map<String, Object> getData(String action, String parameters, String paramKey, Object paramValue, int timeout) throws SityAPIException {
            ObjectMapper mapper = JsonUtils.getObjectMapper();
            String jsonValue = null;
            try {
                jsonValue = mapper.writeValueAsString(paramValue);
            } catch (JsonProcessingException e) {
                throw new SityAPIException("Error serializing object to JSON");
            }
            Map<String, String> reqParams = new HashMap<>();
            reqParams.put(paramKey, jsonValue);
            return getData(getService(), action, parameters, reqParams, timeout);
        }

        /**
         * Base URL of the API_LEVEL_DEV server, ending with '/': the "app.debug.server" preference
         * when it is set (e.g. "http://127.0.0.1:8080/"), the development host otherwise.
         */
        public String getDevelopmentServerURL() {
            // The preference is read on every call, so a changed debug server applies to the next
            // request without touching this client.
            return App.getPreferences().getString("app.debug.server", "https://dev-api.mapservice.example/");
        }

        public int getDevelopmentServerPort() {
            return dev_server_port;
        }

        public void setDevelopmentServerPort(int port){
            this.dev_server_port = port;
        }

        public String getDevelopmentServerHost() {
            return dev_server_host;
        }

        public void setDevelopmentServerHost(String host){
            this.dev_server_host = host;
        }

        public int getApiLevel(){
            return api_level;
        }

        /**
         * Any int is stored without a check. The builders compare it on each request, so a change
         * applies from the next call.
         */
        public void setApiLevel(int apiLvl){
            this.api_level = apiLvl;
        }

        /**
         * Matching is exact and case-sensitive, and apiLvl must not be null. "prod" has no branch
         * of its own and reaches production through the fallback, which also logs a warning for
         * it.
         */
        public void setApiLevel(String apiLvl) {
            if(apiLvl.equals("dev_local")){
                setApiLevel(API_LEVEL_DEV_LOCAL);
            }
            else if(apiLvl.equals("dev")){
                setApiLevel(API_LEVEL_DEV);
            }
            else if(apiLvl.equals("accept")){
                setApiLevel(API_LEVEL_ACCEPT);
            }
            else if(apiLvl.equals("stages")){
                setApiLevel(API_LEVEL_STAGES);
            }
            else if(apiLvl.equals("cloud_local")){
                setApiLevel(API_LEVEL_CLOUD_INTERNAL);
            }
            else {
                GLog.w(this, "Unknown API level set: " + apiLvl + ". Fallback to prod.");
                setApiLevel(API_LEVEL_PROD); //Prod by default
            }
        }


}
