/*
 * Adds a subscription id and ref to the base activation fields. GLVAboSubscriptionsActivationsList
 * looks entries up by that ref. The end date and remaining days come from the parent class.
 */
package com.fenvelin.abo.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GLVAboSubscriptionActivation extends GLVAboActivation implements Serializable {

	private Integer subscriptionId;
		
	private String subscriptionRef;

	public Integer getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(Integer subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public String getSubscriptionRef() {
		return subscriptionRef;
	}

	public void setSubscriptionRef(String subscriptionRef) {
		this.subscriptionRef = subscriptionRef;
	}
	
	
	
}
