/*
 * JPA entity for rows of sso_apps_keys, keyed by id_app. Its named queries select by id, name or
 * status, and it holds the inverse side of a many-to-many link to Maptypes. Equality and hashing
 * use idApp only, so two instances with the same id are equal whatever their other fields hold.
 */
package com.fenvelin.maps.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "sso_apps_keys")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "SsoAppsKeys.findAll", query = "SELECT s FROM SsoAppsKeys s"),
    @NamedQuery(name = "SsoAppsKeys.findByIdApp", query = "SELECT s FROM SsoAppsKeys s WHERE s.idApp = :idApp"),
    @NamedQuery(name = "SsoAppsKeys.findByNameApp", query = "SELECT s FROM SsoAppsKeys s WHERE s.nameApp = :nameApp"),
    @NamedQuery(name = "SsoAppsKeys.findByStatusApp", query = "SELECT s FROM SsoAppsKeys s WHERE s.statusApp = :statusApp")})
public class SsoAppsKeys implements Serializable {
    private static final long serialVersionUID = 1L;
    // No generator is declared, so idApp must be set, for example through the one-argument
    // constructor, before the entity is persisted.
    @Basic(optional = false)
    @Column(name = "id_app")
    @Id
    private Integer idApp;
    @Column(name = "name_app")
    private String nameApp;
    @Column(name = "status_app")
    private Integer statusApp;
    // Inverse side: Maptypes owns the join through its ssoAppsKeysCollection field, so JPA writes
    // association changes only when they are made on the Maptypes side.
    @ManyToMany(mappedBy = "ssoAppsKeysCollection")
    private Collection<Maptypes> maptypesCollection;

    public SsoAppsKeys() {
    }

    public SsoAppsKeys(Integer idApp) {
        this.idApp = idApp;
    }

    public Integer getIdApp() {
        return idApp;
    }

    public void setIdApp(Integer idApp) {
        this.idApp = idApp;
    }

    public String getNameApp() {
        return nameApp;
    }

    public void setNameApp(String nameApp) {
        this.nameApp = nameApp;
    }

    public Integer getStatusApp() {
        return statusApp;
    }

    public void setStatusApp(Integer statusApp) {
        this.statusApp = statusApp;
    }

    // The accessor name differs from the field name. JPA reads the field, because the mapping
    // annotations sit on fields, and this getter is hidden from JAXB XML output.
    @XmlTransient
    public Collection<Maptypes> getMapsMaptypesCollection() {
        return maptypesCollection;
    }

    public void setMapsMaptypesCollection(Collection<Maptypes> maptypesCollection) {
        this.maptypesCollection = maptypesCollection;
    }

    @Override
    public int hashCode() {
        // Returns idApp's hash, or 0 while the id is null, which is consistent with equals
        // comparing ids only.
        int hash = 0;
        hash += (idApp != null ? idApp.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof SsoAppsKeys)) {
            return false;
        }
        SsoAppsKeys other = (SsoAppsKeys) object;
        if ((this.idApp == null && other.idApp != null) || (this.idApp != null && !this.idApp.equals(other.idApp))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.maps.entities.SsoAppsKeys[ idApp=" + idApp + " ]";
    }
    
}
