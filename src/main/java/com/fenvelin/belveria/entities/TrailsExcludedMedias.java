/*
 * Maps a trails_excluded_medias row, recording that a media is excluded for a trail, together with
 * the user who excluded it and the date. The row is identified by the embedded
 * TrailsExcludedMediasPK, which owns id_trail and id_media; the trails and medias associations
 * reuse those columns read-only. Hibernate keeps these rows in its second-level cache with
 * read-write concurrency. Equality and hashing follow the key alone, and the named queries select
 * by either key part.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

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
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries
({
@NamedQuery(name = "TrailsExcludedMedias.findAll", query = "SELECT t FROM TrailsExcludedMedias t"),
@NamedQuery(name = "TrailsExcludedMedias.findByIdTrail", query = "SELECT t FROM TrailsExcludedMedias t WHERE t.trailsExcludedMediasPK.idTrail = :idTrail"),
@NamedQuery(name = "TrailsExcludedMedias.findByIdMedia", query = "SELECT t FROM TrailsExcludedMedias t WHERE t.trailsExcludedMediasPK.idMedia = :idMedia")
})
@Table(name = "trails_excluded_medias" )
@XmlRootElement
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class TrailsExcludedMedias implements Serializable
{
    private static final long serialVersionUID = 1L;
    // Joins on the user_id column of STUsers rather than on an id column; FetchMode.SELECT loads
    // the user with its own query instead of a join when the row is read.
    @JoinColumn(name = "excluded_by", referencedColumnName = "user_id")
    @ManyToOne
    @Fetch(value = FetchMode.SELECT)
    private STUsers excludedBy;
    @Column(name = "exclusion_date")
    private Date exclusionDate;
    // Read-only: id_media is written from the key's idMedia, so the key must be set to change
    // which media a row excludes.
    @JoinColumn(name = "id_media", referencedColumnName = "id",  insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Medias medias;
    @JoinColumn(name = "id_trail", referencedColumnName = "id",  insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Trails trails;
    @EmbeddedId
    protected TrailsExcludedMediasPK trailsExcludedMediasPK;

    public TrailsExcludedMedias()
    {
    }

    public TrailsExcludedMedias(TrailsExcludedMediasPK trailsExcludedMediasPK)
    {
        this.trailsExcludedMediasPK = trailsExcludedMediasPK;
    }

    // Example: (7, 90L) yields a key with idTrail 7 and idMedia 90; the exclusion data and the
    // associations stay null.
    public TrailsExcludedMedias(int idTrail, long idMedia)
    {
        this.trailsExcludedMediasPK = new TrailsExcludedMediasPK(idTrail, idMedia);
    }

    // Jackson derives the JSON property trailsExludedMediasPK from this getter's name, which
    // differs from trailsExcludedMediasPK, the name it takes from the public setter.
    public TrailsExcludedMediasPK getTrailsExludedMediasPK()
    {
        return trailsExcludedMediasPK;
    }

    public void setTrailsExcludedMediasPK(TrailsExcludedMediasPK trailsExcludedMediasPK)
    {
        this.trailsExcludedMediasPK = trailsExcludedMediasPK;
    }

    // Accepts the key under the name the getter writes it with.
    @JsonProperty("trailsExludedMediasPK")
    private void setTrailsExludedMediasPK(TrailsExcludedMediasPK trailsExcludedMediasPK)
    {
        // Same assignment as the public setter; being private, it is reached only by Jackson
        // through the annotation.
        this.trailsExcludedMediasPK = trailsExcludedMediasPK;
    }

    public Trails getTrails() {
        return trails;
    }

    public void setTrails(Trails trails) {
        this.trails = trails;
    }

    public Medias getMedias() {
        return medias;
    }

    public void setMedias(Medias medias) {
        this.medias = medias;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash comes from the key only, and is 0 when the key is null.
        hash += (trailsExcludedMediasPK != null ? trailsExcludedMediasPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof TrailsExcludedMedias)) {
            return false;
        }
        TrailsExcludedMedias other = (TrailsExcludedMedias) object;
        // Null keys compare equal to each other; a set key is compared through
        // TrailsExcludedMediasPK.equals on both ids.
        return (this.trailsExcludedMediasPK != null || other.trailsExcludedMediasPK == null) && (this.trailsExcludedMediasPK == null || this.trailsExcludedMediasPK.equals(other.trailsExcludedMediasPK));
    }

	public Date getExclusionDate() {
		return exclusionDate;
	}

	public void setExclusionDate(Date exclusionDate) {
		this.exclusionDate = exclusionDate;
	}

	public STUsers getExcludedBy() {
		return excludedBy;
	}

	public void setExcludedBy(STUsers excludedBy) {
		this.excludedBy = excludedBy;
	}

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.TrailsExcludedMedias[ trailsExcludedMediasPK=" + trailsExcludedMediasPK + " ]";
    }

}
