/*
 * Maps a trail for JPA and Jackson: its start point, per-language names and descriptions,
 * statistics, owners, admin areas, and links to categories, POIs, media, criteria, folders and
 * reviews. JSON views decide which members each API level exports. The line geometry is transient,
 * and setTrace keeps the persisted start point in step with it. Coordinates, WKT strings, the loop
 * flag and the effort are derived lazily from the trace or start point unless an override was set.
 * Category, media and criteria helpers scan the linked collections, and static helpers turn
 * length, ascent and descent into effort, duration and difficulty figures.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.fenvelin.libs.maps.GeometriesConverter;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.maps.XYZMLineStrings;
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
import com.vividsolutions.jts.geom.LineString;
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

/**
 * Trails entity
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries({
		// Each findByX query matches one field for equality. findNotGeocoded returns only ids, in
		// order, of trails whose country id is the '??' marker or whose admin1, admin2 or commune
		// id is -1. findByNotDefinedSerial treats a null serial and an empty one alike, and the
		// community queries filter on the owning community's id.
		@NamedQuery(name = "Trails.findAll", query = "SELECT t FROM Trails t")
		, @NamedQuery(name = "Trails.countAll", query = "SELECT count(t) FROM Trails t")
		, @NamedQuery(name = "Trails.findById", query = "SELECT t FROM Trails t WHERE t.id = :id")
		, @NamedQuery(name = "Trails.findBySerialId", query = "SELECT t FROM Trails t WHERE t.serialId = :serialId")
		, @NamedQuery(name = "Trails.findByNameFr", query = "SELECT t FROM Trails t WHERE t.nameFr = :nameFr")
		, @NamedQuery(name = "Trails.findByNameEn", query = "SELECT t FROM Trails t WHERE t.nameEn = :nameEn")
		, @NamedQuery(name = "Trails.findByNameNl", query = "SELECT t FROM Trails t WHERE t.nameNl = :nameNl")
		, @NamedQuery(name = "Trails.findByNameDe", query = "SELECT t FROM Trails t WHERE t.nameDe = :nameDe")
		, @NamedQuery(name = "Trails.findByNameEs", query = "SELECT t FROM Trails t WHERE t.nameEs = :nameEs")
		, @NamedQuery(name = "Trails.findByNameIt", query = "SELECT t FROM Trails t WHERE t.nameIt = :nameIt")
		, @NamedQuery(name = "Trails.findByDescFr", query = "SELECT t FROM Trails t WHERE t.descFr = :descFr")
		, @NamedQuery(name = "Trails.findByDescEn", query = "SELECT t FROM Trails t WHERE t.descEn = :descEn")
		, @NamedQuery(name = "Trails.findByDescNl", query = "SELECT t FROM Trails t WHERE t.descNl = :descNl")
		, @NamedQuery(name = "Trails.findByDescDe", query = "SELECT t FROM Trails t WHERE t.descDe = :descDe")
		, @NamedQuery(name = "Trails.findByDescEs", query = "SELECT t FROM Trails t WHERE t.descEs = :descEs")
		, @NamedQuery(name = "Trails.findByDescIt", query = "SELECT t FROM Trails t WHERE t.descIt = :descIt")
		, @NamedQuery(name = "Trails.findByDescHtmlFr", query = "SELECT t FROM Trails t WHERE t.descHtmlFr = :descHtmlFr")
		, @NamedQuery(name = "Trails.findByDescHtmlEn", query = "SELECT t FROM Trails t WHERE t.descHtmlEn = :descHtmlEn")
		, @NamedQuery(name = "Trails.findByDescHtmlNl", query = "SELECT t FROM Trails t WHERE t.descHtmlNl = :descHtmlNl")
		, @NamedQuery(name = "Trails.findByDescHtmlDe", query = "SELECT t FROM Trails t WHERE t.descHtmlDe = :descHtmlDe")
		, @NamedQuery(name = "Trails.findByDescHtmlEs", query = "SELECT t FROM Trails t WHERE t.descHtmlEs = :descHtmlEs")
		, @NamedQuery(name = "Trails.findByDescHtmlIt", query = "SELECT t FROM Trails t WHERE t.descHtmlIt = :descHtmlIt")
		, @NamedQuery(name = "Trails.findByStatus", query = "SELECT t FROM Trails t WHERE t.status = :status")
		, @NamedQuery(name = "Trails.findByLength", query = "SELECT t FROM Trails t WHERE t.length = :length")
		, @NamedQuery(name = "Trails.findByRealLength", query = "SELECT t FROM Trails t WHERE t.realLength = :realLength")
		, @NamedQuery(name = "Trails.findByAscent", query = "SELECT t FROM Trails t WHERE t.ascent = :ascent")
		, @NamedQuery(name = "Trails.findByDescent", query = "SELECT t FROM Trails t WHERE t.descent = :descent")
		, @NamedQuery(name = "Trails.findByMinAlt", query = "SELECT t FROM Trails t WHERE t.minAlt = :minAlt")
		, @NamedQuery(name = "Trails.findByMaxAlt", query = "SELECT t FROM Trails t WHERE t.maxAlt = :maxAlt")
		, @NamedQuery(name = "Trails.findByClosing", query = "SELECT t FROM Trails t WHERE t.closing = :closing")
		, @NamedQuery(name = "Trails.findByBalise", query = "SELECT t FROM Trails t WHERE t.balise = :balise")
		, @NamedQuery(name = "Trails.findByCreationDate", query = "SELECT t FROM Trails t WHERE t.creationDate = :creationDate")
		, @NamedQuery(name = "Trails.findByModifDate", query = "SELECT t FROM Trails t WHERE t.modifDate = :modifDate")
		, @NamedQuery(name = "Trails.findByDeletionDate", query = "SELECT t FROM Trails t WHERE t.deletionDate = :deletionDate")
		, @NamedQuery(name = "Trails.findByLastTransferDate", query = "SELECT t FROM Trails t WHERE t.lastTransferDate = :lastTransferDate")
		, @NamedQuery(name = "Trails.findByColor1", query = "SELECT t FROM Trails t WHERE t.color1 = :color1")
		, @NamedQuery(name = "Trails.findByColor2", query = "SELECT t FROM Trails t WHERE t.color2 = :color2")
		, @NamedQuery(name = "Trails.findByLocationDetails", query = "SELECT t FROM Trails t WHERE t.locationDetails = :locationDetails")
		, @NamedQuery(name = "Trails.findByIsPro", query = "SELECT t FROM Trails t WHERE t.isPro = :isPro")
		, @NamedQuery(name = "Trails.findByCommunityOwner", query = "SELECT t FROM Trails t WHERE t.idCommunityOwner.id = :idCommunityOwner")
		, @NamedQuery(name = "Trails.findNotGeocoded", query = "SELECT t.id FROM Trails t WHERE t.country.id='??' OR t.admin1.id=-1 OR t.admin2.id=-1 OR t.commune.id=-1 ORDER BY t.id")
		, @NamedQuery(name = "Trails.countByCommunityOwner", query = "SELECT count(t) FROM Trails t WHERE t.idCommunityOwner.id = :idCommunityOwner")
		, @NamedQuery(name = "Trails.findByNotDefinedSerial", query = "SELECT t FROM Trails t WHERE t.serialId IS NULL OR t.serialId=''")
	})
@Table(name = "trails")
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Trails implements Identifiable, Serializable, Geolocalizable, ReverseGeocodable, FolderMember, Criterable, MultiLanguageNameable, Deletable {

    // Allowed status values. isStatusValid accepts exactly these seven, and getStatus replaces any
    // other value, null included, with STATUS_PRIVATE.
    public static final String 	STATUS_PRIVATE = "private", 
                                STATUS_PROTECTED = "protected",
                                STATUS_PUBLIC = "public",
    							STATUS_PAID = "paid",
    							STATUS_PAID_SUBSCRIPTION = "paid_subscription",
    							STATUS_COMMUNITY = "community",
    							STATUS_FRIENDS = "friends";
    							
    public static final String 	TYPE_ONE_WAY = "one_way",
                                TYPE_RETURN = "return",
                                TYPE_LOOP = "loop";

    // Difficulty ids from 0 to 4; getDifficulty in this class only ever returns 1 to 4 or null.
    public static final int     DIFFICULTY_VERY_EASY = 0,
                                DIFFICULTY_EASY = 1,
                                DIFFICULTY_MEDIUM = 2,
                                DIFFICULTY_HARD = 3,
                                DIFFICULTY_VERY_HARD = 4;

    // Values stored under the trail_source criteria alias; isFromExternalImport treats only
    // SOURCE_PIVOT_IMPORT and SOURCE_WMT_IMPORT as external.
    public static final String  SOURCE_GPX_IMPORT = "gpx_import",
								SOURCE_WMT_IMPORT = "wmt_import",
								SOURCE_PIVOT_IMPORT = "pivot_import",    
								SOURCE_SITYTRAIL_IMPORT = "sitytrail_import",
    							SOURCE_MOBILE = "mobile",
    							SOURCE_FUSION = "fusion",
    							SOURCE_MOBILE_DRAWN = "mobile_drawn",
    							SOURCE_WEB = "web";
    
    private static final long serialVersionUID = 1L;
    
    public static final Date draftDeletionDate = new Date(1970, 1, 2);
    
    // Tolerance that computeIsLoop passes to LocationPath.isLoop. changeLoopStartPoint only
    // accepts traces that pass that same check.
    public static final int 	LOOP_TOLERANCE_IN_METERS = 200;
    // Marker stored by resetQuality. A null quality, which is the field default, also means that
    // no quality has been set.
    public static final double QUALITY_UNKNOWN = -1;
    
    
    /** Criteria **/
	public static final int CRITERIA_ID_TRAIL_SOURCE = 1500;
	// Alias under which the trail source is stored as a criteria value; isFromExternalImport reads
	// it through getCriteriaValueString.
	public static final String CRITERIA_ALIAS_TRAIL_SOURCE = "trail_source";
    
    ////////////////////////////////////////////////////////
    // Columns
    ////////////////////////////////////////////////////////
    @Id   
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "UseIdOrGenerateGenerator")
    @GenericGenerator(name = "UseIdOrGenerateGenerator", strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator", parameters = {@org.hibernate.annotations.Parameter(name = "sequence", value = "seq_trails")})
    @Column(name = "id")
    private Integer id;
    
    // Persisted start point in SRID 4326, with longitude in X and latitude in Y, as getLatitude
    // and getLongitude read them. It is part of the content hash exported as hashCode, and
    // setTrace rewrites it from the trace's first point.
    @JsonIgnore
    @HashInclude
    @Column(name = "depart", columnDefinition = "geometry(Point,4326)")
    private Point depart;
    
    // Not exported as such, see getTrace_wkt()
    @JsonIgnore
    @Transient
    private LineString trace;

    // Explicit WKT override. When it is set, getTrace_wkt returns it as is instead of writing the
    // trace; setTrace clears it so that a new trace is not masked by a stale string.
    @JsonView(WithTrace.class)
    @Transient
    private String trace_wkt;
    
    // Companion trace carrying the times, used when exporting times
    @JsonIgnore
    @Transient
    private LineString trace_xym;
    
    // Explicit WKT override for the start point, returned by getDepart_wkt when set; setDepart
    // clears it.
    @JsonView(BasicLimited.class)
	@Transient
    private String depart_wkt;
    
    // Coordinate overrides that getLatitude and getLongitude return before reading the start
    // point. setDepart resets both to null so they cannot outlive a new point.
    @Transient
    private Double latitude, longitude;
    
    // Kept only in memory; it is excluded from JSON both here and on its getter.
    @JsonIgnore
    @Transient
    private String minimapUrl;
    
    // Serial identifier, exported from the BasicLimited view upward; findByNotDefinedSerial finds
    // trails where it is null or empty.
    @JsonView(BasicLimited.class)
    @Column(name = "serial_id")
    private String serialId;
    
    // One column per language. These are read by getNames, the name-based getName forms, the slug
    // getters and the blank-name checks; getName and setName pass the prefix 'name' and a language
    // to LocalizedFieldsUtils.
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
    
    ////////////////////////////////
    @Column(name = "desc_fr")
    @JsonView(Limited.class)
    private String descFr;
    // Plain descriptions per language, exported from the Limited view. getDescs keeps every
    // non-null one, empty strings included, and setDescAll fills only the null or blank ones.
    @Column(name = "desc_en")
    @JsonView(Limited.class)
    private String descEn;
    @Column(name = "desc_nl")
    @JsonView(Limited.class)
    private String descNl;
    @Column(name = "desc_de")
    @JsonView(Limited.class)
    private String descDe;
    @Column(name = "desc_es")
    @JsonView(Limited.class)
    private String descEs;
    @Column(name = "desc_it")
    @JsonView(Limited.class)
    private String descIt;
    
    // HTML descriptions per language, exported only from the Extended view up. setDescHtmlAll
    // fills the null or blank ones, and getDescHtml passes the prefix 'descHtml' to
    // LocalizedFieldsUtils.
    @Column(name = "desc_html_fr")
    @JsonView(Extended.class)
    private String descHtmlFr;
    @Column(name = "desc_html_en")
    @JsonView(Extended.class)
    private String descHtmlEn;
    @Column(name = "desc_html_nl")
    @JsonView(Extended.class)
    private String descHtmlNl;
    @Column(name = "desc_html_de")
    @JsonView(Extended.class)
    private String descHtmlDe;
    @Column(name = "desc_html_es")
    @JsonView(Extended.class)
    private String descHtmlEs;
    @Column(name = "desc_html_it")
    @JsonView(Extended.class)
    private String descHtmlIt;

    ////////////////////////////////
    @JsonView(Extended.class)
    @Transient
    private String aboutFr;
    // Transient texts that this mapping never stores; getAbout passes the prefix 'about' and a
    // language to LocalizedFieldsUtils to read them.
    @JsonView(Extended.class)
    @Transient
    private String aboutEn;
    @JsonView(Extended.class)
    @Transient
    private String aboutNl;
    @JsonView(Extended.class)
    @Transient
    private String aboutDe;
    @JsonView(Extended.class)
    @Transient
    private String aboutEs;
    @JsonView(Extended.class)
    @Transient
    private String aboutIt;
    ////////////////////////////////
    
    
    @JsonView(Limited.class)
    @Column(name = "status")
    private String status;
    // Required by computeIsLoop and by getMEffort; while it is null, both the loop flag and the
    // effort stay null.
    @JsonView(BasicLimited.class)
    @Column(name = "length")
    private Integer length;
    @JsonView(Limited.class)
    @Column(name = "real_length")
    private Integer realLength;
    // Cache for getMEffort. It is filled on the first call that finds length, ascent and descent
    // all set, and returned unchanged after that. Later changes to those three are therefore not
    // reflected unless setMEffort resets it.
    @JsonView(Extended.class)
    @Transient
    private Integer mEffort;
    @JsonView(Limited.class)
    @Column(name = "ascent")
    private Integer ascent;
    @JsonView(Limited.class)
    @Column(name = "descent")
    private Integer descent;
    // Override for getAltitude; when it is null, the Z ordinate of the start point is used.
    @Transient
    @JsonView(Extended.class)
    private Double altitude;
    @JsonView(Limited.class)
    @Column(name = "min_alt")
    private Integer minAlt;
    @JsonView(Limited.class)
    @Column(name = "max_alt")
    private Integer maxAlt;
    @JsonView(Extended.class)
    @Column(name = "closing")
    private String closing;
    @JsonView(Extended.class)
    @Column(name = "balise")
    private String balise;
    @JsonView(Limited.class)
    @Column(name = "creation_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;
    @JsonView(Limited.class)
    @Column(name = "modif_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifDate;
    @JsonView(Limited.class)
    @Column(name = "deletion_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date deletionDate;
    @JsonView(Limited.class)
    @Column(name = "last_transfer_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastTransferDate;
    @JsonView(Extended.class)
    @Column(name = "color1")
    private String color1;
    @JsonView(Extended.class)
    @Column(name = "color2")
    private String color2;
    @JsonView(Extended.class)
    @Column(name = "location_details")
    private String locationDetails;
    // Explicit pro flag; when it is null, getIsPro falls back to the owning community, then to the
    // owning user.
    @JsonView(Minimum.class)
    @Column(name = "is_pro")
    private Integer isPro;
    // Not to be used directly, use getIsLoop()
    @JsonView(Limited.class)
    @Column(name = "is_loop")
    private Integer isLoop;
    // Stored rating, exported from the Limited view; nothing in this class computes it.
    @JsonView(Limited.class)
    @Column(name = "rating")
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
	// Chooses the form of the JSON trace. getTrace_wkt() passes it on, and the output carries
	// times only when this is true and trace_xym is set.
	@Transient
    private boolean export_times = false;

    // Has to be set before serialization for getTrace_wkt() to include the times.
    public void setExport_times(boolean export_times) {
		this.export_times = export_times;
	}
	public Medias getFirstPhotoMedia() {
		return firstPhotoMedia;
	}
	public void setFirstPhotoMedia(Medias firstPhotoMedia) {
		this.firstPhotoMedia = firstPhotoMedia;
	}
	public void setFirstPhoto(String firstPhoto) {
		this.firstPhoto = firstPhoto;
	}
	// Exported in the Limited view; this class only stores the flag and returns it.
	@JsonView(Limited.class)
	@Transient
	private boolean detailed = false;
    
    // Set through setId_current_user. isFavorite() and isInLists() use it to work out per-user
    // flags when no explicit value was set.
    @Transient
    private Integer id_current_user = null;
    
    // Explicit per-user flags. When non-null, isFavorite() and isInLists() return them without
    // scanning folders.
    @Transient
    private Boolean favorite = null, inLists = null;
	
	// Chosen cover media. getFirstPhoto uses its full URL when the media has a URL and no
	// firstPhoto string was set.
	@JoinColumn(name = "first_photo_media", referencedColumnName = "id")
	@ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonView(Extended.class)
	private Medias firstPhotoMedia;
	// Transient override that getFirstPhoto checks before anything else.
	@Transient
	private String firstPhoto = null;
    
    // Quality score, exported only in the Full view; a null value or QUALITY_UNKNOWN means no
    // score is known.
    @JsonView(Full.class)
    @Column(name = "quality")
    private Double quality = null;
    
    ////////////////////////////////////////////////////////
    // Geographical ids
    ////////////////////////////////////////////////////////
    @JoinColumn(name = "country", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonView(Limited.class)
    private AdminAreas country;
    // Current admin areas. When allowNullAdminAreas is false, a null one here makes its getter use
    // the matching old_ column instead.
    @JoinColumn(name = "admin1", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonView(Limited.class)
    private AdminAreas admin1;
    @JoinColumn(name = "admin2", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonView(Limited.class)
    private AdminAreas admin2;
    @JoinColumn(name = "commune", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonView(Limited.class)
    private AdminAreas commune;
    @JoinColumn(name = "locality", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonView(Limited.class)
    private AdminAreas locality;
    
    /** Old admin areas, used as fallback by the admin area getters **/
    @JsonIgnore
	@JoinColumn(name = "old_country", referencedColumnName = "id")
	@ManyToOne
    @Fetch(FetchMode.SELECT)
    private Countries oldCountry;
    // An id of -1 on these counts as missing, so the getter returns AdminAreas.unknownAdminArea()
    // instead of converting it. The country fallback has no such check and gives null when absent.
    @JsonIgnore
    @JoinColumn(name = "old_admin1", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    private AdminAreas1 oldAdmin1;
    @JsonIgnore
    @JoinColumn(name = "old_admin2", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    private AdminAreas2 oldAdmin2;
    @JsonIgnore
    @JoinColumn(name = "old_commune", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    private Communes oldCommune;
    @JsonIgnore
    @JoinColumn(name = "old_locality", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    private Localities oldLocality;
    
    ////////////////////////////////////////////////////////
    // Relationships
    ////////////////////////////////////////////////////////
    @JsonView(LimitedWithFolders.class)
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "trailsCollection")
    private Collection<Folders> foldersCollection;
    
    // POI links, cascaded on every operation. addPoi appends here, and getPois, setPoisStatus and
    // setPoisCategoryIfNotSet walk the list; the getter replaces a null collection with an empty
    // list.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "trails")
    @JsonView(Extended.class)
    private Collection<TrailsPois> trailsPoisCollection;
    
    // Never exported to JSON. Unlike most collection getters here, its getter may return null.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "trailId")
    @JsonIgnore
    private Collection<UsersPerformances> usersPerformancesCollection;
    
    // Contributed media links, cascaded; the getter returns the field as is, which may be null.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "trails")
    @JsonView(Extended.class)
    private Collection<TrailsContribMedias> trailsContribMediasCollection;
    
    // Not cascaded from this side. Every criteria lookup and add method goes through
    // getTrailsCriteriaCollection, which replaces null with an empty list.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idTrail")
    @JsonView(Extended.class)
    private Collection<TrailsCriteria> trailsCriteriaCollection;

    // Category links, cascaded and loaded with a separate select. getMainCategory scans them in
    // order when no main category is set.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "trails")
    @Fetch(FetchMode.SELECT)
    @JsonView(Limited.class)
    private Collection<TrailsCategories> trailsCategoriesCollection;

    // Media links, cascaded. They are read through getTrailsMediasCollection, which may substitute
    // POI media when this collection is empty.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "trails")
    @JsonView(Limited.class)
    private Collection<TrailsMedias> trailsMediasCollection;

    // Owning user, joined on user_id; getIsPro falls back to this user's flag after the
    // community's.
    @JoinColumn(name = "id_user_owner", referencedColumnName = "user_id")
    @ManyToOne
    @Fetch(FetchMode.SELECT) 
    @JsonView(Limited.class)
    private STUsers idUserOwner;

    @JoinColumn(name = "id_user_creator", referencedColumnName = "user_id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonView(Extended.class)
    private STUsers idUserCreator;
    
    // Owning community. getIsPro consults it before the owning user, and the community named
    // queries filter on its id.
    @JoinColumn(name = "id_community_owner", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonView(Limited.class)
    private Communities idCommunityOwner;
    
	@JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idTrail")
    private Collection<Reviews> reviewsCollection;

    // Exported from BasicLimited upward. When set, getMainCategory returns it whatever id was
    // requested, and updateMainCategory replaces it by matching against the linked categories.
    @JoinColumn(name = "main_category", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    @JsonView(BasicLimited.class)
    private Categories mainCategory;

    // Defaults to true, which makes the admin area getters return the stored fields as they are;
    // false turns on the fallback to the old_ columns.
    @JsonIgnore
    @Transient
    private Boolean allowNullAdminAreas = true;
    
    
	// Prefers the symbol set through setMainCategoryUrlSymbol. Otherwise it reads the symbol from
	// getMainCategory(), which may scan the category links, and returns null when no category is
	// found.
	@JsonView(Minimum.class)
	public String getMainCategoryUrlSymbol() {
		if (mainCategoryUrlSymbol!=null) {
			return mainCategoryUrlSymbol;
		} else {
			Categories mainCat = this.getMainCategory();
			if (mainCat==null) return null;
			return mainCat.getUrlSymbol();
		}
	}
    
    // Override for getMainCategoryUrlSymbol, so a caller can supply the symbol without loading a
    // category.
    @Transient
    private String mainCategoryUrlSymbol = null;

    @JsonView(Limited.class)
    public TrailsCategories getMainTrailsCategories() {
    	return null;
    }
    
    public Trails() {
    }

    public Trails(Integer id) {
    	this.id = id;
    }
    
    // Casts the geometry to Point, so any other geometry type throws ClassCastException. The WKT
    // and coordinate overrides stay null.
    public Trails(Integer id, Geometry depart) {
    	this.id = id;
    	this.depart = (Point) depart;
    }

    @Override
	public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
	}
	
	public LineString getTrace() {
		return trace;
	}

	// Clears the cached trace WKT and moves depart to the new trace's first point, or to null for
	// a null trace. Because setDepart also clears depart_wkt, latitude and longitude, every value
	// derived from the old point is reset. trace_xym and isLoop are left as they were.
	public void setTrace(LineString trace) {
		this.trace = trace;
		this.trace_wkt = null;
		
		// keep depart in sync with the trace
		if (trace==null) {
			this.setDepart(null);
		} else {
			try {
				// If the start point cannot be read, the error is printed and depart becomes null
				// rather than keeping the old point.
				this.setDepart(trace.getStartPoint());
			} catch (Exception e) {
				e.printStackTrace();
				this.setDepart(null);
			}
		}
	}

	/**
	 * Compute the isLoop field from the trace; null when the trace or the length is missing
	 */
	public void computeIsLoop() {
		// Both a trace and a length are required. The flag is stored as 1 or 0 to match the
		// integer is_loop column, and getIsLoop then returns it without recomputing.
		if (trace == null || length == null) {
			this.isLoop = null;
		} else {
			LocationPath locationPath = new LocationPath(trace);
			this.isLoop = locationPath.isLoop(LOOP_TOLERANCE_IN_METERS) ? 1 : 0;
		}
	}
	
	/**
	 * Changes the trace so that the start point is the specified new point.
	 * Only works on loops (but the loop does not need to be exactly closed).
	 * @param newStartPoint
	 * @throws Exception 
	 */
	public void changeLoopStartPoint(Point newStartPoint) throws Exception {
		
		// The length check matters: without a length, computeIsLoop below would set null, which
		// would then be reported as not a loop.
		if (trace==null) throw new Exception("Trace is null");
		if (length==null) throw new Exception("Length is null");
		
		// Verify it is a loop
		this.computeIsLoop();
		// The flag is recomputed here instead of trusting the stored isLoop, so a value set
		// through setIsLoop cannot let a trace that is not a loop through.
		if (isLoop==null || isLoop==0) throw new Exception("The trail trace is not a loop");
		
		try {
			// Location takes latitude first, so the point's Y comes before its X. The rebuilt line
			// goes through setTrace, which also moves depart to the new first point.
			LocationPath locationPath = new LocationPath(trace)
				.withStartPoint(new Location(newStartPoint.getY(), newStartPoint.getX())); 
			
			this.setTrace(locationPath.buildLineString());
		} catch (Exception e) {
			// Any failure is rethrown as a plain Exception carrying only the message; the original
			// type and stack trace are not kept.
			throw new Exception(e.getMessage());
		}
		
	}
	
	public LineString getTrace_xym() {
		return trace_xym;
	}

	public void setTrace_xym(LineString trace_xym) {
		this.trace_xym = trace_xym;
	}

	// Falls back to the trace's first point without storing it, so the depart field stays null
	// until setDepart or setTrace is called.
	public Point getDepart() {
		if (this.depart==null) {
			if (trace==null) return null;
			return this.getTrace().getStartPoint();
		} else {
			return depart;
		}
	}

	// Resets the derived caches so that the WKT and the coordinates are recomputed from the new
	// point.
	public void setDepart(Point depart) {
		this.depart = depart;
		this.depart_wkt = null;
		this.latitude = null;
		this.longitude = null;
	}

	@Override
	public Double getLatitude() {
		// A set override wins. Otherwise Y of getDepart() is returned; when neither depart nor
		// trace exists, getDepart returns null, and the resulting NullPointerException is caught
		// and turned into null.
		if (latitude!=null) return latitude;
		try {
			return this.getDepart().getY();
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public Double getLongitude() {
		// Same order as getLatitude, reading X instead.
		if (longitude!=null) return longitude;
		try {
			return this.getDepart().getX();
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public void setTrace_wkt(String trace_wkt) {
		this.trace_wkt = trace_wkt;
	}
	
	@JsonView(WithTrace.class)
	public String getTrace_wkt() {
		
		// Delegates with the export_times flag, so setExport_times decides which form the JSON
		// carries.
		return getTrace_wkt(export_times);
		
	}

	public String getTrace_wkt(boolean exportTimes) {
		// Order: the explicit override; then null when there is no trace; then the combined form
		// when times are asked for and trace_xym exists; otherwise plain WKT. Written strings are
		// not cached, so each call writes the geometry again.
		if (trace_wkt!=null) {
			return trace_wkt;
		} else if (trace==null) { 
			return null;
		} else if (exportTimes && trace_xym!=null) {
			// The trace and its companion time trace are combined into one line string, which
			// GeometriesConverter turns into text.
			XYZMLineStrings xymLineStrings = new XYZMLineStrings(trace, trace_xym);
			return GeometriesConverter.convertXYZMLineStrings(xymLineStrings).toString();
		}  else {
			// The writer takes up to three ordinates, so each point's Z appears when the trace has
			// one.
			WKTWriter wktWriter = new WKTWriter(3);
			return wktWriter.write(trace);
		}
	}
	
	@JsonIgnore
	public String getMinimapUrl() {
		return minimapUrl;
	}

	public void setMinimapUrl(String minimapUrl) {
		this.minimapUrl = minimapUrl;
	}

	public void setDepart_wkt(String depart_wkt) {
		this.depart_wkt = depart_wkt;
	}
	
	// Reads the depart field directly, so unlike getDepart it returns null when only a trace is
	// set. The override from setDepart_wkt wins, and setDepart clears it.
	public String getDepart_wkt() {
		if (depart_wkt!=null) {
			return depart_wkt;
		} else if (depart==null) {
			return null;
		} else {
			WKTWriter wktWriter = new WKTWriter(3);
			return wktWriter.write(depart);
		}
	}

	@JsonIgnore
	public HashMap<String, String> getNames() {
		// Keys are the two-letter codes fr, en, nl, de, es and it. Null and empty names are left
		// out, so the map is empty for a trail with no names.
		HashMap<String, String> names = new HashMap<String, String>();
		if (nameFr != null && !nameFr.equals("")) names.put("fr", nameFr);
		if (nameEn != null && !nameEn.equals("")) names.put("en", nameEn);
		if (nameNl != null && !nameNl.equals("")) names.put("nl", nameNl);
		if (nameDe != null && !nameDe.equals("")) names.put("de", nameDe);
		if (nameEs != null && !nameEs.equals("")) names.put("es", nameEs);
		if (nameIt != null && !nameIt.equals("")) names.put("it", nameIt);
		return names;		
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

    @JsonIgnore
    public HashMap<String, String> getDescs() {
    	// Unlike getNames, this skips only null values; an empty description still gets an entry.
    	HashMap<String, String> descs = new HashMap<String, String>();
    	if (descFr!=null) descs.put("fr", descFr);
    	if (descEn!=null) descs.put("en", descEn);
    	if (descNl!=null) descs.put("nl", descNl);
    	if (descDe!=null) descs.put("de", descDe);
    	if (descEs!=null) descs.put("es", descEs);
    	if (descIt!=null) descs.put("it", descIt);
    	return descs;    	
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

    public String getAbout(String lang) {
    	return LocalizedFieldsUtils.getLocalizedField(this, "about", lang);	
	}
    
    public String getAboutFr() {
        return aboutFr;
    }

    public void setAboutFr(String aboutFr) {
        this.aboutFr = aboutFr;
    }

    public String getAboutEn() {
        return aboutEn;
    }

    public void setAboutEn(String aboutEn) {
        this.aboutEn = aboutEn;
    }

    public String getAboutNl() {
        return aboutNl;
    }

    public void setAboutNl(String aboutNl) {
        this.aboutNl = aboutNl;
    }

    public String getAboutDe() {
        return aboutDe;
    }

    public void setAboutDe(String aboutDe) {
        this.aboutDe = aboutDe;
    }

    public String getAboutEs() {
        return aboutEs;
    }

    public void setAboutEs(String aboutEs) {
        this.aboutEs = aboutEs;
    }

    public String getAboutIt() {
        return aboutIt;
    }

    public void setAboutIt(String aboutIt) {
        this.aboutIt = aboutIt;
    }

    public String getStatus() {
        // Reading the status also repairs it: a null or unknown value is overwritten in the field
        // with STATUS_PRIVATE. A managed entity then carries the changed value into its next
        // flush.
        if (!this.isStatusValid()) {
        	status = STATUS_PRIVATE;
    	}
    	return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }
    
    public Integer getRealLength() {
        return realLength;
    }

    public void setRealLength(Integer realLength) {
        this.realLength = realLength;
    }

    @JsonView(Limited.class)
    public Integer getMEffort() {
    	// Computed once. For example, length 10000, ascent 500 and descent 300 give 16000.0 from
    	// getMetersEffort, and 16000 is cached. If any input is null, nothing is cached and null
    	// is returned, so a later call can still compute the value.
    	if (mEffort==null && this.getLength()!=null && this.getAscent()!=null && this.getDescent()!=null) {
    		mEffort = getMetersEffort(
    				(double) this.getLength(), 
    				(double) this.getAscent(), 
    				(double) this.getDescent()
    				).intValue();
    	}
    	return mEffort;
    }
    
    public void setMEffort(Integer mEffort) {
		this.mEffort = mEffort;
	}
    
	public Integer getAscent() {
        return ascent;
    }

    public void setAscent(Integer ascent) {
        this.ascent = ascent;
    }

    public Integer getDescent() {
        return descent;
    }

    public void setDescent(Integer descent) {
        this.descent = descent;
    }

    public Integer getMinAlt() {
        return minAlt;
    }

    public void setMinAlt(Integer minAlt) {
        this.minAlt = minAlt;
    }

    public Integer getMaxAlt() {
        return maxAlt;
    }

    public void setMaxAlt(Integer maxAlt) {
        this.maxAlt = maxAlt;
    }

    public String getClosing() {
        return closing;
    }

    public void setClosing(String closing) {
        this.closing = closing;
    }

    public String getBalise() {
        return balise;
    }

    public void setBalise(String balise) {
        this.balise = balise;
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


    public String getColor1() {
        return color1;
    }

    public void setColor1(String color1) {
        this.color1 = color1;
    }

    public String getColor2() {
        return color2;
    }

    public void setColor2(String color2) {
        this.color2 = color2;
    }

    public String getLocationDetails() {
        return locationDetails;
    }

    public void setLocationDetails(String locationDetails) {
        this.locationDetails = locationDetails;
    }
    
    public String getSerialId() {
		return serialId;
	}
    
    public void setSerialId(String serialId) {
		this.serialId = serialId;
	}

    public Integer getIsPro() {
		// The stored flag wins. Otherwise the community owner's flag is used, then the user
		// owner's; the result is null when none of them is set.
		if (isPro!=null) {
			return isPro;
		} else if (this.idCommunityOwner!=null) {
			return this.idCommunityOwner.getIsPro();
		} else if (this.idUserOwner!=null) {
			return idUserOwner.getIsPro();
		} else {
			return null;
		}
	}

	public void setIsPro(Integer isPro) {
		this.isPro = isPro;
	}
	
    public Integer getIsLoop() {
    	// Computes the flag on first read, and the result then stays cached, so a later setTrace
    	// does not recompute it. While the trace or the length is missing, every call tries again
    	// and returns null.
    	if (this.isLoop==null) {
    		this.computeIsLoop();
    	}
		return isLoop;
	}

	public void setIsLoop(Integer isLoop) {
		this.isLoop = isLoop;
	}


	@Override
	@JsonView(LimitedWithFolders.class)
    @XmlTransient
    public Collection<Folders> getFoldersCollection() {
		// Replaces a null collection with an empty list, so callers such as isInLists never
		// receive null.
		if (foldersCollection==null) foldersCollection = new ArrayList<Folders>();
        return foldersCollection;
    }

    public void setFoldersCollection(Collection<Folders> foldersCollection) {
        this.foldersCollection = foldersCollection;
    }

    @XmlTransient
    public Collection<TrailsPois> getTrailsPoisCollection() {
    	if (trailsPoisCollection==null) trailsPoisCollection = new ArrayList<TrailsPois>();
        return trailsPoisCollection;
    }

    public void setTrailsPoisCollection(Collection<TrailsPois> trailsPoisCollection) {
        this.trailsPoisCollection = trailsPoisCollection;
    }
    
    @XmlTransient
    public Collection<UsersPerformances> getUsersPerformancesCollection() {
        return usersPerformancesCollection;
    }

    public void setUsersPerformancesCollection(Collection<UsersPerformances> usersPerformancesCollection) {
        this.usersPerformancesCollection = usersPerformancesCollection;
    }

    @XmlTransient
    public Collection<TrailsContribMedias> getTrailsContribMediasCollection() {
        return trailsContribMediasCollection;
    }

    public void setTrailsContribMediasCollection(Collection<TrailsContribMedias> trailsContribMediasCollection) {
        this.trailsContribMediasCollection = trailsContribMediasCollection;
    }
    
    @XmlTransient
    public Collection<TrailsCriteria> getTrailsCriteriaCollection() {
    	if (trailsCriteriaCollection==null) trailsCriteriaCollection = new ArrayList<TrailsCriteria>();
        return trailsCriteriaCollection;
    }

    public void setTrailsCriteriaCollection(Collection<TrailsCriteria> trailsCriteriaCollection) {
        this.trailsCriteriaCollection = trailsCriteriaCollection;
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
    
    public Categories getMainCategory() {
		// With no requested id, the first linked category is returned whenever no main category is
		// set.
		return getMainCategory(null);
	}

    // Example: a main category with id 5 and parent 2 is kept for a requested id of 5 or 2. For 7,
    // the field is cleared so that getMainCategory(7) really scans the links; it returns the first
    // link whose category has id 7 or parent 7, and the previous category is restored if none
    // matches. A null request never matches the current category, so the first link, if any,
    // replaces it.
    public void updateMainCategory(Integer requestedCatId) {
 
        Categories rCat;
        
        // The existing category is kept when its own id or its parent's id matches the requested
        // one.
        if(mainCategory!=null && mainCategory.getId().equals(requestedCatId) 
        		|| (mainCategory!=null && mainCategory.getParentCategory()!=null && mainCategory.getParentCategory().getId().equals(requestedCatId))) {
            rCat = mainCategory;
        } else {
            rCat = null;
        }
        
        // When the current category does not match, the linked categories are searched; the
        // current one is kept if none matches.
        if (rCat==null) {
            Categories current = mainCategory;
            mainCategory = null;
            rCat = this.getMainCategory(requestedCatId);
            if (rCat==null) rCat = current;
        }
        mainCategory = rCat;
    }
    
    public Categories getMainCategory(Integer requestedCatId) {
    	
    	// A set main category is returned whatever id was requested. Otherwise the links are
    	// walked in collection order, and the first whose category or parent has the requested id
    	// wins; a null request takes the first link. Each link must carry a category, and the
    	// result is not stored.
    	if (mainCategory!=null) return mainCategory;
    	
    	TrailsCategories trailCat;
    	Categories cat;
    	Iterator<TrailsCategories> itr = this.getTrailsCategoriesCollection().iterator();
        while (itr.hasNext()) {
        	trailCat = itr.next();
            cat = trailCat.getCategories();
            if (requestedCatId==null || 
            		cat.getId().equals(requestedCatId) 
            		|| (cat.getParentCategory()!=null && cat.getParentCategory().getId().equals(requestedCatId))
            		) {
                return trailCat.getCategories();
            }
        }
        return null;
    }
    
 	public void setMainCategory(Categories mainCat) {
		this.mainCategory = mainCat;
	}
    
    @XmlTransient
    public Collection<TrailsCategories> getTrailsCategoriesCollection() {
    	// Never returns null: a missing collection becomes an empty list.
    	if (trailsCategoriesCollection==null) trailsCategoriesCollection = new ArrayList<TrailsCategories>();
    	else {
    		// copying walks the collection, which forces it to load
    		new ArrayList<TrailsCategories>(trailsCategoriesCollection);
    	}
        return trailsCategoriesCollection;
    }

    public void setTrailsCategoriesCollection(Collection<TrailsCategories> trailsCategoriesCollection) {
        this.trailsCategoriesCollection = trailsCategoriesCollection;
    }

    @XmlTransient
    public Collection<Reviews> getReviewsCollection() {
    	if (reviewsCollection==null) reviewsCollection = new ArrayList<Reviews>();
        return reviewsCollection;
    }

    public void setReviewsCollection(Collection<Reviews> reviewsCollection) {
        this.reviewsCollection = reviewsCollection;
    }

    @XmlTransient
    public Collection<TrailsMedias> getTrailsMediasCollection() {
    	// Defaults to allowing the POI media fallback.
    	return getTrailsMediasCollection(true);
    }
    
    public Collection<TrailsMedias> getTrailsMediasCollection(boolean withAllPois) {
        if (trailsMediasCollection==null) trailsMediasCollection = new ArrayList<TrailsMedias>();
        // When no media is linked, media of all POIs are gathered into a separate list that is
        // returned instead; the live collection is left untouched. Ids that are null or
        // negative skip it.
        if (trailsMediasCollection.isEmpty() && withAllPois && this.id!=null && this.id>=0) { 
	        // TODO: optim - perform only once, use a boolean
	        TrailsMedias trailsMedia;
	        // Each link built here uses the trail id and media id when the media has an id, and is
	        // an empty link otherwise; each points back to this trail. The list is new on every
	        // call, so anything added to it is lost, which is why addMedia asks with withAllPois
	        // false.
	        Collection<TrailsMedias> poisMediasCollection = new ArrayList<TrailsMedias>();
	        Iterator<Pois> itrPoi = this.getPois().iterator();
	        while (itrPoi.hasNext()) {
	        	Pois poi = itrPoi.next();
		        Iterator<PoisMedias> itr = poi.getPoisMediasCollection().iterator();
		        while (itr.hasNext()) {
		        	PoisMedias poiMedia = itr.next();
		        	if (poiMedia.getMedias()!=null) {
			        	if (poiMedia.getMedias().getId()!=null) {
							trailsMedia = new TrailsMedias(this.getId(), poiMedia.getMedias().getId());
			        	} else {
			        		trailsMedia = new TrailsMedias();
			        	}
						trailsMedia.setTrails(this);
						trailsMedia.setMedias(poiMedia.getMedias());
						poisMediasCollection.add(trailsMedia);
		        	}
		        }
	        }
	        return poisMediasCollection;
        }
        return trailsMediasCollection;
    }
    
    // Splits the directly linked media by whether the media has an origin URL: true keeps those
    // with one, false those without. It reads the field, so there is no POI fallback and a null
    // collection gives an empty list; every link must carry a media.
    public Collection<TrailsMedias> getTrailsMediasCollectionBySource(boolean sourceIsExternal) {
    	Collection<TrailsMedias> list = new ArrayList<TrailsMedias>();
        if (trailsMediasCollection!=null) {
	        Iterator<TrailsMedias> itr = trailsMediasCollection.iterator();
	        while (itr.hasNext()) {
	        	TrailsMedias trailsMedias = itr.next();
	        	boolean hasOriginUrl = (trailsMedias.getMedias().getOriginUrl()!=null);
	        	if (hasOriginUrl==sourceIsExternal) {
	        		list.add(trailsMedias);
	        	}
	        }
        }
        return list;
    }

    public void setTrailsMediasCollection(Collection<TrailsMedias> trailsMediasCollection) {
        this.trailsMediasCollection = trailsMediasCollection;
    }

    //////////////////////////////////////////////////////////////////////
    @Override
    public int hashCode() {
        // Hashes the id, in line with equals(), which compares ids only.
        return (id != null ? id.hashCode() : 0);
    }

    // Hash of the fields marked for hashing, such as depart, exported in JSON as "hashCode".
	@JsonGetter("hashCode")
    @JsonView(Limited.class)
    private int getContentHashCode() {
        return CryptoUtils.getHashCode(this);
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Trails)) {
            return false;
        }
        // Only ids are compared. Two trails with the same id are equal whatever their other
        // fields, and two trails whose ids are both null are equal as well.
        Trails other = (Trails) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.Trails[ id=" + id + " ]";
    }
    @JsonView(Limited.class)
	public boolean isDetailed() {
		return detailed;
	}
	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}
	public Double getRating() {
		return rating;
	}
	public void setRating(Double rating) {
		this.rating = rating;
	}

	/**
	 * Returns true if criteria exists
	 * @param alias
	 * @return
	 */
	@Override
	public boolean hasCriteria(String alias) {
		// Matches on the alias exactly, case-sensitive; links without a criteria or without an
		// alias are skipped.
		Collection<TrailsCriteria> trCriteria = this.getTrailsCriteriaCollection();
		if (trCriteria==null) return false;
		Iterator<TrailsCriteria> itr = trCriteria.iterator();
		while (itr.hasNext()) {
			TrailsCriteria trCrit = itr.next();
			if (trCrit.getCriteria()!=null && trCrit.getCriteria().getAlias()!=null && trCrit.getCriteria().getAlias().equals(alias)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the criteria value (string) and NULL if it does not exists.
	 * @param alias
	 * @return
	 */
	@Override
	public String getCriteriaValueString(String alias) {
		// Returns the base string value of the first link with this alias. Later links with the
		// same alias, such as those added by the list form of addCriteria, are ignored here.
		Collection<TrailsCriteria> trCriteria = this.getTrailsCriteriaCollection();
		if (trCriteria==null) return null;
		Iterator<TrailsCriteria> itr = trCriteria.iterator();
		while (itr.hasNext()) {
			TrailsCriteria trCrit = itr.next();
			if (trCrit.getCriteria()!=null && trCrit.getCriteria().getAlias()!=null && trCrit.getCriteria().getAlias().equals(alias)) {
				return trCrit.getValueString();
			}
		}
		return null;
	}

	@Override
	public String getCriteriaValueLocalizedStringForLang(String alias, String lang) {
		// The language code is compared case-insensitively, and fr maps to the base string value.
		// An unknown code gives null, and lang must be non-null once a link with a matching alias
		// is found.
		Collection<TrailsCriteria> trCriteria = this.getTrailsCriteriaCollection();
		if (trCriteria==null) return null;
		Iterator<TrailsCriteria> itr = trCriteria.iterator();
		while (itr.hasNext()) {
			TrailsCriteria trCrit = itr.next();
			if (trCrit.getCriteria()!=null && trCrit.getCriteria().getAlias()!=null && trCrit.getCriteria().getAlias().equals(alias)) {
				if (lang.equalsIgnoreCase("fr")) {
					return trCrit.getValueString();
				} else if (lang.equalsIgnoreCase("en")) {
					return trCrit.getValueStringEn();
				} else if (lang.equalsIgnoreCase("de")) {
					return trCrit.getValueStringDe();
				} else if (lang.equalsIgnoreCase("nl")) {
					return trCrit.getValueStringNl();
				} else if (lang.equalsIgnoreCase("es")) {
					return trCrit.getValueStringEs();
				} else if (lang.equalsIgnoreCase("it")) {
					return trCrit.getValueStringIt();
				} else {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the criteria value and NULL if it does not exists.
	 * @param alias
	 * @return
	 */
	@Override
	public HashMap<String, String> getCriteriaValueLocalizedString(String alias) {
		// Builds a map of all six language values of the first matching link, with fr taken from
		// the base string; entries may hold null. Returns null when no link matches.
		Collection<TrailsCriteria> trCriteria = this.getTrailsCriteriaCollection();
		if (trCriteria==null) return null;
		Iterator<TrailsCriteria> itr = trCriteria.iterator();
		while (itr.hasNext()) {
			TrailsCriteria trCrit = itr.next();
			if (trCrit.getCriteria()!=null && trCrit.getCriteria().getAlias()!=null && trCrit.getCriteria().getAlias().equals(alias)) {
				HashMap<String, String> vals = new HashMap<String, String>();
				vals.put("fr", trCrit.getValueString());
				vals.put("en", trCrit.getValueStringEn());
				vals.put("de", trCrit.getValueStringDe());
				vals.put("nl", trCrit.getValueStringNl());
				vals.put("es", trCrit.getValueStringEs());
				vals.put("it", trCrit.getValueStringIt());
				return vals;
			}
		}
		return null;
	}

	/**
	 * Gets the criteria values and NULL if it does not exists.
	 * @param alias
	 * @return
	 */
	@Override
	public TrailsCriteria getCriteriaValue(String alias) {
		// Returns the link itself, so the caller can read any of its typed values.
		Collection<TrailsCriteria> trCriteria = this.getTrailsCriteriaCollection();
		if (trCriteria==null) return null;
		Iterator<TrailsCriteria> itr = trCriteria.iterator();
		while (itr.hasNext()) {
			TrailsCriteria trCrit = itr.next();
			if (trCrit.getCriteria()!=null && trCrit.getCriteria().getAlias()!=null && trCrit.getCriteria().getAlias().equals(alias)) {
				return trCrit;
			}
		}
		return null;
	}

	/**
	 * Gets the criteria value (integer) and NULL if it does not exists.
	 * @param alias
	 * @return
	 */
	@Override
	public Integer getCriteriaValueInteger(String alias) {
		// The numeric value is cast to int, which truncates toward zero: 3.9 gives 3 and -2.7
		// gives -2.
		Collection<TrailsCriteria> trCriteria = this.getTrailsCriteriaCollection();
		if (trCriteria==null) return null;
		Iterator<TrailsCriteria> itr = trCriteria.iterator();
		while (itr.hasNext()) {
			TrailsCriteria trCrit = itr.next();
			if (trCrit.getCriteria()!=null && trCrit.getCriteria().getAlias()!=null && trCrit.getCriteria().getAlias().equals(alias)) {
				Double valD = trCrit.getValueNumeric();
				if (valD==null) return null;
				return (int) valD.doubleValue();				
			}
		}
		return null;
	}

	/**
	 * Gets the criteria value (date) and NULL if it does not exists.
	 * @param alias
	 * @return
	 */
	@Override
	public Date getCriteriaValueDate(String alias) {
		// Returns the date value of the first link with this alias, which may be null even when
		// that link exists.
		Collection<TrailsCriteria> trCriteria = this.getTrailsCriteriaCollection();
		if (trCriteria==null) return null;
		Iterator<TrailsCriteria> itr = trCriteria.iterator();
		while (itr.hasNext()) {
			TrailsCriteria trCrit = itr.next();
			if (trCrit.getCriteria()!=null && trCrit.getCriteria().getAlias()!=null && trCrit.getCriteria().getAlias().equals(alias)) {
				return trCrit.getValueDate();				
			}
		}
		return null;
	}

	@Override
	public void addCriteria(Criteria criteria, String value) {
		// The passed criteria has its type changed to text before it is linked. The emptiness
		// check runs before trimming, so a value made only of spaces passes and is stored as an
		// empty string. Nothing is added when the alias already has a value.
		if (value!=null && !value.equals("") && this.hasCriteria(criteria.getAlias()) == false) {
			TrailsCriteria tc = new TrailsCriteria();
			criteria.setType("text");
			tc.setCriteria(criteria);
			tc.setValueString(value.trim());
			this.getTrailsCriteriaCollection().add(tc);	
		}		
	}
	
	@Override
	public void addCriteriaByAlias(String alias, String value) {
		// Creates a detached Criteria that holds only the alias and the type; nothing here looks
		// up an existing Criteria row.
		Criteria criteria = new Criteria();
		criteria.setAlias(alias);
		criteria.setType("text");
		this.addCriteria(criteria, value);
	}

	@Override
	public void addCriteriaByAlias(String alias, String valueFr, String valueEn, String valueNl, String valueDe, String valueEs, String valueIt) {
		// At least one language value must be non-empty. Null languages are left unset and the
		// others are trimmed; unlike the single-string form, no type is set on the criteria.
		if ( ((valueFr != null && !valueFr.equals("")) 
				|| (valueEn != null && !valueEn.equals("")) 
				|| (valueNl != null && !valueNl.equals("")) 
				|| (valueDe != null && !valueDe.equals("")) 
				|| (valueEs != null && !valueEs.equals(""))
				|| (valueIt != null && !valueIt.equals(""))
			) 
				&& this.hasCriteria(alias) == false) {
			Criteria criteria = new Criteria();
			criteria.setAlias(alias);
			TrailsCriteria tc = new TrailsCriteria();
			tc.setCriteria(criteria);
			if (valueFr != null) tc.setValueString(valueFr.trim());
			if (valueEn != null) tc.setValueStringEn(valueEn.trim());
			if (valueNl != null) tc.setValueStringNl(valueNl.trim());
			if (valueDe != null) tc.setValueStringDe(valueDe.trim());
			if (valueEs != null) tc.setValueStringEs(valueEs.trim());
			if (valueIt != null) tc.setValueStringIt(valueIt.trim());
			this.getTrailsCriteriaCollection().add(tc);	
		}		
	}

	@Override
	public void addCriteriaByAlias(String alias, Date value) {
		// Adds the link only when the date is non-null and the alias has no value yet.
		if ( (value != null) 
				&& this.hasCriteria(alias) == false) {
			Criteria criteria = new Criteria();
			criteria.setAlias(alias);
			TrailsCriteria tc = new TrailsCriteria();
			tc.setCriteria(criteria);
			tc.setValueDate(value);
			this.getTrailsCriteriaCollection().add(tc);	
		}		
	}
	
	@Override
	public void addCriteriaByAlias(String alias, Integer value) {
		// The integer is stored through addCriteria(Criteria, Integer) as a numeric value.
		if (value != null && this.hasCriteria(alias) == false) {
			Criteria criteria = new Criteria();
			criteria.setAlias(alias);
			this.addCriteria(criteria, value);
		}
	}

	@Override
	public void addCriteria(Criteria criteria, Integer value) {
		if (value != null && this.hasCriteria(criteria.getAlias()) == false) {
			TrailsCriteria tc = new TrailsCriteria();
			tc.setCriteria(criteria);
			// Integers are kept as doubles, so getCriteriaValueInteger turns them back into
			// integers by truncation.
			tc.setValueNumeric((double) value);
			this.getTrailsCriteriaCollection().add(tc);	
		}
	}

	@Override
	public void addCriteriaByAlias(String alias, Double value) {
		if (value != null && this.hasCriteria(alias) == false) {
			Criteria criteria = new Criteria();
			criteria.setAlias(alias);
			TrailsCriteria tc = new TrailsCriteria();
			tc.setCriteria(criteria);
			tc.setValueNumeric(value);
			this.getTrailsCriteriaCollection().add(tc);	
		}
	}

	@Override
	public void addCriteriaByAlias(String alias, Boolean value) {
		// A null Boolean adds nothing, because addCriteria(Criteria, Boolean) checks for it.
		Criteria criteria = new Criteria();
		criteria.setAlias(alias);
		this.addCriteria(criteria, value);
	}

	@Override
	public void addCriteria(Criteria criteria, Boolean value) {
		if (value != null && this.hasCriteria(criteria.getAlias()) == false) {
			TrailsCriteria tc = new TrailsCriteria();
			tc.setCriteria(criteria);
			// Booleans are stored as the numeric values 1.0 and 0.0, so getCriteriaValueInteger
			// reads them back as 1 and 0.
			if (value) {
				tc.setValueNumeric(1.0);
			} else {
				tc.setValueNumeric(0.0);
			}
			this.getTrailsCriteriaCollection().add(tc);	
		}
	}

	/**
	 * Add a list of values for a criteria
	 * @param alias
	 * @param values
	 */
	@Override
	public void addCriteriaByAlias(String alias, ArrayList<String> values) {
		Criteria criteria = new Criteria();
		criteria.setAlias(alias);
		this.addCriteria(criteria, values);
	}

	/**
	 * Add a list of values for a criteria
	 * @param criteria
	 * @param values
	 */
	@Override
	public void addCriteria(Criteria criteria, ArrayList<String> values) {
		// The existing-alias check runs once, before the loop. Every non-null entry of the list is
		// then added as its own link sharing the same Criteria, duplicates included, and null
		// entries are skipped. Example: a, null and " b " give two links, holding a and b.
		if (values != null && values.size() > 0
				&& this.hasCriteria(criteria.getAlias()) == false) {
			Iterator<String> itr = values.iterator();
			while (itr.hasNext()) {
				String value = itr.next();
				if (value != null) {
					TrailsCriteria tc = new TrailsCriteria();
					tc.setCriteria(criteria);
					tc.setValueString(value.trim());
					this.getTrailsCriteriaCollection().add(tc);
				}
			}
		}		
	}

	/**
	 * Gets the criteria value and NULL if it does not exists.
	 * @param alias
	 * @return
	 */
	@Override
	public ArrayList<String> getCriteriaValueMultipleString(String alias) {
		// Collects the base string of every link with this alias, in collection order, skipping
		// null values. An empty result is returned as null, not as an empty list.
		ArrayList<String> values = new ArrayList<String>();
		Collection<TrailsCriteria> trCriteria = this.getTrailsCriteriaCollection();
		Iterator<TrailsCriteria> itr = trCriteria.iterator();
		while (itr.hasNext()) {
			TrailsCriteria trCrit = itr.next();
			if (trCrit.getCriteria()!=null && trCrit.getCriteria().getAlias()!=null && trCrit.getCriteria().getAlias().equals(alias)) {
				if (trCrit.getValueString() != null) {
					values.add(trCrit.getValueString());
				}
			}
		}
		if (values.isEmpty()) {
			return null;
		}
		return values;
	}

	public void addPoi(Pois poi) {
		addPoi(poi, null);
	}
	// A null orderPoi, as passed by addPoi(poi), leaves the order unset; nothing here checks
	// whether the POI is already linked.
	public void addPoi(Pois poi, Integer orderPoi) {
		TrailsPois tp = new TrailsPois();
		// The TrailsPois is linked back to this trail, with the POI and order.
		tp.setTrails(this);
		tp.setOrderPoi(orderPoi);
		tp.setPois(poi);
		this.getTrailsPoisCollection().add(tp);		
	}

	@JsonIgnore
	public ArrayList<Pois> getPois() {
		// Returns a new list in link order and skips links without a POI; changing the list does
		// not change the links.
		ArrayList<Pois> pois = new ArrayList<Pois>();
		Collection<TrailsPois> tps = this.getTrailsPoisCollection();
		Iterator<TrailsPois> itr = tps.iterator();
		while (itr.hasNext()) {
			TrailsPois tp = itr.next();
			if (tp.getPois()!=null) {
				pois.add(tp.getPois());
			}
		}		
		return pois;
	}

	// The duplicate check uses getTrailsMediasCollection(), which falls back to POI media when
	// none are linked, so a media already on one of the POIs is not added. Existing media match on
	// type and URL, with their nulls read as blank; a new media whose type or URL is null never
	// matches.
	public void addMedia(Medias media) {
		Collection<TrailsMedias> tms = this.getTrailsMediasCollection();
		Iterator<TrailsMedias> itr = tms.iterator();
		while (itr.hasNext()) {
			TrailsMedias tm = itr.next();
			Medias m = tm.getMedias();
			if (m!=null) {
				if (StringUtils.nullToBlank(m.getType()).equals(media.getType())
					&& StringUtils.nullToBlank(m.getUrl()).equals(media.getUrl())) {
					// already added
					return;
				}
			}
		}
		TrailsMedias tp = new TrailsMedias();
		// The TrailsMedias is linked back to this trail here.
		tp.setTrails(this);
		tp.setMedias(media);
		// Adds with withAllPois false so that the link goes into the live collection, not into the
		// temporary POI media list.
		this.getTrailsMediasCollection(false).add(tp);		
	}

	@JsonView(Limited.class)
	public String getFirstPhoto() {
		
		// Order: the firstPhoto override; then the cover media's full URL; then the first media of
		// type photo, POI media included when none are linked; then a non-empty category banner;
		// then a fixed default image URL. Every media walked must have a non-null type.
		if (this.firstPhoto!=null) {
			return this.firstPhoto;
		} else if (this.getFirstPhotoMedia()!=null && this.getFirstPhotoMedia().getUrl()!=null) {
			return this.getFirstPhotoMedia().getFullUrl();
		} else {
			for (Medias media : this.getMedias(true)) {
				if (media!=null) {
					if (media.getType().equals("photo")) {
						return media.getFullUrl();
					}
				}
			}
		}
	
		if (this.getMainCategory()!=null && this.getMainCategory().getUrlBanner()!=null && !this.getMainCategory().getUrlBanner().equals("")) {
			return this.getMainCategory().getUrlBanner();
		}
		return "https://securestorage.fenvelin.com/belveria/trail-bg/default.jpg";
	}

	@JsonIgnore
	public ArrayList<Medias> getMedias(boolean withPoisMedias) {
		// Passes the flag on, so true may yield POI media; links without a media are skipped.
		Collection<TrailsMedias> tps = this.getTrailsMediasCollection(withPoisMedias);
		ArrayList<Medias> medias = new ArrayList<Medias>(tps.size());
		Iterator<TrailsMedias> itr = tps.iterator();
		while (itr.hasNext()) {
			TrailsMedias tp = itr.next();
			if (tp.getMedias()!=null) {
				medias.add(tp.getMedias());
			}
		}		
		return medias;
	}

	@JsonView(Limited.class)
	public Double getAltitude() {
		// The override wins. Otherwise the start point's Z is returned, and a missing point is
		// caught and returned as null. In JTS, a point built without Z yields NaN rather than
		// null.
		if (altitude!=null) {
			return altitude;
		} else {
			try {
				return this.getDepart().getCoordinate().z;
			} catch (Exception e) {
				return null;
			}
		}
	}

	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}

	//////////////////////////////////////////////////////////////////////
	// Auxiliary methods
	//////////////////////////////////////////////////////////////////////
	@Deprecated
	@JsonView(Limited.class)
	public String getName() {
		// Returns the French name only, with no fallback.
		return getNameFr();
	}
	
	@JsonIgnore
	public boolean isUnnamed() { 
		// Null or empty counts as missing here. Unlike isNameBlank, no trimming is done, so a name
		// made of spaces counts as a name.
		return (this.getNameFr()==null || this.getNameFr().equals("")) 
				&& (this.getNameEn()==null || this.getNameEn().equals("")) 
				&& (this.getNameNl()==null || this.getNameNl().equals("")) 
				&& (this.getNameEs()==null || this.getNameEs().equals("")) 
				&& (this.getNameIt()==null || this.getNameIt().equals("")); 

	}
	
	// Reads only the field for lang, with no translation fallback, then limits the result to
	// maxLength through StringUtils.
	public String getName(String lang, int maxLength) {
		return getName(lang, maxLength, false);
	}
	
	public String getName(String lang, int maxLength, boolean translateIfMissing) {
		return StringUtils.limitStringLength(getName(lang, translateIfMissing), maxLength);		
	}
	
	@Override
	@JsonIgnore
	public String getName(String lang) {
		// Defaults to the translating lookup.
		return getName(lang, true);
	}
	
	@JsonIgnore
	public String getName(String lang, boolean translateIfMissing) {
		if (translateIfMissing) {
			// A new Locale is built from the code, and GLSTLocaleHelper chooses among the six
			// names. Without translation, LocalizedFieldsUtils reads the single field for lang.
			return GLSTLocaleHelper.translateToLocale(new Locale(lang), nameFr, nameEn, nameNl, nameDe, nameEs, nameIt);
		} else {
			return LocalizedFieldsUtils.getLocalizedField(this, "name", lang);			
		}
	}
	
	public void setName(String lang, String value) {
		LocalizedFieldsUtils.setLocalizedField(this, "name", lang, value);		
	}

	@JsonIgnore
	public String getDesc(String lang) {
		return getDesc(lang, true);
	}

	@JsonIgnore
	public String getDesc(String lang, int maxLength) {
		// Unlike getDesc(lang), this form reads only the field for lang, without translation,
		// before limiting the length.
		return StringUtils.limitStringLength(getDesc(lang, false), maxLength);		
	}

	
	@JsonIgnore
	public String getDesc(String lang, boolean translateIfMissing) {
		if (translateIfMissing) {
			return GLSTLocaleHelper.translateToLocale(new Locale(lang), descFr, descEn, descNl, descDe, descEs, descIt);
		} else {
			return LocalizedFieldsUtils.getLocalizedField(this, "desc", lang);			
		}
	}
	

	public void setDesc(String lang, String value) {
		LocalizedFieldsUtils.setLocalizedField(this, "desc", lang, value);		
	}

	@JsonIgnore
	public String getDescHtml(String lang) {
		return LocalizedFieldsUtils.getLocalizedField(this, "descHtml", lang);
	}

	public void setDescHtml(String lang, String value) {
		LocalizedFieldsUtils.setLocalizedField(this, "descHtml", lang, value);
	}

	/**
	 * Set the same description in all languages (where missing)
	 * @param value
	 */
	public void setDescAll(String value) {
    	// Only null or blank descriptions are replaced, so existing text in any language is kept.
    	if (StringUtils.isNullOrBlank(this.getDescFr())) this.setDescFr(value);
    	if (StringUtils.isNullOrBlank(this.getDescEn())) this.setDescEn(value);
    	if (StringUtils.isNullOrBlank(this.getDescNl())) this.setDescNl(value);
    	if (StringUtils.isNullOrBlank(this.getDescDe())) this.setDescDe(value);
    	if (StringUtils.isNullOrBlank(this.getDescEs())) this.setDescEs(value);
    	if (StringUtils.isNullOrBlank(this.getDescIt())) this.setDescIt(value);
	}

	/**
	 * Set the same HTML description in all languages (where missing)
	 * @param value
	 */
	public void setDescHtmlAll(String value) {
    	if (StringUtils.isNullOrBlank(this.getDescHtmlFr())) this.setDescHtmlFr(value);
    	if (StringUtils.isNullOrBlank(this.getDescHtmlEn())) this.setDescHtmlEn(value);
    	if (StringUtils.isNullOrBlank(this.getDescHtmlNl())) this.setDescHtmlNl(value);
    	if (StringUtils.isNullOrBlank(this.getDescHtmlDe())) this.setDescHtmlDe(value);
    	if (StringUtils.isNullOrBlank(this.getDescHtmlEs())) this.setDescHtmlEs(value);
    	if (StringUtils.isNullOrBlank(this.getDescHtmlIt())) this.setDescHtmlIt(value);
	}

	/**
	 * Set the same name in all languages (if missing)
	 * @param value
	 */
	public void setNameAll(String value) {
		this.setNameAll(value, false);
	}

	/**
	 * Set the same name in all languages (if missing, or always when override is set)
	 * @param value
	 */
	public void setNameAll(String value, boolean override) {
    	// With override true, every language is overwritten, even with a null value; with false,
    	// only null or blank names are filled.
    	if (override || StringUtils.isNullOrBlank(this.getNameFr())) this.setNameFr(value);
    	if (override || StringUtils.isNullOrBlank(this.getNameEn())) this.setNameEn(value);
    	if (override || StringUtils.isNullOrBlank(this.getNameNl())) this.setNameNl(value);
    	if (override || StringUtils.isNullOrBlank(this.getNameDe())) this.setNameDe(value);
    	if (override || StringUtils.isNullOrBlank(this.getNameEs())) this.setNameEs(value);
    	if (override || StringUtils.isNullOrBlank(this.getNameIt())) this.setNameIt(value);
	}
	
	// Slugs for urls
	
    public String getNameSlug(String lang) {
		return getNameSlug(lang, false);
	}
    
	public String getNameSlug(String lang, boolean emptyNameIfMissing) {
	    // The flag is handed to getName as translateIfMissing. True lets the translation helper
	    // pick another language's name, and false keeps the slug to the field for lang.
	    return StringUtils.makeSlug(getName(lang, emptyNameIfMissing));
	}

	@JsonView(Limited.class)
	public String getNameSlugFr() {
	    // Each per-language slug is built from that language's stored name, with no fallback.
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
    /////////////////////////
    // Permission based accessors
    /////////////////////////

	public boolean isFavorite(Integer userId) {
		return isInLists(userId, true);
	}
	
	// Matches folders owned by userId. With onlyPublicFavorites true, only the folder with the
	// alias public_favorites counts; with false, any folder of that user does. A null user gives
	// false without loading the folders.
	public boolean isInLists(Integer userId, boolean onlyPublicFavorites) {
		if (userId==null) {
			return false;
		} else {
			Iterator<Folders> itr = this.getFoldersCollection().iterator();
			while (itr.hasNext()) {
				Folders folder = itr.next();
				if (folder.getUserId()!=null && folder.getUserId().getId().equals(userId)) {
					if ((folder.getAlias()!=null && folder.getAlias().equals("public_favorites")) || onlyPublicFavorites==false) {
						return true;
					}
				}
			}
			return false;
		}
		
	}

	public void setFavorite(Boolean yes) {
		this.favorite = yes;
	}
	
	public void setInLists(Boolean yes) {
		this.inLists = yes;
	}

	@JsonView(Limited.class)
	public Boolean isFavorite() {
		
		// A value set through setFavorite wins. With no current user the result is null; otherwise
		// the folders are scanned for that user's public_favorites folder.
		if (favorite!=null) {
			return favorite;
		} else if (id_current_user==null || getFoldersCollection()==null) {
			return null;
		} else {
			return this.isInLists(id_current_user, true);
		}
		
	}
	
	@JsonView(Limited.class)
	public Boolean isInLists() {
		
		// Same order as isFavorite(), but any folder of the current user counts.
		if (inLists!=null) {
			return inLists;
		} else if (id_current_user==null || getFoldersCollection()==null) {
			return null;
		} else {
			return this.isInLists(id_current_user, false);
		}
		
	}

	/**
	 * Define the user connected to the current session to compute 
	 * some informations depending on active user.
	 * @param id_current_user
	 */
	public void setId_current_user(Integer id_current_user) {
		this.id_current_user = id_current_user;
	}

	@JsonIgnore
	public boolean isStatusValid() {
		return isStatusValid(this.status);
	}
	
	/**
	 * Static method to sharing the same logic for a given status value, outside of the instance 
	 * @return true if the status is conform to the list
	 */
	public static boolean isStatusValid(String statusToCheck) {
		// The comparison is exact and case-sensitive, so Public is rejected.
		if (statusToCheck==null) return false;
		return (statusToCheck.equals(Trails.STATUS_PRIVATE)
				|| statusToCheck.equals(Trails.STATUS_PUBLIC) 
				|| statusToCheck.equals(Trails.STATUS_PROTECTED)
				|| statusToCheck.equals(Trails.STATUS_PAID)
				|| statusToCheck.equals(Trails.STATUS_PAID_SUBSCRIPTION)
				|| statusToCheck.equals(Trails.STATUS_COMMUNITY)
				|| statusToCheck.equals(Trails.STATUS_FRIENDS)); 
	}

	// Sets the same status on every linked POI. Each link must carry a POI, since there is no null
	// check here.
	public void setPoisStatus(String status) {
		Iterator<TrailsPois> itr = this.getTrailsPoisCollection().iterator();
		while(itr.hasNext()) {
			TrailsPois tp = itr.next();
			tp.getPois().setStatus(status);
		}
	}
	
	// POIs that already have a category are left alone; a POI with none gets a new Categories
	// built from catId alone.
	public void setPoisCategoryIfNotSet(Integer catId) {
		Iterator<TrailsPois> itr = this.getTrailsPoisCollection().iterator();
		while(itr.hasNext()) {
			TrailsPois tp = itr.next();
			if (tp.getPois().getCategoriesCollection().isEmpty()) {
				tp.getPois().getCategoriesCollection().add(new Categories(catId));
			}
		}
	}

	@JsonIgnore
	public boolean isNameBlank() {
		// Nulls count as blank and each name is trimmed, so names made only of whitespace are
		// blank. Returns false as soon as any of the six languages has text.
		if (!StringUtils.nullToBlank(this.getNameFr()).trim().equals("")) return false;
		if (!StringUtils.nullToBlank(this.getNameEn()).trim().equals("")) return false;
		if (!StringUtils.nullToBlank(this.getNameNl()).trim().equals("")) return false;
		if (!StringUtils.nullToBlank(this.getNameDe()).trim().equals("")) return false;
		if (!StringUtils.nullToBlank(this.getNameEs()).trim().equals("")) return false;
		if (!StringUtils.nullToBlank(this.getNameIt()).trim().equals("")) return false;
		return true;
	}
	
	/**
	 * Get the quality of the trail. Returns -1 if unknown yet.
	 * @return the quality, or a negative value if not computed yet
	 */
    public Double getQuality() {
		// Returns null when no value was ever stored.
		return quality;
	}

	public void setQuality(Double quality) {
		this.quality = quality;
	}

	// Marks the quality as unknown with -1 rather than null.
	public void resetQuality() {
		this.quality = QUALITY_UNKNOWN;
	}
	
	public void setMainCategoryUrlSymbol(String mainCategoryUrlSymbol) {
		this.mainCategoryUrlSymbol = mainCategoryUrlSymbol;
	}

	//////////////////////////////////////////////////////////////////////
	// Static methods
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * Length (m) + 10 * Ascent (m) + Descent (m) / 0.3 => in meters
	 * @param length Trail length in meters
	 * @param ascent Trail ascent in meters
	 * @param descent Trail descent in meters
	 * @return The effort in meters
	 */
	public static Double getMetersEffort(Double length, Double ascent, Double descent) {
		// Equivalent to length + 10 * ascent + descent * 10 / 3. Example: length 10000, ascent 500
		// and descent 300 give (10 + 5 + 1) * 1000 = 16000.0. Any null argument gives null.
		if (length==null || ascent==null || descent==null) return null;
		return (((double)length/(double)1000) + (ascent/(double)100) + (descent/(double)300)) * 1000;
	}

	public static Double getKmEffort(Double length, Double ascent, Double descent) {
		// Same formula divided by 1000, so the example above gives 16.0.
		Double mEffort = getMetersEffort(length, ascent, descent);
		if (mEffort==null) return null;
		return mEffort/1000;
	}

    /**
     * Return the duration estimation, in minutes
     * @param meters_effort
     * @param category
     * @return
     */
    public static Integer getDurationEstimation(Double meters_effort, Categories category) {
    	// Only categories whose time estimation flag is 1 and that have an average speed give a
    	// result: effort divided by speed, times 60, truncated. Example: 16000 with a speed of
    	// 4000 gives 240. meters_effort is unboxed, so it must be non-null once the category
    	// qualifies.
    	if (category==null) return null;
    	if (category.getUseForTimeEstimation()!=null && category.getUseForTimeEstimation() == 1 && category.getAvgSpeed()!=null) {
        	return (int) (meters_effort / category.getAvgSpeed() * 60);	
    	} else {
    		return null;
    	}
    }
    
    /**
     * Return the difficulty estimation (id difficulty) based on meters estimation and category
     * @param meters_effort
     * @param category
     * @return
     */
    public static Integer getDifficulty(Double meters_effort, Categories category) {

    	// Null unless the category enables estimation with the value 1. Hiking compares
    	// meters_effort against 6, 12 and 19, and other categories against 20, 31 and 41: below
    	// the first bound gives 1, below the second 2, below the third 3, and anything else 4.
    	// Example: 15 gives 3 for hiking and 1 otherwise. meters_effort must be non-null for
    	// qualifying categories.
    	if (category==null) return null;
    	
    	if (category.getEnableDifficultyEstimation()==null || !category.getEnableDifficultyEstimation().equals(1)) {
    		return null;
    	} else {
            if (category.getId()!=null && category.getId().equals(Categories.ID_CATEGORY_HIKING)) {
                if (meters_effort < 6) {
                    return 1;
                } else if (meters_effort < 12) {
                    return 2;
                } else if (meters_effort < 19) {
                    return 3;
                } else {
                    return 4;
                }
            } else {
                if (meters_effort < 20) {
                    return 1;
                } else if (meters_effort < 31) {
                    return 2;
                } else if (meters_effort < 41) {
                    return 3;
                } else {
                    return 4;
                }
            }
    	}
    }
    
    @Override
	public AdminAreas getCountry() {
		// The old country is converted only when allowNullAdminAreas is false and no country is
		// set. Without an old country the result is null, unlike the other levels, which give the
		// unknown area.
		if (country==null && !this.allowNullAdminAreas) {
			return (oldCountry!=null) ? oldCountry.toAdminArea() : null;
		} else {
			return country;
		}
	}

	@Override
	public void setCountry(AdminAreas country) {
		this.country = country;
	}

	@Override
	public AdminAreas getAdmin1() {
		// With the fallback on, a missing old admin1, or one with id -1, gives
		// AdminAreas.unknownAdminArea() instead of null.
		if (admin1==null && !this.allowNullAdminAreas) {
			return (oldAdmin1!=null && oldAdmin1.getId()!=-1) ? oldAdmin1.toAdminArea() : AdminAreas.unknownAdminArea();
		} else {
			return admin1;
		}
	}

	@Override
	public void setAdmin1(AdminAreas admin1) {
		this.admin1 = admin1;
	}

	@Override
	public AdminAreas getAdmin2() {
		// Same fallback as getAdmin1, applied to admin2.
		if (admin2==null && !this.allowNullAdminAreas) {
			return (oldAdmin2!=null && oldAdmin2.getId()!=-1) ? oldAdmin2.toAdminArea() : AdminAreas.unknownAdminArea();
		} else {
			return admin2;
		}
	}

	@Override
	public void setAdmin2(AdminAreas admin2) {
		this.admin2 = admin2;
	}

	@Override
	public AdminAreas getCommune() {
		// Same fallback as getAdmin1, applied to the commune.
		if (commune==null && !this.allowNullAdminAreas) {
			return (oldCommune!=null && oldCommune.getId()!=-1) ? oldCommune.toAdminArea() : AdminAreas.unknownAdminArea();
		} else {
			return commune;
		}
	}

	@Override
	public void setCommune(AdminAreas commune) {
		this.commune = commune;
	}

	@Override
	public AdminAreas getLocality() {
		// Same fallback as getAdmin1, applied to the locality.
		if (locality==null && !this.allowNullAdminAreas) {
			return (oldLocality!=null && oldLocality.getId()!=-1) ? oldLocality.toAdminArea() : AdminAreas.unknownAdminArea();
		} else {
			return locality;
		}
	}
	@Override 
	public void setLocality(AdminAreas locality) {
		this.locality = locality;
	}

	public Boolean getAllowNullAdminAreas() {
		return allowNullAdminAreas;
	}
	
	public void setAllowNullAdminAreas(Boolean allowNullAdminAreas) {
		this.allowNullAdminAreas = allowNullAdminAreas;
	}
	
	@JsonIgnore
	public boolean isFromExternalImport() {
		// Reads the trail_source criteria value; a missing value, or any other source such as
		// gpx_import, gives false.
		String trailSource = this.getCriteriaValueString(CRITERIA_ALIAS_TRAIL_SOURCE);
		if (trailSource==null) return false;
		return (trailSource.equals(Trails.SOURCE_PIVOT_IMPORT) || trailSource.equals(Trails.SOURCE_WMT_IMPORT));
	}

	// JSON view hierarchy. Each wider view extends the narrower ones, from Minimum through
	// BasicLimited, Limited, LimitedWithFolders and Extended to Full, and also pulls in the
	// matching views of communities, folders, POIs and categories. A member tagged with a narrow
	// view therefore also appears in every wider one.
	public static interface Minimum {}
	public static interface BasicLimited extends Minimum {}
	public static interface Limited extends BasicLimited, Communities.Limited {}
	public static interface LimitedWithFolders extends Limited, Folders.BasicLimited {}
    // Used to force include/exclude trace wkt in API calls for Trail
	public static interface WithTrace {}
	// Extended includes WithTrace, so the trace WKT appears from Extended upward, while a caller
	// can also request WithTrace on its own.
	public static interface Extended extends LimitedWithFolders, Pois.Limited, Categories.WithParent, WithTrace, Communities.Extended {}
	public static interface Full extends Extended, Pois.Extended {} 
	public static interface LocationOnly {}
}
