/*
 * Sends GET, POST or DELETE requests through HttpUtils, parses each body into a JSONResponse and
 * returns its data map only when the status is SUCCESS. The three verb helpers all go through
 * getJSONResponse. It turns HTTP 403 and 502 into SSOAPIException before the body is read, and it
 * closes the response in its finally block. IOExceptions are printed and rethrown unchanged, so
 * callers can tell transport failures apart from API failures.
 */
package com.fenvelin.ssoclient.ssoapi;

import com.fenvelin.libs.util.HttpResponse;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.ssoclient.json.JSONResponse;

import java.io.IOException;
import java.util.Map;

public class SSOAPI {

	
	public static Map<String, Object> getData(String uri, int timeOutMillis) throws IOException , SSOAPIException {
		JSONResponse jsonResponse = null;
		try {
			jsonResponse = getJSONResponse("GET", uri, null, timeOutMillis);
			String status = jsonResponse.getStatus();

			// Any other status becomes an SSOAPIException with code 0 whose message names that
			// status.
			if (status.equals("SUCCESS")) {
				return jsonResponse.getData();
			} else {
				throw new SSOAPIException("API Error - status = " + status);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}

	}
	public static Map<String, Object> postData(String uri,Map<String,String> params, int timeOutMillis) throws IOException , SSOAPIException {
		JSONResponse jsonResponse = null;
		try {
			jsonResponse = getJSONResponse("POST", uri, params, timeOutMillis);
			String status = jsonResponse.getStatus();
			// Unlike getData, a failed POST takes its exception text from the MESSAGE entry of the
			// response data rather than from the status.
			if (status.equals("SUCCESS")==false) {
				Map<String, Object> data = jsonResponse.getData();
				String message = (String) data.get("MESSAGE");
				throw new SSOAPIException(message);
			}
			return jsonResponse.getData();
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}

	}
	
	public static Map<String, Object> deleteData(String uri, int timeOutMillis) throws IOException , SSOAPIException {
		JSONResponse jsonResponse = null;
		try {
			jsonResponse = getJSONResponse("DELETE", uri, null, timeOutMillis);
			String status = jsonResponse.getStatus();

			if (status.equals("SUCCESS")) {
				return jsonResponse.getData();
			} else {
				throw new SSOAPIException("API Error - status = " + status);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}

	}


	

	public static JSONResponse getJSONResponse(String method, String uri, Map<String, String> postParams, int timeOutMillis) throws IOException , SSOAPIException{
		HttpResponse response = null;
		try {
			// Any method other than GET, POST or DELETE leaves response null, and the
			// NullPointerException that follows is wrapped by the last catch as "could not get
			// JSON response".
			if(method.equalsIgnoreCase("GET")) {
				response = HttpUtils.get(uri, timeOutMillis);
			}else if(method.equalsIgnoreCase("POST")) {
				response = HttpUtils.post(uri, postParams, timeOutMillis);
			}else if(method.equalsIgnoreCase("DELETE")) {
				response = HttpUtils.delete(uri, timeOutMillis);
			}
			// 403 gives code 0 with key error_unknown. 502 gives code 1 with key
			// error_no_response. Both are thrown before the body is read.
			if (response.getCode() == 403) {
				throw new SSOAPIException("authentication failed");
	        }else if (response.getCode() == 502) {
				throw new SSOAPIException(1,"error_no_response","No response");
	        }
			String body = response.asString();
			return JsonUtils
					.getObjectMapper()
					.readValue(body, JSONResponse.class);
		} catch (IOException e) {
			// Jackson parse errors extend IOException, so they are rethrown here unchanged.
			throw e;
		}catch(SSOAPIException e){
			throw e;
		} catch (Exception e) {
			// Other runtime failures, such as a null response, are wrapped with code 0 and keep
			// the cause.
			throw new SSOAPIException("could not get JSON response", e);
		} finally {
			if (response != null) response.safeClose();
		}
	}

}
