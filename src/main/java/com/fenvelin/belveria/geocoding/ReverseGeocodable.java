/*
 * Contract for a point given by latitude and longitude whose country and administrative areas,
 * from admin1 down to locality, callers read and fill in.
 */
package com.fenvelin.belveria.geocoding;

import com.fenvelin.belveria.entities.AdminAreas;

public interface ReverseGeocodable {

	AdminAreas getCountry();

	void setCountry(AdminAreas country);

	AdminAreas getAdmin1();

	void setAdmin1(AdminAreas admin1);

	AdminAreas getAdmin2();

	void setAdmin2(AdminAreas admin2);

	AdminAreas getCommune();

	void setCommune(AdminAreas commune);

	AdminAreas getLocality();

	void setLocality(AdminAreas locality);

	Double getLatitude();

	Double getLongitude();

}
