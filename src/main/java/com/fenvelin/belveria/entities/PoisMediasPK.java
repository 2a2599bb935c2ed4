/*
 * Composite key embedded by an entity, pairing a poi id with a media id. Equality and hashing use
 * both numbers, so the pair can serve as a map key and as a persistence identity.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@JsonIgnoreProperties(ignoreUnknown = true)
@Embeddable
public class PoisMediasPK implements Serializable {
    /**
     * Both columns are required. The int and long fields stay 0 when the key is built with the
     * no-arg constructor.
     */
    @Basic(optional = false)
    @Column(name = "id_poi")
    private int idPoi;
    @Basic(optional = false)
    @Column(name = "id_media")
    private long idMedia;

    public PoisMediasPK() {
    }

    public PoisMediasPK(int idPoi, long idMedia) {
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
        // Sums the two ids, keeping only the low 32 bits of idMedia. For example, (3, 5) and (5,
        // 3) both hash to 8, and equals then tells them apart field by field.
        int hash = 0;
        hash += (int) idPoi;
        hash += (int) idMedia;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof PoisMediasPK)) {
            return false;
        }
        PoisMediasPK other = (PoisMediasPK) object;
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
        return "com.fenvelin.sitytrail.trails.entities.PoisMediasPK[ idPoi=" + idPoi + ", idMedia=" + idMedia + " ]";
    }

}
