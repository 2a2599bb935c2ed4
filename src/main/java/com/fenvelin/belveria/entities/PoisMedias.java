/*
 * Join entity attaching a Medias to a Pois, keyed by the composite PoisMediasPK of POI id and
 * media id. Each row also carries a display position (orderMedia) and a hidden flag. As with the
 * contributed-media link, both relations are read-only, and the foreign key columns are written
 * only from the embedded key. pois is left out of JSON, so a serialized row shows its media but
 * not its owner. Equality goes through the key alone.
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

/**
 * Entity of table pois_medias
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries({
    @NamedQuery(name = "PoisMedias.findAll", query = "SELECT p FROM PoisMedias p"),
    @NamedQuery(name = "PoisMedias.findByIdPoi", query = "SELECT p FROM PoisMedias p WHERE p.poisMediasPK.idPoi = :idPoi"),
    @NamedQuery(name = "PoisMedias.findByIdMedia", query = "SELECT p FROM PoisMedias p WHERE p.poisMediasPK.idMedia = :idMedia"),
    @NamedQuery(name = "PoisMedias.findByOrderMedia", query = "SELECT p FROM PoisMedias p WHERE p.orderMedia = :orderMedia"),
    @NamedQuery(name = "PoisMedias.findByHidden", query = "SELECT p FROM PoisMedias p WHERE p.hidden = :hidden")})
@Table(name = "pois_medias")
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PoisMedias implements Serializable {
    private static final long serialVersionUID = 1L;
    // Nullable Integer rather than a boolean, and findByHidden matches the exact stored value.
    @Column(name = "hidden")
    private Integer hidden;
    // Read-only mapping: id_media is persisted from poisMediasPK, so setMedias alone does not
    // change the stored link.
    @JoinColumn(name = "id_media", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Medias medias;
    // Nullable position. findByOrderMedia matches one exact value, and findAll applies no ORDER
    // BY, so callers must sort the rows themselves.
    @Column(name = "order_media")
    private Integer orderMedia;
    // Also read-only, with id_poi coming from the key. Jackson skips this field when reading and
    // when writing JSON.
    @JsonIgnore
    @JoinColumn(name = "id_poi", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Pois pois;
    // Embedded composite key whose two ids also feed the id_poi and id_media join columns above.
    @EmbeddedId
    protected PoisMediasPK poisMediasPK;

    public PoisMedias() {
    }

    public PoisMedias(PoisMediasPK poisMediasPK) {
        this.poisMediasPK = poisMediasPK;
    }

    // Builds the key from raw ids, so a row can be created without loading either entity; for
    // example (7, 120L) gives idPoi=7, idMedia=120.
    public PoisMedias(int idPoi, long idMedia) {
        this.poisMediasPK = new PoisMediasPK(idPoi, idMedia);
    }

    public PoisMediasPK getPoisMediasPK() {
        return poisMediasPK;
    }

    public void setPoisMediasPK(PoisMediasPK poisMediasPK) {
        this.poisMediasPK = poisMediasPK;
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
        // Delegates to the key's hash, or 0 when the key is null.
        int hash = 0;
        hash += (poisMediasPK != null ? poisMediasPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof PoisMedias)) {
            return false;
        }
        PoisMedias other = (PoisMedias) object;
        // Rows match when both keys are null or equal; orderMedia, hidden and the relations are
        // ignored.
        if ((this.poisMediasPK == null && other.poisMediasPK != null) 
                || (this.poisMediasPK != null && !this.poisMediasPK.equals(other.poisMediasPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.PoisMedias[ poisMediasPK=" + poisMediasPK + " ]";
    }
    
}
