/*
 * Maps one row of the trails_medias table, which links a trail to a media item and stores the
 * media's display order and a hidden value for that trail. The embedded TrailsMediasPK holds the
 * two ids and is the only writable source of the id_trail and id_media columns. The trails and
 * medias associations read the same columns but can never insert or update them. Equality and
 * hashing both go through the key, so two instances match exactly when their trail and media ids
 * match.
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
@NamedQueries({
    // The queries reach the ids through the embedded key path (t.trailsMediasPK.idTrail), not
    // through the trails or medias associations.
    @NamedQuery(name = "TrailsMedias.findAll", query = "SELECT t FROM TrailsMedias t"),
    @NamedQuery(name = "TrailsMedias.findByIdTrail", query = "SELECT t FROM TrailsMedias t WHERE t.trailsMediasPK.idTrail = :idTrail"),
    @NamedQuery(name = "TrailsMedias.findByIdMedia", query = "SELECT t FROM TrailsMedias t WHERE t.trailsMediasPK.idMedia = :idMedia"),
    @NamedQuery(name = "TrailsMedias.findByOrderMedia", query = "SELECT t FROM TrailsMedias t WHERE t.orderMedia = :orderMedia"),
    @NamedQuery(name = "TrailsMedias.findByHidden", query = "SELECT t FROM TrailsMedias t WHERE t.hidden = :hidden")})
@Table(name="trails_medias")
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TrailsMedias implements Serializable {
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected TrailsMediasPK trailsMediasPK;
    @Column(name = "order_media")
    private Integer orderMedia;
    @Column(name = "hidden")
    private Integer hidden;
    // Keeps the owning trail out of JSON output, while the linked media below is still serialized
    // with each row.
    @JsonIgnore
    @JoinColumn(name = "id_trail", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Trails trails;
    // Read-only mirror of the id_media key column; to point the row at another media, change the
    // key, since setting this field alone writes nothing.
    @JoinColumn(name = "id_media", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Medias medias;

    public TrailsMedias() {
    }

    public TrailsMedias(TrailsMediasPK trailsMediasPK) {
        this.trailsMediasPK = trailsMediasPK;
    }

    // The trail id is an int and the media id a long, matching the two key columns.
    public TrailsMedias(int idTrail, long idMedia) {
        this.trailsMediasPK = new TrailsMediasPK(idTrail, idMedia);
    }

    public TrailsMediasPK getTrailsMediasPK() {
        return trailsMediasPK;
    }

    public void setTrailsMediasPK(TrailsMediasPK trailsMediasPK) {
        this.trailsMediasPK = trailsMediasPK;
    }

    public Integer getOrderMedia() {
        return orderMedia;
    }

    public void setOrderMedia(Integer orderMedia) {
        this.orderMedia = orderMedia;
    }

    public Integer getHidden() {
        return hidden;
    }

    public void setHidden(Integer hidden) {
        this.hidden = hidden;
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
        // The hash is the key's hash, or 0 when no key is set yet.
        hash += (trailsMediasPK != null ? trailsMediasPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof TrailsMedias)) {
            return false;
        }
        TrailsMedias other = (TrailsMedias) object;
        // A null key equals only another null key; when this key is set, the comparison goes to
        // TrailsMediasPK.equals, which returns false for a null argument.
        if ((this.trailsMediasPK == null && other.trailsMediasPK != null) || (this.trailsMediasPK != null && !this.trailsMediasPK.equals(other.trailsMediasPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.TrailsMedias[ trailsMediasPK=" + trailsMediasPK + " ]";
    }
    
}
