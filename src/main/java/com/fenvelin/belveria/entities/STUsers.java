/*
 * Maps one row of the users table to a JPA entity that is also written out as JSON and XML. It
 * holds profile columns, two geographic points and lazily loaded collections for the rows in other
 * tables that refer to the user. Identity rests only on userId, which drives equals, hashCode and
 * getId. The Criterable methods keep typed values keyed by alias in usersCriteriaCollection: the
 * add methods skip an alias that already has an entry, and the readers return the first entry
 * whose alias matches. Online state and last-seen times come from fields when set, and otherwise
 * from a ConnectionStatus class looked up by reflection on each call.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.sityapi.Identifiable;
import com.fenvelin.libs.util.StringUtils;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKTWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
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

/**
 * Unknown JSON properties are ignored instead of failing deserialization. The second-level cache
 * uses NONSTRICT_READ_WRITE, which takes no strict locks, so a cached copy of a user can briefly
 * lag behind an update.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "users")
@XmlRootElement
@NamedQueries({
    // These queries are run by name through the entity manager. findByPublishNameIgnoreCase lowers
    // only the column, so the caller must pass a name that is already lowercase. findBySearch also
    // lowers the name, and it concatenates userId with a literal so the id is compared as text.
    // One LIKE pattern can therefore match either, but the caller supplies the wildcards and the
    // lower case.
    @NamedQuery(name = "STUsers.findAll", query = "SELECT u FROM STUsers u"),
    @NamedQuery(name = "STUsers.findByUserId", query = "SELECT u FROM STUsers u WHERE u.userId = :userId"),
    @NamedQuery(name = "STUsers.findBySerialId", query = "SELECT u FROM STUsers u WHERE u.serialId = :serialId"),
    @NamedQuery(name = "STUsers.findByPublishName", query = "SELECT u FROM STUsers u WHERE u.publishName = :publishName"),
    @NamedQuery(name = "STUsers.findByPublishNameIgnoreCase", query = "SELECT u FROM STUsers u WHERE lower(u.publishName) = :publishName"),
    @NamedQuery(name = "STUsers.findByNotif1", query = "SELECT u FROM STUsers u WHERE u.notif1 = :notif1"),
    @NamedQuery(name = "STUsers.findByNotif2", query = "SELECT u FROM STUsers u WHERE u.notif2 = :notif2"),
    @NamedQuery(name = "STUsers.findByMailing", query = "SELECT u FROM STUsers u WHERE u.mailing = :mailing"),
        @NamedQuery(name = "STUsers.findByStatus", query = "SELECT u FROM STUsers u WHERE u.status = :status"),
        @NamedQuery(name = "STUsers.findBySearch", query = "SELECT u FROM STUsers u WHERE LOWER(u.publishName) LIKE :search OR CONCAT(u.userId ,'') LIKE :search"),
        @NamedQuery(name = "STUsers.findByBeaconCode", query = "SELECT u FROM STUsers u WHERE u.beaconCode = :beaconCode"),
    })
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class STUsers implements Serializable, Identifiable, Criterable {
    
    // getIsOnline falls back to 0 when its lookup fails, which is the same value as
    // USER_STATUS_OFFLINE.
    public static final int USER_STATUS_UNKNOWN = -1;
    public static final int USER_STATUS_OFFLINE = 0;
    public static final int USER_STATUS_ONLINE_WEB = 1;
    public static final int USER_STATUS_ONLINE_MOB = 2;
    public static final int USER_STATUS_ONLINE_BOTH = 3;
    
    public static final int SITYTRAIL_BOT_ID = 439054;

    public static final int LEGAL_DOCUMENTS_AGREEMENT_NONE = 0;
    public static final int LEGAL_DOCUMENTS_AGREEMENT_VALID = 1;
    public static final int LEGAL_DOCUMENTS_AGREEMENT_NEEDS_NEW_AGREEMENT = 2;
    
    @Column(name = "background_image")
    private String backgroundImage;
    // Being @Transient, this is never loaded from or written to the database. It holds only what
    // setBadgesCollection assigns and is null until then.
    @JsonIgnore
    @Transient
    private Collection<Badges> badgesCollection;
    @JsonIgnore
    @Column(name = "beacon_code")
    private String beaconCode;
    @JsonIgnore
    @Column(name = "birth_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date birthDate;
    // CascadeType.ALL passes persist, merge and remove on this user through to these membership
    // rows. The validatedBy collection below has no cascade, so the rows it points to are not
    // touched through it.
    @JsonIgnore
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "users")
    private Collection<CommunitiesUsers> communitiesUsersCollection;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "validatedBy")
    private Collection<CommunitiesUsers> communitiesUsersCollectionValidatedBy;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idUserCreator")
    private Collection<Events> eventsCollection;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idUserOwner")
    private Collection<Events> eventsCollection1;
    // FetchMode.SUBSELECT means that initializing this collection on one user loads it for every
    // user returned by the same query, in one extra statement rather than one statement per user.
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "userId")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<Folders> foldersCollection;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idUser2")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<Friendship> friendshipCollection;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idUser1")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<Friendship> friendshipCollection1;
    // Not persisted. While it is null, getIsOnline asks ConnectionStatus on every call.
    @Transient
    private Integer isOnline;
    @Column(name = "is_pro")
    private Integer isPro;
    @JsonIgnore
    @Column(name = "label")
    private String label;
    // Jackson writes this only when serializing with the WithBeaconLocation view or a subtype of
    // it. Properties with no @JsonView stay in every view under Jackson's default inclusion.
    @JsonView(WithBeaconLocation.class)
    @Column(name = "last_beacon_accuracy")
    private Integer lastBeaconAccuracy;
    @JsonView(WithBeaconLocation.class)
    @Column(name = "last_beacon_date")
    private Date lastBeaconDate;
    // Geometry point column in SRID 4326. It is kept out of JSON directly and is exposed as text
    // through getLastBeaconLocation_wkt, under the same beacon view as the accuracy and date.
    @JsonIgnore
    @com.fenvelin.libs.util.HashInclude
    @Column(name = "last_beacon_location", columnDefinition = "geometry(Point,4326)")
    private Point lastBeaconLocation;
    // Kept out of JSON. getLastLocation_wkt gives its text form, and getDistanceFrom passes its Y
    // before its X to GeoUtils.distanceBetween.
    @JsonIgnore
    @com.fenvelin.libs.util.HashInclude
    @Column(name = "last_location", columnDefinition = "geometry(Point,4326)")
    private Point lastLocation;
    // When this is null, getLastSeen falls back to a reflective lookup instead of returning null.
    @JsonIgnore
    @Column(name = "last_seen")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastSeen;
    @JsonIgnore
    @Column(name = "legal_documents_agreement_date")
    private Date legalDocumentsAgreementDate;
    // Transient, so it is null on a freshly loaded user until something calls the setter.
    @Transient
    private Integer legalDocumentsAgreementStatus;
    @JsonIgnore
    @Column(name = "mailing")
    private Integer mailing;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "userId")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<Medias> mediasCollection;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idUserTo")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<Messages> messagesCollection;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idUserFrom")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<Messages> messagesCollection1;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idUserPublisher")
    private Collection<News> newsCollection;
    // No fetch type is given here, and a one-to-many defaults to lazy, so this collection loads
    // like the annotated ones.
    @JsonIgnore
    @OneToMany(mappedBy = "idUser")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<Newsfeed> newsfeedCollection;
    @JsonIgnore
    @OneToMany(mappedBy = "idUserPublisher")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<Newsfeed> newsfeedCollection1;
    @JsonIgnore
    @Column(name = "notif1")
    private Integer notif1;
    @JsonIgnore
    @Column(name = "notif2")
    private Integer notif2;
    // Transient override for getOnlineSince. While it is null, every call goes through reflection.
    @JsonIgnore
    @Transient
    private Date onlineSince;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idUserOwner")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<Pois> poisCollection;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idUserCreator")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<Pois> poisCollection1;
    @Transient
    private Badges preferredBadge;
    @Column(name = "publish_name")
    private String publishName;
    @JsonIgnore
    @OneToMany(mappedBy = "idUser")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<Reviews> reviewsCollection;
    @JsonIgnore
    @OneToMany(mappedBy = "hiddenBy")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<Reviews> reviewsCollection1;
    @Column(name = "serial_id")
    private String serialId;
    @JsonIgnore
    @Column(name = "status")
    private String status;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idUserOwner")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<Trails> trailsCollection;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "idUserCreator")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<Trails> trailsCollection1;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "userId")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<UsersCriteria> usersCriteriaCollection;
    @JsonIgnore
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "users")
    private Collection<UsersEvents> usersEventsCollection;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "userId")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<UsersJournal> usersJournalCollection;
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "userId")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<UsersPerformances> usersPerformancesCollection;
    @JsonIgnore
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "users")
    @Fetch(FetchMode.SUBSELECT)
    private Collection<UsersPreferences> usersPreferencesCollection;
    // @Transient takes precedence for persistence, so the one-to-one mapping is neither loaded nor
    // cascaded. The field holds only what setUsersVirtualProfiles assigns.
    @JsonIgnore
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "users")
    @Transient
    private UsersVirtualProfiles usersVirtualProfiles;

    // Cached text form of lastLocation. setLastLocation clears it. getLastLocation_wkt returns it
    // when it is non-null, but does not store what it computes itself.
    @JsonIgnore
    @Transient
    private String lastLocation_wkt = null;
    @Column(name = "should_ask_app_review")
    private Integer shouldAskAppReview = null;
    // Runtime-only flag, false by default and never persisted. Only setHasJustBeenCreated changes
    // it.
    @Transient
    private boolean hasJustBeenCreated = false;
    
    
    private static final long serialVersionUID = 1L;
    // The primary key has no generation strategy, so it must be assigned before the entity is
    // persisted.
    @Id
    @Basic(optional = false)
    @Column(name = "user_id")
    private Integer userId;

    public STUsers() {
    }

    // Builds a user carrying only its id. Since equals looks only at userId, this compares equal
    // to a fully loaded user with the same id.
    public STUsers(Integer userId) {
        this.userId = userId;
    }

    
    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getPublishName() {
        return publishName;
    }

    public void setPublishName(String publishName) {
        this.publishName = publishName;
    }

    public Integer getNotif1() {
        return notif1;
    }

    public void setNotif1(Integer notif1) {
        this.notif1 = notif1;
    }

    public Integer getNotif2() {
        return notif2;
    }

    public void setNotif2(Integer notif2) {
        this.notif2 = notif2;
    }

    public Integer getMailing() {
        return mailing;
    }

    public void setMailing(Integer mailing) {
        this.mailing = mailing;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    
    

    // @XmlTransient keeps JAXB from writing this collection, so XML output does not walk into the
    // lazy association. The same pattern repeats on the other collection getters, while the
    // fields' @JsonIgnore covers JSON.
    @XmlTransient
    public Collection<UsersPerformances> getUsersPerformancesCollection() {
        return usersPerformancesCollection;
    }

    public void setUsersPerformancesCollection(Collection<UsersPerformances> usersPerformancesCollection) {
        this.usersPerformancesCollection = usersPerformancesCollection;
    }

    @Transient
    @JsonIgnore
    public UsersVirtualProfiles getUsersVirtualProfiles() {
        return usersVirtualProfiles;
    }

    public void setUsersVirtualProfiles(UsersVirtualProfiles usersVirtualProfiles) {
        this.usersVirtualProfiles = usersVirtualProfiles;
    }

    @XmlTransient
    public Collection<Events> getEventsCollection() {
        return eventsCollection;
    }

    public void setEventsCollection(Collection<Events> eventsCollection) {
        this.eventsCollection = eventsCollection;
    }

    @XmlTransient
    public Collection<Events> getEventsCollection1() {
        return eventsCollection1;
    }

    public void setEventsCollection1(Collection<Events> eventsCollection1) {
        this.eventsCollection1 = eventsCollection1;
    }

    @XmlTransient
    public Collection<Pois> getPoisCollection() {
        return poisCollection;
    }

    public void setPoisCollection(Collection<Pois> poisCollection) {
        this.poisCollection = poisCollection;
    }

    @XmlTransient
    public Collection<Pois> getPoisCollection1() {
        return poisCollection1;
    }

    public void setPoisCollection1(Collection<Pois> poisCollection1) {
        this.poisCollection1 = poisCollection1;
    }

    @XmlTransient
    public Collection<Folders> getFoldersCollection() {
        return foldersCollection;
    }

    public void setFoldersCollection(Collection<Folders> foldersCollection) {
        this.foldersCollection = foldersCollection;
    }

    @XmlTransient
    public Collection<Messages> getMessagesCollection() {
        return messagesCollection;
    }

    public void setMessagesCollection(Collection<Messages> messagesCollection) {
        this.messagesCollection = messagesCollection;
    }

    @XmlTransient
    public Collection<Badges> getBadgesCollection() {
        return badgesCollection;
    }

    public void setBadgesCollection(Collection<Badges> badgesCollection) {
        this.badgesCollection = badgesCollection;
    }

    @XmlTransient
    public Collection<Messages> getMessagesCollection1() {
        return messagesCollection1;
    }

    public void setMessagesCollection1(Collection<Messages> messagesCollection1) {
        this.messagesCollection1 = messagesCollection1;
    }

    @XmlTransient
    public Collection<Friendship> getFriendshipCollection() {
        return friendshipCollection;
    }

    public void setFriendshipCollection(Collection<Friendship> friendshipCollection) {
        this.friendshipCollection = friendshipCollection;
    }

    @XmlTransient
    public Collection<Friendship> getFriendshipCollection1() {
        return friendshipCollection1;
    }

    public void setFriendshipCollection1(Collection<Friendship> friendshipCollection1) {
        this.friendshipCollection1 = friendshipCollection1;
    }

    @XmlTransient
    public Collection<Trails> getTrailsCollection() {
        return trailsCollection;
    }

    public void setTrailsCollection(Collection<Trails> trailsCollection) {
        this.trailsCollection = trailsCollection;
    }

    @XmlTransient
    public Collection<Trails> getTrailsCollection1() {
        return trailsCollection1;
    }

    public void setTrailsCollection1(Collection<Trails> trailsCollection1) {
        this.trailsCollection1 = trailsCollection1;
    }

    @XmlTransient
    public Collection<News> getNewsCollection() {
        return newsCollection;
    }

    public void setNewsCollection(Collection<News> newsCollection) {
        this.newsCollection = newsCollection;
    }
    

    @XmlTransient
    public Collection<UsersCriteria> getUsersCriteriaCollection() {
        return usersCriteriaCollection;
    }

    public void setUsersCriteriaCollection(Collection<UsersCriteria> usersCriteriaCollection) {
        this.usersCriteriaCollection = usersCriteriaCollection;
    }

    @XmlTransient
    public Collection<UsersJournal> getUsersJournalCollection() {
        return usersJournalCollection;
    }

    public void setUsersJournalCollection(Collection<UsersJournal> usersJournalCollection) {
        this.usersJournalCollection = usersJournalCollection;
    }

    @XmlTransient
    public Collection<Medias> getMediasCollection() {
        return mediasCollection;
    }

    public void setMediasCollection(Collection<Medias> mediasCollection) {
        this.mediasCollection = mediasCollection;
    }

    @XmlTransient
    public Collection<UsersEvents> getUsersEventsCollection() {
        return usersEventsCollection;
    }

    public void setUsersEventsCollection(Collection<UsersEvents> usersEventsCollection) {
        this.usersEventsCollection = usersEventsCollection;
    }

    @XmlTransient
    public Collection<CommunitiesUsers> getCommunitiesUsersCollection() {
        return communitiesUsersCollection;
    }

    public void setCommunitiesUsersCollection(Collection<CommunitiesUsers> communitiesUsersCollection) {
        this.communitiesUsersCollection = communitiesUsersCollection;
    }

    @XmlTransient
    public Collection<CommunitiesUsers> getCommunitiesUsersCollectionValidatedBy() {
        return communitiesUsersCollectionValidatedBy;
    }

    public void setCommunitiesUsersCollection1(Collection<CommunitiesUsers> communitiesUsersCollectionValidatedBy) {
        this.communitiesUsersCollectionValidatedBy = communitiesUsersCollectionValidatedBy;
    }

    // Uses only userId, matching equals, and a user without an id hashes to 0. Assign the id
    // before putting a user into a hash-based collection, because the hash changes when the id is
    // set.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (userId != null ? userId.hashCode() : 0);
        return hash;
    }

    // Users are equal when their ids are equal, and two users that both have a null id also count
    // as equal. Because the check uses instanceof, an instance of a subclass can equal a plain
    // instance.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof STUsers)) {
            return false;
        }
        STUsers other = (STUsers) object;
        if ((this.userId == null && other.userId != null) || (this.userId != null && !this.userId.equals(other.userId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.Users[ userId=" + userId + " ]";
    }

    // Satisfies Identifiable by returning userId. @JsonIgnore keeps the id from appearing twice in
    // JSON.
    @JsonIgnore
    @Override
    public Object getId() {
        return getUserId();
    }

    @XmlTransient
    public Collection<Newsfeed> getNewsfeedCollection() {
        return newsfeedCollection;
    }

    public void setNewsfeedCollection(Collection<Newsfeed> newsfeedCollection) {
        this.newsfeedCollection = newsfeedCollection;
    }

    @XmlTransient
    public Collection<Newsfeed> getNewsfeedCollection1() {
        return newsfeedCollection1;
    }

    public void setNewsfeedCollection1(Collection<Newsfeed> newsfeedCollection1) {
        this.newsfeedCollection1 = newsfeedCollection1;
    }
    // Linear scan with a case-sensitive alias match that skips entries whose criteria or alias is
    // null. A null alias matches nothing, and a null collection counts as having no criteria.
    @Override
    public boolean hasCriteria(String alias) {
        Collection<UsersCriteria> criteria = getUsersCriteriaCollection();
        if (criteria == null) {
            return false;
        }
        for (UsersCriteria next : criteria) {
            if (next.getCriteria() != null && next.getCriteria().getAlias() != null && next.getCriteria().getAlias().equals(alias)) {
                return true;
            }
        }
        return false;
    }

    // Returns the base valueString of the first entry with this alias, which is the field the
    // localized readers use for "fr". It returns null when nothing matches or the collection is
    // null. For an alias stored through the list form, only the first value comes back;
    // getCriteriaValueMultipleString returns them all.
    @Override
    public String getCriteriaValueString(String alias) {
        Collection<UsersCriteria> criteria = getUsersCriteriaCollection();
        if (criteria == null) {
            return null;
        }
        for (UsersCriteria next : criteria) {
            if (next.getCriteria() != null && next.getCriteria().getAlias() != null && next.getCriteria().getAlias().equals(alias)) {
                return next.getValueString();
            }
        }
        return null;
    }
    
    // "fr" selects the base valueString, and "en", "de", "nl", "es" and "it" select their own
    // fields; all codes are compared case-insensitively. For any other code the matching entry is
    // passed over and the scan continues, so the result is null. lang must be non-null, since
    // equalsIgnoreCase is called on it.
    @Override
    public String getCriteriaValueLocalizedStringForLang(String alias, String lang) {
        Collection<UsersCriteria> criteria = getUsersCriteriaCollection();
        if (criteria == null) {
            return null;
        }
        for (UsersCriteria next : criteria) {
            if (next.getCriteria() != null && next.getCriteria().getAlias() != null && next.getCriteria().getAlias().equals(alias)) {
                if(lang.equalsIgnoreCase("fr")){
                    return next.getValueString();
                }else if(lang.equalsIgnoreCase("en")){
                    return next.getValueStringEn();
                }else if(lang.equalsIgnoreCase("de")){
                    return next.getValueStringDe();
                }else if(lang.equalsIgnoreCase("nl")){
                    return next.getValueStringNl();
                }else if(lang.equalsIgnoreCase("es")){
                    return next.getValueStringEs();
                }else if(lang.equalsIgnoreCase("it")){
                    return next.getValueStringIt();
                }
            }
        }
        return null;
    }
    
    // The map always has all six language keys once an entry matches, but any of its values may be
    // null. The method returns null rather than an empty map when no entry matches.
    @Override
    public HashMap<String, String> getCriteriaValueLocalizedString(String alias) {
        Collection<UsersCriteria> criteria = getUsersCriteriaCollection();
        if (criteria == null) {
            return null;
        }
        
        for (UsersCriteria next : criteria) {
            if (next.getCriteria() != null && next.getCriteria().getAlias() != null && next.getCriteria().getAlias().equals(alias)) {
                HashMap<String, String> returnValues = new HashMap<String, String>();
                returnValues.put("fr", next.getValueString());
                returnValues.put("en", next.getValueStringEn());
                returnValues.put("de", next.getValueStringDe());
                returnValues.put("nl", next.getValueStringNl());
                returnValues.put("es", next.getValueStringEs());
                returnValues.put("it", next.getValueStringIt());
                return returnValues;
            }
        }
        return null;
    }
    

    // Returns the stored entry itself, so changes to it act on the entry held in this user's
    // collection.
    @Override
    public UsersCriteria getCriteriaValue(String alias) {
        Collection<UsersCriteria> criteria = getUsersCriteriaCollection();
        if (criteria == null) {
            return null;
        }
        for (UsersCriteria next : criteria) {
            if (next.getCriteria() != null && next.getCriteria().getAlias() != null && next.getCriteria().getAlias().equals(alias)) {
                return next;
            }
        }
        return null;
    }

    // Numbers are kept as a Double in valueNumeric, and intValue truncates toward zero. For
    // example, 3.9 becomes 3 and -2.7 becomes -2. A Boolean stored as 1.0 or 0.0 reads back as 1
    // or 0.
    @Override
    public Integer getCriteriaValueInteger(String alias) {
        Collection<UsersCriteria> criteria = getUsersCriteriaCollection();
        if (criteria == null) {
            return null;
        }
        for (UsersCriteria next : criteria) {
            if (next.getCriteria() != null && next.getCriteria().getAlias() != null && next.getCriteria().getAlias().equals(alias)) {
                Double stockedValue = next.getValueNumeric();
                if(stockedValue == null){
                  return null;
                }else{
                  return stockedValue.intValue();
                }
            }
        }
        return null;
    }

    @Override
    public Date getCriteriaValueDate(String alias) {
        Collection<UsersCriteria> criteria = getUsersCriteriaCollection();
        if (criteria == null) {
            return null;
        }
        for (UsersCriteria next : criteria) {
            if (next.getCriteria() != null && next.getCriteria().getAlias() != null && next.getCriteria().getAlias().equals(alias)) {
                return next.getValueDate();
            }
        }
        return null;
    }

    // Adds nothing when the value is null or empty or the alias already has an entry. The empty
    // check runs before trimming, so a value of only spaces is stored as an empty string. Both
    // criteria and the criteria collection must be non-null, because getAlias is called on the
    // first and the new entry is added straight to the second.
    @Override
    public void addCriteria(Criteria criteria, String value) {
        if (value == null || value.equals("") || this.hasCriteria(criteria.getAlias())) {
            return;
        }
        UsersCriteria uCrit = new UsersCriteria();
        uCrit.setCriteria(criteria);
        uCrit.setValueString(value.trim());
        this.getUsersCriteriaCollection().add(uCrit);
    }
    
    // The Criteria built here carries only the alias and no other fields.
    @Override
    public void addCriteriaByAlias(String alias, String value) {
        Criteria crit = new Criteria();
        crit.setAlias(alias);
        this.addCriteria(crit, value);
    }
    
    // Returns early only when all six values are null or empty, or the alias already exists.
    // Otherwise each non-null value is trimmed into its own field, and null values leave their
    // field unset. For example, valueFr "Lac " with the other five null stores valueString "Lac".
    // The parameters list Nl before De, unlike the getters.
    @Override
    public void addCriteriaByAlias(String alias, String valueFr, String valueEn, String valueNl, String valueDe, String valueEs, String valueIt) {
        
        if(((valueFr == null || valueFr.equals("")) && (valueEn == null || valueEn.equals("")) && (valueNl == null || valueNl.equals("")) && (valueDe == null || valueDe.equals("")) && (valueEs == null || valueEs.equals("")) && (valueIt == null || valueIt.equals("")) ) || this.hasCriteria(alias)) {
            return;
        }
        
        Criteria crit = new Criteria();
        crit.setAlias(alias);
        UsersCriteria uCrit = new UsersCriteria();
        uCrit.setCriteria(crit);
        if(valueFr != null) uCrit.setValueString(valueFr.trim());
        if(valueEn != null) uCrit.setValueStringEn(valueEn.trim());
        if(valueNl != null) uCrit.setValueStringNl(valueNl.trim());
        if(valueDe != null) uCrit.setValueStringDe(valueDe.trim());
        // The Es and It values are stored in their own language fields.
        if(valueEs != null) uCrit.setValueStringEs(valueEs.trim());
        if(valueIt != null) uCrit.setValueStringIt(valueIt.trim());
        
        this.getUsersCriteriaCollection().add(uCrit);
    }

    // The date is stored as given; nothing is trimmed or converted.
    @Override
    public void addCriteriaByAlias(String alias, Date value) {
        if (value == null || this.hasCriteria(alias)) {
            return;
        }
        Criteria crit = new Criteria();
        crit.setAlias(alias);
        UsersCriteria uCrit = new UsersCriteria();
        uCrit.setCriteria(crit);
        uCrit.setValueDate(value);
        this.getUsersCriteriaCollection().add(uCrit);
    }
    
    // Delegates to addCriteria(Criteria, Integer), which checks the alias again and stores the
    // number as a double, so 42 becomes 42.0.
    @Override
    public void addCriteriaByAlias(String alias, Integer value) {
        if (value == null || this.hasCriteria(alias)) {
            return;
        }
        Criteria crit = new Criteria();
        crit.setAlias(alias);
        this.addCriteria(crit, value);
    }

    @Override
    public void addCriteriaByAlias(String alias, Double value) {
        if (value == null || this.hasCriteria(alias)) {
            return;
        }
        Criteria crit = new Criteria();
        crit.setAlias(alias);
        UsersCriteria uCrit = new UsersCriteria();
        uCrit.setCriteria(crit);
        uCrit.setValueNumeric(value);
        this.getUsersCriteriaCollection().add(uCrit);
    }
    
    // There is no null check here; addCriteria(Criteria, Boolean) returns early on null after this
    // Criteria has been built.
    @Override
    public void addCriteriaByAlias(String alias, Boolean value) {
        Criteria crit = new Criteria();
        crit.setAlias(alias);
        this.addCriteria(crit, value);
    }    

    // true is stored as 1.0 and false as 0.0 in valueNumeric, so getCriteriaValueInteger reads
    // them back as 1 and 0.
    @Override
    public void addCriteria(Criteria criteria, Boolean value) {
        if (value == null || this.hasCriteria(criteria.getAlias())) {
            return;
        }
        UsersCriteria uCrit = new UsersCriteria();
        uCrit.setCriteria(criteria);
        if(value){
            uCrit.setValueNumeric(1d);
        }else{
            uCrit.setValueNumeric(0d);
            
        }
        this.getUsersCriteriaCollection().add(uCrit);
    }

    @Override
    public void addCriteriaByAlias(String alias, ArrayList<String> value) {
        Criteria crit = new Criteria();
        crit.setAlias(alias);
        this.addCriteria(crit, value);
    }

    // Runs only when the alias has no entry yet. Each non-null element then becomes its own
    // trimmed entry sharing the same Criteria, duplicates are all kept and null elements are
    // skipped. For example, [" a", null, "b"] adds two entries, "a" and "b". Unlike the
    // single-string form, empty strings are stored here.
    @Override
    public void addCriteria(Criteria criteria, ArrayList<String> values) {
        if (values == null || values.size() <= 0 || this.hasCriteria(criteria.getAlias())) {
            return;
        }
        for(String value : values){
            if(value != null){
                UsersCriteria uCrit = new UsersCriteria();
                uCrit.setCriteria(criteria);
                uCrit.setValueString(value.trim());
                this.getUsersCriteriaCollection().add(uCrit);
            }
        }
    } 
    
  
    // Collects every non-null valueString for the alias in collection order. It returns null
    // rather than an empty list when none match. The criteria collection must be non-null here,
    // since it is iterated without a check.
    @Override
    public ArrayList<String> getCriteriaValueMultipleString(String alias) {
        ArrayList<String> returnVal = new ArrayList<String>();
        Collection<UsersCriteria> criteria = getUsersCriteriaCollection();
        for (UsersCriteria next : criteria) {
            if (next.getCriteria() != null && next.getCriteria().getAlias() != null && next.getCriteria().getAlias().equals(alias) && next.getValueString() != null) {
                returnVal.add(next.getValueString());
            }
        }

        if(returnVal.isEmpty()){
            return null;
        }else{
            return returnVal;
        }
    }

    // The integer is widened to a double; getCriteriaValueInteger reverses this by truncating.
    @Override
    public void addCriteria(Criteria criteria, Integer value) {
        if (value == null || this.hasCriteria(criteria.getAlias())) {
            return;
        }

        UsersCriteria uCrit = new UsersCriteria();
        uCrit.setCriteria(criteria);
        uCrit.setValueNumeric(value.doubleValue());
        this.getUsersCriteriaCollection().add(uCrit);
    }

    @XmlTransient
    public Collection<UsersPreferences> getUsersPreferencesCollection() {
        return usersPreferencesCollection;
    }

    public void setUsersPreferencesCollection(Collection<UsersPreferences> usersPreferencesCollection) {
        this.usersPreferencesCollection = usersPreferencesCollection;
    }
    
    // A non-null isOnline set through setIsOnline takes precedence. Otherwise the class is
    // resolved by name on each call, and its static isUserOnline(Integer) is invoked with userId;
    // a null invoke target works only for a static method. Any failure, such as a missing class or
    // method, a wrong return type or an exception thrown inside, prints the stack trace and yields
    // 0.
    public Integer getIsOnline() {
        if (this.isOnline != null) return this.isOnline;

        try {
            Class cl = Class.forName("com.fenvelin.belveria.utils.ConnectionStatus");
            Integer iStatus = (Integer)cl.getMethod("isUserOnline", new Class[]{Integer.class}).invoke(null, this.userId);
            return iStatus;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // Returns the persisted column when it is non-null. Otherwise it calls the static
    // onlineSince(Integer) of the same class by reflection, and returns null on any failure.
    public Date getLastSeen() {
        if (this.lastSeen != null) return this.lastSeen;

        try {
            Class cl = Class.forName("com.fenvelin.belveria.utils.ConnectionStatus");
            Date d = (Date)cl.getMethod("onlineSince", new Class[]{Integer.class}).invoke(null, this.userId);
            return d;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gives a distance, in 5 km steps from this user to another one.
     * @param user The other user we want the distance from
     * @return A number of km in step of 5 km.
     */
    @Transient
    @JsonIgnore
    public Integer getDistanceFrom(STUsers user) {
        // Returns null when either user or either location is missing.
        if (user == null || user.getLastLocation() == null || this.getLastLocation() == null) return null;
        float dist = GeoUtils.distanceBetween(this.getLastLocation().getY(), this.getLastLocation().getX(), user.getLastLocation().getY(), user.getLastLocation().getX());
        // The distance is treated as metres, so anything under 5000 reports 0.
        if (dist < 5000f) return 0;
        // Divides by 1000 and then by 5, floors, and multiplies by 5. For example, 12345 gives
        // 2.469, which floors to 2 and yields 10; 9999 yields 5, and 5000 yields 5.
        Double distInt = Math.floor(Math.abs(dist / 1000f / 5)) * 5;
        Double rounded = distInt;
        return rounded.intValue();
    }

    // Same lookup as getLastSeen, but the override is the transient onlineSince field rather than
    // a persisted column.
    public Date getOnlineSince() {
        if (this.onlineSince != null) return this.onlineSince;

        try {
            Class cl = Class.forName("com.fenvelin.belveria.utils.ConnectionStatus");
            Date d = (Date)cl.getMethod("onlineSince", new Class[]{Integer.class}).invoke(null, this.userId);
            return d;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setIsOnline(Integer isOnline) {
        this.isOnline = isOnline;
    }

    @JsonIgnore
    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }


    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setOnlineSince(Date onlineSince) {
        this.onlineSince = onlineSince;
    }
    
    @XmlTransient
    public String getPublishNameSlug() {
        return StringUtils.makeSlug(this.publishName);
    }

    public Point getLastLocation() {
        return lastLocation;
    }

    // lastLocation must be non-null, because isValid is called on it. An invalid point is ignored
    // and leaves the old location and cached text in place. A valid point replaces the location
    // and clears the cached WKT, so the next getLastLocation_wkt builds it again.
    public void setLastLocation(Point lastLocation) {
        if(!lastLocation.isValid()){
            return;
        }
        this.lastLocation_wkt = null;
        this.lastLocation = lastLocation;
    }
    
    // WKTWriter(3) allows a Z coordinate in the output when the point has one. A 2D point prints
    // with X first, as POINT (x y).
    public String getLastLocation_wkt() {
        if (lastLocation_wkt != null) return lastLocation_wkt;
        if (lastLocation == null) return null;
        WKTWriter writer = new WKTWriter(3);
        return (writer.write(lastLocation));
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @XmlTransient
    public Collection<Reviews> getReviewsCollection() {
        return reviewsCollection;
    }

    public void setReviewsCollection(Collection<Reviews> reviewsCollection) {
        this.reviewsCollection = reviewsCollection;
    }

    @XmlTransient
    public Collection<Reviews> getReviewsCollection1() {
        return reviewsCollection1;
    }

    public void setReviewsCollection1(Collection<Reviews> reviewsCollection1) {
        this.reviewsCollection1 = reviewsCollection1;
    }

    // When nullToBlank turns the stored value into an empty string, a fixed default image address
    // is returned instead. A cleared background therefore still reads back as that default, not as
    // null.
    public String getBackgroundImage() {
        if(com.fenvelin.libs.util.StringUtils.nullToBlank(backgroundImage).equals("")){
            return "https://static1.cdn.example/siteimages/upload/files/1499077435Illustrations-01.jpg";
        }
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getSerialId() {
        return serialId;
    }

    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }

    public Integer getShouldAskAppReview() {
        return shouldAskAppReview;
    }

    public void setShouldAskAppReview(Integer shouldAskAppReview) {
        this.shouldAskAppReview = shouldAskAppReview;
    }

    public Integer getIsPro() {
        return isPro;
    }

    public void setIsPro(Integer isPro) {
        this.isPro = isPro;
    }
    
    
    public Date getLegalDocumentsAgreementDate() {
        return legalDocumentsAgreementDate;
    }

    public void setLegalDocumentsAgreementDate(Date legalDocumentsAgreementDate) {
        this.legalDocumentsAgreementDate = legalDocumentsAgreementDate;
    }

    public Integer getLegalDocumentsAgreementStatus() {
        return legalDocumentsAgreementStatus;
    }

    public void setLegalDocumentsAgreementStatus(Integer legalDocumentsAgreementStatus) {
        this.legalDocumentsAgreementStatus = legalDocumentsAgreementStatus;
    }

    // The name has no get or is prefix, so Jackson's default getter detection does not see it, and
    // the private field is not auto-detected either.
    public boolean hasJustBeenCreated() {
        return hasJustBeenCreated;
    }

    public void setHasJustBeenCreated(boolean hasJustBeenCreated) {
        this.hasJustBeenCreated = hasJustBeenCreated;
    }

    public Point getLastBeaconLocation() {
        return lastBeaconLocation;
    }

    // Shown only under the WithBeaconLocation view, and null when no beacon point is stored.
    @JsonView(WithBeaconLocation.class)
    public String getLastBeaconLocation_wkt() {
        if (lastBeaconLocation == null) return null;
        WKTWriter writer = new WKTWriter(3);
        return (writer.write(lastBeaconLocation));
    }

    public void setLastBeaconLocation(Point lastBeaconLocation) {
        this.lastBeaconLocation = lastBeaconLocation;
    }

    public Integer getLastBeaconAccuracy() {
        return lastBeaconAccuracy;
    }

    public void setLastBeaconAccuracy(Integer lastBeaconAccuracy) {
        this.lastBeaconAccuracy = lastBeaconAccuracy;
    }

    public Date getLastBeaconDate() {
        return lastBeaconDate;
    }

    public void setLastBeaconDate(Date lastBeaconDate) {
        this.lastBeaconDate = lastBeaconDate;
    }

    public String getBeaconCode() {
        return beaconCode;
    }

    public void setBeaconCode(String beaconCode) {
        this.beaconCode = beaconCode;
    }

    // Marker types for Jackson views. Because WithBeaconLocation extends Limited, serializing with
    // WithBeaconLocation also includes properties tagged Limited, while the beacon properties stay
    // out of a view that is only Limited.
    public interface Limited {}
    public interface WithBeaconLocation extends Limited {}


}
