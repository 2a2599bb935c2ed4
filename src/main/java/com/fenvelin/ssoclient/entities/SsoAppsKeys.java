/*
 * JPA entity mapped to the sso_apps_keys table, one row per registered application with its key,
 * status, roles, free-form data columns and thumbnail, linked to an owning Users row. Named
 * queries look rows up by id, name, status or key. Identity rests on idApp alone: hashCode, equals
 * and toString use only that field. The owner reference is hidden from JSON, so getAppOwner is the
 * way its id reaches serialized output.
 */
package com.fenvelin.ssoclient.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "sso_apps_keys")
@NamedQueries({
        // Each query binds one parameter named after the field it matches; findByIdApp returns at
        // most one row because idApp is the primary key.
        @NamedQuery(name = "SsoAppsKeys.findAll", query = "SELECT s FROM SsoAppsKeys s"),
        @NamedQuery(name = "SsoAppsKeys.findByIdApp", query = "SELECT s FROM SsoAppsKeys s WHERE s.idApp = :idApp"),
        @NamedQuery(name = "SsoAppsKeys.findByNameApp", query = "SELECT s FROM SsoAppsKeys s WHERE s.nameApp = :nameApp"),
        @NamedQuery(name = "SsoAppsKeys.findByStatusApp", query = "SELECT s FROM SsoAppsKeys s WHERE s.statusApp = :statusApp"),
        @NamedQuery(name = "SsoAppsKeys.findByAppKey", query = "SELECT s FROM SsoAppsKeys s WHERE s.appKey = :appKey")})
@XmlRootElement
public class SsoAppsKeys implements Serializable {
    private static final long serialVersionUID = 1L;
    // Primary key set by the caller, since no generation strategy is declared.
    @Basic(optional = false)
    @Column(name = "id_app")
    @Id
    private Integer idApp;
    @Column(name = "name_app")
    private String nameApp;
    @Column(name = "status_app")
    private Integer statusApp;
    @Column(name = "app_key")
    private String appKey;
    // Stored as large-object text; its format is not interpreted by this class.
    @Column(name = "app_roles")
    @Lob
    private String appRoles;
    @Column(name = "data1")
    @Lob
    private String data1;
    @Column(name = "data2")
    @Lob
    private String data2;
    @Column(name = "app_thumbnail")
    @Lob
    private String appThumbnail;
    // Many applications can share one owner; @JsonIgnore keeps the whole Users object out of
    // serialized output.
    @JsonIgnore
    @JoinColumn(name = "user_id", referencedColumnName = "user_id")
    @ManyToOne
    private Users idUser;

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

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppRoles() {
        return appRoles;
    }

    public void setAppRoles(String appRoles) {
        this.appRoles = appRoles;
    }

    public String getData1() {
        return data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public String getData2() {
        return data2;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    public String getAppThumbnail() {
        return appThumbnail;
    }

    public void setAppThumbnail(String appThumbnail) {
        this.appThumbnail = appThumbnail;
    }

    public Users getIdUser() {
        return idUser;
    }

    public void setIdUser(Users idUser) {
        this.idUser = idUser;
    }
    
    
    // Gives only the owner's numeric id, so JSON carries the link without the Users object;
    // returns null when no owner is set.
    public Integer getAppOwner() {
    	return idUser != null ? idUser.getIdUser() : null;
    }

    @Override
    public int hashCode() {
        // Two instances with null idApp both hash to 0 and compare equal, so a HashSet keeps just
        // one of them.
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
        // Returns false when exactly one side has a null id or the ids differ; two null ids count
        // as equal.
        if ((this.idApp == null && other.idApp != null) || (this.idApp != null && !this.idApp.equals(other.idApp))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sso.entities.SsoAppsKeys[ idApp=" + idApp + " ]";
    }
    
}
