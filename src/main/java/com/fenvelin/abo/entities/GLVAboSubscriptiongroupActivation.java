/*
 * Extends the activation record with a group reference string for JSON binding and inherits the
 * rest from GLVAboActivation; fields unknown to the class are skipped when JSON is read.
 */
package com.fenvelin.abo.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Adds subscription group identity to the activation period; unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class GLVAboSubscriptiongroupActivation extends GLVAboActivation implements Serializable {

	private String groupRef;

	public String getGroupRef() {
		return groupRef;
	}

	public void setGroupRef(String groupRef) {
		this.groupRef = groupRef;
	}

}
