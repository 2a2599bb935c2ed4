/*
 * JPA entity for folders_excluded_trails, where each row pairs one trail with one folder, keyed by
 * the embedded FoldersExcludedTrailsPK and held in the Hibernate second-level cache with
 * read-write concurrency. Each row also keeps an exclusion date and the user stored in
 * excluded_by. The folder and trail associations reuse the key columns but are read-only, so the
 * stored ids come only from the key. Equality and hashing rest on the key alone.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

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
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@JsonIgnoreProperties(ignoreUnknown=true)
@Entity
@Table(name = "folders_excluded_trails")
@XmlRootElement
@NamedQueries({
    // The queries reach into the embedded key through the paths foldersExcludedTrailsPK.idTrail
    // and foldersExcludedTrailsPK.idFolder.
    @NamedQuery(name = "FoldersExcludedTrails.findAll", query = "SELECT f FROM FoldersExcludedTrails f"),
    @NamedQuery(name = "FoldersExcludedTrails.findByIdTrail", query = "SELECT f FROM FoldersExcludedTrails f WHERE f.foldersExcludedTrailsPK.idTrail = :idTrail"),
    @NamedQuery(name = "FoldersExcludedTrails.findByIdFolder", query = "SELECT f FROM FoldersExcludedTrails f WHERE f.foldersExcludedTrailsPK.idFolder = :idFolder")})
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class FoldersExcludedTrails implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // Holds both key columns; id_folder and id_trail are written from here, not from the
    // associations below.
    @EmbeddedId
    protected FoldersExcludedTrailsPK foldersExcludedTrailsPK;
    
    @Column(name = "exclusion_date")
    private Date exclusionDate;
    
    
    // Because insertable and updatable are false, setFolders or setTrails does not change
    // id_folder or id_trail; to point a row at another folder, replace the key instead. optional
    // false declares that the related row must exist.
    @JoinColumn(name = "id_folder", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Folders folders;
    @JoinColumn(name = "id_trail", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Trails trails;
    
    // May be null, and is loaded with a separate query rather than a join.
    @JoinColumn(name="excluded_by", referencedColumnName="user_id")
    @ManyToOne
    @Fetch(FetchMode.SELECT)
    private STUsers excludedBy;

    public FoldersExcludedTrails() {
    }

    public FoldersExcludedTrails(FoldersExcludedTrailsPK foldersExcludedTrailsPK) {
        this.foldersExcludedTrailsPK = foldersExcludedTrailsPK;
    }

    // The trail id comes first: new FoldersExcludedTrails(5, 9) pairs trail 5 with folder 9.
    public FoldersExcludedTrails(int idTrail, int idFolder) {
        this.foldersExcludedTrailsPK = new FoldersExcludedTrailsPK(idTrail, idFolder);
    }

    public FoldersExcludedTrailsPK getFoldersExcludedTrailsPK() {
        return foldersExcludedTrailsPK;
    }

    public void setFoldersExcludedTrailsPK(FoldersExcludedTrailsPK foldersExcludedTrailsPK) {
        this.foldersExcludedTrailsPK = foldersExcludedTrailsPK;
    }

    public Trails getTrails() {
        return trails;
    }

    public void setTrails(Trails trails) {
        this.trails = trails;
    }

    public Folders getFolders() {
        return folders;
    }

    public void setFolders(Folders folders) {
        this.folders = folders;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash comes from the key only and is 0 when the key is null.
        hash += (foldersExcludedTrailsPK != null ? foldersExcludedTrailsPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof FoldersExcludedTrails)) {
            return false;
        }
        FoldersExcludedTrails other = (FoldersExcludedTrails) object;
        // Rows are equal when their keys are equal, or when both keys are null.
        if ((this.foldersExcludedTrailsPK == null && other.foldersExcludedTrailsPK != null) || (this.foldersExcludedTrailsPK != null && !this.foldersExcludedTrailsPK.equals(other.foldersExcludedTrailsPK))) {
            return false;
        }
        return true;
    }

    // No constructor sets this, so it stays null until setExclusionDate is called.
    public Date getExclusionDate() {
        return exclusionDate;
    }

    public void setExclusionDate(Date exclusionDate) {
        this.exclusionDate = exclusionDate;
    }

    public STUsers getExcludedBy() {
        return excludedBy;
    }

    public void setExcludedBy(STUsers excludedBy) {
        this.excludedBy = excludedBy;
    }

    @Override
    public String toString() {
        // Prints a fixed label followed by the key's own toString, for example ending in "[
        // idTrail=5, idFolder=9 ] ]".
        return "com.fenvelin.sitytrail.trails.entities.FoldersExcludedTrails[ foldersExcludedTrailsPK=" + foldersExcludedTrailsPK + " ]";
    }
    
}
