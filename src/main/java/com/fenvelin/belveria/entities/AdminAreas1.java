/*
 * Maps the admin_areas1 table to a single-name area entity, with inverse one-to-many links from
 * communities, events, points of interest and trails whose admin1 field points here. Those
 * collections are kept out of JSON and XML. toAdminArea turns an instance into a level-1
 * AdminAreas with a sign-flipped id and its one name copied to every language. Equality and
 * hashing use the id only.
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

@Entity
@Table(name = "admin_areas1")
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@JsonIgnoreProperties(ignoreUnknown = true)
@NamedQueries({
    @NamedQuery(name = "AdminAreas1.findAll", query = "SELECT a FROM AdminAreas1 a")
    , @NamedQuery(name = "AdminAreas1.findById", query = "SELECT a FROM AdminAreas1 a WHERE a.id = :id")
    , @NamedQuery(name = "AdminAreas1.findByName", query = "SELECT a FROM AdminAreas1 a WHERE a.name = :name")})
public class AdminAreas1 implements Serializable {

	// Placeholder id; toAdminArea keeps it as is instead of negating it.
	public static final int UNKNOWN = -1;

	private static final long serialVersionUID = 1L;
	@Basic(optional = false)
	@Id@Column(name = "id")
	@GenericGenerator(name = "UseIdOrGenerateGenerator",
		strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator",
		parameters = @Parameter(name = "sequence", value = "seq_admin_areas1")
	)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator="UseIdOrGenerateGenerator")
	private Integer id;
	@Column(name = "name")
	private String name;
	// The owning side is the admin1 field of each related entity, so changes to these collections
	// alone are not written by JPA.
	@JsonIgnore
	@OneToMany(mappedBy = "admin1")
	private Collection<Communities> communitiesCollection;
	@JsonIgnore
	@OneToMany(mappedBy = "admin1")
	private Collection<Events> eventsCollection;
	@JsonIgnore
	@OneToMany(mappedBy = "admin1")
	private Collection<Pois> poisCollection;
	@JsonIgnore
	@OneToMany(mappedBy = "admin1")
	private Collection<Trails> trailsCollection;

	public AdminAreas1() {
	}

	public AdminAreas1(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	// The locale is ignored because only one name is stored; this matches the getName(locale)
	// signature of AdminAreas.
	public String getName(String locale) {
		return getName();
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// The field is already marked JsonIgnore, and Jackson merges field and getter annotations, so
	// each collection stays out of JSON either way.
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

	@Override
	public int hashCode() {
		// Gives 0 for a null id, in line with equals, which treats two null ids as equal.
		int hash = 0;
		hash += (id != null ? id.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof AdminAreas1)) {
			return false;
		}
		AdminAreas1 other = (AdminAreas1) object;
		return (this.id != null || other.id == null) && (this.id == null || this.id.equals(other.id));
	}

	@Override
	public String toString() {
		return "com.fenvelin.sitytrail.trails.entities.AdminAreas1[ id=" + id + " ]";
	}

	public AdminAreas toAdminArea() {
		// Negates the id unless it equals UNKNOWN, so 42 becomes -42 while -1 stays -1. A null id
		// throws NullPointerException at intValue.
		AdminAreas area = new AdminAreas(id.intValue()==UNKNOWN ? id : -id);
		area.setAdminLevel(AdminAreas.ADMIN_LEVEL_ADMIN1);
		// The single name fills the native and all language fields, so getName on the result
		// returns it for any locale.
		area.setNameAll(name);
		return area;
	}
}
