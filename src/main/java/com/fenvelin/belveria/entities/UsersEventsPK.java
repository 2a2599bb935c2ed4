/*
 * Composite key of users_events, made of an event id and a user id that both map to required
 * columns; equality compares the two ints and the hash adds them.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@JsonIgnoreProperties(ignoreUnknown = true)
@Embeddable
public class UsersEventsPK implements Serializable {
    /**
     * Primitive ints, so a key made with the no-arg constructor holds 0 and 0 until it is set.
     */
    @Basic(optional = false)
    @Column(name = "id_event")
    private int idEvent;
    @Basic(optional = false)
    @Column(name = "user_id")
    private int userId;

    public UsersEventsPK() {
    }

    public UsersEventsPK(int idEvent, int userId) {
        this.idEvent = idEvent;
        this.userId = userId;
    }

    public int getIdEvent() {
        return idEvent;
    }

    public void setIdEvent(int idEvent) {
        this.idEvent = idEvent;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the sum of both parts, so (3, 7) and (7, 3) both hash to 10 yet are not
        // equal, and a sum past Integer.MAX_VALUE wraps around.
        hash += (int) idEvent;
        hash += (int) userId;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof UsersEventsPK)) {
            return false;
        }
        UsersEventsPK other = (UsersEventsPK) object;
        // Both parts must match, and a differing idEvent returns before userId is checked.
        if (this.idEvent != other.idEvent) {
            return false;
        }
        if (this.userId != other.userId) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.UsersEventsPK[ idEvent=" + idEvent + ", userId=" + userId + " ]";
    }
    
}
