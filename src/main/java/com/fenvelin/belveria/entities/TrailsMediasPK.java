/*
 * Composite primary key for trails_medias, embedded in TrailsMedias. It is made of a trail id and
 * a media id. Both are primitives, so an unset id reads as 0 rather than null.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@JsonIgnoreProperties(ignoreUnknown = true)
@Embeddable
public class TrailsMediasPK implements Serializable {
    @Basic(optional = false)
    @Column(name = "id_trail")
    private int idTrail;
    @Basic(optional = false)
    @Column(name = "id_media")
    private long idMedia;

    public TrailsMediasPK() {
    }

    public TrailsMediasPK(int idTrail, long idMedia) {
        this.idTrail = idTrail;
        this.idMedia = idMedia;
    }

    public int getIdTrail() {
        return idTrail;
    }

    public void setIdTrail(int idTrail) {
        this.idTrail = idTrail;
    }

    public long getIdMedia() {
        return idMedia;
    }

    public void setIdMedia(long idMedia) {
        this.idMedia = idMedia;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (int) idTrail;
        // The cast keeps only the low 32 bits of the long media id. For example, ids (3, 5) give 3
        // + 5 = 8, and (5, 3) gives 8 too; equals still tells them apart.
        hash += (int) idMedia;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof TrailsMediasPK)) {
            return false;
        }
        TrailsMediasPK other = (TrailsMediasPK) object;
        // Both ids must match exactly, and the media id is compared as a full long.
        if (this.idTrail != other.idTrail) {
            return false;
        }
        if (this.idMedia != other.idMedia) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.TrailsMediasPK[ idTrail=" + idTrail + ", idMedia=" + idMedia + " ]";
    }
    
}
