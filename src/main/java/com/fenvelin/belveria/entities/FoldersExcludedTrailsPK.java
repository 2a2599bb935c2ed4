/*
 * Composite key embedded in FoldersExcludedTrails, holding the trail and folder ids as primitive
 * ints in id_trail and id_folder. JPA requires such a key class to be Serializable and to define
 * value equality, which here compares both ids and hashes by their sum. Since the ids are
 * primitives, an unset key holds 0 rather than null.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@JsonIgnoreProperties(ignoreUnknown=true)
@Embeddable
public class FoldersExcludedTrailsPK implements Serializable {
    @Basic(optional = false)
    @Column(name = "id_trail")
    private int idTrail;
    @Basic(optional = false)
    @Column(name = "id_folder")
    private int idFolder;

    public FoldersExcludedTrailsPK() {
    }

    /**
     * The trail id comes first, then the folder id.
     */
    public FoldersExcludedTrailsPK(int idTrail, int idFolder) {
        this.idTrail = idTrail;
        this.idFolder = idFolder;
    }

    public int getIdTrail() {
        return idTrail;
    }

    public void setIdTrail(int idTrail) {
        this.idTrail = idTrail;
    }

    public int getIdFolder() {
        return idFolder;
    }

    public void setIdFolder(int idFolder) {
        this.idFolder = idFolder;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Adding the ids makes swapped pairs collide: (3, 5) and (5, 3) both hash to 8, and equals
        // still tells them apart.
        hash += (int) idTrail;
        hash += (int) idFolder;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof FoldersExcludedTrailsPK)) {
            return false;
        }
        FoldersExcludedTrailsPK other = (FoldersExcludedTrailsPK) object;
        if (this.idTrail != other.idTrail) {
            return false;
        }
        if (this.idFolder != other.idFolder) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.FoldersExcludedTrailsPK[ idTrail=" + idTrail + ", idFolder=" + idFolder + " ]";
    }
    
}
