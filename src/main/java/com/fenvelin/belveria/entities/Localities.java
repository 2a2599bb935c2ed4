/*
 * Maps a row of the localities table, a name with a postal code. It is the inverse side of four
 * one-to-many links from the Communities, Events, Pois and Trails entities, each mapped by their
 * locality field. Instances are identified by an Integer id, which alone drives equals and
 * hashCode, and are held in Hibernate's second-level cache. toAdminArea builds an AdminAreas
 * object from a locality, negating its id unless the id is the UNKNOWN sentinel.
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

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries({
    @NamedQuery(name = "Localities.findAll", query = "SELECT l FROM Localities l"),
    @NamedQuery(name = "Localities.findById", query = "SELECT l FROM Localities l WHERE l.id = :id"),
    @NamedQuery(name = "Localities.findByName", query = "SELECT l FROM Localities l WHERE l.name = :name"),
    @NamedQuery(name = "Localities.findByPostalCode", query = "SELECT l FROM Localities l WHERE l.postalCode = :postalCode")})
@Table(name = "localities")
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class Localities implements Serializable {
    // toAdminArea keeps this sentinel id as it is instead of negating it.
    public static final int UNKNOWN = -1;
	private static final long serialVersionUID = 1L;
	// The id comes from the custom generator class named here, which receives the seq_localities
	// sequence as its parameter.
	@Basic(optional = false)
    @Column(name = "id")
    @GeneratedValue(generator = "UseIdOrGenerateGenerator", strategy = GenerationType.SEQUENCE)
    @GenericGenerator(name = "UseIdOrGenerateGenerator", strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator", parameters = {
            @Parameter(name = "sequence", value = "seq_localities")
            })
    @Id
    private Integer id;
    @Column(name = "name")
    private String name;
    
    @Column(name = "postal_code")
    private String postalCode;
    
    // These collections are the inverse side (mappedBy). Adding or removing elements here does not
    // by itself change the locality column in the database; the owning entity must be updated. All
    // four are excluded from JSON output.
    @OneToMany(mappedBy = "locality")
    @JsonIgnore
    private Collection<Communities> communitiesCollection;
    
    @OneToMany(mappedBy = "locality")
    @JsonIgnore
    private Collection<Events> eventsCollection;
    
    @OneToMany(mappedBy = "locality")
    @JsonIgnore
    private Collection<Pois> poisCollection;
    
    @OneToMany(mappedBy = "locality")
    @JsonIgnore
    private Collection<Trails> trailsCollection;

    public Localities() {
    }

    public Localities(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    // The lang argument is ignored, and the single stored name is returned for every language.
    public String getName(String lang) {
        return getName();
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

    @XmlTransient
    @JsonIgnore
    public Collection<Communities> getCommunitiesCollection() {
        return communitiesCollection;
    }

    public void setCommunitiesCollection(Collection<Communities> communitiesCollection) {
        this.communitiesCollection = communitiesCollection;
    }

    // Unlike getCommunitiesCollection, these getters carry only @XmlTransient, but the @JsonIgnore
    // on their fields still keeps them out of JSON.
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

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Localities)) {
            return false;
        }
        Localities other = (Localities) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.Localities[ id=" + id + " ]";
    }

	public AdminAreas toAdminArea() {
		// Convert the locality to an adminArea, with the id negated unless it is UNKNOWN
		Integer adminAreaId;
		// The comparison unboxes id, so id must be non-null here. Example: id 42 gives admin area
		// id -42, while id -1 (UNKNOWN) stays -1 instead of becoming 1.
		if(this.id == UNKNOWN) adminAreaId = this.id;
		else adminAreaId = -this.id;
		AdminAreas a2 = new AdminAreas(adminAreaId);
		// The admin level is fixed at 4 and the locality name is passed to setNameAll. The postal
		// code and the related collections are not carried over.
		a2.setAdminLevel(4);
		a2.setNameAll(this.name);
		return a2;
	}
    
}
