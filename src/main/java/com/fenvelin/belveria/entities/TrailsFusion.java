package com.fenvelin.belveria.entities;

import java.io.Serializable;

/**
 * Plain holder, not an entity: a trail paired with a flag telling whether it is to be taken
 * reversed when merged.
 */
public class TrailsFusion implements Serializable {
	
	private Trails trails;

	public Trails getTrail() {
		return trails;
	}

	/**
	 * @param trails the itinerary
	 * @param invert whether the two itineraries are inverted
	 */
	public TrailsFusion(Trails trails, boolean invert) {
		this.trails = trails;
		this.invert = invert;
	}

	public void setTrail(Trails trail) {
		this.trails = trail;
	}
	
	
	private boolean invert;

	public boolean isInvert() {
		return invert;
	}

	public void setInvert(boolean invert) {
		this.invert = invert;
	}

	/**
	 * No-arg constructor leaves trails null and invert false.
	 */
	public TrailsFusion() {
		super();
	}

	
	
}
