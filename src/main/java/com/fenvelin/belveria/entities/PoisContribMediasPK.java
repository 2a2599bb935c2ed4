/*
 * Composite primary key embedded in PoisContribMedias, made of a POI id (int) and a media id
 * (long), both mapped as non-optional columns. Because the fields are primitives, an unset key
 * reads as (0, 0) rather than null. equals compares both ids, and hashCode adds them together.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Embeddable primary key of table pois_contrib_medias
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Embeddable
public class PoisContribMediasPK implements Serializable {
    @Basic(optional = false)
    @Column(name = "id_poi")
    private int idPoi;
    @Basic(optional = false)
    @Column(name = "id_media")
    private long idMedia;

    public PoisContribMediasPK() {
    }

    public PoisContribMediasPK(int idPoi, long idMedia) {
        this.idPoi = idPoi;
        this.idMedia = idMedia;
    }

    public int getIdPoi() {
        return idPoi;
    }

    public void setIdPoi(int idPoi) {
        this.idPoi = idPoi;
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
        // The hash adds the two ids, and the long id is cast to int, which keeps only its low 32
        // bits. For example, (5, 10) hashes to 15, the same as (10, 5), while equals still tells
        // them apart.
        hash += (int) idPoi;
        hash += (int) idMedia;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof PoisContribMediasPK)) {
            return false;
        }
        PoisContribMediasPK other = (PoisContribMediasPK) object;
        // Primitive comparison: keys are equal only when idPoi and idMedia both match.
        if (this.idPoi != other.idPoi) {
            return false;
        }
        if (this.idMedia != other.idMedia) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.PoisContribMediasPK[ idPoi=" + idPoi + ", idMedia=" + idMedia + " ]";
    }
    
}
