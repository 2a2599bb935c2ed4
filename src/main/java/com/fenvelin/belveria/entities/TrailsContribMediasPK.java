/*
 * Composite key embedded in TrailsContribMedias, holding the trail id and media id columns that
 * together identify one contribution row; equals requires both fields to match and hashCode adds
 * them.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Clé primaire de l'entité représentant les medias contributions 
 * exemple {@link TrailsContribMedias}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Embeddable
public class TrailsContribMediasPK implements Serializable
{
    @Basic(optional = false)
    @Column(name = "id_trail")
    private int idTrail;

    @Basic(optional = false)
    @Column(name = "id_media")
    private long idMedia;

    /**
     * No-argument constructor that JPA uses to instantiate the embeddable; both ids then start at
     * 0.
     */
    public TrailsContribMediasPK()
    {
    }

    public TrailsContribMediasPK(int idTrail, long idMedia)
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

    public void setIdMedia(long idMedia) {
        this.idMedia = idMedia;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the plain sum of idTrail and the low 32 bits of idMedia: (3, 5L) and (5, 3L)
        // both give 8, so distinct keys can share a bucket while equals still tells them apart.
        hash += idTrail;
        hash += (int) idMedia;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof TrailsContribMediasPK)) {
            return false;
        }
        TrailsContribMediasPK other = (TrailsContribMediasPK) object;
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
        return "com.fenvelin.sitytrail.trails.entities.TrailsContribMediasPK[ idTrail=" + idTrail + ", idMedia=" + idMedia + " ]";
    }

}
