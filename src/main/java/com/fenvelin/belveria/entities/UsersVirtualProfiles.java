/*
 * Maps users_virtual_profiles, a table whose rows hold only a user id. Each row shares its primary
 * key with an STUsers row through a one-to-one link on the same user_id column. The userId field
 * is what gets written, and the users link is loaded from it, so creating a profile means setting
 * userId to an existing user's id. Identity rests on userId alone.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "users_virtual_profiles")
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@NamedQueries({
    @NamedQuery(name = "UsersVirtualProfiles.findAll", query = "SELECT u FROM UsersVirtualProfiles u")
    , @NamedQuery(name = "UsersVirtualProfiles.findByUserId", query = "SELECT u FROM UsersVirtualProfiles u WHERE u.userId = :userId")})
public class UsersVirtualProfiles implements Serializable {
    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "user_id")
    private Integer userId;
    // Not insertable or updatable because user_id is written through the userId field; assigning a
    // different STUsers here does not move the row to that user. optional=false declares that
    // every profile has a matching user.
    @JoinColumn(name = "user_id", referencedColumnName = "user_id", insertable = false, updatable = false)
    @OneToOne(optional = false)
    private STUsers users;

    public UsersVirtualProfiles() {
    }

    public UsersVirtualProfiles(Integer userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public STUsers getUsers() {
        return users;
    }

    public void setUsers(STUsers users) {
        this.users = users;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // A null id hashes to 0; otherwise the hash equals the Integer's own hash, which is its
        // value.
        hash += (userId != null ? userId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof UsersVirtualProfiles)) {
            return false;
        }
        UsersVirtualProfiles other = (UsersVirtualProfiles) object;
        if ((this.userId == null && other.userId != null) || (this.userId != null && !this.userId.equals(other.userId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.UsersVirtualProfiles[ userId=" + userId + " ]";
    }
    
}
