/*
 * Composite primary key for preference rows, pairing a user id with a preference key string.
 * Equality and hashing compare both parts, so the persistence provider and hash collections treat
 * two rows with the same pair as one.
 */
package com.fenvelin.belveria.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class UsersPreferencesPK implements Serializable {
    /**
     * A primitive int, so an unset id holds 0 rather than null.
     */
    @Basic(optional = false)
    @Column(name = "user_id")
    private int userId;
    @Basic(optional = false)
    @Column(name = "pref_key")
    private String prefKey;

    public UsersPreferencesPK() {
    }

    public UsersPreferencesPK(int userId, String prefKey) {
        this.userId = userId;
        this.prefKey = prefKey;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getPrefKey() {
        return prefKey;
    }

    public void setPrefKey(String prefKey) {
        this.prefKey = prefKey;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the id plus the key string's hash, wrapping on int overflow; for userId 3
        // and prefKey "a" it is 3 + 97 = 100.
        hash += (int) userId;
        hash += (prefKey != null ? prefKey.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof UsersPreferencesPK)) {
            return false;
        }
        UsersPreferencesPK other = (UsersPreferencesPK) object;
        if (this.userId != other.userId) {
            return false;
        }
        // A null prefKey matches only another null prefKey.
        if ((this.prefKey == null && other.prefKey != null) || (this.prefKey != null && !this.prefKey.equals(other.prefKey))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.belveria.entities.UsersPreferencesPK[ userId=" + userId + ", prefKey=" + prefKey + " ]";
    }
    
}
