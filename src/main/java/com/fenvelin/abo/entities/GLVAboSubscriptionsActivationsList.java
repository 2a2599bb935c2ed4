/*
 * Collects subscription and group activations converted from the "subscriptionsactivations" object
 * of the activations response, plus a price-change flag. Jackson names the properties after the
 * accessors, giving "subscriptionsactivations", "subscriptionsgroupsActivations" and
 * "priceChangeScheduled". Unknown properties are ignored. Both lists start empty, but their
 * setters accept null, so every reader checks for null first. Lookups by ref scan a list linearly,
 * and sortSubscriptions reorders both lists in place.
 */
package com.fenvelin.abo.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvelin.abo.sorting.ExpirableComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GLVAboSubscriptionsActivationsList implements Serializable {

	
	/**
	 * Starts empty so that a response without this property still yields a usable list.
	 */
	private ArrayList<GLVAboSubscriptionActivation> subscriptionsActivations = new ArrayList<>();
	private ArrayList<GLVAboSubscriptiongroupActivation> subscriptionsgroupsActivations = new ArrayList<>();

	/**
	 * Stays false unless the response sets it.
	 */
	private boolean priceChangeScheduled = false;

	/**
	 * Returns the live list, so changes made by the caller affect this object.
	 */
	public ArrayList<GLVAboSubscriptionActivation> getSubscriptionsactivations() {
		return subscriptionsActivations;
	}

	public void setSubscriptionsactivations(ArrayList<GLVAboSubscriptionActivation> subscriptionsActivations) {
		this.subscriptionsActivations = subscriptionsActivations;
	}
	
	/**
	 * Returns the first entry whose ref equals the argument, or null. Entries with a null ref are
	 * skipped, and a null argument never matches.
	 */
	public GLVAboSubscriptionActivation getSubscriptionActivation(String subscriptionRef)
	{
		if (subscriptionsActivations == null) return null;
		for(GLVAboSubscriptionActivation activation:subscriptionsActivations)
		{
			if (activation.getSubscriptionRef() != null && activation.getSubscriptionRef().equals(subscriptionRef)) return activation;
		}
		return null;
	}

	/**
	 * Follows the same rules as the subscription lookup, but matches on the group ref.
	 */
	public GLVAboSubscriptiongroupActivation getSubscriptiongroupActivation(String groupRef)
	{
		if (getSubscriptionsgroupsActivations() == null) return null;
		for(GLVAboSubscriptiongroupActivation activation:getSubscriptionsgroupsActivations())
		{
			if (activation.getGroupRef() != null && activation.getGroupRef().equals(groupRef)) return activation;
		}
		return null;
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	public ArrayList<GLVAboSubscriptiongroupActivation> getSubscriptionsgroupsActivations() {
		return subscriptionsgroupsActivations;
	}

	public void setSubscriptionsgroupsActivations(ArrayList<GLVAboSubscriptiongroupActivation> subscriptionsgroupsActivations) {
		this.subscriptionsgroupsActivations = subscriptionsgroupsActivations;
	}
	
	/**
	 * Each non-null list is sorted in place with ExpirableComparator(true), and the lists are
	 * sorted independently of each other.
	 */
	public void sortSubscriptions() {
		if (subscriptionsActivations != null) {
			Collections.sort(subscriptionsActivations, new ExpirableComparator(true));
		}
		if (subscriptionsgroupsActivations != null) {
			Collections.sort(subscriptionsgroupsActivations, new ExpirableComparator(true));
		}

	}

	public boolean isPriceChangeScheduled() {
		return priceChangeScheduled;
	}

	public void setPriceChangeScheduled(boolean priceChangeScheduled) {
		this.priceChangeScheduled = priceChangeScheduled;
	}
	
	
	
	
}
