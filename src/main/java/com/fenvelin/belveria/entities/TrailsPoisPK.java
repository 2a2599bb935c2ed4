/*
 * Composite primary key for trails_pois, embedded in TrailsPois. It pairs a trail id with a POI
 * id, both required int columns that read as 0 when unset.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@JsonIgnoreProperties(ignoreUnknown = true)
@Embeddable
public class TrailsPoisPK implements Serializable {
    @Basic(optional = false)
    @Column(name = "id_trail")
    private int idTrail;
    @Basic(optional = false)
    @Column(name = "id_poi")
    private int idPoi;

    public TrailsPoisPK() {
    }

    public TrailsPoisPK(int idTrail, int idPoi) {
        this.idTrail = idTrail;
        this.idPoi = idPoi;
    }

    public int getIdTrail() {
        return idTrail;
    }

    public void setIdTrail(int idTrail) {
        this.idTrail = idTrail;
    }

    public int getIdPoi() {
        return idPoi;
    }

    public void setIdPoi(int idPoi) {
        this.idPoi = idPoi;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the plain sum of the two ids. For example, (4, 7) gives 11, and so does (7,
        // 4). A sum beyond Integer.MAX_VALUE wraps around to a negative value.
        hash += (int) idTrail;
        hash += (int) idPoi;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof TrailsPoisPK)) {
            return false;
        }
        TrailsPoisPK other = (TrailsPoisPK) object;
        // Each id is compared separately, so swapped ids are not equal even though their hashes
        // match.
        if (this.idTrail != other.idTrail) {
            return false;
        }
        if (this.idPoi != other.idPoi) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.TrailsPoisPK[ idTrail=" + idTrail + ", idPoi=" + idPoi + " ]";
    }
    
}
