/*
 * Maps rows of the countries table to a cached JPA entity holding a two-letter code and six
 * per-language names, and converts itself into an AdminAreas at country level. The conversion
 * copies every name and the code and derives the area id from the country id. Identity in equals
 * and hashCode rests on the id alone.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * Old flat country table, kept for the records that still point at it. It converts to an
 * AdminAreas of the country level through toAdminArea().
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "countries")
@XmlRootElement
@NamedQueries({
    // Two named JPQL queries: all countries, and one by id.
    @NamedQuery(name = "Countries.findAll", query = "SELECT x FROM Countries x"),
    @NamedQuery(name = "Countries.findById", query = "SELECT x FROM Countries x WHERE x.id = :id")})
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class Countries implements Serializable {
    private static final long serialVersionUID = 1L;

    // Marker id -1. toAdminArea keeps it as it is instead of negating it, so an unknown country
    // maps to an area whose id is also -1.
    public static final int UNKNOWN = -1;

    // The id is produced by the custom generator class named here, which is given the
    // seq_countries sequence as a parameter.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "UseIdOrGenerateGenerator")
    @GenericGenerator(name = "UseIdOrGenerateGenerator",
        parameters = { @Parameter(name = "sequence", value = "seq_countries") },
        strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator"
    )
    private Integer id;
    // Two-letter code, copied unchanged into the area by toAdminArea.
    @Column(name = "iso_2")
    private String iso2;
    // Names per language; none of them takes part in equals or hashCode.
    @Column(name = "name_fr")
    private String nameFr;
    @Column(name = "name_en")
    private String nameEn;
    @Column(name = "name_nl")
    private String nameNl;
    @Column(name = "name_de")
    private String nameDe;
    @Column(name = "name_es")
    private String nameEs;
    @Column(name = "name_it")
    private String nameIt;

    public Countries() {
    }

    // Builds a reference that holds only the id, which is enough for equals, hashCode and
    // toAdminArea's id.
    public Countries(Integer id) {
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

    public String getNameFr() {
        return nameFr;
    }

    public void setNameFr(String nameFr) {
        this.nameFr = nameFr;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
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

    public String getNameIt() {
        return nameIt;
    }

    public void setNameIt(String nameIt) {
        this.nameIt = nameIt;
    }

    // Negates the id so that it cannot clash with real AdminAreas ids, as the other old areas do;
    // UNKNOWN (-1) is kept. A null id throws NullPointerException.
    public AdminAreas toAdminArea() {
        // For id 42 the area id is -42. For id -1, UNKNOWN, the same value is passed, giving -1.
        // Any other negative id, say -5, becomes 5.
        AdminAreas area = new AdminAreas(id.intValue()==UNKNOWN ? id : -id);
        // Only the level, the six names and the code are filled in; every other AdminAreas field
        // keeps what its constructor gives it.
        area.setAdminLevel(AdminAreas.ADMIN_LEVEL_COUNTRY);
        area.setNameFr(nameFr);
        area.setNameEn(nameEn);
        area.setNameNl(nameNl);
        area.setNameDe(nameDe);
        area.setNameEs(nameEs);
        area.setNameIt(nameIt);
        area.setIso2(iso2);
        return area;
    }

    // Hash of the id, or 0 for a null id, which is consistent with equals below.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Countries)) {
            return false;
        }
        Countries other = (Countries) object;
        // Null ids on both sides count as equal, and a country with an id never equals one
        // without.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    // Gives only a class label and the id.
    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.Countries[ id=" + id + " ]";
    }
}
