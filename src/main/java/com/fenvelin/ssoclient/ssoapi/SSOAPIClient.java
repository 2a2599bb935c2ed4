/*
 * Builds SSO service URLs from the configured API level and app key, calls them through the static
 * SSOAPI helpers and turns the returned data maps into entity objects. The endpoint methods follow
 * one path: compose a query string, pass it to getAPIURLREST, call getData or postData with the
 * timeout, then wrap the data or convert a known entry such as USER, POLICY or DEVICES. The app
 * key, API level and dev host and port are instance state, read every time a URL is built.
 * SSOAPIExceptions pass through untouched. Any other failure is replaced by an SSOAPIException
 * with a fixed message and no cause, mostly with code -1.
 */
package com.fenvelin.ssoclient.ssoapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.ssoclient.entities.SsoAppsUsersDevices;
import com.fenvelin.ssoclient.entities.SsoPolicies;
import com.fenvelin.ssoclient.entities.Users;
import com.fenvelin.ssoclient.entities.UsersMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SSOAPIClient {
	/**
	 * Level selectors compared in getAPIURLREST. Only API_LEVEL_PROD_LOCAL is final.
	 */
	public static int API_LEVEL_ACCEPT = 1;
	public static int API_LEVEL_DEV_LOCAL = 2;
	public static final int API_LEVEL_PROD_LOCAL = 3; //Internal cluster service address
	public static int API_LEVEL_PROD = 0;

	private String mAppKey;
	/**
	 * Chooses the base URL in getAPIURLREST and defaults to API_LEVEL_PROD (0). A value matching
	 * none of the four constants builds no base URL.
	 */
	private int mApiLevel = API_LEVEL_PROD;
	/**
	 * Host and port are read only when the level is API_LEVEL_DEV_LOCAL.
	 */
	private int mDevServerPort = 8080;
	private String mDevServerHost = "localhost";

	public void setAppKey(String appKey) {
		mAppKey = appKey;
	}

	public String getAppKey() {
		return mAppKey;
	}

	public int getApi_level() {
		return mApiLevel;
	}

	public void setApi_level(int api_level) {
		mApiLevel = api_level;
	}

	public int getDev_server_port() {
		return mDevServerPort;
	}

	public void setDev_server_port(int dev_server_port) {
		mDevServerPort = dev_server_port;
	}

	public String getDev_server_host() {
		return mDevServerHost;
	}

	public void setDev_server_host(String dev_server_host) {
		mDevServerHost = dev_server_host;
	}
	
	/**
	 * Returns the endpoint URL with no extra query, because an empty query string contains no =
	 * and adds nothing.
	 */
	public String getApiUrl(String method) throws SSOAPIException {
		return getAPIURLREST(method, "");
	}

	/**
	 * IMPORTANT NOTE : JSON Version -> querystring must be a real query string (param1=value1&param2=value2)
	 * @return the API url, or null for an unknown api level
	 */
	protected String getAPIURLREST(String method, String querystring) throws SSOAPIException {

		// Stays null when the API level matches none of the four constants.
		String url = null;

		// Joins querystring to the URL. It is & where the level already put ?key= in the URL (dev
		// local and prod local), and ? where the key is a path segment (accept and prod).
		String paramsep = "&";

		String prodUrl = "https://connect.sso.example/";
		String accUrl = "https://acc-connect.sso.example/";
	    String prodLocalUrl = "http://sso-api-service.cluster.example:8080/";

		if (getApi_level() == API_LEVEL_DEV_LOCAL) {
			url = "http://" + getDev_server_host() + ":" + getDev_server_port() + "/API/" + method + "?key=" + getAppKey();
		}else {
			paramsep = "?";
			if (getApi_level() == API_LEVEL_ACCEPT) {
				url = accUrl + getAppKey() + "/API/" + method;
			}else if (getApi_level() == API_LEVEL_PROD) {
				url = prodUrl + getAppKey() + "/API/" + method;
			}else if (getApi_level() == API_LEVEL_PROD_LOCAL) {
				paramsep = "&";
		    	  url = prodLocalUrl + "API/" + method + "?key=" + getAppKey();
		      }
		}
		// Only strings containing = are appended, so null and empty add nothing. One leading & is
		// dropped so it does not follow the separator. For example, prod level, key K, method
		// users/42 and query ignore_cache=true give prodUrl + K/API/users/42?ignore_cache=true.
		if (querystring != null && querystring.contains("=")) {
			if(querystring.startsWith("&")) querystring = querystring.replaceFirst("&", "");
			url += paramsep + querystring;
		}
		GLog.v("SSOAPI url = " + url);
		return url;
	}

	public Map<String, Object> checkApiKey(String sessionKeyApi) throws SSOAPIException {
		return checkApiKey(sessionKeyApi, null, null, -1);
	}
	/**
	 * Returns null without any request when sessionKeyApi is null. The role query is sent only
	 * when both appKey and appRole are non-null; otherwise null is passed and the URL carries no
	 * extra query. The one-argument form passes -1 as the timeout.
	 */
	public Map<String, Object> checkApiKey(String sessionKeyApi, String appKey, String appRole, int timeoutMs) throws SSOAPIException {
		if (sessionKeyApi == null)
			return null;
		try {
			boolean check_role = appRole != null && appKey != null;
			// getAPIURLREST joins the role query with the separator of the api level.
			String url = getAPIURLREST("apis/check", check_role ? "appkey=" + appKey + "&approles=" + appRole : null);
			return SSOAPI.getData(url, timeoutMs);
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SSOAPIException(-1,"SSOFAILURE error checking sso API KEY");
		}
	}

	public SSOResponse checkSSOToken(String ssotoken) throws SSOAPIException {
		return checkSSOToken(ssotoken, null, null, -1);
	}
	
	/**
	 * The ssotoken parameter always makes a query, so the role parameters can be added with & at
	 * every level. At dev local with token T, appKey A and role R, the URL ends in ?key=<app
	 * key>&ssotoken=T&appkey=A&approles=R.
	 */
	public SSOResponse checkSSOToken(String ssotoken, String appKey, String appRole, int timeoutMs) throws SSOAPIException {
		try {
			String parameters = "ssotoken=" + ssotoken;
			String url = getAPIURLREST("token/check", parameters);
			boolean check_role = appRole != null && appKey != null;
			if (check_role) {
				url += "&appkey=" + appKey + "&approles=" + appRole;
			}
			GLog.v("SSO URL " + url);
			Map<String, Object> data = SSOAPI.getData(url, timeoutMs);
			return new SSOResponse(data);
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SSOAPIException(-1,"SSOFAILURE error checking sso token");
		}
	}
	
	/**
	 * Returns a SSOResponse for a newly created SSO token.
	 * @param sessionAPIKey
	 * @return
	 * @throws SSOAPIException
	 */
	public SSOResponse createSSOToken(String sessionAPIKey) throws SSOAPIException {
		return createSSOToken(sessionAPIKey, null, null, -1);
	}


	/**
	 * Sends the session API key and the optional role parameters in the query and posts an empty
	 * form. An SSOAPIException with code 2 is replaced by one with code -1 and a fixed message;
	 * others are rethrown. Non-API failures here get code 0, unlike in the other methods.
	 */
	public SSOResponse createSSOToken(String sessionAPIKey, String appKey, String appRoles, int timeoutMs) throws SSOAPIException {
		try {
			String parameters = "apikey=" + sessionAPIKey;
			String url = getAPIURLREST("token/create", parameters);
			boolean check_role = appKey != null && appRoles != null;
			if (check_role) {
				url += "&appkey=" + appKey + "&approles=" + appRoles;
			}
			GLog.v("SSO URL " + url);
			// Uses postData, so a failed status reports the MESSAGE entry of the reply.
			Map<String, Object> data = SSOAPI.postData(url, new HashMap<String,String>(), timeoutMs);
			return new SSOResponse(data);
		}catch(SSOAPIException ex) {
			if (ex.getErrorCode() == 2) {
				throw new SSOAPIException(-1,"SSOFAILURE - error checking sso token");
			}
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SSOAPIException("SSOFAILURE - No response - error creating sso token");
		}
	}
	
	/**
	 * Returns null without any request when appKey is null. approles is added only when appRoles
	 * is non-null, and the whole data map is wrapped in an SSOResponse.
	 */
	public SSOResponse verifyApp(String appKey, String appRoles, int timeoutMs) throws SSOAPIException {
		if(appKey == null)
			return null;
		try {
			String parameters = "appkey=" + appKey;
			String url = getAPIURLREST("apps/verify", parameters);
			if(appRoles != null)
				url += "&approles=" + appRoles;
			GLog.v("SSO URL " + url);
			Map<String, Object> data = SSOAPI.getData(url, timeoutMs);
			return new SSOResponse(data);
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SSOAPIException(-1,"SSOFAILURE error verifying APP KEY");
		}
	}
	
	/**
	 * type becomes a path segment and lang the query. The POLICY entry of the data is converted to
	 * SsoPolicies with the shared object mapper.
	 */
	public SsoPolicies getGlobalPolicy(String type, String lang, int timeoutMs) throws SSOAPIException {
		try {
			String parameters = "lang=" + lang;
			String url = getAPIURLREST("policy/"+type, parameters);
			GLog.v("SSO URL " + url);
			Map<String, Object> data = SSOAPI.getData(url, timeoutMs);
			ObjectMapper objectMapper = JsonUtils.getObjectMapper();
			return objectMapper.convertValue(data.get("POLICY"), SsoPolicies.class);
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SSOAPIException(-1,"SSOFAILURE error getting policy");
		}
	}
	
	/**
	 * Same as getGlobalPolicy with serviceId as a further path segment, for example
	 * policy/<type>/7.
	 */
	public SsoPolicies getServicePolicy(int serviceId, String type, String lang, int timeoutMs) throws SSOAPIException {
		try {
			String parameters = "lang=" + lang;
			String url = getAPIURLREST("policy/"+type+"/"+serviceId, parameters);
			GLog.v("SSO URL " + url);
			Map<String, Object> data = SSOAPI.getData(url, timeoutMs);
			ObjectMapper objectMapper = JsonUtils.getObjectMapper();
			return objectMapper.convertValue(data.get("POLICY"), SsoPolicies.class);
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SSOAPIException(-1,"SSOFAILURE error getting policy");
		}
	}
	public Users getUserInfos(String ssotoken, int timeoutMs) throws SSOAPIException {
		return getUserInfos(ssotoken, false, timeoutMs);
	}
	/**
	 * Looks the user up by token. ignoreCache adds &ignore_cache=true after the token, and the
	 * USER entry is converted to Users.
	 */
	public Users getUserInfos(final String ssotoken, boolean ignoreCache, int timeoutMs) throws SSOAPIException {
		try {
			String parameters = "ssotoken=" + ssotoken;
			if(ignoreCache) parameters += "&ignore_cache=true";
			String url = getAPIURLREST("users", parameters);
			GLog.v("SSO URL " + url);
			Map<String, Object> data = SSOAPI.getData(url, timeoutMs);
			ObjectMapper objectMapper = JsonUtils.getObjectMapper();
			return objectMapper.convertValue(data.get("USER"), Users.class);
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SSOAPIException(-1,"SSOFAILURE error getting user infos");
		}
	}

	public Users getUserInfos(int iduser, int timeoutMs) throws SSOAPIException {
		return getUserInfos(iduser, false, timeoutMs);
	}

	/**
	 * With ignoreCache false the query is empty and the URL ends at users/<id>. With true it
	 * becomes users/<id>, then the level's separator, then ignore_cache=true.
	 */
	public Users getUserInfos(final int iduser, boolean ignoreCache, int timeoutMs) throws SSOAPIException {
		try {
			String parameters = ignoreCache ? "ignore_cache=true" : "";
			String url = getAPIURLREST("users/" + iduser, parameters);
			GLog.v("SSO URL " + url);
			Map<String, Object> data = SSOAPI.getData(url, timeoutMs);
			ObjectMapper objectMapper = JsonUtils.getObjectMapper();
			return objectMapper.convertValue(data.get("USER"), Users.class);
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SSOAPIException(-1,"SSOFAILURE error getting user infos");
		}
	}

	/**
	 * Builds a new Users that holds only the id, NEWSLETTER and PARTNERS, leaving every other
	 * field at its default. A value of another type fails the cast and ends as code -1.
	 */
	public Users getUserSettings(int idUser, int timeoutMs) throws SSOAPIException{
		try {
			String url = getAPIURLREST("users/"+idUser+"/settings", null);
			GLog.v("SSO URL " + url);
			Map<String, Object> data = SSOAPI.getData(url, timeoutMs);
			Boolean newsletter = (Boolean) data.get("NEWSLETTER");
			Integer partners = (Integer) data.get("PARTNERS");

			Users user = new Users();
			user.setIdUser(idUser);
			user.setMailPartners(partners);
			user.setNewsletter(newsletter);
			return user;
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SSOAPIException(-1,"SSOFAILURE error getting user settings");
		}
	}

	/**
	 * All settings travel in the query string, the POST form is empty and the response data is
	 * discarded.
	 */
	public void setUserSettings(int idUser,String ssotoken,boolean newsletter, int partners,int timeoutMs) throws SSOAPIException {
		try {
			String parameters = "ssotoken=" + ssotoken;
			parameters += "&newsletter="+(newsletter?"true":"false");
			parameters += "&partners="+partners;
			String url = getAPIURLREST("users/"+idUser+"/settings", parameters);
			GLog.v("SSO URL " + url);
			Map<String,String> postParameters = new HashMap<String, String>();
			SSOAPI.postData(url,postParameters , timeoutMs);
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SSOAPIException(-1,"SSOFAILURE error setting user settings");
		}
	}

	/**
	 * Copies LANGMAT, PROVENANCE and ORIGIN into a new UsersMetadata. Missing entries stay null.
	 */
	public UsersMetadata getUserMetadata(int idUser,int timeoutMs) throws SSOAPIException{
		try {
			String url = getAPIURLREST("users/"+idUser+"/meta", null);
			GLog.v("SSO URL " + url);
			Map<String, Object> data = SSOAPI.getData(url, timeoutMs);
			UsersMetadata usersMetadata = new UsersMetadata();
			usersMetadata.setLangMat((String) data.get("LANGMAT"));
			usersMetadata.setProvenance((String) data.get("PROVENANCE"));
			usersMetadata.setOrigin((String) data.get("ORIGIN"));
			return usersMetadata;
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SSOAPIException(-1,"SSOFAILURE error getting user metadata");
		}
	}

	/**
	 * Only non-null metadata fields go into the JSON object sent as the data form field, so a null
	 * field is left out rather than cleared. A null metadata argument fails on the first getter
	 * and ends as code -1.
	 */
	public void setUserMetadata(int idUser, String ssotoken, UsersMetadata metadata, int timeoutMs) throws SSOAPIException{
		try {
			String parameters = "ssotoken=" + ssotoken;
			String url = getAPIURLREST("users/"+idUser+"/meta", parameters);
			GLog.v("SSO URL " + url);
			Map<String, Object> metaDatas = new HashMap<>();
			if(metadata.getLangMat() != null)
				metaDatas.put("LANGMAT", metadata.getLangMat());
			if(metadata.getOrigin() != null)
				metaDatas.put("ORIGIN", metadata.getOrigin());
			if(metadata.getProvenance() != null)
				metaDatas.put("PROVENANCE", metadata.getProvenance());
			ObjectMapper objectMapper = JsonUtils.getObjectMapper();
			String metaDatasDTO = objectMapper.writeValueAsString(metaDatas);
			Map<String,String> postParameters = new HashMap<String, String>();
			postParameters.put("data", metaDatasDTO);
			SSOAPI.postData(url, postParameters, timeoutMs);
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SSOAPIException(-1,"SSOFAILURE error setting user metadata");
		}
	}

	/**
	 * A null token gives an empty query, so no token is sent. The DEVICES list is converted entry
	 * by entry. A missing list makes the loop fail, which ends as code -1.
	 */
	public List<SsoAppsUsersDevices> getMyDevices(String ssotoken, int timeoutMs) throws SSOAPIException {
		try {
			String parameters = ssotoken != null? "ssotoken="+ssotoken: "";
			String url = getAPIURLREST("users/me/devices", parameters);
			GLog.v("SSO URL " + url);
			ObjectMapper objectMapper = JsonUtils.getObjectMapper();
			Map<String, Object> data = SSOAPI.getData(url, timeoutMs);
			List<SsoAppsUsersDevices> devices = new ArrayList<SsoAppsUsersDevices>();
			List<Object> values = (List<Object>) data.get("DEVICES");
			for(Object o : values) {
				SsoAppsUsersDevices device = objectMapper.convertValue(o, SsoAppsUsersDevices.class);
				devices.add(device);
			}
			return devices;
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SSOAPIException(-1,"SSOFAILURE error get devices");
		}
	}

	/**
	 * Same conversion as getMyDevices, addressed by user id with no query.
	 */
	public List<SsoAppsUsersDevices> getUserDevices(int idUser, int timeoutMs) throws SSOAPIException {
		try {
			String url = getAPIURLREST("users/"+idUser+"/devices", null);
			GLog.v("SSO URL " + url);
			ObjectMapper objectMapper = JsonUtils.getObjectMapper();
			Map<String, Object> data = SSOAPI.getData(url, timeoutMs);
			List<SsoAppsUsersDevices> devices = new ArrayList<SsoAppsUsersDevices>();
			List<Object> values = (List<Object>) data.get("DEVICES");
			for(Object o : values) {
				SsoAppsUsersDevices device = objectMapper.convertValue(o, SsoAppsUsersDevices.class);
				devices.add(device);
			}
			return devices;
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SSOAPIException(-1,"SSOFAILURE error get devices");
		}
	}

	/**
	 * The device is serialized to JSON in the data form field, and the DEVICE entry of the reply
	 * is converted into a new object that is returned.
	 */
	public SsoAppsUsersDevices registerDevice(SsoAppsUsersDevices device, String ssotoken, int timeoutMs) throws SSOAPIException {
		try {
			String parameters = ssotoken != null? "ssotoken="+ssotoken: "";
			String url = getAPIURLREST("devices", parameters);
			GLog.v("SSO URL " + url);
			ObjectMapper objectMapper = JsonUtils.getObjectMapper();
			Map<String,String> postParameters = new HashMap<String, String>();
			String deviceDTO = objectMapper.writeValueAsString(device);
			postParameters.put("data", deviceDTO);
			Map<String, Object> data = SSOAPI.postData(url,postParameters , timeoutMs);
			SsoAppsUsersDevices deviceResponse = objectMapper.convertValue(data.get("DEVICE"), SsoAppsUsersDevices.class);
			return deviceResponse;
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SSOAPIException(-1,"SSOFAILURE error register device");
		}
	}

	/**
	 * Email and password go in the POST form, not the URL, and the USER entry of the reply becomes
	 * the result.
	 */
	@Deprecated
	public Users authenticateBasic(String email, String password, int timeoutMs) throws SSOAPIException {
		try {
			String url = getAPIURLREST("sign/basic", null);
			GLog.v("SSO URL " + url);
			ObjectMapper objectMapper = JsonUtils.getObjectMapper();
			Map<String,String> parameters = new HashMap<String, String>();
			parameters.put("email", email);
			parameters.put("password", password);
			Map<String, Object> data = SSOAPI.postData(url,parameters, timeoutMs);
			return objectMapper.convertValue(data.get("USER"), Users.class);
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SSOAPIException(-1,"SSOFAILURE error authenticate basic");
		}
	}

	/**
	 * Posts the code as the code form field and converts the USER entry of the reply.
	 */
	public Users authenticateNumericCode(String code, int timeoutMs) throws SSOAPIException {
		try {
			String url = getAPIURLREST("sign/nc", null);
			GLog.v("SSO URL " + url);
			ObjectMapper objectMapper = JsonUtils.getObjectMapper();
			Map<String,String> parameters = new HashMap<String, String>();
			parameters.put("code", code);
			Map<String, Object> data = SSOAPI.postData(url,parameters, timeoutMs);
			return objectMapper.convertValue(data.get("USER"), Users.class);
		}catch(SSOAPIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SSOAPIException(-1,"SSOFAILURE error authenticate numeric code");
		}
	}
}
