/*
 * JPA entity for the folders table, held in the Hibernate second-level cache with read-write
 * concurrency, with a name, owner, status, alias, optional community and many-to-many links to
 * trails and POIs. The nested marker interfaces form a chain of Jackson views, so a response
 * written with a wider view also includes every field of the narrower views it extends. The trail
 * and POI getters pass their lists through DeletedFilter, and the count getters fall back to the
 * size of those lists unless a transient count has been set. getStatus rewrites any unrecognised
 * status to private before returning it.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.fenvelin.libs.sityapi.Identifiable;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.belveria.apiclient.resources.DeletedFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@JsonIgnoreProperties(ignoreUnknown=true)
@Entity
@Table(name = "folders")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Folders.findAll", query = "SELECT f FROM Folders f"),
    @NamedQuery(name = "Folders.findById", query = "SELECT f FROM Folders f WHERE f.id = :id"),
    @NamedQuery(name = "Folders.findByName", query = "SELECT f FROM Folders f WHERE f.name = :name")})
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class Folders implements Serializable, Identifiable {
    // Known values for the alias column; setAlias stores any string without checking it against
    // these.
    public static final String ALIAS_FAVORITES = "favorites";
    public static final String ALIAS_PUBLIC_FAVORITES = "public_favorites";
    public static final String ALIAS_COMMUNITY_FOLDER = "community_folder";
    // These are the only three status values isStatusValid accepts, and the comparison is exact
    // and case-sensitive.
    public static final String STATUS_PRIVATE = "private";
    public static final String STATUS_PUBLIC = "public";
    public static final String STATUS_COMMUNITY = "community";
    
    private static final long serialVersionUID = 1L;
    
    // A field tagged with one view shows up in every view that extends it: name, tagged
    // BasicLimited, is also written under Limited, LimitedWithCount and Extended.
    public static interface Minimum {}
    public static interface BasicLimited {};
    // Extending Communities.Minimum makes the nested community serialize with the fields
    // Communities tags with its Minimum view.
    public static interface Limited extends BasicLimited, Communities.Minimum {};
    public static interface LimitedWithCount extends Limited {};
    // Extended pulls in Trails.BasicLimited and Pois.BasicLimited so that items inside the trail
    // and POI collections are written with their own basic fields.
    public static interface Extended extends LimitedWithCount, Trails.BasicLimited, Pois.BasicLimited {};
    
    // Values come from the custom Hibernate generator class named below, configured with the
    // database sequence seq_folders.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "UseIdOrGenerateGenerator")
    @GenericGenerator(name = "UseIdOrGenerateGenerator",
        parameters = { @Parameter(name = "sequence", value = "seq_folders") },
        strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator"
    )    
    private Integer id;
    // Folders is the owning side of this link, stored in folders_trails; JPA loads ManyToMany
    // associations lazily by default.
    @JsonView(Extended.class)
    @JoinTable(name = "folders_trails",
            joinColumns =
            @JoinColumn(name = "id_folder", referencedColumnName = "id") ,
            inverseJoinColumns =
            @JoinColumn(name = "id_trail", referencedColumnName = "id"))
    @ManyToMany
    private Collection<Trails> trailsCollection;
    @JsonView(Extended.class)
    @JoinTable(name = "folders_pois",
            joinColumns =
            @JoinColumn(name = "id_folder", referencedColumnName = "id") ,
            inverseJoinColumns =
            @JoinColumn(name = "id_poi", referencedColumnName = "id"))
    @ManyToMany
    private Collection<Pois> poisCollection;
    @JsonView(BasicLimited.class)
    @Column(name = "name")
    private String name;
    @JoinColumn(name = "user_id", referencedColumnName = "user_id")
    @ManyToOne
    @JsonView(Limited.class)
    private STUsers userId;
    
    // Neither count is persisted; null means the count getter computes the value from the filtered
    // collection.
    @Transient
    private Integer trailsCount = null;
    @Transient
    private Integer poisCount = null;
    @JsonView(Limited.class)
    @Column(name = "status")
    private String status;
    // FetchMode.SELECT loads the community with its own query instead of a join.
    @JsonView(Limited.class)
    @JoinColumn(name = "id_community", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    private Communities idCommunity;
    @Column(name = "alias")
    private String alias;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    

    public Communities getIdCommunity() {
        return idCommunity;
    }

    public void setIdCommunity(Communities idCommunity) {
        this.idCommunity = idCommunity;
    }

    public Folders() {
    }

    public Folders(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
    // The slug is computed from name on each call and never stored; it is shown in the Limited
    // view.
    @JsonView(Limited.class)
	public String getNameSlug() {
		return StringUtils.makeSlug(name);
	}
    public void setName(String name) {
        this.name = name;
    }

    
    @XmlTransient
    public Collection<Trails> getTrailsCollection() {
        if (trailsCollection == null) {
            trailsCollection = new ArrayList<Trails>();
        } else {
            new ArrayList<Trails>(trailsCollection);
        }
        // The filtered result is returned without replacing the field, so the association itself
        // keeps deleted items. This getter never returns null.
        return DeletedFilter.filterDeletedItems(trailsCollection);
    }

    // Stores the collection as given; filtering only happens on read.
    public void setTrailsCollection(Collection<Trails> trailsCollection) {
        this.trailsCollection = trailsCollection;
    }

    
    @XmlTransient
    public Collection<Pois> getPoisCollection() {
        if (poisCollection == null) {
            poisCollection = new ArrayList<Pois>();
        } else {
            new ArrayList<Pois>(poisCollection);
        }
        // Same as for trails: the filtered collection is returned without replacing the field, and
        // an empty list stands in for null.
        return DeletedFilter.filterDeletedItems(poisCollection);
    }

    public void setPoisCollection(Collection<Pois> poisCollection) {
        this.poisCollection = poisCollection;
    }
    
        public STUsers getUserId() {
        return userId;
    }

    public void setUserId(STUsers userId) {
        this.userId = userId;
    }

    @Override
    public int hashCode() {
        // The hash comes from id only and is 0 for a null id.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Folders)) {
            return false;
        }
        Folders other = (Folders) object;
        // Two folders are equal when their ids are equal, and also when both ids are null.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.Folders[ id=" + id + " ]";
    }

    // An explicit count wins even if it disagrees with the list: after setTrailsCount(12) this
    // returns 12 when the list holds 3, and after setTrailsCount(null) it returns the size of the
    // filtered list again.
    @JsonView(LimitedWithCount.class)
    public Integer getTrailsCount() {
        if (trailsCount != null) {
            return trailsCount;
        }
        return getTrailsCollection().size();
    }
    
    @JsonView(LimitedWithCount.class)
    public Integer getPoisCount() {
        if (poisCount != null) {
            return poisCount;
        }
        return getPoisCollection().size();
    }

    public void setTrailsCount(Integer trailsCount) {
        this.trailsCount = trailsCount;
    }

    public void setPoisCount(Integer poisCount) {
        this.poisCount = poisCount;
    }

    // A getter with a side effect: a null or unknown value such as "shared" is replaced by
    // "private" in the field itself, so on a managed entity the rewritten value is flushed like
    // any other change.
    public String getStatus() {
        if (!isStatusValid()) {
            status = STATUS_PRIVATE;
        }
        return status;
    }
    
    // JsonIgnore keeps this check from being serialized as a statusValid property.
    @JsonIgnore
    public boolean isStatusValid() {
        return Folders.isStatusValid(status);
    }
    
    // Null returns false, and "Public" also returns false because the match is case-sensitive.
    public static boolean isStatusValid(String status) {
        if (status == null)
            return false;
        return status.equals(STATUS_PRIVATE) || status.equals(STATUS_PUBLIC) || status.equals(STATUS_COMMUNITY);
    }
    
    // Depends only on the community link, not on status: a folder with status community but no
    // community returns false.
    @JsonIgnore
    public boolean isCommunityFolder() {
        return this.getIdCommunity() != null;
    }
}
