/*
 * JPA entity for a row of maps_maptypesgroups, also bound to JSON through Jackson and to XML
 * through JAXB. It holds localized names, display data, links to subscriptions and map types, and
 * four transient fields that the database never stores: explicit shop links, a subscribed flag and
 * an expiry date. getShopUrl and getMobileShopUrl prefer an explicitly set link and otherwise
 * derive one from status, shop category and shop tags. Identity in equals and hashCode rests on
 * the group id alone.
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

/**
 * Unknown JSON properties are skipped rather than failing deserialization; the named queries look
 * groups up by id, status, weight or country through bound parameters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "maps_maptypesgroups")
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "MapsMaptypesgroups.findAll", query = "SELECT m FROM MapsMaptypesgroups m"),
        @NamedQuery(name = "MapsMaptypesgroups.findByMaptypegroupId", query = "SELECT m FROM MapsMaptypesgroups m WHERE m.maptypegroupId = :maptypegroupId"),
        @NamedQuery(name = "MapsMaptypesgroups.findByStatus", query = "SELECT m FROM MapsMaptypesgroups m WHERE m.status = :status"),
        @NamedQuery(name = "MapsMaptypesgroups.findByWeight", query = "SELECT m FROM MapsMaptypesgroups m WHERE m.weight = :weight"),
        @NamedQuery(name = "MapsMaptypesgroups.findByCountry", query = "SELECT m FROM MapsMaptypesgroups m WHERE m.country = :country")})
public class MapsMaptypesgroups implements Serializable {
    // Inverse side of a many-to-many whose owning side is the mapsMaptypesgroupsCollection field
    // of AboSubscriptions; it is left out of JSON, and its getter is left out of XML.
    @JsonIgnore
    @ManyToMany(mappedBy = "mapsMaptypesgroupsCollection")
    private Collection<AboSubscriptions> aboSubscriptionsCollection;
    private static final long serialVersionUID = 1L;
    // Primary key, required by the mapping; equality, hashing and the id lookups of the list
    // classes depend on it.
    @Id
    @Basic(optional = false)
    @Column(name = "maptypegroup_id")
    private String maptypegroupId;
    @Column(name = "status")
    private String status;
    // Large-object columns, one localized name per language, mapped as plain strings.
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
    // Boxed types so a database NULL reads back as null instead of 0.
    @Column(name = "weight")
    private Integer weight;
    @Column(name = "country")
    private Integer country;
    // Ignored by Jackson in both directions, so a group built from JSON has neither shop tags nor
    // category, and its shop getters then skip the category-based link.
    @JsonIgnore
    @Column(name = "shop_tags")
    @Lob
    private String shopTags;
    @JsonIgnore
    @Column(name = "shop_category")
    @Lob
    private String shopCategory;
    // Transient fields are not persisted and start out null or false on each entity loaded from
    // the database.
    @Transient
    private String shopUrl = null;
    @Transient
    private String mobileShopUrl = null;
    // Set from outside and read by GLVMapsMaptypesgroupsList.orderBySubscribedFirst to put
    // subscribed groups first.
    @Transient
    private boolean subscribed = false;
    @Transient
    private Date subscriptionExpiration = null;
    // Inverse side of the one-to-many owned by the maptypegroupId field of MapsMaptypes.
    @OneToMany(mappedBy = "maptypegroupId")
    private Collection<MapsMaptypes> mapsMaptypesCollection;

    public MapsMaptypesgroups() {
    }

    public MapsMaptypesgroups(String maptypegroupId) {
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

    @XmlTransient
    public Collection<AboSubscriptions> getAboSubscriptionsCollection() {
        return aboSubscriptionsCollection;
    }

    public void setAboSubscriptionsCollection(Collection<AboSubscriptions> aboSubscriptionsCollection) {
        this.aboSubscriptionsCollection = aboSubscriptionsCollection;
    }

    @XmlTransient
    public Collection<MapsMaptypes> getMapsMaptypesCollection() {
        return mapsMaptypesCollection;
    }

    public void setMapsMaptypesCollection(Collection<MapsMaptypes> mapsMaptypesCollection) {
        this.mapsMaptypesCollection = mapsMaptypesCollection;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Derived from the id only, matching equals; a group without an id hashes to 0.
        hash += (maptypegroupId != null ? maptypegroupId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof MapsMaptypesgroups)) {
            return false;
        }
        MapsMaptypesgroups other = (MapsMaptypesgroups) object;
        // Two groups are equal exactly when their ids are equal, two null ids included; every
        // other field, such as names or the subscribed flag, is ignored.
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

    public void setShopUrl(String shopUrl) {
        this.shopUrl = shopUrl;
    }

    // Since shopUrl is not ignored by Jackson, JSON output carries the link this getter derives,
    // and reading that JSON back stores it through setShopUrl as an explicit value.
    public String getShopUrl() {
        // Order of checks: an explicit link wins even for public groups; otherwise "public" status
        // gives null, then category and tags together give a link from GLVAboUrls, and anything
        // else, such as tags without a category, gives a fixed default shop address.
        if(shopUrl!=null){
            return shopUrl;
        }else{
            // Public groups have no shop URL
            if(status!=null && status.equals("public")){
                return null;
            }else if(shopCategory!=null && shopTags!=null){
                return GLVAboUrls.getURLForCategoryAndTag(shopCategory, shopTags);
            }else{
                return "https://shop.example/";
            }
        }
    }

    public void setMobileShopUrl(String mobileShopUrl) {
        this.mobileShopUrl = mobileShopUrl;
    }

    public String getMobileShopUrl() {
        // Same order as getShopUrl, with the mobile variant of the GLVAboUrls link and its own
        // fixed default.
        if(mobileShopUrl!=null){
            return mobileShopUrl;
        }else{
            // Public groups have no shop URL
            if(status!=null && status.equals("public")){
                return null;
            }else if(shopCategory!=null && shopTags!=null){
                return GLVAboUrls.getMobileURLForCategoryAndTag(shopCategory, shopTags);
            }else{
                return "https://shop.example/mobile_";
            }
        }
    }
}
