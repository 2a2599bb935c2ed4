/*
 * Holds one user's progress on a badge, with a status string, identified by a UsersBadgesPK. It
 * carries no @Entity, so nothing here maps it to a table. The key and the owning user are both
 * hidden from JSON. Equality and hashing depend only on the key.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
public class UsersBadges implements Serializable {
    /**
     * Named status values; the field is a free String, so nothing here limits it to these two.
     */
    public static final String STATUS_PRIVATE = "private";
    public static final String STATUS_HIDDEN = "hidden";

    private static final long serialVersionUID = 1L;

    @JsonIgnore
    protected UsersBadgesPK usersBadgesPK;

    @Basic(optional = false)
    private Integer progress;
    /**
     * Link to the owning user, excluded from JSON.
     */
    @JsonIgnore
    private STUsers userId;

    private String status;

    public UsersBadges() {
    }

    public UsersBadges(UsersBadgesPK usersBadgesPK) {
        this.usersBadgesPK = usersBadgesPK;
    }

    public UsersBadgesPK getUsersBadgesPK() {
        return usersBadgesPK;
    }

    public void setUsersBadgesPK(UsersBadgesPK usersBadgesPK) {
        this.usersBadgesPK = usersBadgesPK;
    }


    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public String setStatus() {
        return status;
    }

    public void SetStatus(String status) {
        this.status = status;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Delegates to the key's hash, or 0 without a key.
        hash += (usersBadgesPK != null ? usersBadgesPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof UsersBadges)) {
            return false;
        }
        UsersBadges other = (UsersBadges) object;
        // Both keys null gives true. This key null with the other set gives false. Otherwise the
        // result is this key's equals applied to the other key.
        return (this.usersBadgesPK != null || other.usersBadgesPK == null) && (this.usersBadgesPK == null || this.usersBadgesPK.equals(other.usersBadgesPK));
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.UsersBadges[ usersBadgesPK =" + usersBadgesPK + " ]";
    }
    
}
