/*
 * Parses a fixed JSON answer with the shared ObjectMapper from JsonUtils and checks how group
 * activations are looked up; plain JUnit, with no Android runtime.
 */
package com.fenvelin.abo.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fenvelin.libs.util.JsonUtils;

import org.junit.Test;

/**
 * The activations answer of the subscription server, as GLVAboApiClient reads it.
 */
public class GLVAboSubscriptionsActivationsListTest {

	/**
	 * Both entries share groupRef premium, so lookup order matters; the first entry carries an
	 * extra unknownField that parsing must ignore, and its startDate of 0 makes the end date equal
	 * to the duration alone.
	 */
	private static final String JSON = "{"
			+ "\"subscriptionsgroupsActivations\":["
			+ "  {\"groupRef\":\"premium\",\"startDate\":0,\"duration\":30.5,\"currentProductRef\":\"premium_year\",\"initialProductRef\":\"premium_month\",\"unknownField\":1},"
			+ "  {\"groupRef\":\"premium\",\"startDate\":0,\"duration\":1}"
			+ "],"
			+ "\"priceChangeScheduled\":true}";

	@Test
	public void aGroupActivationIsFoundByItsReference() throws Exception {
		GLVAboSubscriptionsActivationsList list = JsonUtils.getObjectMapper().readValue(JSON, GLVAboSubscriptionsActivationsList.class);

		GLVAboSubscriptiongroupActivation activation = list.getSubscriptiongroupActivation("premium");
		// The first match is returned.
		assertSame(list.getSubscriptionsgroupsActivations().get(0), activation);
		assertEquals("premium_year", activation.getCurrentProductRef());
		assertEquals("premium_month", activation.getInitialProductRef());
		// The end date is the start date plus the duration in days.
		assertEquals((long) (30.5 * 24 * 3600 * 1000), activation.getEndDate().getTime());
		// The boolean is boxed so that assertEquals(Object, Object) compares it.
		assertEquals(true, list.isPriceChangeScheduled());
	}

	@Test
	public void anUnknownOrNullGroupHasNoActivation() throws Exception {
		GLVAboSubscriptionsActivationsList list = JsonUtils.getObjectMapper().readValue(JSON, GLVAboSubscriptionsActivationsList.class);
		assertNull(list.getSubscriptiongroupActivation("other"));
		// A null reference yields null rather than an exception.
		assertNull(list.getSubscriptiongroupActivation(null));
	}
}
