/*
 * Maps one row of the communities table to a JPA entity that is also read and written as JSON and
 * held in the second-level cache in read-write mode. Jackson views set how much is sent: Minimum
 * gives id, names and logos; Limited adds short descriptions, position, status, styling, area and
 * offer; LimitedWithCount adds the three counts; Extended adds the French description, bounding
 * boxes and criteria. Names are chosen per language through getName(lang), and criteria values are
 * looked up by alias. Identity in equals and hashCode rests on the id alone.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.fenvelin.libs.sityapi.Identifiable;
import com.fenvelin.libs.util.Geolocalizable;
import com.fenvelin.libs.util.MultiLanguageNameable;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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
 * A community (club, tourist office, guide) owning trails and POIs, with its members, criteria and
 * an optional paid trails offer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "communities")
@XmlRootElement
@NamedQueries({
    // Named JPQL queries: all communities, one by id, and all with a given status string.
    @NamedQuery(name = "Communities.findAll", query = "SELECT c FROM Communities c"),
    @NamedQuery(name = "Communities.findById", query = "SELECT c FROM Communities c WHERE c.id = :id"),
    @NamedQuery(name = "Communities.findByStatus", query = "SELECT c FROM Communities c WHERE c.status = :status")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Communities implements Serializable, Identifiable, Geolocalizable, MultiLanguageNameable {
    // Version tag for Java serialization; changing it makes instances serialized earlier
    // unreadable.
    private static final long serialVersionUID = 1L;

    // JSON view levels. Each view includes every field of the views it extends.
    public interface Minimum {}
    // These marker interfaces have no members and are used only as @JsonView tags on the fields
    // below.
    public interface Limited extends Minimum {}
    public interface LimitedWithCount extends Limited {}
    public interface Extended extends LimitedWithCount {}

    // The id is produced by the custom generator class named here, which is given the
    // seq_communities sequence as a parameter.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "UseIdOrGenerateGenerator")
    @GenericGenerator(name = "UseIdOrGenerateGenerator",
        parameters = { @Parameter(name = "sequence", value = "seq_communities") },
        strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator"
    )
    @JsonView(Minimum.class)
    private Integer id;
    // Six per-language name columns; getName(lang) chooses among them, and getName() returns the
    // French one.
    @JsonView(Minimum.class)
    @Column(name = "name_fr")
    private String nameFr;
    @JsonView(Minimum.class)
    @Column(name = "name_en")
    private String nameEn;
    @JsonView(Minimum.class)
    @Column(name = "name_nl")
    private String nameNl;
    @JsonView(Minimum.class)
    @Column(name = "name_de")
    private String nameDe;
    @JsonView(Minimum.class)
    @Column(name = "name_es")
    private String nameEs;
    @JsonView(Minimum.class)
    @Column(name = "name_it")
    private String nameIt;
    // Logo and mini logo are plain strings stored as given, and nothing here checks their form.
    @JsonView(Minimum.class)
    @Column(name = "logo")
    private String logo;
    @JsonView(Minimum.class)
    @Column(name = "mini_logo")
    private String miniLogo;
    // Short descriptions start at the Limited view, so a Minimum answer carries no description at
    // all.
    @JsonView(Limited.class)
    @Column(name = "short_desc_fr")
    private String shortDescFr;
    @JsonView(Limited.class)
    @Column(name = "short_desc_en")
    private String shortDescEn;
    @JsonView(Limited.class)
    @Column(name = "short_desc_nl")
    private String shortDescNl;
    @JsonView(Limited.class)
    @Column(name = "short_desc_de")
    private String shortDescDe;
    @JsonView(Limited.class)
    @Column(name = "short_desc_es")
    private String shortDescEs;
    @JsonView(Limited.class)
    @Column(name = "short_desc_it")
    private String shortDescIt;
    // Only a French long description exists, and only Extended answers carry it.
    @JsonView(Extended.class)
    @Column(name = "desc_fr")
    private String descFr;
    // Latitude and longitude are boxed, so either can be null; the Geolocalizable getters return
    // them unchanged.
    @JsonView(Limited.class)
    @Column(name = "latitude")
    private Double latitude;
    @JsonView(Limited.class)
    @Column(name = "longitude")
    private Double longitude;
    // A language code string stored as given; getName(lang) does not read it and takes its
    // language from the caller.
    @JsonView(Limited.class)
    @Column(name = "lang")
    private String lang;
    // Status is free text, and the findByStatus query matches it exactly.
    @JsonView(Limited.class)
    @Column(name = "status")
    private String status;
    @JsonView(Limited.class)
    @Column(name = "type")
    private String type;
    @JsonView(Limited.class)
    @Column(name = "background_image")
    private String backgroundImage;
    // isPro is an Integer column rather than a boolean, so callers compare its value themselves
    // and must allow for null.
    @JsonView(Limited.class)
    @Column(name = "is_pro")
    private Integer isPro;
    @JsonView(Limited.class)
    @Column(name = "color1")
    private String color1;
    @JsonView(Limited.class)
    @Column(name = "color2")
    private String color2;
    // Stored as a full timestamp, date and time, rather than a date alone.
    @JsonView(Limited.class)
    @Column(name = "close_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date closeDate;
    // Loaded with a separate SELECT rather than a join when the community is read.
    @JsonView(Limited.class)
    @JoinColumn(name = "admin1", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    private AdminAreas admin1;
    // Optional offer for paid trails, also fetched by a separate SELECT. The subscription
    // reference below is an independent string column, so this class does not keep the two in
    // step.
    @JsonView(Limited.class)
    @JoinColumn(name = "id_paid_trails_offer", referencedColumnName = "id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    private Offers paidTrailsOffer;
    @JsonView(Limited.class)
    @Column(name = "paid_trails_subscription_ref")
    private String paidTrailsSubscriptionRef;
    // The counts are stored columns that are not computed here, and they are sent only from the
    // LimitedWithCount view up.
    @JsonView(LimitedWithCount.class)
    @Column(name = "members_count")
    private Integer membersCount;
    @JsonView(LimitedWithCount.class)
    @Column(name = "trails_count")
    private Integer trailsCount;
    @JsonView(LimitedWithCount.class)
    @Column(name = "pois_count")
    private Integer poisCount;
    // Bounding boxes are kept as opaque strings, and this class never parses them.
    @JsonView(Extended.class)
    @Column(name = "trails_bbox")
    private String trailsBbox;
    @JsonView(Extended.class)
    @Column(name = "pois_bbox")
    private String poisBbox;
    // Criteria rows point back through their idCommunity field. All persistence operations cascade
    // to them, and they are loaded only on first access.
    @JsonView(Extended.class)
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "idCommunity", fetch = FetchType.LAZY)
    private Collection<CommunitiesCriteria> communitiesCriteriaCollection;
    // Set by the server on a full (details) answer; never stored.
    @JsonView(Limited.class)
    @Transient
    private boolean detailed = false;

    // No-argument constructor that JPA and Jackson use to create an instance before filling its
    // fields.
    public Communities() {
    }

    // Builds a reference that holds only the id, which is enough for equals, hashCode and
    // toString.
    public Communities(Integer id) {
        this.id = id;
    }

    // Returns null for an instance built with the no-argument constructor until an id is set.
    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    // The French name is the reference name, as for trails and POIs.
    @JsonIgnore
    public String getName() {
        return nameFr;
    }

    // Builds a Locale from the given code and lets GLSTLocaleHelper choose among the six names,
    // passed in the order fr, en, nl, de, es, it. What happens when the chosen name is missing is
    // decided in that helper.
    @Override
    public String getName(String lang) {
        return GLSTLocaleHelper.translateToLocale(new Locale(lang), nameFr, nameEn, nameNl, nameDe, nameEs, nameIt);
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

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getMiniLogo() {
        return miniLogo;
    }

    public void setMiniLogo(String miniLogo) {
        this.miniLogo = miniLogo;
    }

    public String getShortDescFr() {
        return shortDescFr;
    }

    public void setShortDescFr(String shortDescFr) {
        this.shortDescFr = shortDescFr;
    }

    public String getShortDescEn() {
        return shortDescEn;
    }

    public void setShortDescEn(String shortDescEn) {
        this.shortDescEn = shortDescEn;
    }

    public String getShortDescNl() {
        return shortDescNl;
    }

    public void setShortDescNl(String shortDescNl) {
        this.shortDescNl = shortDescNl;
    }

    public String getShortDescDe() {
        return shortDescDe;
    }

    public void setShortDescDe(String shortDescDe) {
        this.shortDescDe = shortDescDe;
    }

    public String getShortDescEs() {
        return shortDescEs;
    }

    public void setShortDescEs(String shortDescEs) {
        this.shortDescEs = shortDescEs;
    }

    public String getShortDescIt() {
        return shortDescIt;
    }

    public void setShortDescIt(String shortDescIt) {
        this.shortDescIt = shortDescIt;
    }

    public String getDescFr() {
        return descFr;
    }

    public void setDescFr(String descFr) {
        this.descFr = descFr;
    }

    // Returns the stored value, which may be null.
    @Override
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    @Override
    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public Integer getIsPro() {
        return isPro;
    }

    public void setIsPro(Integer isPro) {
        this.isPro = isPro;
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

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public AdminAreas getAdmin1() {
        return admin1;
    }

    public void setAdmin1(AdminAreas admin1) {
        this.admin1 = admin1;
    }

    public Offers getPaidTrailsOffer() {
        return paidTrailsOffer;
    }

    public void setPaidTrailsOffer(Offers paidTrailsOffer) {
        this.paidTrailsOffer = paidTrailsOffer;
    }

    public String getPaidTrailsSubscriptionRef() {
        return paidTrailsSubscriptionRef;
    }

    public void setPaidTrailsSubscriptionRef(String paidTrailsSubscriptionRef) {
        this.paidTrailsSubscriptionRef = paidTrailsSubscriptionRef;
    }

    public Integer getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(Integer membersCount) {
        this.membersCount = membersCount;
    }

    public Integer getTrailsCount() {
        return trailsCount;
    }

    public void setTrailsCount(Integer trailsCount) {
        this.trailsCount = trailsCount;
    }

    public Integer getPoisCount() {
        return poisCount;
    }

    public void setPoisCount(Integer poisCount) {
        this.poisCount = poisCount;
    }

    public String getTrailsBbox() {
        return trailsBbox;
    }

    public void setTrailsBbox(String trailsBbox) {
        this.trailsBbox = trailsBbox;
    }

    public String getPoisBbox() {
        return poisBbox;
    }

    public void setPoisBbox(String poisBbox) {
        this.poisBbox = poisBbox;
    }

    // XmlTransient keeps the criteria out of XML output. The getter never returns null: a missing
    // collection is replaced by an empty ArrayList and stored, so later adds to the returned
    // collection stay on the entity.
    @XmlTransient
    public Collection<CommunitiesCriteria> getCommunitiesCriteriaCollection() {
        if (communitiesCriteriaCollection == null) communitiesCriteriaCollection = new ArrayList<>();
        return communitiesCriteriaCollection;
    }

    public void setCommunitiesCriteriaCollection(Collection<CommunitiesCriteria> communitiesCriteriaCollection) {
        this.communitiesCriteriaCollection = communitiesCriteriaCollection;
    }

    // Same lookup as for POIs: the first value whose criterion has this alias, null when none.
    public String getCriteriaValueString(String criteriaAlias) {
        // Goes through the getter, so a community with no criteria returns null instead of
        // failing. Entries with no criterion or no alias are skipped. When two entries share an
        // alias, the one the collection yields first wins.
        for (CommunitiesCriteria cc : getCommunitiesCriteriaCollection()) {
            if (cc.getCriteria() != null && cc.getCriteria().getAlias() != null && cc.getCriteria().getAlias().equals(criteriaAlias)) return cc.getValueString();
        }
        return null;
    }

    // True only when set explicitly; the field is JPA-transient, so a community loaded from the
    // database starts false.
    public boolean isDetailed() {
        return detailed;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

    // The hash is the id's hash, or 0 while the id is null, which matches equals comparing ids
    // only.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Communities)) {
            return false;
        }
        Communities other = (Communities) object;
        // Two communities with null ids count as equal; otherwise the ids decide, whatever the
        // other fields hold.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    // Gives only a class label and the id; for id 12 the text ends in [ id=12 ].
    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.Communities[ id=" + id + " ]";
    }
}
