/*
 * Persistence entity for a preference keyed by the string prefKey, with an optional default value.
 * Its named queries look rows up by exact key, by key pattern or by default value. The link to
 * per-user values is owned by UsersPreferences, which holds the foreign key. This side only
 * exposes that collection and keeps it out of JSON and XML output.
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
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "preferences")
@NamedQueries({
    // findByPrefKeyLike adds no wildcards itself, so callers put % or _ into the prefKey
    // parameter.
    @NamedQuery(name = "Preferences.findAll", query = "SELECT p FROM Preferences p"),
    @NamedQuery(name = "Preferences.findByPrefKey", query = "SELECT p FROM Preferences p WHERE p.prefKey = :prefKey"),
    @NamedQuery(name = "Preferences.findByPrefKeyLike", query = "SELECT p FROM Preferences p WHERE p.prefKey like :prefKey"),
    @NamedQuery(name = "Preferences.findByDefaultValue", query = "SELECT p FROM Preferences p WHERE p.defaultValue = :defaultValue")})
@XmlRootElement
public class Preferences implements Serializable {
    private static final long serialVersionUID = 1L;
    @Column(name = "default_value")
    private String defaultValue;
    // Inverse side, mapped by the preferences field of UsersPreferences. Cascade ALL carries
    // persist, merge and remove from a preference to all its user rows, so removing a preference
    // also removes them.
    @JsonIgnore
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "preferences")
    private Collection<UsersPreferences> usersPreferencesCollection;
    @Id
    @Basic(optional = false)
    @Column(name = "pref_key")
    private String prefKey;

    public Preferences() {
    }

    public Preferences(String prefKey) {
        this.prefKey = prefKey;
    }

    public String getPrefKey() {
        return prefKey;
    }

    public void setPrefKey(String prefKey) {
        this.prefKey = prefKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @XmlTransient
    public Collection<UsersPreferences> getUsersPreferencesCollection() {
        return usersPreferencesCollection;
    }

    public void setUsersPreferencesCollection(Collection<UsersPreferences> usersPreferencesCollection) {
        this.usersPreferencesCollection = usersPreferencesCollection;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // A null key hashes to 0, which matches equals, where two null keys count as equal.
        hash += (prefKey != null ? prefKey.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Preferences)) {
            return false;
        }
        Preferences other = (Preferences) object;
        // Returns false only when exactly one key is null, or when both are set and differ. Two
        // null keys fall through to true.
        if ((this.prefKey == null && other.prefKey != null) || (this.prefKey != null && !this.prefKey.equals(other.prefKey))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.belveria.entities.Preferences[ prefKey=" + prefKey + " ]";
    }

}
