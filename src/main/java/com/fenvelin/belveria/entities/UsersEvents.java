/*
 * Records a user's link to an event as a row of users_events, with a status text and creation and
 * last-update timestamps. The row is keyed by an embedded UsersEventsPK of event id and user id.
 * The same two columns also back read-only many-to-one links to Events and STUsers. Which event
 * and user a row belongs to is therefore set through the key, and equality and hashing follow the
 * key too.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries({
    @NamedQuery(name = "UsersEvents.findAll", query = "SELECT u FROM UsersEvents u"),
    @NamedQuery(name = "UsersEvents.findByIdEvent", query = "SELECT u FROM UsersEvents u WHERE u.usersEventsPK.idEvent = :idEvent"),
    @NamedQuery(name = "UsersEvents.findByUserId", query = "SELECT u FROM UsersEvents u WHERE u.usersEventsPK.userId = :userId"),
    @NamedQuery(name = "UsersEvents.findByStatus", query = "SELECT u FROM UsersEvents u WHERE u.status = :status"),
    @NamedQuery(name = "UsersEvents.findByCreationDate", query = "SELECT u FROM UsersEvents u WHERE u.creationDate = :creationDate"),
    @NamedQuery(name = "UsersEvents.findByLastUpdateDate", query = "SELECT u FROM UsersEvents u WHERE u.lastUpdateDate = :lastUpdateDate")})
@Table(name = "users_events")
@XmlRootElement
public class UsersEvents implements Serializable {
    private static final long serialVersionUID = 1L;
    @Column(name = "creation_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;
    // insertable and updatable are false because id_event is already written from usersEventsPK,
    // so setEvents does not move the row to another event.
    @JoinColumn(name = "id_event", referencedColumnName = "id", insertable=false, updatable=false)
    @ManyToOne(optional = false)
    private Events events;
    @Column(name = "last_update_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdateDate;
    @Column(name = "status")
    private String status;
    // As with events, user_id is written only from the key, so setUsers alone does not change the
    // stored user.
    @JoinColumn(name = "user_id", referencedColumnName = "user_id", insertable=false, updatable=false)
    @ManyToOne(optional = false)
    private STUsers users;
    @EmbeddedId
    protected UsersEventsPK usersEventsPK;

    public UsersEvents() {
    }

    public UsersEvents(UsersEventsPK usersEventsPK) {
        this.usersEventsPK = usersEventsPK;
    }

    // UsersEvents(3, 7) gets a key with idEvent 3 and userId 7, and events and users stay null
    // until they are set or loaded.
    public UsersEvents(int idEvent, int userId) {
        this.usersEventsPK = new UsersEventsPK(idEvent, userId);
    }

    public UsersEventsPK getUsersEventsPK() {
        return usersEventsPK;
    }

    public void setUsersEventsPK(UsersEventsPK usersEventsPK) {
        this.usersEventsPK = usersEventsPK;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public STUsers getUsers() {
        return users;
    }

    public void setUsers(STUsers users) {
        this.users = users;
    }

    public Events getEvents() {
        return events;
    }

    public void setEvents(Events events) {
        this.events = events;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Delegates to the key's hash, and a null key gives 0.
        hash += (usersEventsPK != null ? usersEventsPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof UsersEvents)) {
            return false;
        }
        UsersEvents other = (UsersEvents) object;
        // Equal when the keys are equal by UsersEventsPK.equals, and a null key matches only
        // another null key.
        if ((this.usersEventsPK == null && other.usersEventsPK != null) || (this.usersEventsPK != null && !this.usersEventsPK.equals(other.usersEventsPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.UsersEvents[ usersEventsPK=" + usersEventsPK + " ]";
    }
    
}
