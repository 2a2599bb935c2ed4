/*
 * Maps one row of users_subscriptions_cache, which holds a user's subscription state keyed by user
 * id. That state is the last update time, a premium status and expiration, an autorenew value, and
 * initial and current product references. The class is registered for Hibernate's second-level
 * cache, so loads by id can be served from the cache instead of the table. Named queries give
 * exact-match lookups on each column, and identity rests on the user id alone.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The cache is non-strict read-write and takes no locks, so after a row changes another session
 * may briefly read the older cached state; code that needs the fresh value right after a write
 * should not rely on the cache.
 */
@Entity
@Table(name = "users_subscriptions_cache")
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@NamedQueries({
    // Each query compares with equality, so findByLastUpdate and findByPremiumExpiration match
    // only exact timestamps, never ranges.
    @NamedQuery(name = "UsersSubscriptionsCache.findAll", query = "SELECT u FROM UsersSubscriptionsCache u")
    , @NamedQuery(name = "UsersSubscriptionsCache.findByUserId", query = "SELECT u FROM UsersSubscriptionsCache u WHERE u.userId = :userId")
    , @NamedQuery(name = "UsersSubscriptionsCache.findByLastUpdate", query = "SELECT u FROM UsersSubscriptionsCache u WHERE u.lastUpdate = :lastUpdate")
    , @NamedQuery(name = "UsersSubscriptionsCache.findByPremiumStatus", query = "SELECT u FROM UsersSubscriptionsCache u WHERE u.premiumStatus = :premiumStatus")
    , @NamedQuery(name = "UsersSubscriptionsCache.findByPremiumExpiration", query = "SELECT u FROM UsersSubscriptionsCache u WHERE u.premiumExpiration = :premiumExpiration")
    , @NamedQuery(name = "UsersSubscriptionsCache.findByAutorenew", query = "SELECT u FROM UsersSubscriptionsCache u WHERE u.autorenew = :autorenew")
    , @NamedQuery(name = "UsersSubscriptionsCache.findByInitialProductRef", query = "SELECT u FROM UsersSubscriptionsCache u WHERE u.initialProductRef = :initialProductRef")
    , @NamedQuery(name = "UsersSubscriptionsCache.findByCurrentProductRef", query = "SELECT u FROM UsersSubscriptionsCache u WHERE u.currentProductRef = :currentProductRef")})
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class UsersSubscriptionsCache implements Serializable {
    private static final long serialVersionUID = 1L;
    // No generation strategy is declared, so the caller must assign the user id before persisting;
    // the constructor taking userId is the direct way to do that.
    @Id
    @Basic(optional = false)
    @Column(name = "user_id")
    private Integer userId;
    // TIMESTAMP keeps both the date and the time of day in the column; premiumExpiration is stored
    // the same way.
    @Column(name = "last_update")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdate;
    // Kept as a wrapper Integer so that a NULL column loads as null rather than 0; autorenew works
    // the same way.
    @Column(name = "premium_status")
    private Integer premiumStatus;
    @Column(name = "premium_expiration")
    @Temporal(TemporalType.TIMESTAMP)
    private Date premiumExpiration;
    @Column(name = "autorenew")
    private Integer autorenew;
    @Column(name = "initial_product_ref")
    private String initialProductRef;
    @Column(name = "current_product_ref")
    private String currentProductRef;

    public UsersSubscriptionsCache() {
    }

    public UsersSubscriptionsCache(Integer userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Integer getPremiumStatus() {
        return premiumStatus;
    }

    public void setPremiumStatus(Integer premiumStatus) {
        this.premiumStatus = premiumStatus;
    }

    public Date getPremiumExpiration() {
        return premiumExpiration;
    }

    public void setPremiumExpiration(Date premiumExpiration) {
        this.premiumExpiration = premiumExpiration;
    }

    public Integer getAutorenew() {
        return autorenew;
    }

    public void setAutorenew(Integer autorenew) {
        this.autorenew = autorenew;
    }

    public String getInitialProductRef() {
        return initialProductRef;
    }

    public void setInitialProductRef(String initialProductRef) {
        this.initialProductRef = initialProductRef;
    }

    public String getCurrentProductRef() {
        return currentProductRef;
    }

    public void setCurrentProductRef(String currentProductRef) {
        this.currentProductRef = currentProductRef;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash comes from the user id only, matching equals, and a row with no id hashes to 0.
        hash += (userId != null ? userId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof UsersSubscriptionsCache)) {
            return false;
        }
        UsersSubscriptionsCache other = (UsersSubscriptionsCache) object;
        if ((this.userId == null && other.userId != null) || (this.userId != null && !this.userId.equals(other.userId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.belveria.entities.UsersSubscriptionsCache[ userId=" + userId + " ]";
    }
    
}
