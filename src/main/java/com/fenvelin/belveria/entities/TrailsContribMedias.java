/*
 * Maps one row of the trails_contrib_medias table, which links a trail to a media through a
 * composite key of trail id and media id and carries a status string. The key lives in the
 * embedded TrailsContribMediasPK, which owns the id_trail and id_media columns; the trails and
 * medias associations reuse those columns read-only, so a row is linked by setting the key.
 * Equality and hashing delegate to that key, and the named queries select by either key part or by
 * status.
 */
package com.fenvelin.belveria.entities;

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

/**
 * Entité représentant un média contribution 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries
({
	@NamedQuery(name = "TrailsContribMedias.findAll", query = "SELECT t FROM TrailsContribMedias t"),
	@NamedQuery(name = "TrailsContribMedias.findByIdTrail", query = "SELECT t FROM TrailsContribMedias t WHERE t.trailsContribMediasPK.idTrail = :idTrail"),
	@NamedQuery(name = "TrailsContribMedias.findByIdMedia", query = "SELECT t FROM TrailsContribMedias t WHERE t.trailsContribMediasPK.idMedia = :idMedia"),
	@NamedQuery(name = "TrailsContribMedias.findByStatus", query = "SELECT t FROM TrailsContribMedias t WHERE t.status = :status")
})
@Table(name = "trails_contrib_medias"  )
@XmlRootElement
public class TrailsContribMedias implements Serializable
{
    private static final long serialVersionUID = 1L;
    // Read-only mapping: with insertable and updatable false, JPA never writes id_media from this
    // field, so changing medias alone does not change the stored link; the key's idMedia does.
    @JoinColumn(name = "id_media", referencedColumnName = "id",  insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Medias medias;
    @Column(name = "status")
    private String status;
    // Same read-only rule as medias: id_trail is written only from trailsContribMediasPK.idTrail,
    // and optional = false declares the trail as required.
    @JoinColumn(name = "id_trail", referencedColumnName = "id",  insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Trails trails;
    @EmbeddedId
    protected TrailsContribMediasPK trailsContribMediasPK;

    public TrailsContribMedias()
    {
    }

    public TrailsContribMedias(TrailsContribMediasPK trailsContribMediasPK)
    {
        this.trailsContribMediasPK = trailsContribMediasPK;
    }

    // Builds the key from raw ids; for example (12, 400L) gives idTrail 12 and idMedia 400, and
    // two entities built from the same pair are equal.
    public TrailsContribMedias(int idTrail, long idMedia)
    {
        this.trailsContribMediasPK = new TrailsContribMediasPK(idTrail, idMedia);
    }

    public TrailsContribMediasPK getTrailsContribMediasPK()
    {
        return trailsContribMediasPK;
    }

    public void setTrailsContribMediasPK(TrailsContribMediasPK trailsContribMediasPK) {
        this.trailsContribMediasPK = trailsContribMediasPK;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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
        // The hash comes only from the key, matching equals; an entity with no key hashes to 0.
        hash += (trailsContribMediasPK != null ? trailsContribMediasPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof TrailsContribMedias)) {
            return false;
        }
        TrailsContribMedias other = (TrailsContribMedias) object;
        // Two entities with null keys compare equal, and a null key never equals a set one;
        // otherwise the result is the key's own comparison of both ids.
        return (this.trailsContribMediasPK != null || other.trailsContribMediasPK == null) && (this.trailsContribMediasPK == null || this.trailsContribMediasPK.equals(other.trailsContribMediasPK));
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.TrailsContribMedias[ trailsContribMediasPK=" + trailsContribMediasPK + " ]";
    }

}
