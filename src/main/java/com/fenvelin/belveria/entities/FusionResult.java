/*
 * Holds a trail, a list of TrailsFusion entries and a fused LineString geometry as a plain
 * serializable bean, not an entity. The geometry itself is kept out of JSON. getGeoFusio_wkt
 * exposes it instead as three-dimensional WKT text, or null when unset. The list appears under the
 * property name tabTrails, taken from its getter and setter.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.io.WKTWriter;

import java.io.Serializable;
import java.util.ArrayList;

public class FusionResult implements Serializable{
	private Trails trail;
	private ArrayList<TrailsFusion> trails;
	@JsonIgnore
	private LineString geoFusio;
	public Trails getTrail() {
		return trail;
	}
	public void setTrail(Trails trail) {
		this.trail = trail;
	}
	public FusionResult() {
		
	}
	public FusionResult(ArrayList<TrailsFusion> trails, LineString geoFusio) {
		super();
		this.trails = trails;
		this.geoFusio = geoFusio;
	}
	public ArrayList<TrailsFusion> getTabTrails() {
		return trails;
	}
	public void setTabTrails(ArrayList<TrailsFusion> trails) {
		this.trails = trails;
	}
	public LineString getGeoFusio() {
		return geoFusio;
	}
	
	public String getGeoFusio_wkt() {
		if(geoFusio == null)
			return null;
		return new WKTWriter(3).write(geoFusio);
	}
	public void setGeoFusio(LineString geoFusio) {
		this.geoFusio = geoFusio;
	}
	
	
}
