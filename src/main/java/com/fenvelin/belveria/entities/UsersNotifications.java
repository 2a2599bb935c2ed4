/*
 * Maps a row of users_notifications to an entity that JPA persists, Jackson and JAXB serialize,
 * and Hibernate keeps in its second-level cache with read-write concurrency. Each notification is
 * keyed by a string id that the caller assigns, since no generator is declared, and it points to
 * its owner through user_id. Equality and hashing use the id alone, so two loaded copies of the
 * same row compare equal whatever their other fields hold.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A notification sent to a user (users/me/notifications). status is READ once read; level is its
 * importance.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "users_notifications")
@XmlRootElement
@NamedQueries({
    // Queries are looked up by these names, e.g. createNamedQuery("UsersNotifications.findById")
    // with the parameter id bound to the string key; findAll loads every notification of every
    // user.
    @NamedQuery(name = "UsersNotifications.findAll", query = "SELECT x FROM UsersNotifications x"),
    @NamedQuery(name = "UsersNotifications.findById", query = "SELECT x FROM UsersNotifications x WHERE x.id = :id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UsersNotifications implements Serializable {
    private static final long serialVersionUID = 1L;
    // Primary key, not nullable; with no @GeneratedValue it must be set, through the constructor
    // or setId, before the entity is persisted.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    private String id;
    @Column(name = "title")
    private String title;
    @Column(name = "content")
    private String content;
    @Column(name = "type")
    private String type;
    @Column(name = "category")
    private String category;
    @Column(name = "icon_url")
    private String iconUrl;
    @Column(name = "app_uri")
    private String appUri;
    // TIMESTAMP keeps both the date and the time of day of the notification.
    @Column(name = "notif_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date notifDate;
    @Column(name = "status")
    private String status;
    @Column(name = "level")
    private Integer level;
    // Many notifications share one owner, joined on the user_id column of both tables. @JsonIgnore
    // leaves the user out of a notification's JSON, so serializing does not walk into the user
    // entity.
    @JoinColumn(name = "user_id", referencedColumnName = "user_id")
    @ManyToOne
    @JsonIgnore
    private STUsers userId;

    public UsersNotifications() {
    }

    // Builds a notification with only its key, e.g. to compare or look one up; every other field
    // stays null.
    public UsersNotifications(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getAppUri() {
        return appUri;
    }

    public void setAppUri(String appUri) {
        this.appUri = appUri;
    }

    public Date getNotifDate() {
        return notifDate;
    }

    public void setNotifDate(Date notifDate) {
        this.notifDate = notifDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public STUsers getUserId() {
        return userId;
    }

    public void setUserId(STUsers userId) {
        this.userId = userId;
    }

    // Hashes the id alone, 0 when it is null, so that it agrees with equals: instances with the
    // same id always give the same hash.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    // Any object that is not a UsersNotifications, null included, is unequal; otherwise two
    // instances are equal when their ids are equal, whatever their other fields hold.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof UsersNotifications)) {
            return false;
        }
        UsersNotifications other = (UsersNotifications) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.UsersNotifications[ id=" + id + " ]";
    }
}
