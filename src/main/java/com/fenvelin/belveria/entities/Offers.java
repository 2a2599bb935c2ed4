/*
 * Maps one row of the offers table to a flat JPA entity: six localized names, six localized
 * catchphrases, a shop category, shop tags and a logo, all plain string columns. It has no
 * relationships, so every field is serialized to JSON and XML and nothing loads lazily. The id
 * comes from a generator bound to seq_offers, and equality and hashing depend on the id alone.
 * Instances are kept in Hibernate's second-level cache with read-write concurrency.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * A shop offer (for example a community's paid trails), with its localized name and catchphrase
 * and the shop category and tags that locate it in the store.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "offers")
@XmlRootElement
@NamedQueries({
    // findAll returns every offer in no defined order; findById binds :id to an Integer.
    @NamedQuery(name = "Offers.findAll", query = "SELECT o FROM Offers o"),
    @NamedQuery(name = "Offers.findById", query = "SELECT o FROM Offers o WHERE o.id = :id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Offers implements Serializable {
    private static final long serialVersionUID = 1L;

    // The generator named in strategy receives seq_offers as its sequence parameter; the id stays
    // null on a new instance until it is generated or set.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "UseIdOrGenerateGenerator")
    @GenericGenerator(name = "UseIdOrGenerateGenerator",
        parameters = { @Parameter(name = "sequence", value = "seq_offers") },
        strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator"
    )
    private Integer id;
    // Each language has its own name column and nothing falls back from one to another, so a
    // language never set stays null rather than copying another.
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
    // The catchphrases cover the same six languages as the names, and each one is set and read on
    // its own.
    @Column(name = "catchphrase_fr")
    private String catchphraseFr;
    @Column(name = "catchphrase_en")
    private String catchphraseEn;
    @Column(name = "catchphrase_nl")
    private String catchphraseNl;
    @Column(name = "catchphrase_de")
    private String catchphraseDe;
    @Column(name = "catchphrase_es")
    private String catchphraseEs;
    @Column(name = "catchphrase_it")
    private String catchphraseIt;
    // The category and tags are stored exactly as given; this class never splits or validates the
    // contents of shopTags.
    @Column(name = "shop_category")
    private String shopCategory;
    @Column(name = "shop_tags")
    private String shopTags;
    // The logo column holds a string that is never resolved or checked here.
    @Column(name = "logo")
    private String logo;

    public Offers() {
    }

    public Offers(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public String getCatchphraseFr() {
        return catchphraseFr;
    }

    public void setCatchphraseFr(String catchphraseFr) {
        this.catchphraseFr = catchphraseFr;
    }

    public String getCatchphraseEn() {
        return catchphraseEn;
    }

    public void setCatchphraseEn(String catchphraseEn) {
        this.catchphraseEn = catchphraseEn;
    }

    public String getCatchphraseNl() {
        return catchphraseNl;
    }

    public void setCatchphraseNl(String catchphraseNl) {
        this.catchphraseNl = catchphraseNl;
    }

    public String getCatchphraseDe() {
        return catchphraseDe;
    }

    public void setCatchphraseDe(String catchphraseDe) {
        this.catchphraseDe = catchphraseDe;
    }

    public String getCatchphraseEs() {
        return catchphraseEs;
    }

    public void setCatchphraseEs(String catchphraseEs) {
        this.catchphraseEs = catchphraseEs;
    }

    public String getCatchphraseIt() {
        return catchphraseIt;
    }

    public void setCatchphraseIt(String catchphraseIt) {
        this.catchphraseIt = catchphraseIt;
    }

    public String getShopCategory() {
        return shopCategory;
    }

    public void setShopCategory(String shopCategory) {
        this.shopCategory = shopCategory;
    }

    public String getShopTags() {
        return shopTags;
    }

    public void setShopTags(String shopTags) {
        this.shopTags = shopTags;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Hashing uses only the id, 0 while it is unset, so renaming an offer never changes its
        // hash.
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Offers)) {
            return false;
        }
        Offers other = (Offers) object;
        // Equal when the ids match or are both null; names, catchphrases and shop fields are
        // ignored.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the id, for example ending in Offers[ id=12 ].
        return "com.fenvelin.sitytrail.trails.entities.Offers[ id=" + id + " ]";
    }
}
