/*
 * Maps the communes table as a JPA entity holding a name and a postal code. Communities, events,
 * pois and trails link to it through inverse one-to-many collections that are hidden from JSON.
 * Equality and hashing depend only on id. toAdminArea converts a commune into an AdminAreas object
 * with a negated id, admin level 3 and its name.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * NONSTRICT_READ_WRITE allows updates but does not lock cache entries, so another session can
 * briefly read a stale commune after a change.
 */
@Entity
@Table(name = "communes")
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@NamedQueries({
        @NamedQuery(name = "Communes.findAll", query = "SELECT c FROM Communes c"),
        @NamedQuery(name = "Communes.findById", query = "SELECT c FROM Communes c WHERE c.id = :id"),
        @NamedQuery(name = "Communes.findByName", query = "SELECT c FROM Communes c WHERE c.name = :name"),
        @NamedQuery(name = "Communes.findByPostalCode", query = "SELECT c FROM Communes c WHERE c.postalCode = :postalCode")})
@JsonIgnoreProperties(ignoreUnknown = true)
public class Communes implements Serializable {
    // The only id that toAdminArea keeps unchanged instead of negating.
    public static final int UNKNOWN = -1;
    private static final long serialVersionUID = 1L;
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "UseIdOrGenerateGenerator")
    @GenericGenerator(
            name = "UseIdOrGenerateGenerator",
            strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator",
            parameters = {@Parameter(name = "sequence", value = "seq_communes")})
    private Integer id;
    @Column(name = "name")
    private String name;
    @Column(name = "postal_code")
    private String postalCode;
    // All four collections are inverse sides mapped by the commune field of the other entity. The
    // foreign key is written only from that side.
    @OneToMany(mappedBy = "commune")
    @JsonIgnore
    private Collection<Communities> communitiesCollection;
    @OneToMany(mappedBy = "commune")
    @JsonIgnore
    private Collection<Events> eventsCollection;
    @OneToMany(mappedBy = "commune")
    @JsonIgnore
    private Collection<Pois> poisCollection;
    @OneToMany(mappedBy = "commune")
    @JsonIgnore
    private Collection<Trails> trailsCollection;

    public Communes() {
    }

    public Communes(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    // String.toUpperCase() uses the JVM default locale, so the result can differ between servers
    // with different default locales. A null name gives null.
    public String getNameMaj(String language) {
        if(name != null) {
            return name.toUpperCase();
        } else return null;
    }

    public String getNameMaj() {
        if(name != null) {
            return name.toUpperCase();
        } else return null;
    }

    public String getName(String language) {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    @JsonIgnore
    @XmlTransient
    public Collection<Communities> getCommunitiesCollection() {
        return communitiesCollection;
    }

    public void setCommunitiesCollection(Collection<Communities> communitiesCollection) {
        this.communitiesCollection = communitiesCollection;
    }

    @XmlTransient
    public Collection<Events> getEventsCollection() {
        return eventsCollection;
    }

    public void setEventsCollection(Collection<Events> eventsCollection) {
        this.eventsCollection = eventsCollection;
    }

    @XmlTransient
    public Collection<Pois> getPoisCollection() {
        return poisCollection;
    }

    public void setPoisCollection(Collection<Pois> poisCollection) {
        this.poisCollection = poisCollection;
    }

    @XmlTransient
    public Collection<Trails> getTrailsCollection() {
        return trailsCollection;
    }

    public void setTrailsCollection(Collection<Trails> trailsCollection) {
        this.trailsCollection = trailsCollection;
    }

    // Uses only the id, so a commune with id 42 hashes to 42 and one with a null id to 0. It stays
    // consistent with equals, which also compares ids alone.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Communes)) {
            return false;
        }
        Communes other = (Communes) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.Communes[ id=" + id + " ]";
    }

    // Builds a new, unpersisted AdminAreas object with admin level 3 and the commune name set
    // through setNameAll.
    public AdminAreas toAdminArea() {
        // The id is negated unless it equals UNKNOWN. Id 42 becomes -42, while -1 stays -1 instead
        // of turning into 1. The comparison unboxes id.
        Integer communeIdNegativated = id == UNKNOWN ? id : -1 * id;
        AdminAreas adminA = new AdminAreas(communeIdNegativated);
        adminA.setAdminLevel(3);
        adminA.setNameAll(name);
        return adminA;
    }
}
