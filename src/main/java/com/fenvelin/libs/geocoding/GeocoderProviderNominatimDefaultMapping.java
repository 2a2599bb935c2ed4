/*
 * Fallback mapping used by the Nominatim provider when a country has no entry: admin area 1 from
 * level 4, admin area 2 from level 6, commune from level 8, locality from level 9.
 */
package com.fenvelin.libs.geocoding;

public class GeocoderProviderNominatimDefaultMapping implements GeocoderProviderMapping {
    @Override
    public String getCountryCode() {
        return "default";
    }

    @Override
    public Integer getAdmin1Mapping() {
        return 4;
    }

    @Override
    public Integer getAdmin2Mapping() {
        return 6;
    }

    @Override
    public Integer getCommuneMapping() {
        return 8;
    }

    @Override
    public Integer getLocalityMapping() {
        return 9;
    }
}
