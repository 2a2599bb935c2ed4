/*
 * A JPA entity mapped to the table sso_apps_users_devices, which can also be bound to JSON and
 * XML. JSON properties with no matching field are skipped. The named queries list all rows or
 * fetch one by id. Identity rests only on id: equals and hashCode ignore every other field, and an
 * instance whose id is null hashes to 0.
 */
package com.fenvelin.ssoclient.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A device a user runs an app on, registered with the SSO (devices): brand, model, OS and app
 * versions, and the key its notifications are pushed to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "sso_apps_users_devices")
@XmlRootElement
@NamedQueries({
    // JPQL over the entity name, not the table name, with x as the alias.
    @NamedQuery(name = "SsoAppsUsersDevices.findAll", query = "SELECT x FROM SsoAppsUsersDevices x"),
    @NamedQuery(name = "SsoAppsUsersDevices.findById", query = "SELECT x FROM SsoAppsUsersDevices x WHERE x.id = :id")})
public class SsoAppsUsersDevices implements Serializable {
    private static final long serialVersionUID = 1L;
    // The required primary key. No generation strategy is declared, so the value comes from the
    // caller or the constructor.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    private Integer id;
    // Column names are given explicitly, so renaming a field does not change the mapped column.
    @Column(name = "device_id")
    private String deviceId;
    @Column(name = "device_brand")
    private String deviceBrand;
    @Column(name = "device_model")
    private String deviceModel;
    @Column(name = "os_version")
    private String osVersion;
    @Column(name = "app_version")
    private String appVersion;
    // The key that notifications are pushed to, stored as given.
    @Column(name = "notifications_key")
    private String notificationsKey;

    // A no-argument constructor, used by JPA and by the JSON and XML binders to create an instance
    // before filling its fields.
    public SsoAppsUsersDevices() {
    }

    // Sets only the key; all other fields stay null.
    public SsoAppsUsersDevices(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getNotificationsKey() {
        return notificationsKey;
    }

    public void setNotificationsKey(String notificationsKey) {
        this.notificationsKey = notificationsKey;
    }

    @Override
    public int hashCode() {
        // Uses id alone so it agrees with equals. Changing the id of an instance held in a HashSet
        // or used as a HashMap key puts it under a different hash.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof SsoAppsUsersDevices)) {
            return false;
        }
        SsoAppsUsersDevices other = (SsoAppsUsersDevices) object;
        // Returns false only when exactly one id is null or the two ids differ; the other fields
        // are never compared.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only a class label and the id.
        return "com.fenvelin.sso.entities.SsoAppsUsersDevices[ id=" + id + " ]";
    }
}
