/*
 * JPA entity for a group of map types in maps_maptypesgroups, with status, six localized names,
 * thumbnail, weight, country number and shop data. It is the inverse side of two links: Maptypes
 * rows refer to it through their maptypegroupId, and AboSubscriptions owns the subscription join
 * table. Transient fields carry per-request state that is never persisted: whether the current
 * user is subscribed, when that ends, and shop URL overrides. getShopUrl and getMobileShopUrl
 * derive a link from the override, the status, and the shop category and tags through GLVAboUrls.
 */
package com.fenvelin.maps.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvelin.abo.GLVAboUrls;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "maps_maptypesgroups")
@XmlRootElement
@NamedQueries({
    // Each query binds one parameter by name (:maptypegroupId, :status, :weight or :country) and
    // matches it exactly.
    @NamedQuery(name = "MapsMaptypesgroups.findAll", query = "SELECT m FROM MaptypesGroups m"),
    @NamedQuery(name = "MapsMaptypesgroups.findByMaptypegroupId", query = "SELECT m FROM MaptypesGroups m WHERE m.maptypegroupId = :maptypegroupId"),
    @NamedQuery(name = "MapsMaptypesgroups.findByStatus", query = "SELECT m FROM MaptypesGroups m WHERE m.status = :status"),
    @NamedQuery(name = "MapsMaptypesgroups.findByWeight", query = "SELECT m FROM MaptypesGroups m WHERE m.weight = :weight"),
    @NamedQuery(name = "MapsMaptypesgroups.findByCountry", query = "SELECT m FROM MaptypesGroups m WHERE m.country = :country")})
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaptypesGroups implements Serializable {

	private static final long serialVersionUID = 1L;
    // String key assigned by the caller, not generated.
    @Basic(optional = false)
    @Column(name = "maptypegroup_id")
    @Id
    private String maptypegroupId;
    @Column(name = "status")
    private String status;
    @Column(name = "name_fr")
    @Lob
    private String nameFr;
    @Column(name = "name_en")
    @Lob
    private String nameEn;
    @Column(name = "name_nl")
    @Lob
    private String nameNl;
    @Column(name = "name_de")
    @Lob
    private String nameDe;
    @Column(name = "name_it")
    @Lob
    private String nameIt;
    @Column(name = "name_es")
    @Lob
    private String nameEs;
    @Column(name = "thumbnail_url")
    @Lob
    private String thumbnailUrl;
    // Nullable integers; a NULL column comes back as null, which the findByWeight and
    // findByCountry equality queries will not match.
    @Column(name = "weight")
    private Integer weight;
    @Column(name = "country")
    private Integer country;
    // Inverse side owned by the maptypegroupId field of Maptypes; editing this collection alone
    // does not change the database.
    @OneToMany(mappedBy = "maptypegroupId")
    private Collection<Maptypes> maptypesCollection;
	// Hidden from JSON, yet these two fields drive the derived shop links that the public getters
	// still expose.
	@JsonIgnore
    @Column(name = "shop_tags")
    @Lob
    private String shopTags;
	@JsonIgnore
    @Column(name = "shop_category")
    @Lob
    private String shopCategory;
    // Overrides set through setMobileShopUrl and setShopUrl; when non-null they take precedence
    // over the derived link, and being transient they are lost whenever the entity is reloaded.
    @Transient
    private String mobileShopUrl = null;
    @Transient
    private String shopUrl = null;
    // Inverse of AboSubscriptions.maptypesGroupsCollection; hidden from JSON so serialization does
    // not loop back to subscriptions.
    @ManyToMany(mappedBy = "maptypesGroupsCollection")
	@JsonIgnore
    private Collection<AboSubscriptions> aboSubscriptionsCollection;

    // Filled by callers per request and reset to false on every load;
    // MaptypesGroupsList.orderBySubscribedFirst sorts on it.
    @Transient
    private boolean subscribed = false;

    // Transient like subscribed, so it starts as null on each load until a caller sets it.
    @Transient
    private Date subscriptionExpiration = null;

    public MaptypesGroups() {
    }

    public MaptypesGroups(String maptypegroupId) {
        this.maptypegroupId = maptypegroupId;
    }

    public String getMaptypegroupId() {
        return maptypegroupId;
    }

    public void setMaptypegroupId(String maptypegroupId) {
        this.maptypegroupId = maptypegroupId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNameFr() {
        return nameFr;
    }

    public void setNameFr(String nameFr) {
        this.nameFr = nameFr;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getNameNl() {
        return nameNl;
    }

    public void setNameNl(String nameNl) {
        this.nameNl = nameNl;
    }

    public String getNameDe() {
        return nameDe;
    }

    public void setNameDe(String nameDe) {
        this.nameDe = nameDe;
    }

    public String getNameIt() {
        return nameIt;
    }

    public void setNameIt(String nameIt) {
        this.nameIt = nameIt;
    }

    public String getNameEs() {
        return nameEs;
    }

    public void setNameEs(String nameEs) {
        this.nameEs = nameEs;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Integer getCountry() {
        return country;
    }

    public void setCountry(Integer country) {
        this.country = country;
    }

    public String getShopTags() {
        return shopTags;
    }

    public void setShopTags(String shopTags) {
        this.shopTags = shopTags;
    }

    public String getShopCategory() {
        return shopCategory;
    }

    public void setShopCategory(String shopCategory) {
        this.shopCategory = shopCategory;
    }

    // XmlTransient stops JAXB from following the link back into subscriptions.
    @XmlTransient
    public Collection<AboSubscriptions> getAboSubscriptionsCollection() {
        return aboSubscriptionsCollection;
    }

    public void setAboSubscriptionsCollection(Collection<AboSubscriptions> aboSubscriptionsCollection) {
        this.aboSubscriptionsCollection = aboSubscriptionsCollection;
    }

    // Member map types are left out of JSON; the deprecated alias below returns and sets the same
    // field.
    @JsonIgnore
    public Collection<Maptypes> getMaptypesCollection() {
        return maptypesCollection;
    }

    @Deprecated
    @XmlTransient
    public Collection<Maptypes> getMapsMaptypesCollection() {
        return maptypesCollection;
    }

    @Deprecated
    public void setMapsMaptypesCollection(Collection<Maptypes> maptypesCollection) {
        this.maptypesCollection = maptypesCollection;
    }

    public void setMaptypesCollection(Collection<Maptypes> maptypesCollection) {
        this.maptypesCollection = maptypesCollection;
    }

    // Only the id is hashed, so a null id gives 0 and unsaved groups all share that bucket.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (maptypegroupId != null ? maptypegroupId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof MaptypesGroups)) {
            return false;
        }
        MaptypesGroups other = (MaptypesGroups) object;
        // Groups with ids "x" and "x" are equal whatever their names; a null id equals only
        // another null id.
        if ((this.maptypegroupId == null && other.maptypegroupId != null) || (this.maptypegroupId != null && !this.maptypegroupId.equals(other.maptypegroupId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.maps.entities.MapsMaptypesgroups[ maptypegroupId=" + maptypegroupId + " ]";
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public Date getSubscriptionExpiration() {
        return subscriptionExpiration;
    }

    public void setSubscriptionExpiration(Date subscriptionExpiration) {
        this.subscriptionExpiration = subscriptionExpiration;
    }

    public void setShopUrl(String url) {
        shopUrl = url;
    }

    // Checks run in order: a set override wins, status exactly "public" gives null, a missing
    // category or tags gives a fixed fallback link, otherwise GLVAboUrls builds it; with any other
    // status, category set and tags null, the result is the fallback.
    public String getShopUrl() {
        if (shopUrl != null) return shopUrl;
		if (status != null && status.equals("public")) return null;
		if (shopCategory == null || shopTags == null) {
			return "https://shop.example/";
		}

		return GLVAboUrls.getURLForCategoryAndTag(shopCategory, shopTags);
    }

    public void setMobileShopUrl(String url) {
        mobileShopUrl = url;
    }

    // Same order as getShopUrl with the mobile fallback and GLVAboUrls mobile builder; this
    // override is separate, so setShopUrl never affects the mobile link.
    public String getMobileShopUrl() {
		if (mobileShopUrl != null) return mobileShopUrl;
		if (status != null && status.equals("public")) return null;
		if (shopCategory == null || shopTags == null) {
			return "https://shop.example/mobile_";
		}

		return GLVAboUrls.getMobileURLForCategoryAndTag(shopCategory, shopTags);
    }

}
