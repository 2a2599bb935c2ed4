/*
 * Maps one row of the criteria table to a JPA entity that Jackson and JAXB can also serialize,
 * holding an alias, a type string, six localized names, a visibility flag and a weight. The id
 * comes from a Hibernate generator bound to the seq_criteria sequence, and equality and hashing
 * rest on that id alone. Categories reach criteria through their own criteriaCollection, which
 * owns the many-to-many link, so the join table is written from that side only. Instances sit in
 * Hibernate's second-level cache with read-write concurrency.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * A criterion (text, date, boolean, int, list, multiple_date, multiple_text) that trails, POIs, users,
 * events and communities carry values of. A weight of 10000 or more marks it as important; public1
 * set to 0 hides it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "criteria")
@XmlRootElement
@NamedQueries({
    // Both queries return whole entities; findById needs :id bound to an Integer before it runs.
    @NamedQuery(name = "Criteria.findAll", query = "SELECT x FROM Criteria x"),
    @NamedQuery(name = "Criteria.findById", query = "SELECT x FROM Criteria x WHERE x.id = :id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Criteria implements Serializable {
    private static final long serialVersionUID = 1L;
    // The generator named in the strategy attribute receives seq_criteria as its sequence
    // parameter, and optional = false marks the column as non-nullable in the mapping.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "UseIdOrGenerateGenerator")
    @GenericGenerator(name = "UseIdOrGenerateGenerator",
        parameters = { @Parameter(name = "sequence", value = "seq_criteria") },
        strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator"
    )
    private Integer id;
    @Column(name = "alias")
    private String alias;
    @Column(name = "type")
    private String type;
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
    // Maps the public column; the accessors pass any value through, null included, with no check.
    @Column(name = "public")
    private Integer public1;
    @Column(name = "weight")
    private Integer weight;
    // Inverse side of the link: adding a Categories here without adding this criterion to that
    // category's criteriaCollection writes nothing to the join table. It loads lazily on first
    // access, so reading it after the persistence session closes can fail, and Jackson skips it so
    // serializing a criterion never triggers that load.
    @ManyToMany(mappedBy = "criteriaCollection", fetch = FetchType.LAZY)
    @JsonIgnore
    private Collection<Categories> categoriesCollection;

    public Criteria() {
    }

    public Criteria(Integer id) {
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public Integer getPublic1() {
        return public1;
    }

    public void setPublic1(Integer public1) {
        this.public1 = public1;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    // @XmlTransient keeps the lazy collection out of JAXB output, matching the @JsonIgnore on the
    // field.
    @XmlTransient
    public Collection<Categories> getCategoriesCollection() {
        return categoriesCollection;
    }

    public void setCategoriesCollection(Collection<Categories> categoriesCollection) {
        this.categoriesCollection = categoriesCollection;
    }

    // Gives every language the same name, for criteria made on the device.
    public void setNameAll(String name) {
        // All six fields are overwritten at once, so any earlier translation is lost, and passing
        // null clears every name.
        this.nameFr = name;
        this.nameEn = name;
        this.nameNl = name;
        this.nameDe = name;
        this.nameEs = name;
        this.nameIt = name;
    }

    @Override
    public int hashCode() {
        // Only the id is hashed, giving 0 for a criterion without an id, so the hash agrees with
        // equals; the hash changes once an id is assigned.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Criteria)) {
            return false;
        }
        Criteria other = (Criteria) object;
        // Two criteria match when their ids are equal or both null; no other field is compared, so
        // changing the name or weight never affects equality.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the id after the fixed prefix, for example ending in Criteria[ id=7 ]; a
        // null id prints as id=null.
        return "com.fenvelin.sitytrail.trails.entities.Criteria[ id=" + id + " ]";
    }
}
