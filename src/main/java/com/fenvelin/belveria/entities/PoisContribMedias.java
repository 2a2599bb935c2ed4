/*
 * Join entity linking one Pois to one Medias with a status string, identified by the composite
 * PoisContribMediasPK. Both relations are mapped read-only, so the foreign key columns are written
 * only from the embedded key. Code that creates a row must therefore fill the key and not just the
 * relations. The entity sits in the Hibernate second-level cache with a READ_WRITE strategy.
 * Equality and hashing go through the key alone.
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Entity of table pois_contrib_medias
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries({
    @NamedQuery(name = "PoisContribMedias.findAll", query = "SELECT p FROM PoisContribMedias p"),
    @NamedQuery(name = "PoisContribMedias.findByIdPoi", query = "SELECT p FROM PoisContribMedias p WHERE p.poisContribMediasPK.idPoi = :idPoi"),
    @NamedQuery(name = "PoisContribMedias.findByIdMedia", query = "SELECT p FROM PoisContribMedias p WHERE p.poisContribMediasPK.idMedia = :idMedia"),
    @NamedQuery(name = "PoisContribMedias.findByStatus", query = "SELECT p FROM PoisContribMedias p WHERE p.status = :status")})
@Table(name = "pois_contrib_medias")
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PoisContribMedias implements Serializable {
    private static final long serialVersionUID = 1L;
    // insertable and updatable are false, so id_media is persisted from
    // poisContribMediasPK.idMedia. Calling setMedias alone never changes the stored column, and
    // the key and this relation must be kept in step by hand.
    @JoinColumn(name = "id_media", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Medias medias;
    // Read-only in the same way: the id_poi column comes from poisContribMediasPK.idPoi, not from
    // this field.
    @JoinColumn(name = "id_poi", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Pois pois;
    // The status is free text, and findByStatus matches it exactly.
    @Column(name = "status")
    private String status;
    // Embedded composite key whose two columns are also the join columns of medias and pois above.
    @EmbeddedId
    protected PoisContribMediasPK poisContribMediasPK;

    public PoisContribMedias() {
    }

    public PoisContribMedias(PoisContribMediasPK poisContribMediasPK) {
        this.poisContribMediasPK = poisContribMediasPK;
    }

    // Builds the key directly from raw ids, so no Pois or Medias needs to be loaded; for example
    // (12, 3400L) gives key idPoi=12, idMedia=3400.
    public PoisContribMedias(int idPoi, long idMedia) {
        this.poisContribMediasPK = new PoisContribMediasPK(idPoi, idMedia);
    }

    public PoisContribMediasPK getPoisContribMediasPK() {
        return poisContribMediasPK;
    }

    public void setPoisContribMediasPK(PoisContribMediasPK poisContribMediasPK) {
        this.poisContribMediasPK = poisContribMediasPK;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Pois getPois() {
        return pois;
    }

    public void setPois(Pois pois) {
        this.pois = pois;
    }

    public Medias getMedias() {
        return medias;
    }

    public void setMedias(Medias medias) {
        this.medias = medias;
    }

    @Override
    public int hashCode() {
        // Delegates to the key's hash, which is the sum of both ids, and yields 0 when the key is
        // null.
        int hash = 0;
        hash += (poisContribMediasPK != null ? poisContribMediasPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof PoisContribMedias)) {
            return false;
        }
        PoisContribMedias other = (PoisContribMedias) object;
        // Rows are equal when both keys are null or the keys match on both ids; status and
        // relations are ignored.
        if ((this.poisContribMediasPK == null && other.poisContribMediasPK != null) 
                || (this.poisContribMediasPK != null && !this.poisContribMediasPK.equals(other.poisContribMediasPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.PoisContribMedias[ poisContribMediasPK=" + poisContribMediasPK + " ]";
    }
    
}
