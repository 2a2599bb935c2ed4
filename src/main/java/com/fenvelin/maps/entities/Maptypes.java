package com.fenvelin.maps.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A map type (base map or layer when isLayer is true): its tile or style URL, zoom range and
 * localized names. The shop URL and the subscription state are transient: they are filled per
 * request for the calling user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "maps_maptypes")
@XmlRootElement
@NamedQueries({
    // MapsMaptypes maps the same table with only the id and group columns, so a change to a shared
    // column must agree in both classes.
    @NamedQuery(name = "Maptypes.findAll", query = "SELECT x FROM Maptypes x"),
    @NamedQuery(name = "Maptypes.findByMaptypeId", query = "SELECT x FROM Maptypes x WHERE x.maptypeId = :maptypeId")})
public class Maptypes implements Serializable {
    private static final long serialVersionUID = 1L;
    // There is no generator, so the code must assign this string key before the entity is
    // persisted.
    @Basic(optional = false)
    @Column(name = "maptype_id")
    @Id
    private String maptypeId;
    // @Lob lets the text exceed an ordinary column length; for a String the provider maps it to a
    // character LOB.
    @Column(name = "url")
    @Lob
    private String url;
    @Column(name = "type")
    private String type;
    @Column(name = "status")
    private String status;
    // Integer rather than int, so a NULL zoom bound reads back as null instead of 0.
    @Column(name = "minzoom")
    private Integer minzoom;
    @Column(name = "maxzoom")
    private Integer maxzoom;
    // One column per language: adding a language needs a new column, field and accessor pair, and
    // the lang codes have no shared lookup here.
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
    @Column(name = "name_es")
    @Lob
    private String nameEs;
    @Column(name = "name_it")
    @Lob
    private String nameIt;
    // A nullable wrapper: a NULL column gives null, not false, so callers must check for null
    // before unboxing.
    @Column(name = "is_layer")
    private Boolean isLayer;
    @Column(name = "weight")
    private Integer weight;
    // The field is named isDownloadable but maps the column downloadable.
    @Column(name = "downloadable")
    private Boolean isDownloadable;
    // Primitive, unlike the two Boolean flags, so a new instance starts with false here rather
    // than null.
    @Column(name = "allow_deep_download")
    private boolean allowDeepDownload;
    @Column(name = "thumbnail_url")
    @Lob
    private String thumbnailUrl;
    @Column(name = "copyright")
    private String copyright;
    @Column(name = "copyright_url")
    @Lob
    private String copyrightUrl;
    @Column(name = "routing_engine")
    private String routingEngine;
    @Column(name = "styles_hash")
    private String stylesHash;
    // @JsonIgnore on the three relations means Jackson never calls their getters, so serializing a
    // map type does not load the group, the country or the app keys.
    @JoinColumn(name = "maptypegroup_id", referencedColumnName = "maptypegroup_id")
    @ManyToOne
    @JsonIgnore
    private MaptypesGroups maptypegroupId;
    @JoinColumn(name = "country", referencedColumnName = "id")
    @ManyToOne
    @JsonIgnore
    private SsoCountries country;
    // The join table maps_maptypes_apps links map types to SsoAppsKeys rows by id_app; this side
    // owns the mapping, so changes to this collection are what get written to the join table.
    @JoinTable(name = "maps_maptypes_apps", joinColumns = {
        @JoinColumn(name = "maptype_id", referencedColumnName = "maptype_id")}, inverseJoinColumns = {
        @JoinColumn(name = "id_app", referencedColumnName = "id_app")})
    @ManyToMany
    @JsonIgnore
    private Collection<SsoAppsKeys> ssoAppsKeysCollection;
    // The style JSON is kept in MaptypesCache on the server; here it is the copy the device stores.
    @Transient
    private String stylesData;
    // @Transient makes JPA skip the field: it is neither read from nor written to the table.
    @Transient
    private String mobileShopUrl;
    // Primitive, so an instance reads as not subscribed until this is set.
    @Transient
    private boolean subscribed;
    // Stays null unless code sets it.
    @Transient
    private Date subscriptionExpiration;

    // JPA and Jackson both build instances through this no-argument constructor.
    public Maptypes() {
    }

    // Only the key is set; the other columns stay null and the primitive flags false.
    public Maptypes(String maptypeId) {
        this.maptypeId = maptypeId;
    }

    public String getMaptypeId() {
        return maptypeId;
    }

    public void setMaptypeId(String maptypeId) {
        this.maptypeId = maptypeId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getMinzoom() {
        return minzoom;
    }

    public void setMinzoom(Integer minzoom) {
        this.minzoom = minzoom;
    }

    public Integer getMaxzoom() {
        return maxzoom;
    }

    public void setMaxzoom(Integer maxzoom) {
        this.maxzoom = maxzoom;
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

    public String getNameEs() {
        return nameEs;
    }

    public void setNameEs(String nameEs) {
        this.nameEs = nameEs;
    }

    public String getNameIt() {
        return nameIt;
    }

    public void setNameIt(String nameIt) {
        this.nameIt = nameIt;
    }

    // Named after the field, so the flag reads back through setIsLayer.
    @JsonProperty("isLayer")
    public Boolean isLayer() {
        return isLayer;
    }

    public void setIsLayer(Boolean isLayer) {
        this.isLayer = isLayer;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    // Jackson detects is-getters by itself only when they return primitive boolean, so this
    // Boolean getter needs @JsonProperty to be serialized, under the same name as
    // setIsDownloadable.
    @JsonProperty("isDownloadable")
    public Boolean isDownloadable() {
        return isDownloadable;
    }

    public void setIsDownloadable(Boolean isDownloadable) {
        this.isDownloadable = isDownloadable;
    }

    // Returns primitive boolean, so Jackson detects it by itself as property "allowDeepDownload".
    public boolean isAllowDeepDownload() {
        return allowDeepDownload;
    }

    public void setAllowDeepDownload(boolean allowDeepDownload) {
        this.allowDeepDownload = allowDeepDownload;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getCopyrightUrl() {
        return copyrightUrl;
    }

    public void setCopyrightUrl(String copyrightUrl) {
        this.copyrightUrl = copyrightUrl;
    }

    public String getRoutingEngine() {
        return routingEngine;
    }

    public void setRoutingEngine(String routingEngine) {
        this.routingEngine = routingEngine;
    }

    public String getStylesHash() {
        return stylesHash;
    }

    public void setStylesHash(String stylesHash) {
        this.stylesHash = stylesHash;
    }

    public MaptypesGroups getMaptypegroupId() {
        return maptypegroupId;
    }

    public void setMaptypegroupId(MaptypesGroups maptypegroupId) {
        this.maptypegroupId = maptypegroupId;
    }

    public SsoCountries getCountry() {
        return country;
    }

    public void setCountry(SsoCountries country) {
        this.country = country;
    }

    public Collection<SsoAppsKeys> getSsoAppsKeysCollection() {
        return ssoAppsKeysCollection;
    }

    public void setSsoAppsKeysCollection(Collection<SsoAppsKeys> ssoAppsKeysCollection) {
        this.ssoAppsKeysCollection = ssoAppsKeysCollection;
    }

    public String getStylesData() {
        return stylesData;
    }

    public void setStylesData(String stylesData) {
        this.stylesData = stylesData;
    }

    public String getMobileShopUrl() {
        return mobileShopUrl;
    }

    public void setMobileShopUrl(String mobileShopUrl) {
        this.mobileShopUrl = mobileShopUrl;
    }

    // Jackson detects it by itself as property "subscribed", as it returns primitive boolean.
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

    // Uses the id only, as equals does; an instance without an id hashes to 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (maptypeId != null ? maptypeId.hashCode() : 0);
        return hash;
    }

    // Two instances are equal when their ids are equal, and two null ids also count as equal, so
    // unsaved instances without an id all match each other.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Maptypes)) {
            return false;
        }
        Maptypes other = (Maptypes) object;
        if ((this.maptypeId == null && other.maptypeId != null) || (this.maptypeId != null && !this.maptypeId.equals(other.maptypeId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.maps.entities.Maptypes[ maptypeId=" + maptypeId + " ]";
    }
}
