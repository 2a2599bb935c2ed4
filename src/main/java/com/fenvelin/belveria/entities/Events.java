/*
 * Maps one row of the events table to a JPA entity linking a creator and an owner user, a
 * category, four administrative areas and two child collections. The criteria values and the
 * participant rows are owned through cascades, so persisting, merging or removing an event does
 * the same to them. The user and area links are hidden from JSON, while the category and the
 * criteria values are serialized. The id and equality follow the same generator and id-only rules
 * as the other entities here.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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
 * An event (outing, race) created by a user or a community, with its criteria values and its
 * participants.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "events")
@XmlRootElement
@NamedQueries({
    // findById binds :id; neither query fetches the lazy collections, which load on first access.
    @NamedQuery(name = "Events.findAll", query = "SELECT x FROM Events x"),
    @NamedQuery(name = "Events.findById", query = "SELECT x FROM Events x WHERE x.id = :id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Events implements Serializable {
    private static final long serialVersionUID = 1L;
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "UseIdOrGenerateGenerator")
    @GenericGenerator(name = "UseIdOrGenerateGenerator",
        parameters = { @Parameter(name = "sequence", value = "seq_events") },
        strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator"
    )
    private Integer id;
    // Creator and owner both join to the user_id column of STUsers and may name the same user or
    // different ones; as JPA many-to-one links they load eagerly by default, and @JsonIgnore keeps
    // them out of JSON.
    @JoinColumn(name = "id_user_creator", referencedColumnName = "user_id")
    @ManyToOne
    @JsonIgnore
    private STUsers idUserCreator;
    @JoinColumn(name = "id_user_owner", referencedColumnName = "user_id")
    @ManyToOne
    @JsonIgnore
    private STUsers idUserOwner;
    // The category has no @JsonIgnore, so a serialized event embeds the Categories object with
    // whatever that class itself exposes.
    @JoinColumn(name = "id_category", referencedColumnName = "id")
    @ManyToOne
    private Categories idCategory;
    // The four area links, from admin1 down to locality, are independent foreign keys; nothing in
    // this class keeps them consistent with one another.
    @JoinColumn(name = "admin1", referencedColumnName = "id")
    @ManyToOne
    @JsonIgnore
    private AdminAreas1 admin1;
    @JoinColumn(name = "admin2", referencedColumnName = "id")
    @ManyToOne
    @JsonIgnore
    private AdminAreas2 admin2;
    @JoinColumn(name = "commune", referencedColumnName = "id")
    @ManyToOne
    @JsonIgnore
    private Communes commune;
    @JoinColumn(name = "locality", referencedColumnName = "id")
    @ManyToOne
    @JsonIgnore
    private Localities locality;
    // Owned by EventsCriteria.idEvent, so a row is linked only when its idEvent is set to this
    // event; CascadeType.ALL saves and deletes those rows with the event. Unlike the participants,
    // this collection is written to JSON, and serializing it triggers the lazy load.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "idEvent", fetch = FetchType.LAZY)
    private Collection<EventsCriteria> eventsCriteriaCollection;
    // Participant rows are linked through UsersEvents.events and cascade like the criteria values,
    // but they stay out of JSON.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "events", fetch = FetchType.LAZY)
    @JsonIgnore
    private Collection<UsersEvents> usersEventsCollection;

    public Events() {
    }

    public Events(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public STUsers getIdUserCreator() {
        return idUserCreator;
    }

    public void setIdUserCreator(STUsers idUserCreator) {
        this.idUserCreator = idUserCreator;
    }

    public STUsers getIdUserOwner() {
        return idUserOwner;
    }

    public void setIdUserOwner(STUsers idUserOwner) {
        this.idUserOwner = idUserOwner;
    }

    public Categories getIdCategory() {
        return idCategory;
    }

    public void setIdCategory(Categories idCategory) {
        this.idCategory = idCategory;
    }

    public AdminAreas1 getAdmin1() {
        return admin1;
    }

    public void setAdmin1(AdminAreas1 admin1) {
        this.admin1 = admin1;
    }

    public AdminAreas2 getAdmin2() {
        return admin2;
    }

    public void setAdmin2(AdminAreas2 admin2) {
        this.admin2 = admin2;
    }

    public Communes getCommune() {
        return commune;
    }

    public void setCommune(Communes commune) {
        this.commune = commune;
    }

    public Localities getLocality() {
        return locality;
    }

    public void setLocality(Localities locality) {
        this.locality = locality;
    }

    // Hidden from JAXB only; Jackson still writes this collection because the field carries no
    // @JsonIgnore.
    @XmlTransient
    public Collection<EventsCriteria> getEventsCriteriaCollection() {
        return eventsCriteriaCollection;
    }

    public void setEventsCriteriaCollection(Collection<EventsCriteria> eventsCriteriaCollection) {
        this.eventsCriteriaCollection = eventsCriteriaCollection;
    }

    @XmlTransient
    public Collection<UsersEvents> getUsersEventsCollection() {
        return usersEventsCollection;
    }

    public void setUsersEventsCollection(Collection<UsersEvents> usersEventsCollection) {
        this.usersEventsCollection = usersEventsCollection;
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
        if (!(object instanceof Events)) {
            return false;
        }
        Events other = (Events) object;
        // Equal when the ids are equal or both null, ignoring every link and collection.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.Events[ id=" + id + " ]";
    }
}
