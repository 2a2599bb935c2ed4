/*
 * Maps one row of the users_preferences table: a value stored for a user under a preference key.
 * Each row is identified by the embedded UsersPreferencesPK, which pairs a user id with a key. The
 * user_id and pref_key columns are written only through that key, while the users and preferences
 * links read the same columns to load the related STUsers and Preferences rows. Identity, hashing
 * and toString all depend only on the key, so set the key before putting instances into hash-based
 * collections.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "users_preferences")
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@NamedQueries({
    // The findByUserId and findByPrefKey queries reach into the embedded key through the path
    // usersPreferencesPK, so their parameters bind against key fields, not against the join
    // relationships.
    @NamedQuery(name = "UsersPreferences.findAll", query = "SELECT u FROM UsersPreferences u")
    , @NamedQuery(name = "UsersPreferences.findByUserId", query = "SELECT u FROM UsersPreferences u WHERE u.usersPreferencesPK.userId = :userId")
    , @NamedQuery(name = "UsersPreferences.findByPrefKey", query = "SELECT u FROM UsersPreferences u WHERE u.usersPreferencesPK.prefKey = :prefKey")
    , @NamedQuery(name = "UsersPreferences.findByValue", query = "SELECT u FROM UsersPreferences u WHERE u.value = :value")})
public class UsersPreferences implements Serializable {
    private static final long serialVersionUID = 1L;
    @JsonIgnore
    @EmbeddedId
    protected UsersPreferencesPK usersPreferencesPK;
    @Column(name = "value")
    private String value;
    // Marked not insertable and not updatable because pref_key is already written through the
    // embedded key; setting this field alone never changes the stored key.
    @JoinColumn(name = "pref_key", referencedColumnName = "pref_key", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Preferences preferences;
    // Left out of JSON output along with the key, so a serialized preference shows only its value
    // and the related Preferences.
    @JsonIgnore
    @JoinColumn(name = "user_id", referencedColumnName = "user_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private STUsers users;

    public UsersPreferences() {
    }

    public UsersPreferences(UsersPreferencesPK usersPreferencesPK) {
        this.usersPreferencesPK = usersPreferencesPK;
    }

    public UsersPreferences(int userId, String prefKey) {
        this.usersPreferencesPK = new UsersPreferencesPK(userId, prefKey);
    }

    public UsersPreferencesPK getUsersPreferencesPK() {
        return usersPreferencesPK;
    }

    public void setUsersPreferencesPK(UsersPreferencesPK usersPreferencesPK) {
        this.usersPreferencesPK = usersPreferencesPK;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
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
        // A null key hashes to 0; otherwise the result equals the key's own hash.
        hash += (usersPreferencesPK != null ? usersPreferencesPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof UsersPreferences)) {
            return false;
        }
        UsersPreferences other = (UsersPreferences) object;
        if ((this.usersPreferencesPK == null && other.usersPreferencesPK != null) || (this.usersPreferencesPK != null && !this.usersPreferencesPK.equals(other.usersPreferencesPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.belveria.entities.UsersPreferences[ usersPreferencesPK=" + usersPreferencesPK + " ]";
    }
    
}
