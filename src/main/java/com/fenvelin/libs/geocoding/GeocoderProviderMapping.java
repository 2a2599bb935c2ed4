/*
 * Tells, for one country code, which admin level number feeds each tier.
 */
package com.fenvelin.libs.geocoding;

public interface GeocoderProviderMapping {
    String getCountryCode();

    Integer getAdmin1Mapping();

    Integer getAdmin2Mapping();

    Integer getCommuneMapping();

    Integer getLocalityMapping();
}
