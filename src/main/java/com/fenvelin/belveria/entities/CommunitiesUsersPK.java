/*
 * Embeddable composite key of communities_users, pairing user_id and id_community. Both parts are
 * primitive ints, so an unset part reads as 0, never null. equals compares both parts, and
 * hashCode adds them.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
@Embeddable
public class CommunitiesUsersPK  implements Serializable {
    @Basic(optional = false)
    @Column(name = "user_id")
    private int userId;
    @Basic(optional = false)
    @Column(name = "id_community")
    private int idCommunity;

    public CommunitiesUsersPK() {
    }

    public CommunitiesUsersPK(int userId, int idCommunity) {
        this.userId = userId;
        this.idCommunity = idCommunity;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getIdCommunity() {
        return idCommunity;
    }

    public void setIdCommunity(int idCommunity) {
        this.idCommunity = idCommunity;
    }

    /**
     * A sum, so swapped pairs collide: (3, 5) and (5, 3) both hash to 8 but equals still tells
     * them apart. A sum past Integer.MAX_VALUE wraps around.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (int) userId;
        hash += (int) idCommunity;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof CommunitiesUsersPK)) {
            return false;
        }
        CommunitiesUsersPK other = (CommunitiesUsersPK) object;
        if (this.userId != other.userId) {
            return false;
        }
        if (this.idCommunity != other.idCommunity) {
            return false;
        }
        return true;
    }

    /**
     * Lists the class name and both field values by reflection, so fields added later show up
     * automatically.
     */
    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }   
}
