/*
 * Maps one row of the pois table to a JPA entity and controls its JSON output through a chain of
 * nested Jackson views. Names, plain descriptions and HTML descriptions are each stored in six
 * language columns. They can be read and written directly, or by language code through
 * LocalizedFieldsUtils. Many getters fill gaps instead of returning the raw field: placeholder
 * names, a default status, a derived URL symbol, photo and main category, coordinates read from
 * the point, and fallback administrative areas. Criteria are PoisCriteria rows matched by alias,
 * and each add method does nothing when that alias is already present. Transient fields such as
 * latitude, favorite or the current user id override or feed computed values, so they must be set
 * before serialization to take effect.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.fenvelin.libs.sityapi.DummyData;
import com.fenvelin.libs.sityapi.Identifiable;
import com.fenvelin.libs.util.CryptoUtils;
import com.fenvelin.libs.util.Geolocalizable;
import com.fenvelin.libs.util.HashInclude;
import com.fenvelin.libs.util.LocalizedFieldsUtils;
import com.fenvelin.libs.util.MultiLanguageNameable;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.belveria.geocoding.ReverseGeocodable;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKTWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * The entity sits in Hibernate's second-level cache with the READ_WRITE strategy. Because unknown
 * properties are ignored, JSON carrying extra keys, including the computed ones this class emits,
 * can be read back into a Pois without error.
 */
@Entity
@Table(name = "pois")
@XmlRootElement
@NamedQueries({
    // In the queries that test trailsSpecific=0, a row whose column is null does not equal 0, so
    // only rows stored as 0 are returned, even though getTrailsSpecific reports null as 0.
    // Pois.findNotGeocoded returns ids only, ordered by id. Its path expressions such as
    // p.admin1.id are implicit inner joins, so a row with any of these four relations null is not
    // matched by that query.
    @NamedQuery(name = "Pois.findAll", query = "SELECT p FROM Pois p"),
    @NamedQuery(name = "Pois.findAllNotTrailSpecific", query = "SELECT p FROM Pois p WHERE p.trailsSpecific=0"),
    @NamedQuery(name = "Pois.findById", query = "SELECT p FROM Pois p WHERE p.id = :id"),
    @NamedQuery(name = "Pois.findBySerialId", query = "SELECT p FROM Pois p WHERE p.serialId = :serialId"),
    @NamedQuery(name = "Pois.findByNameFr", query = "SELECT p FROM Pois p WHERE p.nameFr = :nameFr"),
    @NamedQuery(name = "Pois.findByNameEn", query = "SELECT p FROM Pois p WHERE p.nameEn = :nameEn"),
    @NamedQuery(name = "Pois.findByNameNl", query = "SELECT p FROM Pois p WHERE p.nameNl = :nameNl"),
    @NamedQuery(name = "Pois.findByNameDe", query = "SELECT p FROM Pois p WHERE p.nameDe = :nameDe"),
    @NamedQuery(name = "Pois.findByNameEs", query = "SELECT p FROM Pois p WHERE p.nameEs = :nameEs"),
    @NamedQuery(name = "Pois.findByNameIt", query = "SELECT p FROM Pois p WHERE p.nameIt = :nameIt"),
    @NamedQuery(name = "Pois.findByDescFr", query = "SELECT p FROM Pois p WHERE p.descFr = :descFr"),
    @NamedQuery(name = "Pois.findByDescEn", query = "SELECT p FROM Pois p WHERE p.descEn = :descEn"),
    @NamedQuery(name = "Pois.findByDescNl", query = "SELECT p FROM Pois p WHERE p.descNl = :descNl"),
    @NamedQuery(name = "Pois.findByDescDe", query = "SELECT p FROM Pois p WHERE p.descDe = :descDe"),
    @NamedQuery(name = "Pois.findByDescEs", query = "SELECT p FROM Pois p WHERE p.descEs = :descEs"),
    @NamedQuery(name = "Pois.findByDescIt", query = "SELECT p FROM Pois p WHERE p.descIt = :descIt"),
    @NamedQuery(name = "Pois.findByDescHtmlFr", query = "SELECT p FROM Pois p WHERE p.descHtmlFr = :descHtmlFr"),
    @NamedQuery(name = "Pois.findByDescHtmlEn", query = "SELECT p FROM Pois p WHERE p.descHtmlEn = :descHtmlEn"),
    @NamedQuery(name = "Pois.findByDescHtmlNl", query = "SELECT p FROM Pois p WHERE p.descHtmlNl = :descHtmlNl"),
    @NamedQuery(name = "Pois.findByDescHtmlDe", query = "SELECT p FROM Pois p WHERE p.descHtmlDe = :descHtmlDe"),
    @NamedQuery(name = "Pois.findByDescHtmlEs", query = "SELECT p FROM Pois p WHERE p.descHtmlEs = :descHtmlEs"),
    @NamedQuery(name = "Pois.findByDescHtmlIt", query = "SELECT p FROM Pois p WHERE p.descHtmlIt = :descHtmlIt"),
    @NamedQuery(name = "Pois.findByStatus", query = "SELECT p FROM Pois p WHERE p.status = :status"),
    @NamedQuery(name = "Pois.findByTrailsSpecific", query = "SELECT p FROM Pois p WHERE p.trailsSpecific = :trailsSpecific"),
    @NamedQuery(name = "Pois.findByCreationDate", query = "SELECT p FROM Pois p WHERE p.creationDate = :creationDate"),
    @NamedQuery(name = "Pois.findByModifDate", query = "SELECT p FROM Pois p WHERE p.modifDate = :modifDate"),
    @NamedQuery(name = "Pois.findByDeletionDate", query = "SELECT p FROM Pois p WHERE p.deletionDate = :deletionDate"),
    @NamedQuery(name = "Pois.findByLastTransferDate", query = "SELECT p FROM Pois p WHERE p.lastTransferDate = :lastTransferDate"),
    @NamedQuery(name = "Pois.findByLocationDetails", query = "SELECT p FROM Pois p WHERE p.locationDetails = :locationDetails"),
    @NamedQuery(name = "Pois.findByIsPro", query = "SELECT p FROM Pois p WHERE p.isPro = :isPro"),
    @NamedQuery(name = "Pois.findByUrlSymbol", query = "SELECT p FROM Pois p WHERE p.urlSymbol = :urlSymbol"),
    @NamedQuery(name = "Pois.findByCommunityOwner", query = "SELECT p FROM Pois p WHERE p.idCommunityOwner.id = :idCommunityOwner"),
    @NamedQuery(name = "Pois.findNotGeocoded", query = "SELECT p.id FROM Pois p WHERE p.country.id='??' OR p.admin1.id=-1 OR p.admin2.id=-1 OR p.commune.id=-1 ORDER BY p.id"),
    @NamedQuery(name = "Pois.findByCommunityOwnerNotTrailSpecific", query = "SELECT p FROM Pois p WHERE p.idCommunityOwner.id = :idCommunityOwner AND p.trailsSpecific=0")})


@JsonIgnoreProperties(ignoreUnknown=true)
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class Pois implements Serializable, Geolocalizable, ReverseGeocodable, Identifiable, FolderMember, Criterable, MultiLanguageNameable, Deletable {
    // Returned by getNameFr() when nameFr is null. For every other language the getters fall back
    // to UNNAMED_POI_EN.
    public static final String UNNAMED_POI_FR = "POI sans nom";
    public static final String UNNAMED_POI_EN = "Unnamed POI";
    
    // isStatusValid accepts exactly these seven strings, compared case-sensitively. getStatus
    // replaces any other stored value, including null, with STATUS_PRIVATE.
    public static final String STATUS_PRIVATE = "private";
    public static final String STATUS_PUBLIC = "public";
    public static final String STATUS_PROTECTED = "protected";
    public static final String STATUS_PAID = "paid";
    public static final String STATUS_PAID_SUBSCRIPTION = "paid_subscription";
    public static final String STATUS_FRIENDS = "friends";
    public static final String STATUS_COMMUNITY = "community";
    
    public static final int OFFSET_POIS_TIQETS = 80000000;
    public static final int OFFSET_POIS_WIKIPEDIA = 90000000;
    
    public static final java.util.Date draftDeletionDate = new java.util.Date(1970, 1, 2);
    
    private static final long serialVersionUID = 1L;
    
    // Id generation is delegated to the UseIdOrGenerateGenerator class, which is handed the
    // seq_pois sequence as its only parameter.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator="UseIdOrGenerateGenerator")
    @GenericGenerator(
         name = "UseIdOrGenerateGenerator",
         strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator",
         parameters = {
             @Parameter(name="sequence",value="seq_pois")
         }
     )
    private Integer id;
    
    // Stored as a geometry Point in SRID 4326, and hidden from JSON; latitude, longitude, altitude
    // and the WKT text are published from it instead. @HashInclude makes the point take part in
    // the content hash sent as "hashCode".
    @JsonIgnore
    @HashInclude
    @Column(name = "location", columnDefinition="geometry(Point,4326)")
    private Point location;

    // Not persisted. When non-null, getLocation_wkt returns it as is instead of writing the point.
    // setLocation resets it, so an old text never outlives a new point.
    @Transient
    private String location_wkt = null;
    
    // Not persisted. When set, it is returned by getMainCategoryUrlSymbol ahead of the symbol read
    // from the main category.
    @Transient
    private String mainCategoryUrlSymbol = null;
    
    // Not persisted. Each one, when non-null, overrides the matching value that the getters would
    // otherwise read from location.
    @Transient
    private Double altitude, latitude, longitude;
    
    @Column(name = "rating")
    @JsonView(Limited.class)
    private Double rating = null;
    
    @JsonView(Limited.class)
    @Column(name = "reviews_count")
    private Integer reviewsCount = null;

    public Integer getReviewsCount() {
        return reviewsCount;
    }

    public void setReviewsCount(Integer reviewsCount) {
        this.reviewsCount = reviewsCount;
    }

    // The six name columns are in the BasicLimited view. Because every richer view extends it,
    // names appear in BasicLimited, Limited, LimitedWithFolders and Extended output.
    @JsonView(BasicLimited.class)
    @Column(name = "name_fr")
    private String nameFr;
    
    @JsonView(BasicLimited.class)
    @Column(name = "name_en")
    private String nameEn;
    
    @JsonView(BasicLimited.class)
    @Column(name = "name_nl")
    private String nameNl;
    
    @JsonView(BasicLimited.class)
    @Column(name = "name_de")
    private String nameDe;
    
    @JsonView(BasicLimited.class)
    @Column(name = "name_es")
    private String nameEs;
    
    @JsonView(BasicLimited.class)
    @Column(name = "name_it")
    private String nameIt;
    
    // The plain descriptions start at the Limited view, so BasicLimited and Minimum output leaves
    // them out.
    @JsonView(Limited.class)
    @Column(name = "desc_fr")
    private String descFr;
    
    @JsonView(Limited.class)
    @Column(name = "desc_en")
    private String descEn;
    
    @JsonView(Limited.class)
    @Column(name = "desc_nl")
    private String descNl;
    
    @JsonView(Limited.class)
    @Column(name = "desc_de")
    private String descDe;
    
    @JsonView(Limited.class)
    @Column(name = "desc_es")
    private String descEs;
    
    @JsonView(Limited.class)
    @Column(name = "desc_it")
    private String descIt;
    
    // The HTML descriptions are only in the Extended view, the widest one.
    @JsonView(Extended.class)
    @Column(name = "desc_html_fr")
    private String descHtmlFr;
    
    @JsonView(Extended.class)
    @Column(name = "desc_html_en")
    private String descHtmlEn;
    
    @JsonView(Extended.class)
    @Column(name = "desc_html_nl")
    private String descHtmlNl;
    
    @JsonView(Extended.class)
    @Column(name = "desc_html_de")
    private String descHtmlDe;
    
    @JsonView(Extended.class)
    @Column(name = "desc_html_es")
    private String descHtmlEs;
    
    @JsonView(Extended.class)
    @Column(name = "desc_html_it")
    private String descHtmlIt;
    
    // Not persisted. It is serialized in the Limited view through isDetailed, so callers can flag
    // how much data an instance was loaded with.
    @Transient
    private boolean detailed = false;
    
    // The column may hold any string. Reading through getStatus normalizes an unknown value to
    // private and also writes that value back into this field.
    @Column(name = "status")
    @JsonView(Limited.class)
    private String status;
    
    // The column is nullable; getTrailsSpecific maps null to 0.
    @Column(name = "trails_specific")
    @JsonView(Extended.class)
    private Integer trailsSpecific;
    
    @Column(name = "creation_date")
    @Temporal(TemporalType.TIMESTAMP)
    @JsonView(Limited.class)
    private Date creationDate;
    
    @Column(name = "modif_date")
    @Temporal(TemporalType.TIMESTAMP)
    @JsonView(Limited.class)
    private Date modifDate;
    
    @Column(name = "deletion_date")
    @Temporal(TemporalType.TIMESTAMP)
    @JsonView(Limited.class)
    private Date deletionDate;
    
    @Column(name = "last_transfer_date")
    @Temporal(TemporalType.TIMESTAMP)
    @JsonView(Limited.class)
    private Date lastTransferDate;
    
    @Column(name = "location_details")
    @JsonView(Extended.class)
    private String locationDetails;
    
    // The column is nullable. When it is null, getIsPro falls back to the owning community, then
    // to the owning user.
    @Column(name = "is_pro")
    @JsonView(Minimum.class)
    private Integer isPro;
    
    // Lazily loaded through the folders_pois join table, and only serialized from the
    // LimitedWithFolders view upward. isInLists, isFavorite and isInLists() iterate it, so calling
    // them loads the folders.
    @ManyToMany(fetch=FetchType.LAZY)
    @JoinTable(name = "folders_pois", joinColumns = {
        @JoinColumn(name = "id_poi", referencedColumnName = "id")}, inverseJoinColumns = {
        @JoinColumn(name = "id_folder", referencedColumnName = "id")})
    @JsonView(LimitedWithFolders.class)
    private Collection<Folders> foldersCollection;
    
    // Linked through pois_categories. Its iteration order decides which category getUrlSymbol and
    // getMainCategory pick as a fallback.
    @ManyToMany
    @JoinTable(name = "pois_categories", joinColumns = {
        @JoinColumn(name = "id_poi", referencedColumnName = "id")}, inverseJoinColumns = {
        @JoinColumn(name = "id_category", referencedColumnName = "id")})
    @JsonView(Limited.class)
    private Collection<Categories> categoriesCollection;
    
    // Every operation cascades to the trail links. The getter hides links to deleted trails and
    // returns a copy, so adding to the returned collection does not reach this field.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "pois", fetch=FetchType.LAZY)
    @JsonIgnore
    private Collection<TrailsPois> trailsPoisCollection;
    
    // Every operation cascades to the contributed media links. The getter does not replace null
    // with an empty list.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "pois", fetch=FetchType.LAZY)
    @JsonView(Extended.class)
    private Collection<PoisContribMedias> poisContribMediasCollection;
    
    // idUserOwner and idCommunityOwner are both consulted by getIsPro, with the community checked
    // first.
    @JoinColumn(name = "id_user_owner", referencedColumnName = "user_id")
    @ManyToOne
    @JsonView(Limited.class)
    private STUsers idUserOwner;
    
    @JoinColumn(name = "id_user_creator", referencedColumnName = "user_id")
    @ManyToOne
    @JsonView(Extended.class)
    private STUsers idUserCreator;
    
    @JoinColumn(name = "id_community_owner", referencedColumnName = "id")
    @ManyToOne
    @JsonView(Limited.class)
    private Communities idCommunityOwner;
    
    @Column(name = "serial_id")
    @JsonView(BasicLimited.class)
    private String serialId;
    
    public String getSerialId() {
        return serialId;
    }

    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }
    
    // When null, getMainCategory picks one from categoriesCollection at read time without storing
    // it; updateMainCategory stores a choice.
    @JoinColumn(name = "main_category", referencedColumnName = "id")
    @ManyToOne
    @JsonView(BasicLimited.class)
    private Categories mainCategory;
    
    @JsonIgnore
    @Transient
    private String minimapUrl;
    
    // Loaded with a separate select rather than a join. getFirstPhoto prefers it over the media
    // links.
    @JoinColumn(name = "first_photo_media", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonView(Extended.class)
    private Medias firstPhotoMedia;
    
    // Not persisted. When set, getFirstPhoto returns it before trying any media.
    @Transient
    private String firstPhoto = null;
    
    // Every operation cascades to the media links. addMedia adds to this collection after checking
    // for the same type and URL.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "pois", fetch=FetchType.LAZY)
    @JsonView(Limited.class)
    private Collection<PoisMedias> poisMediasCollection;
    
    // The owning side is the idPoi field of PoisCriteria, and no cascade is declared. Persisting a
    // Pois therefore does not persist the PoisCriteria rows that the add methods put into this
    // collection.
    @OneToMany(mappedBy = "idPoi", fetch=FetchType.LAZY)
    @JsonView(Extended.class)
    private Collection<PoisCriteria> poisCriteriaCollection;
    
    @Column(name = "quality")
    @JsonView(Extended.class)
    private Double quality = null;
    
    // Not persisted. When set, it lets isFavorite() and isInLists() compute their answer for this
    // user from the folders.
    @Transient
    private Integer id_current_user = null;
    
    // Defaults to true, and then the admin-area getters return the new relations as they are,
    // nulls included. When false, a null new relation is replaced from the matching old relation.
    // Setting it to null makes those getters throw on unboxing whenever the new relation is null.
    @JsonIgnore
    @Transient
    private Boolean allowNullAdminAreas = true;
    
    // favorite and inLists are not persisted. When non-null, each one is returned by its getter
    // instead of being computed from the folders.
    @Transient
    private Boolean favorite = null;
    
    @Transient
    private Boolean inLists = null;
    
    // An empty string is treated like null by getUrlSymbol, which also stores that null back into
    // this field.
    @Column(name = "url_symbol")
    @JsonView(Limited.class)
    private String urlSymbol;
    
    // Each new administrative relation (country, admin1, admin2, commune, locality) has an old_*
    // counterpart of another entity type. The getters use the counterpart only when
    // allowNullAdminAreas is false and the new relation is null.
    @JoinColumn(name = "country", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonView(Limited.class)
    private AdminAreas country;
    
    @JoinColumn(name = "old_country", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonIgnore
    private Countries oldCountry;
    
    @JoinColumn(name = "admin1", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonView(Limited.class)
    private AdminAreas admin1;
    
    @JoinColumn(name = "old_admin1", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonIgnore
    private AdminAreas1 oldAdmin1;
    
    @JoinColumn(name = "admin2", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonView(Limited.class)
    private AdminAreas admin2;
    
    @JoinColumn(name = "old_admin2", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonIgnore
    private AdminAreas2 oldAdmin2;
    
    @JoinColumn(name = "commune", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonView(Limited.class)
    private AdminAreas commune;
    
    @JoinColumn(name = "old_commune", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonIgnore
    private Communes oldCommune;
    
    @JoinColumn(name = "locality", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonView(Limited.class)
    private AdminAreas locality;
    
    @JoinColumn(name = "old_locality", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonIgnore
    private Localities oldLocality;
    
    // Lazily loaded and hidden from JSON. Its getter can return null.
    @OneToMany(mappedBy="idPoi", fetch=FetchType.LAZY)
    @JsonIgnore
    private Collection<Reviews> reviewsCollection;
    
    public Pois() {
    }

    public Pois(Integer id) {
        this.id = id;
    }
    
    // The geometry must be a Point or null. Any other geometry type throws ClassCastException at
    // the cast.
    public Pois(Integer id, Geometry geometry) {
        this.id = id;
        this.location = (Point)geometry;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @JsonIgnore
    public Point getLocation() {
        return location;
    }

    // Clearing location_wkt first keeps getLocation_wkt from returning text for the previous
    // point.
    public void setLocation(Point location) {
        this.location_wkt = null;
        this.location = location;
    }

    public String getNameFr() {
        return getNameFr(false);
    }
    
    // With allowNull false, a null name comes back as the French placeholder. An empty string is
    // returned unchanged, not replaced.
    public String getNameFr(boolean allowNull) {
        if(nameFr==null&&!allowNull) return UNNAMED_POI_FR;
        return nameFr;
    }

    public void setNameFr(String nameFr) {
        this.nameFr = nameFr;
    }

    public String getNameEn() {
        return getNameEn(false);
    }
    
    public String getNameEn(boolean allowNull) {
        if(nameEn==null&&!allowNull) return UNNAMED_POI_EN;
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getNameNl() {
        return getNameNl(false);
    }
    
    // Like German, Spanish and Italian, a missing Dutch name falls back to the English
    // placeholder, not to a Dutch one.
    public String getNameNl(boolean allowNull) {
        if(nameNl==null&&!allowNull) return UNNAMED_POI_EN;
        return nameNl;
    }

    public void setNameNl(String nameNl) {
        this.nameNl = nameNl;
    }

    public String getNameDe() {
        return getNameDe(false);
    }
    
    public String getNameDe(boolean allowNull) {
        if(nameDe==null&&!allowNull) return UNNAMED_POI_EN;
        return nameDe;
    }

    public void setNameDe(String nameDe) {
        this.nameDe = nameDe;
    }

    public String getNameEs() {
        return getNameEs(false);
    }
    
    public String getNameEs(boolean allowNull) {
        if(nameEs==null&&!allowNull) return UNNAMED_POI_EN;
        return nameEs;
    }

    public void setNameEs(String nameEs) {
        this.nameEs = nameEs;
    }

    public String getNameIt() {
        return getNameIt(false);
    }
    
    public String getNameIt(boolean allowNull) {
        if(nameIt==null&&!allowNull) return UNNAMED_POI_EN;
        return nameIt;
    }

    public void setNameIt(String nameIt) {
        this.nameIt = nameIt;
    }

    public String getDescFr() {
        return descFr;
    }

    public void setDescFr(String descFr) {
        this.descFr = descFr;
    }

    public String getDescEn() {
        return descEn;
    }

    public void setDescEn(String descEn) {
        this.descEn = descEn;
    }

    public String getDescNl() {
        return descNl;
    }

    public void setDescNl(String descNl) {
        this.descNl = descNl;
    }

    public String getDescDe() {
        return descDe;
    }

    public void setDescDe(String descDe) {
        this.descDe = descDe;
    }

    public String getDescEs() {
        return descEs;
    }

    public void setDescEs(String descEs) {
        this.descEs = descEs;
    }

    public String getDescIt() {
        return descIt;
    }

    public void setDescIt(String descIt) {
        this.descIt = descIt;
    }

    public String getDescHtmlFr() {
        return descHtmlFr;
    }

    public void setDescHtmlFr(String descHtmlFr) {
        this.descHtmlFr = descHtmlFr;
    }

    public String getDescHtmlEn() {
        return descHtmlEn;
    }

    public void setDescHtmlEn(String descHtmlEn) {
        this.descHtmlEn = descHtmlEn;
    }

    public String getDescHtmlNl() {
        return descHtmlNl;
    }

    public void setDescHtmlNl(String descHtmlNl) {
        this.descHtmlNl = descHtmlNl;
    }

    public String getDescHtmlDe() {
        return descHtmlDe;
    }

    public void setDescHtmlDe(String descHtmlDe) {
        this.descHtmlDe = descHtmlDe;
    }

    public String getDescHtmlEs() {
        return descHtmlEs;
    }

    public void setDescHtmlEs(String descHtmlEs) {
        this.descHtmlEs = descHtmlEs;
    }

    public String getDescHtmlIt() {
        return descHtmlIt;
    }

    public void setDescHtmlIt(String descHtmlIt) {
        this.descHtmlIt = descHtmlIt;
    }
    
    // Reads the HTML description for a language code by passing this object, the field prefix
    // "descHtml" and the code to LocalizedFieldsUtils.
    @JsonIgnore
    public String getDescHtml(String lang) {
        return LocalizedFieldsUtils.getLocalizedField(this, "descHtml", lang);
    }
    
    public void setDescHtml(String lang, String desc) {
        LocalizedFieldsUtils.setLocalizedField(this, "descHtml", lang, desc);
    }
    
    // Only languages for which StringUtils.isNullOrBlank returns true are overwritten, so existing
    // descriptions are kept. For example, with descFr set and the others null, setDescAll("x")
    // fills the five others with "x".
    public void setDescAll(String desc) {
        if(StringUtils.isNullOrBlank(getDescFr())) setDescFr(desc);
        if(StringUtils.isNullOrBlank(getDescEn())) setDescEn(desc);
        if(StringUtils.isNullOrBlank(getDescNl())) setDescNl(desc);
        if(StringUtils.isNullOrBlank(getDescDe())) setDescDe(desc);
        if(StringUtils.isNullOrBlank(getDescEs())) setDescEs(desc);
        if(StringUtils.isNullOrBlank(getDescIt())) setDescIt(desc);
    }
    
    // Same fill-only-blanks rule as setDescAll, applied to the six HTML description fields.
    public void setDescHtmlAll(String descHtml) {
        if(StringUtils.isNullOrBlank(getDescHtmlFr())) setDescHtmlFr(descHtml);
        if(StringUtils.isNullOrBlank(getDescHtmlEn())) setDescHtmlEn(descHtml);
        if(StringUtils.isNullOrBlank(getDescHtmlNl())) setDescHtmlNl(descHtml);
        if(StringUtils.isNullOrBlank(getDescHtmlDe())) setDescHtmlDe(descHtml);
        if(StringUtils.isNullOrBlank(getDescHtmlEs())) setDescHtmlEs(descHtml);
        if(StringUtils.isNullOrBlank(getDescHtmlIt())) setDescHtmlIt(descHtml);
    }
    
    // The getters are called with allowNull true, so a null name is seen as null rather than as
    // the placeholder. Otherwise getNameFr would report "POI sans nom", which is not blank, and
    // the missing name would never be filled.
    public void setNameAll(String name) {
        if(StringUtils.isNullOrBlank(getNameFr(true))) setNameFr(name);
        if(StringUtils.isNullOrBlank(getNameEn(true))) setNameEn(name);
        if(StringUtils.isNullOrBlank(getNameNl(true))) setNameNl(name);
        if(StringUtils.isNullOrBlank(getNameDe(true))) setNameDe(name);
        if(StringUtils.isNullOrBlank(getNameEs(true))) setNameEs(name);
        if(StringUtils.isNullOrBlank(getNameIt(true))) setNameIt(name);
    }

    // This getter also writes: an invalid value is replaced in the field itself. For example, a
    // stored "PUBLIC" fails the case-sensitive check and becomes "private". On a managed entity,
    // that change is a modification like any other.
    public String getStatus() {
        if(!isStatusValid()) {
            status = STATUS_PRIVATE;
        }
        return status;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getTrailsSpecific() {
        return trailsSpecific==null?0:trailsSpecific;
    }

    public void setTrailsSpecific(Integer trailsSpecific) {
        this.trailsSpecific = trailsSpecific;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getModifDate() {
        return modifDate;
    }

    public void setModifDate(Date modifDate) {
        this.modifDate = modifDate;
    }

    @Override
    public Date getDeletionDate() {
        return deletionDate;
    }

    public void setDeletionDate(Date deletionDate) {
        this.deletionDate = deletionDate;
    }

    public Date getLastTransferDate() {
        return lastTransferDate;
    }

    public void setLastTransferDate(Date lastTransferDate) {
        this.lastTransferDate = lastTransferDate;
    }

    public String getLocationDetails() {
        return locationDetails;
    }

    public void setLocationDetails(String locationDetails) {
        this.locationDetails = locationDetails;
    }

    // Precedence runs from the entity's own column, to the owning community, to the owning user.
    // For example, with the column null, community isPro 1 and user isPro 0, the result is 1. With
    // all three missing, the result is null.
    public Integer getIsPro() {
        if(isPro!=null) return isPro;
        if(this.idCommunityOwner!=null) return idCommunityOwner.getIsPro();
        if(this.idUserOwner!=null) return idUserOwner.getIsPro();
        return null;
    }

    public void setIsPro(Integer isPro) {
        this.isPro = isPro;
    }

    // A null collection is replaced by an empty list that is kept in the field, so callers can
    // iterate or add without a null check.
    @Override
    @XmlTransient
    @JsonView(LimitedWithFolders.class)
    public Collection<Folders> getFoldersCollection() {
        if(foldersCollection==null) foldersCollection = new ArrayList<>();
        return foldersCollection;
    }

    public void setFoldersCollection(Collection<Folders> foldersCollection) {
        this.foldersCollection = foldersCollection;
    }

    // Like the folders getter, this returns the live field, first storing an empty list when it is
    // null. Changes to the returned collection change the entity.
    @XmlTransient
    public Collection<Categories> getCategoriesCollection() {
        if(categoriesCollection==null) {
            categoriesCollection = new ArrayList<>();
        } else {
            new ArrayList<>(categoriesCollection);
        }
        return categoriesCollection;
    }

    public void setCategoriesCollection(Collection<Categories> categoriesCollection) {
        this.categoriesCollection = categoriesCollection;
    }

    // Builds a new list and drops each link whose trail has a deletion date. The index only moves
    // forward when nothing was removed, so the element that slides into the freed slot is still
    // checked. For example, with links to trails A, B (deleted) and C, the result holds A and C.
    // Each link needs a non-null trail, because getTrails() is dereferenced directly.
    @XmlTransient
    public Collection<TrailsPois> getTrailsPoisCollection() {
        if(trailsPoisCollection==null) {
            trailsPoisCollection = new ArrayList<>();
        } 
        Collection<TrailsPois> trailsPoisCollection2 = new ArrayList<>(trailsPoisCollection);
        int i=0;
        while(i<trailsPoisCollection2.size()) {
            TrailsPois tp = (TrailsPois)((ArrayList)trailsPoisCollection2).get(i);
            if(tp.getTrails().getDeletionDate()!=null) {
                ((ArrayList)trailsPoisCollection2).remove(i);
            } else {
                i++;
            }
        }
        return trailsPoisCollection2;
    }

    public void setTrailsPoisCollection(Collection<TrailsPois> trailsPoisCollection) {
        this.trailsPoisCollection = trailsPoisCollection;
    }

    
        
    

    

    
    @Override
    public int hashCode() {
        // Hashes the id, in line with equals(), which compares ids only.
        return (id != null ? id.hashCode() : 0);
    }

    // The hash comes from CryptoUtils over this object, and fields marked @HashInclude, such as
    // location, take part in it. It is published as "hashCode" in the Limited view, so a change
    // here changes what clients receive.
    @JsonView(Limited.class)
    @JsonGetter("hashCode")
    private int getContentHashCode() {
        return CryptoUtils.getHashCode(this);
    }

    @Override
    public boolean equals(Object object) {
        // Equality rests on id alone, as hashCode does. Two instances with a null id compare
        // equal.
        if (!(object instanceof Pois)) {
            return false;
        }
        Pois other = (Pois) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.Pois[ id=" + id + " ]";
    }

    @JsonIgnore
    public String getMinimapUrl() {
        return minimapUrl;
    }

    public void setMinimapUrl(String minimapUrl) {
        this.minimapUrl = minimapUrl;
    }

    public STUsers getIdUserOwner() {
        return idUserOwner;
    }

    public void setIdUserOwner(STUsers idUserOwner) {
        this.idUserOwner = idUserOwner;
    }
    
    public STUsers getIdUserCreator() {
        return idUserCreator;
    }

    public void setIdUserCreator(STUsers idUserCreator) {
        this.idUserCreator = idUserCreator;
    }
    
    public Communities getIdCommunityOwner() {
        return idCommunityOwner;
    }

    public void setIdCommunityOwner(Communities idCommunityOwner) {
        this.idCommunityOwner = idCommunityOwner;
    }
    
    public void setMainCategory(Categories category) {
        mainCategory = category;
    }
    
    // Returns the live collection, replacing null with a stored empty list, so addMedia and
    // getMedias can rely on it being non-null.
    @XmlTransient
    public Collection<PoisMedias> getPoisMediasCollection() {
        if(poisMediasCollection==null) {
            poisMediasCollection = new ArrayList<>();
        } else {
            new ArrayList<>(poisMediasCollection);
        }
        return poisMediasCollection;
    }

    public void setPoisMediasCollection(Collection<PoisMedias> poisMediasCollection) {
        this.poisMediasCollection = poisMediasCollection;
    }
    
    // The lookup order is: explicit firstPhoto; then firstPhotoMedia's full URL, when its plain
    // URL is non-null; then the plain URL of the first linked media of type "photo"; then a fixed
    // default image address. Each linked media needs a non-null type, because equals is called on
    // it.
    @JsonView(Limited.class)
    public String getFirstPhoto() {
        if(this.firstPhoto!=null) return firstPhoto;
        if(this.getFirstPhotoMedia()!=null&&this.getFirstPhotoMedia().getUrl()!=null) return this.getFirstPhotoMedia().getFullUrl();
        Iterator<PoisMedias> iter = this.getPoisMediasCollection().iterator();
        while(iter.hasNext()) {
            PoisMedias pm = iter.next();
            if(pm.getMedias()!=null&&pm.getMedias().getType().equals("photo")) return pm.getMedias().getUrl();
        }
        return "https://securestorage.fenvelin.com/belveria/poi-bg/default.jpg";
    }
    
    public void setFirstPhoto(String photo) {
        firstPhoto = photo;
    }

    // A null collection becomes a stored empty list. Every criteria method below reads through
    // this getter, so none of them sees null.
    @XmlTransient
    public Collection<PoisCriteria> getPoisCriteriaCollection() {
        if(this.poisCriteriaCollection==null) poisCriteriaCollection = new ArrayList<>();
        return poisCriteriaCollection;
    }

    public void setPoisCriteriaCollection(Collection<PoisCriteria> poisCriteriaCollection) {
        this.poisCriteriaCollection = poisCriteriaCollection;
    }

    // Reviews
    @XmlTransient
    public Collection<Reviews> getReviewsCollection() {
        return reviewsCollection;
    }

    public void setReviewsCollection(Collection<Reviews> reviewsCollection) {
        this.reviewsCollection = reviewsCollection;
    }

    @XmlTransient
    public Collection<PoisContribMedias> getPoisContribMediasCollection() {
        return poisContribMediasCollection;
    }

    public void setPoisContribMediasCollection(Collection<PoisContribMedias> poisContribMediasCollection) {
        this.poisContribMediasCollection = poisContribMediasCollection;
    }
    
    // Alias matching is exact and case-sensitive. Rows whose criteria or alias is null are
    // skipped.
    @Override
    public boolean hasCriteria(String criteriaAlias) {
        Collection<PoisCriteria> c = this.getPoisCriteriaCollection();
        if(c==null) return false;
        for(PoisCriteria pc:c) {
            if(pc.getCriteria()!=null&&pc.getCriteria().getAlias()!=null&&pc.getCriteria().getAlias().equals(criteriaAlias)) return true;
        }
        return false;
    }
    
    // Returns the base string value, the one getCriteriaValueLocalizedStringForLang maps to "fr",
    // from the first row whose alias matches.
    @Override
    public String getCriteriaValueString(String criteriaAlias) {
        Collection<PoisCriteria> c = this.getPoisCriteriaCollection();
        if(c==null) return null;
        for(PoisCriteria pc:c) {
            if(pc.getCriteria()!=null&&pc.getCriteria().getAlias()!=null&&pc.getCriteria().getAlias().equals(criteriaAlias)) return pc.getValueString();
        }
        return null;
    }
    
    // The language code is compared case-insensitively, so "DE" reads getValueStringDe. A code
    // outside the six leaves the loop running, and the call ends with null. A null lang throws
    // only once a row matches.
    @Override
    public String getCriteriaValueLocalizedStringForLang(String criteriaAlias, String lang) {
        Collection<PoisCriteria> c = this.getPoisCriteriaCollection();
        if(c==null) return null;
        for(PoisCriteria pc:c) {
            if(pc.getCriteria()!=null&&pc.getCriteria().getAlias()!=null&&pc.getCriteria().getAlias().equals(criteriaAlias)) {
                if(lang.equalsIgnoreCase("fr")) return pc.getValueString();
                if(lang.equalsIgnoreCase("en")) return pc.getValueStringEn();
                if(lang.equalsIgnoreCase("de")) return pc.getValueStringDe();
                if(lang.equalsIgnoreCase("nl")) return pc.getValueStringNl();
                if(lang.equalsIgnoreCase("es")) return pc.getValueStringEs();
                if(lang.equalsIgnoreCase("it")) return pc.getValueStringIt();
            }
            
        }
        return null;
    }
    
    
    // The map always has all six language keys, though some values may be null. The method returns
    // null, not an empty map, when no row matches the alias.
    @Override
    public HashMap<String, String> getCriteriaValueLocalizedString(String criteriaAlias) {
        Collection<PoisCriteria> c = this.getPoisCriteriaCollection();
        if(c==null) return null;
        for(PoisCriteria pc:c) {
            if(pc.getCriteria()!=null&&pc.getCriteria().getAlias()!=null&&pc.getCriteria().getAlias().equals(criteriaAlias)) {
                HashMap<String, String> localized = new HashMap<>();
                localized.put("fr", pc.getValueString());
                localized.put("en", pc.getValueStringEn());
                localized.put("de", pc.getValueStringDe());
                localized.put("nl", pc.getValueStringNl());
                localized.put("es", pc.getValueStringEs());
                localized.put("it", pc.getValueStringIt());
                return localized;
            }
        }
        return null;
    }
    
    
    // Returns the row object itself, not a copy, so changes to it change this POI's criteria.
    @Override
    public PoisCriteria getCriteriaValue(String criteriaAlias) {
        Collection<PoisCriteria> c = this.getPoisCriteriaCollection();
        if(c==null) return null;
        for(PoisCriteria pc:c) {
            if(pc.getCriteria()!=null&&pc.getCriteria().getAlias()!=null&&pc.getCriteria().getAlias().equals(criteriaAlias)) return pc;
        }
        return null;
    }
    
    // The stored numeric value is a double and is truncated by intValue. For example, 4.7 becomes
    // 4 and -2.9 becomes -2.
    @Override
    public Integer getCriteriaValueInteger(String criteriaAlias) {
        Collection<PoisCriteria> c = this.getPoisCriteriaCollection();
        if(c==null) return null;
        for(PoisCriteria pc:c) {
            if(pc.getCriteria()!=null&&pc.getCriteria().getAlias()!=null&&pc.getCriteria().getAlias().equals(criteriaAlias)) {
                return pc.getValueNumeric()==null?null:pc.getValueNumeric().intValue();
            }
        }
        return null;
    }
    
    @Override
    public Date getCriteriaValueDate(String criteriaAlias) {
        Collection<PoisCriteria> c = this.getPoisCriteriaCollection();
        if(c==null) return null;
        for(PoisCriteria pc:c) {
            if(pc.getCriteria()!=null&&pc.getCriteria().getAlias()!=null&&pc.getCriteria().getAlias().equals(criteriaAlias)) {
                return pc.getValueDate();
            }
        }
        return null;
    }
    
    // Null and "" are skipped, but a whitespace-only value passes and is stored as "" after
    // trimming. criteria must be non-null, since its alias is read for the duplicate check.
    @Override
    public void addCriteria(Criteria criteria, String value) {
        if(value==null||value.equals("")||hasCriteria(criteria.getAlias())) return;
        PoisCriteria pc = new PoisCriteria();
        pc.setCriteria(criteria);
        pc.setValueString(value.trim());
        this.getPoisCriteriaCollection().add(pc);
    }
    
    // The Criteria built here has only its alias set. Matching later works on the alias alone.
    @Override
    public void addCriteriaByAlias(String criteriaAlias, String value) {
        Criteria criteria = new Criteria();
        criteria.setAlias(criteriaAlias);
        addCriteria(criteria, value);
    }
    
    @Override
    public void addCriteriaByAlias(String criteriaAlias, String value, String value_en, String value_nl, String value_de, String value_es, String value_it) {
        // The row is added as long as at least one of the six values is neither null nor "". Each
        // non-null value is trimmed into its language slot, and null languages are left unset.
        if((value==null||value.equals(""))&&(value_en==null||value_en.equals(""))&&(value_nl==null||value_nl.equals(""))&&(value_de==null||value_de.equals(""))&&(value_es==null||value_es.equals(""))&&(value_it==null||value_it.equals(""))) return;
        if(hasCriteria(criteriaAlias)) return;
        Criteria criteria = new Criteria();
        criteria.setAlias(criteriaAlias);
        PoisCriteria pc = new PoisCriteria();
        pc.setCriteria(criteria);
        if(value!=null) pc.setValueString(value.trim());
        if(value_en!=null) pc.setValueStringEn(value_en.trim());
        if(value_nl!=null) pc.setValueStringNl(value_nl.trim());
        if(value_de!=null) pc.setValueStringDe(value_de.trim());
        if(value_es!=null) pc.setValueStringEs(value_es.trim());
        if(value_it!=null) pc.setValueStringIt(value_it.trim());
        this.getPoisCriteriaCollection().add(pc);
    }
    
    // Dates go into the date slot of the row; null values and aliases already present are ignored.
    @Override
    public void addCriteriaByAlias(String criteriaAlias, Date value) {
        if(value==null||hasCriteria(criteriaAlias)) return;
        Criteria criteria = new Criteria();
        criteria.setAlias(criteriaAlias);
        PoisCriteria pc = new PoisCriteria();
        pc.setCriteria(criteria);
        pc.setValueDate(value);
        this.getPoisCriteriaCollection().add(pc);
    }
    
    // Integers are kept in the numeric slot as doubles. For example, 3 is stored as 3.0 and read
    // back as 3 by getCriteriaValueInteger.
    @Override
    public void addCriteria(Criteria criteria, Integer value) {
        if(value==null||hasCriteria(criteria.getAlias())) return;
        PoisCriteria pc = new PoisCriteria();
        pc.setCriteria(criteria);
        pc.setValueNumeric(value.doubleValue());
        this.getPoisCriteriaCollection().add(pc);
    }
    
    @Override
    public void addCriteriaByAlias(String criteriaAlias, Integer value) {
        Criteria criteria = new Criteria();
        criteria.setAlias(criteriaAlias);
        addCriteria(criteria, value);
    }
    
    // Doubles are stored unchanged in the numeric slot. This path does not go through addCriteria.
    @Override
    public void addCriteriaByAlias(String criteriaAlias, Double value) {
        if(value==null||hasCriteria(criteriaAlias)) return;
        Criteria criteria = new Criteria();
        criteria.setAlias(criteriaAlias);
        PoisCriteria pc = new PoisCriteria();
        pc.setCriteria(criteria);
        pc.setValueNumeric(value);
        this.getPoisCriteriaCollection().add(pc);
    }
    
    @Override
    public void addCriteriaByAlias(String criteriaAlias, Boolean value) {
        Criteria criteria = new Criteria();
        criteria.setAlias(criteriaAlias);
        addCriteria(criteria, value);
    }
    
    // Booleans are stored as numbers: true becomes 1.0 and false becomes 0.0. They can be read
    // back with getCriteriaValueInteger as 1 or 0.
    @Override
    public void addCriteria(Criteria criteria, Boolean value) {
        if(value==null||hasCriteria(criteria.getAlias())) return;
        PoisCriteria pc = new PoisCriteria();
        pc.setCriteria(criteria);
        if(value) {
            pc.setValueNumeric(1.0);
        } else {
            pc.setValueNumeric(0.0);
        }
        this.getPoisCriteriaCollection().add(pc);
    }
    
    @Override
    public void addCriteriaByAlias(String criteriaAlias, ArrayList<String> values) {
        Criteria criteria = new Criteria();
        criteria.setAlias(criteriaAlias);
        addCriteria(criteria, values);
    }
    
    // One row is added per non-null value, and every row shares the same Criteria. The duplicate
    // check runs once, before the loop, so an alias already present blocks the whole list. For
    // example, ["a", null, " b "] adds two rows, "a" and "b".
    @Override
    public void addCriteria(Criteria criteria, ArrayList<String> values) {
        if(values==null||values.size()<=0||hasCriteria(criteria.getAlias())) return;
        for(String value:values) {
            if(value!=null) {
                PoisCriteria pc = new PoisCriteria();
                pc.setCriteria(criteria);
                pc.setValueString(value.trim());
                this.getPoisCriteriaCollection().add(pc);
            }
        }
    }
    
    
    // Unlike the single-value readers, this collects the string of every matching row. It returns
    // null instead of an empty list when none match or all values are null.
    @Override
    public ArrayList<String> getCriteriaValueMultipleString(String criteriaAlias) {
        Collection<PoisCriteria> c = this.getPoisCriteriaCollection();
        ArrayList<String> arrayList = new ArrayList<>(c.size());
        for(PoisCriteria pc:c) {
            if(pc.getCriteria()!=null&&pc.getCriteria().getAlias()!=null&&pc.getCriteria().getAlias().equals(criteriaAlias)) {
                if(pc.getValueString()!=null) arrayList.add(pc.getValueString());
            }
        }
        if(arrayList.isEmpty()) return null;
        return arrayList;
    }

    public Double getRating() {
        return rating;
    }

    public void setRating(Double rating) {
        this.rating = rating;
    }
    
    // Falls back to the z ordinate of the point. For a two-dimensional coordinate, JTS keeps z as
    // NaN, so NaN is returned rather than null. A null location throws inside the try block and
    // yields null.
    @JsonView(Limited.class)
    public Double getAltitude() {
        if(altitude != null) return altitude;
        try {
            return location.getCoordinate().z;
        } catch(Exception e) {
            return null;
        }
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    
    
    @JsonView(Limited.class)
    public boolean isDetailed() {
        return detailed;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

    // The y ordinate is latitude here, matching the x-longitude, y-latitude order of SRID 4326
    // points in JTS. A null location makes the call throw, and the exception is turned into null.
    @Override
    public Double getLatitude() {
        if(latitude != null) return latitude;
        try {
            return location.getY();
        } catch(Exception e) {
            return null;
        }
    }

    // Reads x as longitude, with the same override and null handling as getLatitude.
    @Override
    public Double getLongitude() {
        if(longitude != null) return longitude;
        try {
            return location.getX();
        } catch(Exception e) {
            return null;
        }
    }
    
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    
    
    // The fallback order is: the own symbol; then the main category's symbol; then the symbol of
    // the first category in collection order. An empty own symbol is first turned into null and
    // stored. For example, with urlSymbol "", no main category and categories [hiking, food], the
    // result is hiking's symbol.
    public String getUrlSymbol() {
        if(this.urlSymbol != null && urlSymbol.equals("")) urlSymbol = null;
        if(this.urlSymbol != null) return urlSymbol;
        if(this.getMainCategory()!=null) return getMainCategory().getUrlSymbol();
        if(this.getCategoriesCollection().size()>0) {
            ArrayList<Categories> arrayList = new ArrayList<>(this.getCategoriesCollection());
            return arrayList.get(0).getUrlSymbol();
        }
        return null;
    }

    public void setUrlSymbol(String urlSymbol) {
        this.urlSymbol = urlSymbol;
    }
    
    // Serialized in the Limited view as the French name, with the French placeholder when it is
    // null.
    @Deprecated
    @JsonView(Limited.class)
    public String getName() {
        return this.getNameFr();
    }
    
    @JsonIgnore
    public boolean isUnnamed() {
        boolean named_fr = this.getNameFr()!=null&&!this.getNameFr().equals("");
        boolean named_en = this.getNameFr()!=null&&!this.getNameFr().equals("");
        boolean named_nl = this.getNameFr()!=null&&!this.getNameNl().equals("");
        boolean named_es = this.getNameFr()!=null&&!this.getNameEs().equals("");
        boolean named_it = this.getNameFr()!=null&&!this.getNameIt().equals("");
        return !(named_fr||named_en||named_en||named_es||named_nl||named_it);
    }
    
    // The writer is created with dimension 3, so a z ordinate present in the point can appear in
    // the text. Without the cached field, a new string is built on every call.
    public String getLocation_wkt() {
        if(this.location_wkt!=null) return location_wkt;
        if(location==null) return null;
        WKTWriter writer ;
        writer=new WKTWriter(3);
        String wkt = writer.write(this.location);
        return wkt;
    }
    
    // Only non-null names are put in the map, keyed by language code. A POI with no names yields
    // an empty map, not null.
    @JsonIgnore
    public HashMap<String, String> getNames() {
        HashMap<String, String> names = new HashMap<>();
        if(nameFr!=null) names.put("fr", nameFr);
        if(nameEn!=null) names.put("en", nameEn);
        if(nameNl!=null) names.put("nl", nameNl);
        if(nameDe!=null) names.put("de", nameDe);
        if(nameEs!=null) names.put("es", nameEs);
        if(nameIt!=null) names.put("it", nameIt);
        return names;
    }
    
    // Defaults to translate true. getDesc(lang) defaults to false, so the two one-argument readers
    // behave differently.
    @Override
    @JsonIgnore
    public String getName(String lang) {
        return getName(lang, true);
    }
    
    // Resolves the name as getName(lang, translate) does, then passes it to
    // StringUtils.limitStringLength with maxLength.
    public String getName(String lang, int maxLength, boolean translate) {
        String longName = getName(lang, translate);
        return StringUtils.limitStringLength(longName, maxLength);
    }
    
    // With translate false, only the field for that language code is read, through
    // LocalizedFieldsUtils. With translate true, all six names go to GLSTLocaleHelper in the fixed
    // order fr, en, nl, de, es, it, together with a Locale built from lang.
    @JsonIgnore
    public String getName(String lang, boolean translate) {
        if(!translate) return LocalizedFieldsUtils.getLocalizedField(this, "name", lang);
        return GLSTLocaleHelper.translateToLocale(new Locale(lang), nameFr, nameEn, nameNl, nameDe, nameEs, nameIt);
    }
    
    public void setName(String lang, String name) {
        LocalizedFieldsUtils.setLocalizedField(this, "name", lang, name);
    }
    
    @JsonIgnore
    public HashMap<String, String> getDescs() {
        HashMap<String, String> desc = new HashMap<>();
        if(descFr!=null) desc.put("fr", descFr);
        if(descEn!=null) desc.put("en", descEn);
        if(descNl!=null) desc.put("nl", descNl);
        if(descDe!=null) desc.put("de", descDe);
        if(descEs!=null) desc.put("es", descEs);
        if(descIt!=null) desc.put("it", descIt);
        return desc;
    }
    
    @JsonIgnore
    public String getDesc(String lang) {
        return getDesc(lang, false);
    }
    
    // Follows the same two paths as getName(lang, translate), but over the six plain description
    // fields.
    @JsonIgnore
    public String getDesc(String lang, boolean translate) {
        if(!translate) return LocalizedFieldsUtils.getLocalizedField(this, "desc", lang);
        return GLSTLocaleHelper.translateToLocale(new Locale(lang), descFr, descEn, descNl, descDe, descEs, descIt);
    }
    
    public void setDesc(String lang, String desc) {
        LocalizedFieldsUtils.setLocalizedField(this, "desc", lang, desc);
    }
    
    // Appending by language code is delegated to LocalizedFieldsUtils with the "descHtml" prefix.
    public void appendToDescHtml(String lang, String desc) {
        LocalizedFieldsUtils.appendToLocalizedField(this, "descHtml", lang, desc);
    }
    
    // A null field is first turned into a blank string, so appending "<p>x</p>" to a null
    // descHtmlFr gives "<p>x</p>". A null desc appends the text "null", by Java string
    // concatenation.
    public void appendToDescHtmlFr(String desc) {
        descHtmlFr = StringUtils.nullToBlank(descHtmlFr) + desc;
    }
    
    public void appendToDescHtmlEn(String desc) {
        descHtmlEn = StringUtils.nullToBlank(descHtmlEn) + desc;
    }
    
    public void appendToDescHtmlNl(String desc) {
        descHtmlNl = StringUtils.nullToBlank(descHtmlNl) + desc;
    }
    
    public void appendToDescHtmlDe(String desc) {
        descHtmlDe = StringUtils.nullToBlank(descHtmlDe) + desc;
    }
    
    public void appendToDescHtmlEs(String desc) {
        descHtmlEs = StringUtils.nullToBlank(descHtmlEs) + desc;
    }
    
    public void appendToDescHtmlIt(String desc) {
        descHtmlIt = StringUtils.nullToBlank(descHtmlIt) + desc;
    }
    
    // Appends the same fragment to all six languages, whether or not they already hold text.
    public void appendToDescHtmlAll(String desc) {
        descHtmlFr = StringUtils.nullToBlank(descHtmlFr) + desc;
        descHtmlEn = StringUtils.nullToBlank(descHtmlEn) + desc;
        descHtmlNl = StringUtils.nullToBlank(descHtmlNl) + desc;
        descHtmlDe = StringUtils.nullToBlank(descHtmlDe) + desc;
        descHtmlEs = StringUtils.nullToBlank(descHtmlEs) + desc;
        descHtmlIt = StringUtils.nullToBlank(descHtmlIt) + desc;
    }
    
    
    
    
    // Duplicates are found by type and URL together. A stored media's null type or URL is compared
    // as "", so a new media with an empty type matches a stored one whose type is null. Links
    // without a media are skipped.
    public void addMedia(Medias media) {
        Collection<PoisMedias> collection = this.getPoisMediasCollection();
        Iterator<PoisMedias> iter = collection.iterator();
        while(iter.hasNext()) {
            PoisMedias pm = iter.next();
            Medias m = pm.getMedias();
            if(m==null) continue;
            if(!StringUtils.nullToBlank(m.getType()).equals(media.getType())) continue;
            if(!StringUtils.nullToBlank(m.getUrl()).equals(media.getUrl())) continue;
            return; // Already exists in Pois
        }
        
        // Doesn't exist : Add it
        PoisMedias pm = new PoisMedias();
        pm.setMedias(media);
        this.getPoisMediasCollection().add(pm);
    }
    
    // The views form one chain: Minimum, BasicLimited, Limited, LimitedWithFolders, Extended, each
    // extending the one before it. Serializing with a view includes the properties tagged with it
    // or with any view it extends. Limited and Extended also pull in the matching Communities and
    // Categories views. LocationOnly stands outside the chain.
    public interface Extended extends LimitedWithFolders, Communities.Extended, Categories.WithParent {}
    
    public interface LimitedWithFolders extends Limited {}
    
    public interface Limited extends BasicLimited, Communities.Limited {}
    
    public interface BasicLimited extends Minimum {}
    
    public interface Minimum {}
    
    public interface LocationOnly {}
    
    
    
    // Uses getName(lang), so the slug is made from the translated name.
    public String getNameSlug(String lang) {
        return StringUtils.makeSlug(getName(lang));
    }
    
    // Slugs are built from the placeholder-filling getters. A POI without a French name therefore
    // gets the slug of "POI sans nom", as handled by StringUtils.makeSlug.
    @JsonView(Limited.class)
    public String getNameSlugFr() {
        return StringUtils.makeSlug(getNameFr());
    }
    
    @JsonView(Limited.class)
    public String getNameSlugEn() {
        return StringUtils.makeSlug(getNameEn());
    }
    
    @JsonView(Limited.class)
    public String getNameSlugNl() {
        return StringUtils.makeSlug(getNameNl());
    }
    
    @JsonView(Limited.class)
    public String getNameSlugDe() {
        return StringUtils.makeSlug(getNameDe());
    }
    
    @JsonView(Limited.class)
    public String getNameSlugEs() {
        return StringUtils.makeSlug(getNameEs());
    }
    
    @JsonView(Limited.class)
    public String getNameSlugIt() {
        return StringUtils.makeSlug(getNameIt());
    }

    // Translates through getName(lang), then truncates with StringUtils.limitStringLength.
    public String getName(String lang, int maxLength) {
        String longLabel = getName(lang);
        return StringUtils.limitStringLength(longLabel, maxLength);
    }
    
    // Counts only the user's folders whose alias is exactly "public_favorites".
    public boolean isFavorite(Integer id_user) {
        return isInLists(id_user, true);
    }
    
    // A null user always gives false. Folders belonging to other users, or to no user, are
    // skipped. For the user's own folders, any one of them is enough when onlyPublicFavorites is
    // false; otherwise only one with the alias "public_favorites" counts.
    public boolean isInLists(Integer id_user, boolean onlyPublicFavorites) {
        if(id_user==null) return false;
        Collection<Folders> folders = getFoldersCollection();
        Iterator<Folders> iter = folders.iterator();
        while(iter.hasNext()) {
            Folders f = iter.next();
            if(f.getUserId()==null||!f.getUserId().getId().equals(id_user)) continue;
            if((f.getAlias()!=null&&f.getAlias().equals("public_favorites"))||!onlyPublicFavorites) return true;
        }
        return false;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public void setInLists(Boolean inLists) {
        this.inLists = inLists;
    }
    
    // Three possible results: the explicit favorite value if set; otherwise the answer computed
    // from the folders when a current user id is set; otherwise null, which tells callers nothing
    // is known.
    @JsonView(Limited.class)
    public Boolean isFavorite() {
        if(favorite!=null) return favorite;
        if(this.id_current_user!=null&&getFoldersCollection()!=null) return this.isInLists(id_current_user, true);
        return null;
    }
    
    // Same three-way logic as isFavorite(), except that any folder of the current user counts, not
    // only the public favorites one.
    @JsonView(Limited.class)
    public Boolean isInLists() {
        if(inLists!=null) return inLists;
        if(this.id_current_user!=null&&getFoldersCollection()!=null) return this.isInLists(id_current_user, false);
        return null;
    }

    public void setId_current_user(Integer id_current_user) {
        this.id_current_user = id_current_user;
    }
    
    // Serialized in every view, since Minimum is the root of the chain. When the main category
    // field is null, the symbol may come from the first linked category, through getMainCategory.
    @JsonView(Minimum.class)
    public String getMainCategoryUrlSymbol() {
        if(mainCategoryUrlSymbol!=null) return mainCategoryUrlSymbol;
        Categories mainCategory = getMainCategory();
        if(mainCategory==null) return null;
        return mainCategory.getUrlSymbol();
    }
    
    public Categories getMainCategory() {
        return getMainCategory(null);
    }
    
    // The current main category is kept when its id, or its parent's id, equals the preferred one.
    // Otherwise the field is cleared so the search scans the linked categories, and the old value
    // is restored when nothing matches. For example, with main category 5 (parent 2), preferred 9
    // and linked categories [5, 9], the result is 9. With a null preference, the first linked
    // category replaces the current one.
    public void updateMainCategory(Integer id_category_preferred) {
        Categories category = this.mainCategory;
        if(category!=null&&!category.getId().equals(id_category_preferred)&&(category.getParentCategory()==null||!category.getParentCategory().getId().equals(id_category_preferred))) {
            // The linked categories are searched; the current one is kept if none matches.
            this.mainCategory = null;
            Categories found = getMainCategory(id_category_preferred);
            if(found!=null) category = found;
        }
        this.mainCategory = category!=null?category:getMainCategory(id_category_preferred);
    }
    
    // A stored main category is returned whatever the preference. Only when it is null are the
    // linked categories scanned. The first one whose own id or parent id equals the preference is
    // returned, or simply the first one when the preference is null.
    public Categories getMainCategory(Integer id_category_preferred) {
        Categories category = this.mainCategory;
        if(category==null) {
            Iterator<Categories> iter = this.getCategoriesCollection().iterator();
            while(iter.hasNext()) {
                Categories c = iter.next();
                if(id_category_preferred==null||c.getId().equals(id_category_preferred)||(c.getParentCategory()!=null&&c.getParentCategory().getId().equals(id_category_preferred))) return c;
            }
            return null;
        }
        return category;
    }
    
    // Builds a throwaway instance from DummyData values. Because a new object has all fields null,
    // setDescAll("") and setNameAll("") fill every language with "". Name getters then return ""
    // rather than the placeholder. The empty status later reads as "private".
    public static Pois getDummy() {
        Pois pois = new Pois(DummyData.DUMMY_INTEGER);
        pois.setDescAll("");
        pois.setLocation(DummyData.DUMMY_POINT);
        pois.setNameAll("");
        pois.setStatus("");
        return pois;
    }
    
    @JsonIgnore
    public boolean isStatusValid() {
        return isStatusValid(status);
    }
    
    // Static, so a status received from a request can be checked before it is stored. The match is
    // case-sensitive, and null is always rejected.
    public static boolean isStatusValid(String desiredStatus) {
        if(desiredStatus==null) return false;
        if(desiredStatus.equals(STATUS_PRIVATE)) return true;
        if(desiredStatus.equals(STATUS_PUBLIC)) return true;
        if(desiredStatus.equals(STATUS_PROTECTED)) return true;
        if(desiredStatus.equals(STATUS_PAID)) return true;
        if(desiredStatus.equals(STATUS_PAID_SUBSCRIPTION)) return true;
        if(desiredStatus.equals(STATUS_COMMUNITY)) return true;
        if(desiredStatus.equals(STATUS_FRIENDS)) return true;
        return false;
    }
    
    // Returns a new list of the media behind each link, skipping links without media. Changes to
    // the list do not affect the entity.
    @JsonIgnore
    public ArrayList<Medias> getMedias() {
        ArrayList<Medias> arrayList = new ArrayList<>();
        Iterator<PoisMedias> iter = getPoisMediasCollection().iterator();
        while(iter.hasNext()) {
            PoisMedias pm = iter.next();
            if(pm.getMedias()!=null) arrayList.add(pm.getMedias());
        }
        return arrayList;
    }
    
    // Reads the raw names, so the placeholder does not count as a name. Whitespace-only names
    // count as blank because they are trimmed first.
    @JsonIgnore
    public boolean isNameBlank() {
        return StringUtils.nullToBlank(getNameFr(true)).trim().length()==0&&StringUtils.nullToBlank(getNameEn(true)).trim().length()==0&&StringUtils.nullToBlank(getNameNl(true)).trim().length()==0&&StringUtils.nullToBlank(getNameDe(true)).trim().length()==0&&StringUtils.nullToBlank(getNameEs(true)).trim().length()==0&&StringUtils.nullToBlank(getNameIt(true)).trim().length()==0;
    }
    
    @JsonIgnore
    public boolean isDescBlank() {
        return StringUtils.nullToBlank(getDescFr()).trim().length()==0&&StringUtils.nullToBlank(getDescEn()).trim().length()==0&&StringUtils.nullToBlank(getDescNl()).trim().length()==0&&StringUtils.nullToBlank(getDescDe()).trim().length()==0&&StringUtils.nullToBlank(getDescEs()).trim().length()==0&&StringUtils.nullToBlank(getDescIt()).trim().length()==0;
    }
    
    // True only when every language is either null or a generic name. For example, "Point 12" in
    // French with the rest null is generic, but adding an English name "Louvre" is not.
    @JsonIgnore
    public boolean isNameGeneric() {
        if(!isNameGeneric(getNameFr(true))) return false;
        if(!isNameGeneric(getNameEn(true))) return false;
        if(!isNameGeneric(getNameNl(true))) return false;
        if(!isNameGeneric(getNameDe(true))) return false;
        if(!isNameGeneric(getNameEs(true))) return false;
        if(!isNameGeneric(getNameIt(true))) return false;
        return true;
    }
    
    // The text must start with "Point ". What remains after removing the first "Point " must then
    // pass StringUtils.isInteger; null counts as generic.
    public boolean isNameGeneric(String desiredName) {
        if(desiredName==null) return true;
        if(!desiredName.startsWith("Point ")) return false;
        return StringUtils.isInteger(desiredName.replaceFirst("Point ", ""));
    }
    
    // Returns a media only for an otherwise bare POI: generic names, blank descriptions, no
    // categories, no criteria, and exactly one linked media, which must be of type "photo". It
    // also copies this POI's point onto that media object before returning it.
    @JsonIgnore
    public Medias getSinglePhoto() {
        if(!isNameGeneric()) return null;
        if(!isDescBlank()) return null;
        if(getCategoriesCollection().size()>0) return null;
        if(getPoisCriteriaCollection().size()>0) return null;
        ArrayList<Medias> medias = getMedias();
        if(medias.size()!=1) return null;
        Medias image = medias.get(0);
        if(image.getType()==null||!image.getType().equals("photo")) return null;
        image.setLocation(getLocation());
        return image;
    }
    
    // Blank means no names, no descriptions, and empty category, criteria and media collections.
    // Reading those collections through their getters replaces any null collection with an empty
    // one.
    @JsonIgnore
    public boolean isPoiBlank() {
        return isNameBlank() && isDescBlank() && getCategoriesCollection().isEmpty() && getPoisCriteriaCollection().isEmpty() && getPoisMediasCollection().isEmpty();
    }

    public Medias getFirstPhotoMedia() {
        return firstPhotoMedia;
    }

    public void setFirstPhotoMedia(Medias firstPhotoMedia) {
        this.firstPhotoMedia = firstPhotoMedia;
    }

    public Double getQuality() {
        return quality;
    }

    public void setQuality(Double quality) {
        this.quality = quality;
    }

    public void setMainCategoryUrlSymbol(String mainCategoryUrlSymbol) {
        this.mainCategoryUrlSymbol = mainCategoryUrlSymbol;
    }
    
    
    
    // Unlike the other area getters, a missing old country gives null here, not the unknown area.
    // The fallback applies only when allowNullAdminAreas is false.
    @Override
    public AdminAreas getCountry() {
        if(country == null && !allowNullAdminAreas) return oldCountry!=null?oldCountry.toAdminArea():null;
        return country;
    }

    @Override
    public void setCountry(AdminAreas country) {
        this.country = country;
    }

    // With the fallback active, an old area that is null, or whose id is -1, gives
    // AdminAreas.unknownAdminArea(). For example, admin1 null with oldAdmin1 id -1 gives the
    // unknown area, while oldAdmin1 id 7 gives its converted area.
    @Override
    public AdminAreas getAdmin1() {
        if(admin1 == null && !allowNullAdminAreas) return oldAdmin1!=null&&oldAdmin1.getId()!=-1?oldAdmin1.toAdminArea():AdminAreas.unknownAdminArea();
        return admin1;
    }

    @Override
    public void setAdmin1(AdminAreas admin1) {
        this.admin1 = admin1;
    }

    // Same fallback rule as getAdmin1, using oldAdmin2.
    @Override
    public AdminAreas getAdmin2() {
        if(admin2 == null && !allowNullAdminAreas) return oldAdmin2!=null&&oldAdmin2.getId()!=-1?oldAdmin2.toAdminArea():AdminAreas.unknownAdminArea();
        return admin2;
    }

    @Override
    public void setAdmin2(AdminAreas admin2) {
        this.admin2 = admin2;
    }

    // Same fallback rule as getAdmin1, using oldCommune.
    @Override
    public AdminAreas getCommune() {
        if(commune == null && !allowNullAdminAreas) return oldCommune!=null&&oldCommune.getId()!=-1?oldCommune.toAdminArea():AdminAreas.unknownAdminArea();
        return commune;
    }

    @Override
    public void setCommune(AdminAreas commune) {
        this.commune = commune;
    }

    // Same fallback rule as getAdmin1, using oldLocality.
    @Override
    public AdminAreas getLocality() {
        if(locality == null && !allowNullAdminAreas) return oldLocality!=null&&oldLocality.getId()!=-1?oldLocality.toAdminArea():AdminAreas.unknownAdminArea();
        return locality;
    }

    @Override
    public void setLocality(AdminAreas locality) {
        this.locality = locality;
    }

    public Boolean getAllowNullAdminAreas() {
        return allowNullAdminAreas;
    }

    // Passing false turns on the old-relation fallback in the five area getters. Passing null
    // makes them throw whenever their new relation is null.
    public void setAllowNullAdminAreas(Boolean allowNullAdminAreas) {
        this.allowNullAdminAreas = allowNullAdminAreas;
    }
    
}
