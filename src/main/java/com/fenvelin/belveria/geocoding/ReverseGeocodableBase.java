/*
 * Holds one point's coordinates, which are fixed at construction, together with five
 * administrative-area slots. The five slots start as null and stay so until a caller assigns them
 * through the setters, for example after looking the point up. Each getter returns exactly what
 * the matching setter last stored, with no checks or derivation.
 */
package com.fenvelin.belveria.geocoding;

import com.fenvelin.belveria.entities.AdminAreas;

public class ReverseGeocodableBase implements ReverseGeocodable {

	private AdminAreas country;
	private AdminAreas admin1;
	private AdminAreas admin2;
	private AdminAreas commune;
	private AdminAreas locality;

	/**
	 * Boxed so that the interface can return Double, but the constructor takes primitives, so both
	 * start non-null; only the setters below can later put null here.
	 */
	private Double latitude;
	private Double longitude;
	
	public ReverseGeocodableBase(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}


	@Override
	public AdminAreas getCountry() {
		return country;
	}

	@Override
	public void setCountry(AdminAreas country) {
		this.country = country;
	}

	@Override
	public AdminAreas getAdmin1() {
		return admin1;
	}

	@Override
	public void setAdmin1(AdminAreas admin1) {
		this.admin1 = admin1;
	}

	@Override
	public AdminAreas getAdmin2() {
		return admin2;
	}

	@Override
	public void setAdmin2(AdminAreas admin2) {
		this.admin2 = admin2;
	}

	@Override
	public AdminAreas getCommune() {
		return commune;
	}

	@Override
	public void setCommune(AdminAreas commune) {
		this.commune = commune;
	}

	@Override
	public AdminAreas getLocality() {
		return locality;
	}

	@Override
	public void setLocality(AdminAreas locality) {
		this.locality = locality;
	}

	@Override
	public Double getLatitude() {
		return latitude;
	}

	/**
	 * The coordinate setters are not on the interface, so only code holding this concrete type can
	 * move the point.
	 */
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	@Override
	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
}
