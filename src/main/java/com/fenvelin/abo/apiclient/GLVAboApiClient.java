/*
 * Wraps the "abo" REST service of AbstractSityAPIClient so callers can read and change
 * subscription activations. Each call builds a path relative to the service, plus an optional
 * query string, and passes it to getDataREST or postDataREST. Map responses are converted into
 * entity classes through the shared Jackson mapper from JsonUtils. A SityAPIException from the
 * base client is rethrown unchanged. Any other exception, such as a failed cast or conversion, is
 * printed and replaced by a SityAPIException with a fixed message.
 */
package com.fenvelin.abo.apiclient;

import com.fenvelin.abo.entities.GLVAboSubscriptionActivation;
import com.fenvelin.abo.entities.GLVAboSubscriptionStatus;
import com.fenvelin.abo.entities.GLVAboSubscriptiongroupStatus;
import com.fenvelin.abo.entities.GLVAboSubscriptionsActivationsList;
import com.fenvelin.libs.sityapi.AbstractSityAPIClient;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.libs.util.JsonUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GLVAboApiClient extends AbstractSityAPIClient {

	/**
	 * Passed as the timeout argument to every REST call in this class.
	 */
	protected final static int DEFAULT_TIMEOUT = 10;
	
	
	public GLVAboApiClient(String apiKey) {
		super(apiKey);
	}

	
	
	
	@Override
	protected String getService() {
		return "abo";
	}
	public String getApiUrl() throws SityAPIException {
		return getAPIURLREST("abo", "", "");
	}




	@Override
	protected String getCloudInternalURL() {
		return "abo-api-service.cluster.example:8080/";
	}




	/**
	 * 
	 * @param subscriptionRef
	 * @return The subscription activation of the subscription status.
	 * @throws SityAPIException
	 * @deprecated Use getSubscriptionStatus instead
	 */
	@Deprecated
	public GLVAboSubscriptionActivation getSubscriptionActivation(String subscriptionRef) throws SityAPIException {
		
		GLVAboSubscriptionStatus status = getSubscriptionStatus(subscriptionRef);
		return status.getSubscriptionactivation();
	}



	
	
	public GLVAboSubscriptionStatus getSubscriptionStatus(String subscriptionRef) throws SityAPIException
	{
		try {
			String urlPart = "subscriptions/activations/" + subscriptionRef;
			// The response is cast to a Map, so a response of any other shape fails here and is
			// reported with the generic message.
			Map<String, Object> obj = (Map)getDataREST(urlPart, null, DEFAULT_TIMEOUT);
			GLVAboSubscriptionStatus status = JsonUtils.getObjectMapper().convertValue(obj, GLVAboSubscriptionStatus.class);
			return status;
		}
		catch (SityAPIException sex) {
			throw sex;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SityAPIException("Error obtaining subscription status");
		}
	}

	public GLVAboSubscriptiongroupStatus getSubscriptiongroupStatus(String groupRef) throws SityAPIException {
	    return getSubscriptiongroupStatus(groupRef, null);
    }

	public GLVAboSubscriptiongroupStatus getSubscriptiongroupStatus(String groupRef, String trialSubscriptionRef) throws SityAPIException
	    {
	        try {
	            String query = null;
	            // The query stays null when no trial ref is given, so nothing is added to the
	            // request.
	            if (trialSubscriptionRef != null) query = "trial_subscription_ref=" + trialSubscriptionRef;
	            String urlPart = "subscriptions/activations/groups/" + groupRef;
	            Map<String, Object> obj = (Map) getDataREST(urlPart, query, DEFAULT_TIMEOUT);
	            GLVAboSubscriptiongroupStatus status = JsonUtils.getObjectMapper().convertValue(obj, GLVAboSubscriptiongroupStatus.class);
	            return status;
	        } catch (SityAPIException sex) {
	            throw sex;
	        } catch (Exception e) {
	            e.printStackTrace();
	            throw new SityAPIException("Error obtaining subscription status");
	        }
	    }

	public GLVAboSubscriptionsActivationsList getSubscriptionsActivations(String platform) throws SityAPIException {
		return getSubscriptionsActivations(false, false, platform);
	}

	public GLVAboSubscriptionsActivationsList getSubscriptionsActivations() throws SityAPIException {
		return getSubscriptionsActivations(false, false, null);
	}

	
	public GLVAboSubscriptionsActivationsList getSubscriptionsActivations(boolean includeEspaceLoisirs, boolean includeOldSitytrail) throws SityAPIException {
		return getSubscriptionsActivations(includeEspaceLoisirs, includeOldSitytrail, null);
	}
	/**
	 * Both flags are sent only when at least one is true. For example, (true, false, null) gives
	 * "platform=mobile&include_espace_loisirs=true&include_old_sitytrail=false".
	 */
	public GLVAboSubscriptionsActivationsList getSubscriptionsActivations(boolean includeEspaceLoisirs, boolean includeOldSitytrail, String platform) throws SityAPIException
	{
		try {

			// A null platform falls back to "mobile".
			String subscriptionsQuery = "platform=" + (platform != null ? platform : "mobile");
			if (includeEspaceLoisirs || includeOldSitytrail) {
				subscriptionsQuery += "&include_espace_loisirs=" + includeEspaceLoisirs + "&include_old_sitytrail=" + includeOldSitytrail;
			}
			Map<String, Object> obj = (Map)getDataREST("subscriptions/activations", subscriptionsQuery, DEFAULT_TIMEOUT);
			// Only the object under the "subscriptionsactivations" key is converted; the rest of
			// the response is dropped.
			LinkedHashMap array = (LinkedHashMap) obj.get("subscriptionsactivations");
			GLVAboSubscriptionsActivationsList activations = JsonUtils.getObjectMapper().convertValue(array, GLVAboSubscriptionsActivationsList.class);
			return activations;

		}
		catch (SityAPIException sex) {
			throw sex;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SityAPIException("Error obtaining activations");
		}
		
	}
	
	public boolean activateTrial(String subscriptionRef) throws SityAPIException
	{
		try {
			Map<String, Object> obj = (Map)getDataREST("subscriptions/activations/" + subscriptionRef + "/activatetrial", null, DEFAULT_TIMEOUT);
			// Unboxing fails with a NullPointerException if the key is missing or null. The
			// generic catch then turns that into a SityAPIException.
			return (Boolean)obj.get("activated");

		}
		catch (SityAPIException sex) {
			throw sex;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SityAPIException("Error activating trial");
		}
	}

	public boolean isTrialAvailable(String subscriptionRef) throws SityAPIException
	{
		try {
			Map<String, Object> obj = (Map)getDataREST("subscriptions/activations/" + subscriptionRef + "/trial", null, DEFAULT_TIMEOUT);
			return (Boolean)obj.get("trialAvailable");

		}
		catch (SityAPIException sex) {
			throw sex;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SityAPIException("Error obtaining trial status");
		}
	}
	
	/**
	 * Sends the payment id and the purchase JSON as a map to the activations endpoint. Any
	 * response body is ignored.
	 */
	public void activateGoogleSubscription(String externalPayment, String purchaseJson) throws SityAPIException
	{
		try {
			HashMap<String, String> data = new HashMap<>();
			data.put("payment_id", externalPayment);
			data.put("purchase_json", purchaseJson);
			
			postDataREST("subscriptions/activations/google", null, data, DEFAULT_TIMEOUT);

		}
		catch (SityAPIException sex) {
			throw sex;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SityAPIException("Error activating Google subscription");
		}
	}
	
}
