/*
 * Holds a badge reference for JSON and Java serialization, and its identity rests only on the id:
 * hashCode is the id's hash or 0, and equals compares ids alone.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Not an entity: a badge a user can earn, identified by its id; a user's progress on it is
 * carried by UsersBadges.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Badges implements Serializable {
    /**
     * Version tag for Java serialization; changing it makes instances serialized earlier
     * unreadable.
     */
    private static final long serialVersionUID = 1L;
    private Integer id;

    public Badges() {
    }

    /**
     * Builds a reference that holds only the id, which is all that equals, hashCode and toString
     * use.
     */
    public Badges(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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
        if (!(object instanceof Badges)) {
            return false;
        }
        Badges other = (Badges) object;
        // Two badges with null ids count as equal. A subclass instance passes the instanceof test
        // and can equal a plain Badges.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.Badges[ id=" + id + " ]";
    }
}
