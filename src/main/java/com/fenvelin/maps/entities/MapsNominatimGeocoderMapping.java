/*
 * JPA entity holding one row per country code in maps_nominatim_geocoder_mapping, with four
 * integer mappings for admin1, admin2, commune and locality levels. The getters implement
 * GeocoderProviderMapping, so geocoding code reads them through that interface without depending
 * on persistence, while the setters serve JPA and JSON binding. A row is fetched per country with
 * findByCountryCode.
 */
package com.fenvelin.maps.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvelin.libs.geocoding.GeocoderProviderMapping;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "maps_nominatim_geocoder_mapping")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "MapsNominatimGeocoderMapping.findAll", query = "SELECT m FROM MapsNominatimGeocoderMapping m"),
    @NamedQuery(name = "MapsNominatimGeocoderMapping.findByCountryCode", query = "SELECT m FROM MapsNominatimGeocoderMapping m WHERE m.countryCode = :countryCode")})
@JsonIgnoreProperties(ignoreUnknown = true)
public class MapsNominatimGeocoderMapping implements GeocoderProviderMapping, Serializable {

    private static final long serialVersionUID = 1L;
    // The country code string is the primary key and is not generated, so it must be set before
    // persisting; equals and hashCode are not overridden, so two instances compare by reference.
    @Basic(optional = false)
    @Column(name = "country_code")
    @Id
    private String countryCode;
    // Integer wrappers let a NULL column come back as null instead of 0, so callers reading these
    // values through the interface must handle null.
    @Column(name = "admin1_mapping")
    private Integer admin1Mapping;
    @Column(name = "admin2_mapping")
    private Integer admin2Mapping;
    @Column(name = "commune_mapping")
    private Integer communeMapping;
    @Column(name = "locality_mapping")
    private Integer localityMapping;

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public Integer getAdmin1Mapping() {
        return admin1Mapping;
    }

    public void setAdmin1Mapping(Integer admin1Mapping) {
        this.admin1Mapping = admin1Mapping;
    }

    @Override
    public Integer getAdmin2Mapping() {
        return admin2Mapping;
    }

    public void setAdmin2Mapping(Integer admin2Mapping) {
        this.admin2Mapping = admin2Mapping;
    }

    @Override
    public Integer getCommuneMapping() {
        return communeMapping;
    }

    public void setCommuneMapping(Integer communeMapping) {
        this.communeMapping = communeMapping;
    }

    @Override
    public Integer getLocalityMapping() {
        return localityMapping;
    }

    public void setLocalityMapping(Integer localityMapping) {
        this.localityMapping = localityMapping;
    }
}
