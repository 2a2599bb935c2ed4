/*
 * JPA entity for one row of abo_subscriptions, keyed by a caller-assigned integer id and carrying
 * a reference string plus French, English, Dutch and German names. It owns the many-to-many link
 * to MaptypesGroups through the maps_maptypesgroups_subscriptions join table, which MaptypesGroups
 * maps back with mappedBy, so the link is written from this side. equals and hashCode rest only on
 * the id, and Jackson leaves the link out of JSON and ignores unknown properties when reading.
 */
package com.fenvelin.maps.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "abo_subscriptions")
@XmlRootElement
@NamedQueries({
    // Callers bind :idSubscription or :subscriptionRef by name; findBySubscriptionRef can return
    // several rows because nothing here makes the reference unique.
    @NamedQuery(name = "AboSubscriptions.findAll", query = "SELECT a FROM AboSubscriptions a"),
    @NamedQuery(name = "AboSubscriptions.findByIdSubscription", query = "SELECT a FROM AboSubscriptions a WHERE a.idSubscription = :idSubscription"),
    @NamedQuery(name = "AboSubscriptions.findBySubscriptionRef", query = "SELECT a FROM AboSubscriptions a WHERE a.subscriptionRef = :subscriptionRef")
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class AboSubscriptions implements Serializable {

	private static final long serialVersionUID = 1L;
	// The key has no @GeneratedValue, so it must be set through the constructor or setter before
	// the entity is persisted.
	@Basic(optional = false)
    @Column(name = "id_subscription")
    @Id
    private Integer idSubscription;
    @Column(name = "subscription_ref")
    private String subscriptionRef;
    @Column(name = "name_fr")
    @Lob
    private String nameFr;
    @Column(name = "name_en")
    @Lob
    private String nameEn;
    @Column(name = "name_nl")
    @Lob
    private String nameNl;
    @Column(name = "name_de")
    @Lob
    private String nameDe;
    // Join table rows are built from this collection, with id_subscription for this entity and
    // maptypegroup_id for each group; changing only MaptypesGroups.aboSubscriptionsCollection
    // leaves the table untouched.
    @ManyToMany()
    @JoinTable(
        name = "maps_maptypesgroups_subscriptions",
        joinColumns = @JoinColumn(name = "id_subscription", referencedColumnName = "id_subscription"),
        inverseJoinColumns = @JoinColumn(name = "maptypegroup_id", referencedColumnName = "maptypegroup_id")
    )
    private Collection<MaptypesGroups> maptypesGroupsCollection;

    // No-argument constructor used by JPA, Jackson and JAXB to create the object before filling
    // its fields.
    public AboSubscriptions() {
    }

    public AboSubscriptions(Integer idSubscription) {
        this.idSubscription = idSubscription;
    }

    public Integer getIdSubscription() {
        return idSubscription;
    }

    public void setIdSubscription(Integer idSubscription) {
        this.idSubscription = idSubscription;
    }

    public String getSubscriptionRef() {
        return subscriptionRef;
    }

    public void setSubscriptionRef(String subscriptionRef) {
        this.subscriptionRef = subscriptionRef;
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

    // Uses only the id, matching equals; two unsaved instances with a null id both hash to 0, and
    // changing the id while the entity sits in a HashSet leaves it in the wrong bucket.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idSubscription != null ? idSubscription.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof AboSubscriptions)) {
            return false;
        }
        AboSubscriptions other = (AboSubscriptions) object;
        // Two instances with id 7 are equal even if their names differ; a null id equals only
        // another null id.
        if ((this.idSubscription == null && other.idSubscription != null) || (this.idSubscription != null && !this.idSubscription.equals(other.idSubscription))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.maps.entities.AboSubscriptions[ idSubscription=" + idSubscription + " ]";
    }

    // Hidden from JSON so serialization does not follow groups that point back through their own
    // subscription collection.
    @JsonIgnore
    public Collection<MaptypesGroups> getMaptypesGroupsCollection() {
        return maptypesGroupsCollection;
    }

    // Older accessor name for the same collection, hidden from XML and JSON; both setter names
    // below write the same field, so either changes the link.
    @Deprecated
    @XmlTransient
    @JsonIgnore
    public Collection<MaptypesGroups> getMapsMaptypesgroupsCollection() {
        return maptypesGroupsCollection;
    }

    @JsonIgnore
    public void setMaptypesGroupsCollection(Collection<MaptypesGroups> maptypesGroupsCollection) {
        this.maptypesGroupsCollection = maptypesGroupsCollection;
    }

    @Deprecated
    public void setMapsMaptypesgroupsCollection(Collection<MaptypesGroups> maptypesGroupsCollection) {
        this.maptypesGroupsCollection = maptypesGroupsCollection;
    }
}
