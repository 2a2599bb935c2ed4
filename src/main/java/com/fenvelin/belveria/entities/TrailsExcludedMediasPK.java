/*
 * Composite key for TrailsExcludedMedias, holding the trail and media id columns; equals requires
 * both ids to match and hashCode sums them.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Clé primaire de l'entité représentant les medias non visibles pour certains trails 
 * {@link TrailsExcludedMedias}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Embeddable
public class TrailsExcludedMediasPK implements Serializable
{
    @Basic(optional = false)
    @Column(name = "id_trail")
    private int idTrail;
    @Basic(optional = false)
    @Column(name = "id_media")
    private long idMedia;

    public TrailsExcludedMediasPK()
    {
    }

    public TrailsExcludedMediasPK(int idTrail, long idMedia)
    {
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

    /**
     * Takes an int and widens it into the long field, so this setter cannot set an idMedia above
     * Integer.MAX_VALUE, while the constructor accepts the full long range.
     */
    public void setIdMedia(int idMedia) {
        this.idMedia = idMedia;
    }

    @Override
    public int hashCode() {
        // idTrail is widened to long, the sum is taken in 64 bits and then cut to its low 32 bits:
        // (2, 7L) gives 9, and (9, 0L) also gives 9, which equals then tells apart.
        int hash = (int) (idTrail + idMedia);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof TrailsExcludedMediasPK)) {
            return false;
        }
        TrailsExcludedMediasPK other = (TrailsExcludedMediasPK) object;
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
        return "com.fenvelin.sitytrail.trails.entities.TrailsExcludedMediasPK[ idTrail=" + idTrail + ", idMedia=" + idMedia + " ]";
    }

}
