/*
 * JPA entity for one row of the newsfeed table. It stores a title, a plain description, an HTML
 * description and a link for each of six languages, plus six free-form data strings, publish and
 * expiration timestamps, status, visibility, a sticky flag, and many-to-one links to a community
 * and to two user rows. Two transient object slots carry related objects in memory only, and their
 * type getters derive a class name from whatever is held. The language-keyed setters hand writes
 * to LocalizedFieldsUtils. Equality and hashing depend on the id alone, so an entity's identity
 * changes when its id is first assigned.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fenvelin.libs.sityapi.Identifiable;
import com.fenvelin.libs.util.LocalizedFieldsUtils;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.GenericGenerator;

/**
 * Besides findAll, each named query matches one persisted attribute by equality and binds a
 * parameter of the same name. JPQL refers to Java field names, not column names, so renaming a
 * field means editing the matching query string. Query validation happens when the persistence
 * unit starts, so a broken name fails at startup rather than at the call site. The class is also
 * marked as a JAXB root element and placed in the second-level cache with read-write concurrency.
 */
@Entity
@NamedQueries(value = {
        @NamedQuery(name = "Newsfeed.findAll", query = "SELECT n FROM Newsfeed n")
        , @NamedQuery(name = "Newsfeed.findById", query = "SELECT n FROM Newsfeed n WHERE n.id = :id")
        , @NamedQuery(name = "Newsfeed.findByIconUrl", query = "SELECT n FROM Newsfeed n WHERE n.iconUrl = :iconUrl")
        , @NamedQuery(name = "Newsfeed.findByTitleFr", query = "SELECT n FROM Newsfeed n WHERE n.titleFr = :titleFr")
        , @NamedQuery(name = "Newsfeed.findByTitleEn", query = "SELECT n FROM Newsfeed n WHERE n.titleEn = :titleEn")
        , @NamedQuery(name = "Newsfeed.findByTitleNl", query = "SELECT n FROM Newsfeed n WHERE n.titleNl = :titleNl")
        , @NamedQuery(name = "Newsfeed.findByTitleDe", query = "SELECT n FROM Newsfeed n WHERE n.titleDe = :titleDe")
        , @NamedQuery(name = "Newsfeed.findByTitleEs", query = "SELECT n FROM Newsfeed n WHERE n.titleEs = :titleEs")
        , @NamedQuery(name = "Newsfeed.findByTitleIt", query = "SELECT n FROM Newsfeed n WHERE n.titleIt = :titleIt")
        , @NamedQuery(name = "Newsfeed.findByDescFr", query = "SELECT n FROM Newsfeed n WHERE n.descFr = :descFr")
        , @NamedQuery(name = "Newsfeed.findByDescEn", query = "SELECT n FROM Newsfeed n WHERE n.descEn = :descEn")
        , @NamedQuery(name = "Newsfeed.findByDescNl", query = "SELECT n FROM Newsfeed n WHERE n.descNl = :descNl")
        , @NamedQuery(name = "Newsfeed.findByDescDe", query = "SELECT n FROM Newsfeed n WHERE n.descDe = :descDe")
        , @NamedQuery(name = "Newsfeed.findByDescEs", query = "SELECT n FROM Newsfeed n WHERE n.descEs = :descEs")
        , @NamedQuery(name = "Newsfeed.findByDescIt", query = "SELECT n FROM Newsfeed n WHERE n.descIt = :descIt")
        , @NamedQuery(name = "Newsfeed.findByDescHtmlFr", query = "SELECT n FROM Newsfeed n WHERE n.descHtmlFr = :descHtmlFr")
        , @NamedQuery(name = "Newsfeed.findByDescHtmlEn", query = "SELECT n FROM Newsfeed n WHERE n.descHtmlEn = :descHtmlEn")
        , @NamedQuery(name = "Newsfeed.findByDescHtmlNl", query = "SELECT n FROM Newsfeed n WHERE n.descHtmlNl = :descHtmlNl")
        , @NamedQuery(name = "Newsfeed.findByDescHtmlDe", query = "SELECT n FROM Newsfeed n WHERE n.descHtmlDe = :descHtmlDe")
        , @NamedQuery(name = "Newsfeed.findByDescHtmlEs", query = "SELECT n FROM Newsfeed n WHERE n.descHtmlEs = :descHtmlEs")
        , @NamedQuery(name = "Newsfeed.findByDescHtmlIt", query = "SELECT n FROM Newsfeed n WHERE n.descHtmlIt = :descHtmlIt")
        , @NamedQuery(name = "Newsfeed.findByLinkFr", query = "SELECT n FROM Newsfeed n WHERE n.linkFr = :linkFr")
        , @NamedQuery(name = "Newsfeed.findByLinkEn", query = "SELECT n FROM Newsfeed n WHERE n.linkEn = :linkEn")
        , @NamedQuery(name = "Newsfeed.findByLinkNl", query = "SELECT n FROM Newsfeed n WHERE n.linkNl = :linkNl")
        , @NamedQuery(name = "Newsfeed.findByLinkDe", query = "SELECT n FROM Newsfeed n WHERE n.linkDe = :linkDe")
        , @NamedQuery(name = "Newsfeed.findByLinkEs", query = "SELECT n FROM Newsfeed n WHERE n.linkEs = :linkEs")
        , @NamedQuery(name = "Newsfeed.findByLinkIt", query = "SELECT n FROM Newsfeed n WHERE n.linkIt = :linkIt")
        , @NamedQuery(name = "Newsfeed.findByStatus", query = "SELECT n FROM Newsfeed n WHERE n.status = :status")
        , @NamedQuery(name = "Newsfeed.findByPublishDate", query = "SELECT n FROM Newsfeed n WHERE n.publishDate = :publishDate")
        , @NamedQuery(name = "Newsfeed.findByExpirationDate", query = "SELECT n FROM Newsfeed n WHERE n.expirationDate = :expirationDate")
        , @NamedQuery(name = "Newsfeed.findByTypeAction", query = "SELECT n FROM Newsfeed n WHERE n.typeAction = :typeAction")
        , @NamedQuery(name = "Newsfeed.findByData1", query = "SELECT n FROM Newsfeed n WHERE n.data1 = :data1")
        , @NamedQuery(name = "Newsfeed.findByData2", query = "SELECT n FROM Newsfeed n WHERE n.data2 = :data2")
        , @NamedQuery(name = "Newsfeed.findByData3", query = "SELECT n FROM Newsfeed n WHERE n.data3 = :data3")
        , @NamedQuery(name = "Newsfeed.findByData4", query = "SELECT n FROM Newsfeed n WHERE n.data4 = :data4")
        , @NamedQuery(name = "Newsfeed.findByData5", query = "SELECT n FROM Newsfeed n WHERE n.data5 = :data5")
        , @NamedQuery(name = "Newsfeed.findByData6", query = "SELECT n FROM Newsfeed n WHERE n.data6 = :data6")
        , @NamedQuery(name = "Newsfeed.findBySticky", query = "SELECT n FROM Newsfeed n WHERE n.sticky = :sticky")})
@Table(name = "newsfeed")
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Newsfeed implements Serializable, Identifiable {

    // These type names are plain strings. Nothing in this class compares a stored column against
    // them, so each string column accepts any text and callers must use these constants exactly.
    public static final String NEWSFEED_TYPE_ADVERTISING = "ADVERTISING";
    public static final String NEWSFEED_TYPE_GENERAL_NEWS = "GENERAL_NEWS";
    public static final String NEWSFEED_TYPE_WELCOME = "WELCOME";
    public static final String NEWSFEED_TYPE_COMMERCIAL = "COMMERCIAL";
    public static final String NEWSFEED_TYPE_SUBSCRIPTION = "SUBSCRIPTION";
    public static final String NEWSFEED_TYPE_SUBSCRIPTION_REMINDER = "SUBSCRIPTION_REMINDER";
    public static final String NEWSFEED_TYPE_WEATHER = "WEATHER";
    public static final String NEWSFEED_TYPE_COMMUNITY_NEW_MEMBER = "COMMUNITY_NEW_MEMBER";
    public static final String NEWSFEED_TYPE_FRIENDS_NEW = "FRIENDS_NEW";
    public static final String NEWSFEED_TYPE_FRIENDS_DO_YOU_KNOW = "FRIENDS_DO_YOU_KNOW";
    public static final String NEWSFEED_TYPE_POI_TO_DISCOVER = "POI_TO_DISCOVER";
    public static final String NEWSFEED_TYPE_TRAIL_TO_DISCOVER = "TRAIL_TO_DISCOVER";
    public static final String NEWSFEED_TYPE_POI_ADDED = "POI_ADDED";
    public static final String NEWSFEED_TYPE_TRAIL_ADDED = "TRAIL_ADDED";
    public static final String NEWSFEED_TYPE_LIST_POI_ADDED = "LIST_POI_ADDED";
    public static final String NEWSFEED_TYPE_LIST_TRAIL_ADDED = "LIST_TRAIL_ADDED";
    public static final String NEWSFEED_TYPE_LIST_CREATED = "LIST_CREATED";
    public static final String NEWSFEED_TYPE_LIST_POI_ADDED_TO_FAVS = "LIST_POI_ADDED_TO_FAVS";
    public static final String NEWSFEED_TYPE_LIST_TRAIL_ADDED_TO_FAVS = "LIST_TRAIL_ADDED_TO_FAVS";
    public static final String NEWSFEED_TYPE_ACTION_REQUIRED = "ACTION_REQUIRED";
    public static final String NEWSFEED_TYPE_POI_REVIEW_RECEIVED = "POI_REVIEW_RECEIVED";
    public static final String NEWSFEED_TYPE_TRAIL_REVIEW_RECEIVED = "TRAIL_REVIEW_RECEIVED";
    public static final String NEWSFEED_TYPE_NEW_MESSAGE = "NEW_MESSAGE";
    // The status column is a free-text String, so READ and UNREAD are kept only by callers that
    // store these constants.
    public static final String NEWSFEED_STATUS_READ = "READ";
    public static final String NEWSFEED_STATUS_UNREAD = "UNREAD";
    // The visibility column is likewise a plain String with no check against this set.
    public static final String NEWSFEED_VISIBILITY_PUBLIC = "PUBLIC";
    public static final String NEWSFEED_VISIBILITY_MEMBERS = "MEMBERS";
    public static final String NEWSFEED_VISIBILITY_FOLLOWERS = "FOLLOWERS";
    public static final String NEWSFEED_VISIBILITY_CONTRIBUTORS = "CONTRIBUTORS";
    public static final String NEWSFEED_VISIBILITY_ADMIN = "ADMIN";
    // Unlike the other constants, these linked-object type values are lowercase, so exact string
    // comparisons must keep that case.
    public static final String NEWSFEED_LINKED_OBJECT_TYPE_POI = "poi";
    public static final String NEWSFEED_LINKED_OBJECT_TYPE_TRAIL = "trail";
    public static final String NEWSFEED_LINKED_OBJECT_TYPE_LINK = "link";
    // The version is fixed at 1L, so adding or removing serializable fields does not change it on
    // its own.
    private static final long serialVersionUID = 1L;
    // The six dataN columns are untyped string slots. Each has its own findByDataN query, and what
    // a slot holds is decided by the code that writes it.
    @Column(name = "data1")
    private String data1;
    @Column(name = "data2")
    private String data2;
    @Column(name = "data3")
    private String data3;
    @Column(name = "data4")
    private String data4;
    @Column(name = "data5")
    private String data5;
    @Column(name = "data6")
    private String data6;

    // Transient, so the object placed here is never written to or loaded from the database. After
    // a reload it is null until set again.
    @Transient private Object dataObject;
    @Transient private String dataObjectType;
    public Object getDataObject() {return dataObject;}
    public void setDataObject(Object dataObject) {this.dataObject = dataObject;}
    // Computes the name from the held object rather than reading the dataObjectType field. For
    // example, a String instance yields "String", a null slot yields null, and an anonymous class
    // instance yields an empty string, as Class.getSimpleName does.
    public String getDataObjectType() {
        if(dataObject == null) return null;
        return dataObject.getClass().getSimpleName();
    }
    // Second in-memory slot with the same rules as the first: not persisted, and its type name is
    // derived from the held object's class.
    @Transient private Object dataObject2;
    @Transient private String dataObject2Type;
    public Object getDataObject2() {return dataObject2;}
    public void setDataObject2(Object dataObject2) {this.dataObject2 = dataObject2;}
    // Same derivation as getDataObjectType, applied to dataObject2. It returns null when the slot
    // is empty.
    public String getDataObject2Type() {
        if(dataObject2 == null) return null;
        return dataObject2.getClass().getSimpleName();
    }

    @Column(name = "desc_de")
    private String descDe;
    // Neither persisted (Transient) nor written by Jackson (JsonIgnore), so this key exists only
    // while the object is in memory on the server side.
    @Transient
    @JsonIgnore
    private String descDicoKey;
    @Column(name = "desc_en")
    private String descEn;
    @Column(name = "desc_es")
    private String descEs;
    @Column(name = "desc_fr")
    private String descFr;
    @Column(name = "desc_html_de")
    private String descHtmlDe;
    @Column(name = "desc_html_en")
    private String descHtmlEn;
    @Column(name = "desc_html_es")
    private String descHtmlEs;
    @Column(name = "desc_html_fr")
    private String descHtmlFr;
    @Column(name = "desc_html_it")
    private String descHtmlIt;
    @Column(name = "desc_html_nl")
    private String descHtmlNl;
    @Column(name = "desc_it")
    private String descIt;
    @Column(name = "desc_nl")
    private String descNl;
    // TIMESTAMP keeps both date and time, so expiry can fall at any moment of a day, not only at
    // its start.
    @Column(name = "expiration_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expirationDate;
    @Column(name = "icon_url")
    private String iconUrl;
    // Many-to-one with no fetch setting, so the JPA default of eager loading applies and reading a
    // row also loads its community.
    @JoinColumn(name = "id_community", referencedColumnName = "id")
    @ManyToOne
    private Communities idCommunity;
    // Joins on the referenced table's user_id column rather than an id column. A null id_user
    // leaves this field null.
    @JoinColumn(name = "id_user", referencedColumnName = "user_id")
    @ManyToOne
    private STUsers idUser;
    // A second foreign key to the same user table, separate from idUser, so the recipient and the
    // publisher can be different rows.
    @JoinColumn(name = "id_user_publisher", referencedColumnName = "user_id")
    @ManyToOne
    private STUsers idUserPublisher;
    @Column(name = "image_url")
    private String imageUrl;
    @Column(name = "link_de")
    private String linkDe;
    @Column(name = "link_en")
    private String linkEn;
    @Column(name = "link_es")
    private String linkEs;
    @Column(name = "link_fr")
    private String linkFr;
    @Column(name = "link_it")
    private String linkIt;
    @Column(name = "link_nl")
    private String linkNl;
    @Column(name = "publish_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date publishDate;
    @Column(name = "status")
    private String status;
    // Stored as a nullable Integer rather than a boolean, so null, zero and any other number are
    // all possible values.
    @Column(name = "sticky")
    private Integer sticky;
    @Column(name = "title_de")
    private String titleDe;
    @Transient
    @JsonIgnore
    private String titleDicoKey;
    @Column(name = "title_en")
    private String titleEn;
    @Column(name = "title_es")
    private String titleEs;
    @Column(name = "title_fr")
    private String titleFr;
    @Column(name = "title_it")
    private String titleIt;
    @Column(name = "title_nl")
    private String titleNl;
    @Column(name = "type_action")
    private String typeAction;
    @Column(name = "visibility")
    private String visibility;
    // The id is non-optional and comes from the custom generator class named in strategy,
    // configured with the seq_newsfeed sequence. Until the entity is persisted or an id is set, it
    // is null, which affects equals and hashCode below.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "UseIdOrGenerateGenerator")
    @GenericGenerator(name = "UseIdOrGenerateGenerator", strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator", parameters = { @org.hibernate.annotations.Parameter(name = "sequence", value = "seq_newsfeed") })
    private Integer id;

    // A no-argument constructor is required by JPA so the provider can instantiate rows when
    // loading them.
    public Newsfeed() {
    }

    // Sets only the id, leaving every other field null. This is enough for equals and hashCode,
    // which look at the id alone.
    public Newsfeed(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getTitleFr() {
        return titleFr;
    }

    public void setTitleFr(String titleFr) {
        this.titleFr = titleFr;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public String getTitleNl() {
        return titleNl;
    }

    public void setTitleNl(String titleNl) {
        this.titleNl = titleNl;
    }

    public String getTitleDe() {
        return titleDe;
    }

    public void setTitleDe(String titleDe) {
        this.titleDe = titleDe;
    }

    public String getTitleEs() {
        return titleEs;
    }

    public void setTitleEs(String titleEs) {
        this.titleEs = titleEs;
    }

    public String getTitleIt() {
        return titleIt;
    }

    public void setTitleIt(String titleIt) {
        this.titleIt = titleIt;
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

    // Delegates to LocalizedFieldsUtils with this entity, the "title" prefix, the language and the
    // value. Which title field is written is decided by that helper, not here.
    public void setTitle(String language, String title) {
        LocalizedFieldsUtils.setLocalizedField(this, "title", language, title);
    }

    // Same delegation with the "desc" prefix. Any language handling, including unsupported codes,
    // is left to LocalizedFieldsUtils.
    public void setDesc(String language, String desc) {
        LocalizedFieldsUtils.setLocalizedField(this, "desc", language, desc);
    }

    // Same delegation with the "link" prefix, for the six per-language link fields.
    public void setLink(String language, String link) {
        LocalizedFieldsUtils.setLocalizedField(this, "link", language, link);
    }

    public String getLinkFr() {
        return linkFr;
    }

    public void setLinkFr(String linkFr) {
        this.linkFr = linkFr;
    }

    public String getLinkEn() {
        return linkEn;
    }

    public void setLinkEn(String linkEn) {
        this.linkEn = linkEn;
    }

    public String getLinkNl() {
        return linkNl;
    }

    public void setLinkNl(String linkNl) {
        this.linkNl = linkNl;
    }

    public String getLinkDe() {
        return linkDe;
    }

    public void setLinkDe(String linkDe) {
        this.linkDe = linkDe;
    }

    public String getLinkEs() {
        return linkEs;
    }

    public void setLinkEs(String linkEs) {
        this.linkEs = linkEs;
    }

    public String getLinkIt() {
        return linkIt;
    }

    public void setLinkIt(String linkIt) {
        this.linkIt = linkIt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getTypeAction() {
        return typeAction;
    }

    public void setTypeAction(String typeAction) {
        this.typeAction = typeAction;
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

    public String getData3() {
        return data3;
    }

    public void setData3(String data3) {
        this.data3 = data3;
    }

    public String getData4() {
        return data4;
    }

    public void setData4(String data4) {
        this.data4 = data4;
    }

    public String getData5() {
        return data5;
    }

    public void setData5(String data5) {
        this.data5 = data5;
    }

    public String getData6() {
        return data6;
    }

    public void setData6(String data6) {
        this.data6 = data6;
    }

    public Integer getSticky() {
        return sticky;
    }

    public void setSticky(Integer sticky) {
        this.sticky = sticky;
    }

    public Communities getIdCommunity() {
        return idCommunity;
    }

    public void setIdCommunity(Communities idCommunity) {
        this.idCommunity = idCommunity;
    }

    public STUsers getIdUser() {
        return idUser;
    }

    public void setIdUser(STUsers idUser) {
        this.idUser = idUser;
    }

    public STUsers getIdUserPublisher() {
        return idUserPublisher;
    }

    public void setIdUserPublisher(STUsers idUserPublisher) {
        this.idUserPublisher = idUserPublisher;
    }

    // Starts at 0 and adds the id's hash. An entity with id 42 hashes to 42, and one without an id
    // hashes to 0. Because the value changes once an id is assigned, an entity added to a
    // hash-based set before persisting may not be found there afterward.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    // Compares by id only. With ids 5 and 5 the result is true; with 5 and 6 it is false. If both
    // ids are null, neither null check returns, so two fresh unsaved instances compare equal.
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        // instanceof is also false for null, so equals(null) returns false here before any field
        // is read.
        if ((object instanceof Newsfeed) == false) return false;

        Newsfeed other = (Newsfeed) object;
        // Covers a null id on this side only. If this id is null and the other's is not, the
        // result is false. When this id is non-null, the next line handles the comparison, and
        // Integer.equals returns false if the other id is null.
        if (this.id == null && other.id != null) return false;
        if (this.id != null && this.id.equals(other.id) == false) return false;

        return true;
    }

    @Override
    public String toString() {
        // Prints the fully qualified class name and the id only. For example, id 7 gives
        // "com.fenvelin.belveria.entities.Newsfeed[ id=7 ]", and an unsaved entity shows
        // "id=null".
        return "com.fenvelin.belveria.entities.Newsfeed[ id=" + id + " ]";
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    // Reads the transient, JSON-ignored key, which is never loaded from the database.
    public String getTitleDicoKey() {
        return titleDicoKey;
    }

    public void setTitleDicoKey(String titleDicoKey) {
        this.titleDicoKey = titleDicoKey;
    }

    // Same as the title key: the value exists only in memory and is not serialized by Jackson.
    public String getDescDicoKey() {
        return descDicoKey;
    }

    public void setDescDicoKey(String descDicoKey) {
        this.descDicoKey = descDicoKey;
    }


    // Declares no members of its own and only extends the three Limited interfaces, so anything
    // referring to this type also refers to each of them.
    public interface Limited extends Communities.Limited, Trails.Limited, Pois.Limited {

    }

}
