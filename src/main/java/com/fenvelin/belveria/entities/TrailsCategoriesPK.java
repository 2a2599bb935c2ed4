/*
 * Composite key embedded by TrailsCategories, pairing a trail id with a category id. equals and
 * hashCode use both ids, so the pair identifies one link row.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@JsonIgnoreProperties(ignoreUnknown = true)
@Embeddable
public class TrailsCategoriesPK implements Serializable {
    /**
     * The ids are primitive ints, so a key from the no-arg constructor holds 0 and 0 until they
     * are set.
     */
    @Basic(optional = false)
    @Column(name = "id_trail")
    private int idTrail;
    @Basic(optional = false)
    @Column(name = "id_category")
    private int idCategory;

    public TrailsCategoriesPK() {
    }

    public TrailsCategoriesPK(int idTrail, int idCategory) {
        this.idTrail = idTrail;
        this.idCategory = idCategory;
    }

    public int getIdTrail() {
        return idTrail;
    }

    public void setIdTrail(int idTrail) {
        this.idTrail = idTrail;
    }

    public int getIdCategory() {
        return idCategory;
    }

    public void setIdCategory(int idCategory) {
        this.idCategory = idCategory;
    }

    @Override
    public int hashCode() {
        // Plain sum of the ids: trail 10 with category 2 gives 12, the same as trail 2 with
        // category 10. equals keeps these apart by comparing each field.
        int hash = 0;
        hash += (int) idTrail;
        hash += (int) idCategory;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof TrailsCategoriesPK)) {
            return false;
        }
        TrailsCategoriesPK other = (TrailsCategoriesPK) object;
        // Both ids must match one for one. A null or foreign object has already returned false at
        // the instanceof check.
        if (this.idTrail != other.idTrail) {
            return false;
        }
        if (this.idCategory != other.idCategory) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.TrailsCategoriesPK[ idTrail=" + idTrail + ", idCategory=" + idCategory + " ]";
    }

}
