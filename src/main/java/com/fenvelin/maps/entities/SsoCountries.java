/*
 * JPA entity for rows of sso_countries, keyed by an integer id, with one named query per column
 * that selects rows by an exact match on that column. It is the inverse side of a one-to-many link
 * from Maptypes, whose country field holds the foreign key. equals and hashCode depend on id
 * alone.
 */
package com.fenvelin.maps.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "sso_countries")
@XmlRootElement
@NamedQueries({
    // Each query binds one named parameter with the same name as the field, so findByIso2 takes
    // :iso2; findAll takes none.
    @NamedQuery(name = "SsoCountries.findAll", query = "SELECT s FROM SsoCountries s"),
    @NamedQuery(name = "SsoCountries.findById", query = "SELECT s FROM SsoCountries s WHERE s.id = :id"),
    @NamedQuery(name = "SsoCountries.findByIso2", query = "SELECT s FROM SsoCountries s WHERE s.iso2 = :iso2"),
    @NamedQuery(name = "SsoCountries.findByNameEn", query = "SELECT s FROM SsoCountries s WHERE s.nameEn = :nameEn"),
    @NamedQuery(name = "SsoCountries.findByNameFr", query = "SELECT s FROM SsoCountries s WHERE s.nameFr = :nameFr"),
    @NamedQuery(name = "SsoCountries.findByNameNl", query = "SELECT s FROM SsoCountries s WHERE s.nameNl = :nameNl"),
    @NamedQuery(name = "SsoCountries.findByNameDe", query = "SELECT s FROM SsoCountries s WHERE s.nameDe = :nameDe"),
    @NamedQuery(name = "SsoCountries.findByNameEs", query = "SELECT s FROM SsoCountries s WHERE s.nameEs = :nameEs"),
    @NamedQuery(name = "SsoCountries.findByDicoKey", query = "SELECT s FROM SsoCountries s WHERE s.dicoKey = :dicoKey"),
    @NamedQuery(name = "SsoCountries.findByTvaRate", query = "SELECT s FROM SsoCountries s WHERE s.tvaRate = :tvaRate"),
    @NamedQuery(name = "SsoCountries.findByTvaMask", query = "SELECT s FROM SsoCountries s WHERE s.tvaMask = :tvaMask")})
public class SsoCountries implements Serializable {
    private static final long serialVersionUID = 1L;
    // No generated value is declared, so the caller supplies the id through setId or the
    // one-argument constructor before persisting.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    private Integer id;
    @Column(name = "iso2")
    private String iso2;
    @Column(name = "name_en")
    private String nameEn;
    @Column(name = "name_fr")
    private String nameFr;
    @Column(name = "name_nl")
    private String nameNl;
    @Column(name = "name_de")
    private String nameDe;
    @Column(name = "name_es")
    private String nameEs;
    @Column(name = "dico_key")
    private String dicoKey;
    // Boxed so a missing tva_rate value maps to null rather than 0.0; findByTvaRate matches by
    // exact Double equality.
    @Column(name = "tva_rate")
    private Double tvaRate;
    @Column(name = "tva_mask")
    private String tvaMask;
    // Maptypes owns this relation through its country field, so adding to this collection alone
    // does not change stored rows; country has to be set on each Maptypes. Jackson ignores the
    // field, so serializing a country does not pull in its map types.
    @OneToMany(mappedBy = "country")
    @JsonIgnore
    private Collection<Maptypes> maptypesCollection;

    public SsoCountries() {
    }
    
    // Creates an instance holding only the key, with every other column left null.
    public SsoCountries(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getIso2() {
        return iso2;
    }

    public void setIso2(String iso2) {
        this.iso2 = iso2;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getNameFr() {
        return nameFr;
    }

    public void setNameFr(String nameFr) {
        this.nameFr = nameFr;
    }

    public String getNameNl() {
        return nameNl;
    }

    public void setNameNl(String nameNl) {
        this.nameNl = nameNl;
    }

    public String getNameDe() {
        return nameDe;
    }

    public void setNameDe(String nameDe) {
        this.nameDe = nameDe;
    }

    public String getNameEs() {
        return nameEs;
    }

    public void setNameEs(String nameEs) {
        this.nameEs = nameEs;
    }

    public String getDicoKey() {
        return dicoKey;
    }

    public void setDicoKey(String dicoKey) {
        this.dicoKey = dicoKey;
    }

    public Double getTvaRate() {
        return tvaRate;
    }

    public void setTvaRate(Double tvaRate) {
        this.tvaRate = tvaRate;
    }

    public String getTvaMask() {
        return tvaMask;
    }

    public void setTvaMask(String tvaMask) {
        this.tvaMask = tvaMask;
    }

    // Also hidden from JAXB XML output, matching the Jackson exclusion on the field.
    @XmlTransient
    public Collection<Maptypes> getMaptypesCollection() {
        return maptypesCollection;
    }

    public void setMaptypesCollection(Collection<Maptypes> maptypesCollection) {
        this.maptypesCollection = maptypesCollection;
    }

    @Override
    public int hashCode() {
        // The hash is id's hash, or 0 for an instance with no id, so all id-less countries share
        // one bucket.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof SsoCountries)) {
            return false;
        }
        SsoCountries other = (SsoCountries) object;
        // The first clause handles a null id on this side and the second a set id; two instances
        // whose ids are both null pass both clauses and compare equal.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.maps.entities.SsoCountries[ id=" + id + " ]";
    }
    
}
