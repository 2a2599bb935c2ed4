/*
 * Persistence entity linking one trail to one category, keyed by the embedded TrailsCategoriesPK,
 * with per-link duration, difficulty and modified values. The trails and categories relations map
 * the same id columns as the key but are read-only. The stored ids therefore come from
 * trailsCategoriesPK, while the relations only load the related rows. Rows are kept in Hibernate's
 * second-level cache with read-write concurrency, and equality and hashing go through the key.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "trails_categories")
@NamedQueries({
    // findByIdTrail and findByIdCategory each filter on one half of the embedded key, returning
    // all categories of a trail or all trails in a category.
    @NamedQuery(name = "TrailsCategories.findAll", query = "SELECT t FROM TrailsCategories t"),
    @NamedQuery(name = "TrailsCategories.findByIdTrail", query = "SELECT t FROM TrailsCategories t WHERE t.trailsCategoriesPK.idTrail = :idTrail"),
    @NamedQuery(name = "TrailsCategories.findByIdCategory", query = "SELECT t FROM TrailsCategories t WHERE t.trailsCategoriesPK.idCategory = :idCategory"),
    @NamedQuery(name = "TrailsCategories.findByDuration", query = "SELECT t FROM TrailsCategories t WHERE t.duration = :duration"),
    @NamedQuery(name = "TrailsCategories.findByDifficulty", query = "SELECT t FROM TrailsCategories t WHERE t.difficulty = :difficulty")})
@XmlRootElement
public class TrailsCategories implements Serializable {

    private static final long serialVersionUID = 1L;
    // Because insertable and updatable are false, id_category is written only through
    // trailsCategoriesPK. Calling setCategories alone does not change the stored category.
    @JoinColumn(name = "id_category", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Categories categories;
    @Column(name = "difficulty")
    private Integer difficulty;
    @Column(name = "duration")
    private Integer duration;
    @Column(name = "modified")
    private Integer modified;
    // Uses the same read-only mapping for id_trail, and the trail is left out of JSON. optional =
    // false declares that the referenced trail always exists.
    @JsonIgnore
    @JoinColumn(name = "id_trail", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Trails trails;
    @EmbeddedId
    protected TrailsCategoriesPK trailsCategoriesPK;

    public TrailsCategories() {
    }

    public TrailsCategories(TrailsCategoriesPK trailsCategoriesPK) {
        this.trailsCategoriesPK = trailsCategoriesPK;
    }

    // Builds the key from the two ids. The trails and categories fields stay null until they are
    // loaded or set.
    public TrailsCategories(int idTrail, int idCategory) {
        this.trailsCategoriesPK = new TrailsCategoriesPK(idTrail, idCategory);
    }

    public TrailsCategoriesPK getTrailsCategoriesPK() {
        return trailsCategoriesPK;
    }

    public void setTrailsCategoriesPK(TrailsCategoriesPK trailsCategoriesPK) {
        this.trailsCategoriesPK = trailsCategoriesPK;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Integer difficulty) {
        this.difficulty = difficulty;
    }

    public Trails getTrails() {
        return trails;
    }

    public void setTrails(Trails trails) {
        this.trails = trails;
    }

    public Categories getCategories() {
        return categories;
    }

    public void setCategories(Categories categories) {
        this.categories = categories;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Hash and equals delegate to the key, so two links with equal trail and category ids are
        // equal whatever their other fields. A null key hashes to 0 and equals only another null
        // key.
        hash += (trailsCategoriesPK != null ? trailsCategoriesPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof TrailsCategories)) {
            return false;
        }
        TrailsCategories other = (TrailsCategories) object;
        if ((this.trailsCategoriesPK == null && other.trailsCategoriesPK != null) || (this.trailsCategoriesPK != null && !this.trailsCategoriesPK.equals(other.trailsCategoriesPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.TrailsCategories[ trailsCategoriesPK=" + trailsCategoriesPK + " ]";
    }

    public Integer getModified() {
        return modified;
    }

    public void setModified(Integer modified) {
        this.modified = modified;
    }
}
