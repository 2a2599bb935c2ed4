/*
 * Maps the categories table as a JPA entity that forms a tree through parentCategory and
 * categoriesCollection, carries six per-language names, and links to pois, trails, events, user
 * performances and criteria. Named queries declared on the class select top-level categories by
 * descending weight, look categories up by alias, name or external matching code, and pick those
 * usable for time estimation. The banner getters resolve a blank value by walking up the parent
 * chain and finally falling back to a default chosen by typeCategory. Static helpers map external
 * identifiers to a category through named queries or matching tables and return null instead of
 * throwing. The Jackson views Extended and WithParent decide whether children, criteria and the
 * parent are serialized.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.fenvelin.libs.util.LocalizedFieldsUtils;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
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
import javax.persistence.NoResultException;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * Hibernate's READ_ONLY cache strategy does not support updating cached instances, so changes to
 * category rows made through this entity conflict with the second-level cache.
 */
@Entity
@Table(name = "categories")
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.READ_ONLY)
@NamedQueries({
        // findFirstLevel and findFirstLevelByTypeCategory return only roots (no parent), highest
        // weight first. findByIdBetween is half-open: firstId 100 and secondId 200 match ids 100
        // to 199. findForTimeEstimation keeps only rows whose useForTimeEstimation is exactly 1
        // and whose avgSpeed is set.
        @NamedQuery(name = "Categories.findAll", query = "SELECT c FROM Categories c"),
        @NamedQuery(name = "Categories.findFirstLevel", query = "SELECT c FROM Categories c WHERE c.parentCategory IS NULL ORDER BY c.weight DESC"),
        @NamedQuery(name = "Categories.findFirstLevelByTypeCategory", query = "SELECT c FROM Categories c WHERE c.parentCategory IS NULL AND c.typeCategory = :typeCategory ORDER BY c.weight DESC"),
        @NamedQuery(name = "Categories.findById", query = "SELECT c FROM Categories c WHERE c.id = :id"),
        @NamedQuery(name = "Categories.findByIdBetween", query = "SELECT c FROM Categories c WHERE c.id >= :firstId AND c.id < :secondId"),
        @NamedQuery(name = "Categories.findByAlias", query = "SELECT c FROM Categories c WHERE c.alias = :alias"),
        @NamedQuery(name = "Categories.findByTypeCategory", query = "SELECT c FROM Categories c WHERE c.typeCategory = :typeCategory"),
        @NamedQuery(name = "Categories.findByNameFr", query = "SELECT c FROM Categories c WHERE c.nameFr = :nameFr"),
        @NamedQuery(name = "Categories.findByNameEn", query = "SELECT c FROM Categories c WHERE c.nameEn = :nameEn"),
        @NamedQuery(name = "Categories.findByNameNl", query = "SELECT c FROM Categories c WHERE c.nameNl = :nameNl"),
        @NamedQuery(name = "Categories.findByNameDe", query = "SELECT c FROM Categories c WHERE c.nameDe = :nameDe"),
        @NamedQuery(name = "Categories.findByNameEs", query = "SELECT c FROM Categories c WHERE c.nameEs = :nameEs"),
        @NamedQuery(name = "Categories.findByNameIt", query = "SELECT c FROM Categories c WHERE c.nameIt = :nameIt"),
        @NamedQuery(name = "Categories.findByUrlSymbol", query = "SELECT c FROM Categories c WHERE c.urlSymbol = :urlSymbol"),
        @NamedQuery(name = "Categories.findByMatchingEspaceloisirs", query = "SELECT c FROM Categories c WHERE c.matchingEspaceloisirs = :matchingEspaceloisirs"),
        @NamedQuery(name = "Categories.findByMatchingOldSitytrail", query = "SELECT c FROM Categories c WHERE c.matchingOldSitytrail = :matchingOldSitytrail"),
        @NamedQuery(name = "Categories.findForTimeEstimation", query = "SELECT c FROM Categories c WHERE c.useForTimeEstimation = 1 AND c.avgSpeed IS NOT NULL")})
@JsonIgnoreProperties(ignoreUnknown = true)
public class Categories implements Serializable {
    public interface Limited {}
    // Jackson view that adds the child categories and the criteria to the serialized output.
    public interface Extended {}
    // Jackson view that adds the parent category to the serialized output.
    public interface WithParent {}

    // Values stored in typeCategory. The banner getters compare only against TYPE_CATEGORY_TRAILS,
    // so pois, any other value and null all get the POI defaults.
    public static final String TYPE_CATEGORY_POIS = "pois";
    public static final String TYPE_CATEGORY_TRAILS = "trails";
    // Last-resort values returned by getUrlBanner when neither this category nor any ancestor has
    // a banner.
    public static final String DEFAULT_URL_BANNER_POIS = "https://storage.example/belveria/poi-bg/default.jpg";
    public static final String DEFAULT_URL_BANNER_TRAILS = "https://storage.example/belveria/trail-bg/default.jpg";
    // Same role as the public defaults above, but for getUrlMobileBanner.
    private static final String DEFAULT_URL_MOBILE_BANNER_POIS = "https://storage.example/belveria/poi-bg/default.jpg";
    private static final String DEFAULT_URL_MOBILE_BANNER_TRAILS = "https://storage.example/belveria/trail-bg/default.jpg";

    public static final int ID_CATEGORY_HIKING = 101;

    public static final int ID_CATEGORY_TICKETS = 13_000;

    private static final long serialVersionUID = 1L;
    // The key comes from the custom generator configured with the seq_categories sequence.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "UseIdOrGenerateGenerator")
    @GenericGenerator(
            name = "UseIdOrGenerateGenerator",
            strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator",
            parameters = {@Parameter(name = "sequence", value = "seq_categories")})
    private Integer id;
    @Column(name = "alias")
    private String alias;
    @Column(name = "type_category")
    private String typeCategory;
    @Column(name = "name_fr")
    private String nameFr;
    @Column(name = "name_en")
    private String nameEn;
    @Column(name = "name_nl")
    private String nameNl;
    @Column(name = "name_de")
    private String nameDe;
    @Column(name = "name_es")
    private String nameEs;
    @Column(name = "name_it")
    private String nameIt;
    @Column(name = "url_symbol")
    private String urlSymbol;
    @Column(name = "url_banner")
    private String urlBanner;
    // External code read by getCategoryByMatchingEspaceLoisirs through its named query. It is
    // excluded from JSON.
    @JsonIgnore
    @Column(name = "matching_espaceloisirs")
    private String matchingEspaceloisirs;
    // External numeric code read by the Integer overload of getCategoryByMatchingOldSitytrail. It
    // is excluded from JSON.
    @JsonIgnore
    @Column(name = "matching_old_sitytrail")
    private Integer matchingOldSitytrail;
    @Column(name = "matching_routing")
    private String matchingRouting;
    @Column(name = "url_mobile_banner")
    private String urlMobileBanner;
    // Inverse side of the many-to-many categoriesCollection in Pois. This is different from
    // poisCollection1, which lists the pois whose mainCategory is this category.
    @ManyToMany(mappedBy = "categoriesCollection", fetch = FetchType.LAZY)
    @JsonIgnore
    private Collection<Pois> poisCollection;
    @OneToMany(mappedBy = "idCategory", fetch = FetchType.LAZY)
    @JsonIgnore
    private Collection<UsersPerformances> usersPerformancesCollection;
    @OneToMany(mappedBy = "idCategory", fetch = FetchType.LAZY)
    @JsonIgnore
    private Collection<Events> eventsCollection;
    @OneToMany(mappedBy = "mainCategory", fetch = FetchType.LAZY)
    @JsonIgnore
    private Collection<Pois> poisCollection1;
    @OneToMany(mappedBy = "mainCategory", fetch = FetchType.LAZY)
    @JsonIgnore
    private Collection<Trails> trailsCollection;
    // CascadeType.ALL propagates persist, merge and remove of a category to its TrailsCategories
    // link rows.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "categories", fetch = FetchType.LAZY)
    @JsonIgnore
    private Collection<TrailsCategories> trailsCategoriesCollection;
    // Inverse side of parentCategory. The foreign key is written only from the child's
    // parentCategory, and setParentCategory does not add the child to this collection.
    @OneToMany(mappedBy = "parentCategory")
    @JsonView(Categories.Extended.class)
    private Collection<Categories> categoriesCollection;
    // A ManyToOne is eager by default in JPA, so loading a category also loads its whole chain of
    // ancestors. The banner getters rely on that chain.
    @JoinColumn(name = "parent_category", referencedColumnName = "id")
    @ManyToOne
    @JsonView(Categories.WithParent.class)
    private Categories parentCategory;
    // Owning side of the categories_criteria join table. Changes to this collection are what get
    // written to that table.
    @ManyToMany
    @JoinTable(name = "categories_criteria", joinColumns = {
            @JoinColumn(name = "id_category", referencedColumnName = "id")}, inverseJoinColumns = {
            @JoinColumn(name = "id_criteria", referencedColumnName = "id")})
    @JsonView(Extended.class)
    private Collection<Criteria> criteriaCollection;
    // Together with useForTimeEstimation, this decides whether findForTimeEstimation returns the
    // category. Rows with a null avgSpeed are excluded.
    @Column(name = "avg_speed")
    private Double avgSpeed;
    @Column(name = "use_for_time_estimation")
    private Integer useForTimeEstimation;
    // Sort key of the first-level queries, larger values first. It is not serialized.
    @Column(name = "weight")
    @JsonIgnore
    private Integer weight;
    @Column(name = "enable_difficulty_estimation")
    private Integer enableDifficultyEstimation;

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Double getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(Double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public Integer getUseForTimeEstimation() {
        return useForTimeEstimation;
    }

    public void setUseForTimeEstimation(Integer useForTimeEstimation) {
        this.useForTimeEstimation = useForTimeEstimation;
    }

    public Integer getEnableDifficultyEstimation() {
        return enableDifficultyEstimation;
    }

    public void setEnableDifficultyEstimation(Integer enableDifficultyEstimation) {
        this.enableDifficultyEstimation = enableDifficultyEstimation;
    }

    // Resolution order: the category's own non-blank banner, then the parent's resolved banner,
    // then a type default. Because the parent call recurses and the defaults are non-empty, the
    // parent branch always wins when a parent exists. Example: a trails child with a blank banner
    // whose parent is a pois root, also blank, returns DEFAULT_URL_BANNER_POIS.
    public String getUrlBanner() {
        if (StringUtils.nullToBlank(urlBanner).equals("")) {
            if (getParentCategory() != null && !StringUtils.nullToBlank(getParentCategory().getUrlBanner()).equals(""))
                return getParentCategory().getUrlBanner();
            else {
                // This runs only for a category without a parent, so only the root's typeCategory
                // picks the default.
                if (StringUtils.nullToBlank(getTypeCategory()).equals(TYPE_CATEGORY_TRAILS))
                    return DEFAULT_URL_BANNER_TRAILS;
                else
                    return DEFAULT_URL_BANNER_POIS;
            }
        } else return urlBanner;
    }

    public void setUrlBanner(String urlBanner) {
        this.urlBanner = urlBanner;
    }

    // Same resolution as getUrlBanner, applied to the mobile banner and its private defaults.
    public String getUrlMobileBanner() {
        if (StringUtils.nullToBlank(urlMobileBanner).equals("")) {
            if (getParentCategory() != null && !StringUtils.nullToBlank(getParentCategory().getUrlMobileBanner()).equals(""))
                return getParentCategory().getUrlMobileBanner();
            else {
                if (StringUtils.nullToBlank(getTypeCategory()).equals(TYPE_CATEGORY_TRAILS))
                    return DEFAULT_URL_MOBILE_BANNER_TRAILS;
                else
                    return DEFAULT_URL_MOBILE_BANNER_POIS;
            }
        } else return urlMobileBanner;
    }

    public void setUrlMobileBanner(String urlMobileBanner) {
        this.urlMobileBanner = urlMobileBanner;
    }

    public Categories() {
    }

    public Categories(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTypeCategory() {
        return typeCategory;
    }

    public void setTypeCategory(String typeCategory) {
        this.typeCategory = typeCategory;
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

    public String getUrlSymbol() {
        return urlSymbol;
    }

    public void setUrlSymbol(String urlSymbol) {
        this.urlSymbol = urlSymbol;
    }

    public String getMatchingEspaceloisirs() {
        return matchingEspaceloisirs;
    }

    public void setMatchingEspaceloisirs(String matchingEspaceloisirs) {
        this.matchingEspaceloisirs = matchingEspaceloisirs;
    }

    @XmlTransient
    public Collection<Criteria> getCriteriaCollection() {
        return criteriaCollection;
    }

    public void setCriteriaCollection(Collection<Criteria> criteriaCollection) {
        this.criteriaCollection = criteriaCollection;
    }

    @XmlTransient
    public Collection<Pois> getPoisCollection() {
        return poisCollection;
    }

    public void setPoisCollection(Collection<Pois> poisCollection) {
        this.poisCollection = poisCollection;
    }

    @XmlTransient
    public Collection<UsersPerformances> getUsersPerformancesCollection() {
        return usersPerformancesCollection;
    }

    public void setUsersPerformancesCollection(Collection<UsersPerformances> usersPerformancesCollection) {
        this.usersPerformancesCollection = usersPerformancesCollection;
    }

    @XmlTransient
    public Collection<Events> getEventsCollection() {
        return eventsCollection;
    }

    public void setEventsCollection(Collection<Events> eventsCollection) {
        this.eventsCollection = eventsCollection;
    }

    @XmlTransient
    public Collection<Pois> getPoisCollection1() {
        return poisCollection1;
    }

    public void setPoisCollection1(Collection<Pois> poisCollection1) {
        this.poisCollection1 = poisCollection1;
    }

    @XmlTransient
    public Collection<Trails> getTrailsCollection() {
        return trailsCollection;
    }

    public void setTrailsCollection(Collection<Trails> trailsCollection) {
        this.trailsCollection = trailsCollection;
    }

    @XmlTransient
    public Collection<TrailsCategories> getTrailsCategoriesCollection() {
        return trailsCategoriesCollection;
    }

    public void setTrailsCategoriesCollection(Collection<TrailsCategories> trailsCategoriesCollection) {
        this.trailsCategoriesCollection = trailsCategoriesCollection;
    }

    @XmlTransient
    public Collection<Categories> getCategoriesCollection() {
        if(categoriesCollection != null) new ArrayList<>(this.categoriesCollection);
        return this.categoriesCollection;
    }

    public void setCategoriesCollection(Collection<Categories> categoriesCollection) {
        this.categoriesCollection = categoriesCollection;
    }

    public Categories getParentCategory() {
        return parentCategory;
    }

    public void setParentCategory(Categories parentCategory) {
        this.parentCategory = parentCategory;
    }

    // Depends only on id, and an Integer's hash is its value, so id 101 hashes to 101 and a null
    // id to 0. Changing the id after the object is placed in a hash set makes it unreachable
    // there.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    // Identity is the id alone. Two instances with the same id are equal whatever their other
    // fields, and two instances whose ids are both null also compare equal.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Categories)) {
            return false;
        }
        Categories other = (Categories) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.Categories[ id=" + id + " ]";
    }

    // Looks up the category mapped to an external code. If no row matches, it returns the category
    // whose alias is inconnu instead.
    public static Categories getCategoryByMatchingEspaceLoisirs(EntityManager em, String matchingEspaceloisirs) {
        try {
            return em.createNamedQuery("Categories.findByMatchingEspaceloisirs", Categories.class)
                    .setParameter("matchingEspaceloisirs", matchingEspaceloisirs)
                    .getSingleResult();
        } catch (NoResultException e) {
            // If the fallback alias is also missing or ambiguous, the stack trace is printed and
            // null is returned, so callers must handle null.
            try {
                return em.createNamedQuery("Categories.findByAlias", Categories.class)
                        .setParameter("alias", "inconnu")
                        .getSingleResult();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Integer overload: queries the matchingOldSitytrail column with the same inconnu fallback and
    // null-on-error rules as the method above.
    public static Categories getCategoryByMatchingOldSitytrail(EntityManager em, Integer idCategoryOldSitytrail) {
        try {
            return em.createNamedQuery("Categories.findByMatchingOldSitytrail", Categories.class)
                    .setParameter("matchingOldSitytrail", idCategoryOldSitytrail)
                    .getSingleResult();
        } catch (NoResultException e) {
            try {
                return em.createNamedQuery("Categories.findByAlias", Categories.class)
                        .setParameter("alias", "inconnu")
                        .getSingleResult();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // String overload, chosen when the argument is a String: finds the OldPoisCategoriesMatching
    // row by primary key and returns its new category. A missing row or any exception gives null,
    // with no alias fallback.
    public static Categories getCategoryByMatchingOldSitytrail(EntityManager em, String idCategoryOldSitytrail) {
        try {
            OldPoisCategoriesMatching opcm = em.find(OldPoisCategoriesMatching.class, idCategoryOldSitytrail);
            if (opcm == null) return null;
            return opcm.getNewCategory();
        } catch (Exception ex) {
            return null;
        }
    }

    // A null title returns null before querying. Otherwise the WikipediaCategoriesMatching row
    // keyed by the title supplies the category, and a missing row or any error gives null.
    public static Categories getCategoryByMatchingWikipedia(EntityManager em, String wikipediaTitle) {
        if (wikipediaTitle == null) return null;
        try {
            WikipediaCategoriesMatching wcm = em.find(WikipediaCategoriesMatching.class, wikipediaTitle);
            if (wcm == null) return null;
            else return wcm.getIdCategory();
        } catch (Exception exception) {
            return null;
        }
    }

    public Integer getMatchingOldSitytrail() {
        return matchingOldSitytrail;
    }

    public void setMatchingOldSitytrail(Integer matchingOldSitytrail) {
        this.matchingOldSitytrail = matchingOldSitytrail;
    }

    public String getMatchingRouting() {
        return matchingRouting;
    }

    public void setMatchingRouting(String matchingRouting) {
        this.matchingRouting = matchingRouting;
    }

    // Always takes the checked path through GLSTLocaleHelper.
    @JsonIgnore
    public String getName(String locale) {
        return this.getName(locale, true);
    }

    @JsonIgnore
    public String getName(String locale, boolean checkLocaleExistance) {
        // Unchecked path: the localized name field for the given locale code is read through
        // LocalizedFieldsUtils.
        if (!checkLocaleExistance) {
            return LocalizedFieldsUtils.getLocalizedField(this,  "name", locale);
        }
        else {
            // Checked path: the six names are passed in the fixed order fr, en, nl, de, es, it for
            // the helper to choose from the requested Locale.
            return GLSTLocaleHelper.translateToLocale(new Locale(locale), this.nameFr, this.nameEn, this.nameNl, this.nameDe, this.nameEs, this.nameIt);
        }
    }

    // Builds the slug from the checked localized name, so it follows the same locale resolution as
    // getName(locale).
    public String getNameSlug(String locale){
        return StringUtils.makeSlug(getName(locale));
    }

    public String getNameSlugFr() {
        return StringUtils.makeSlug(getNameFr());
    }

    public String getNameSlugEn() {
        return StringUtils.makeSlug(getNameEn());
    }

    public String getNameSlugNl() {
        return StringUtils.makeSlug(getNameNl());
    }

    public String getNameSlugDe() {
        return StringUtils.makeSlug(getNameDe());
    }

    public String getNameSlugEs() {
        return StringUtils.makeSlug(getNameEs());
    }

    public String getNameSlugIt() {
        return StringUtils.makeSlug(getNameIt());
    }

    // Applies StringUtils.limitStringLength with maxLength to the checked localized name.
    public String getName(String locale, int maxLength) {
        return StringUtils.limitStringLength(getName(locale), maxLength);
    }
}
