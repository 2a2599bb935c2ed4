/*
 * Maps the maps_maptypes table with only its key and its many-to-one link to a MapsMaptypesgroups
 * row; Maptypes maps the same table with all its columns. Identity, hashing and toString rest on
 * maptypeId alone, and the group link is left out of JSON.
 */
package com.fenvelin.maps.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A map type of a map types group (maps_maptypes), listed in GLVMapsMaptypesList.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "maps_maptypes")
@XmlRootElement
@NamedQueries({
    // Named query names must be unique within the persistence unit, hence the entity-name prefix;
    // JPQL names the entity, not the table.
    @NamedQuery(name = "MapsMaptypes.findAll", query = "SELECT x FROM MapsMaptypes x"),
    @NamedQuery(name = "MapsMaptypes.findByMaptypeId", query = "SELECT x FROM MapsMaptypes x WHERE x.maptypeId = :maptypeId")})
public class MapsMaptypes implements Serializable {
    private static final long serialVersionUID = 1L;
    @Basic(optional = false)
    @Column(name = "maptype_id")
    @Id
    private String maptypeId;
    // A ManyToOne is fetched eagerly by JPA default; @JsonIgnore keeps serialization from going
    // into the group.
    @JoinColumn(name = "maptypegroup_id", referencedColumnName = "maptypegroup_id")
    @ManyToOne
    @JsonIgnore
    private MapsMaptypesgroups maptypegroupId;

    public MapsMaptypes() {
    }

    // Only the key is set; the group stays null.
    public MapsMaptypes(String maptypeId) {
        this.maptypeId = maptypeId;
    }

    public String getMaptypeId() {
        return maptypeId;
    }

    public void setMaptypeId(String maptypeId) {
        this.maptypeId = maptypeId;
    }

    public MapsMaptypesgroups getMaptypegroupId() {
        return maptypegroupId;
    }

    public void setMaptypegroupId(MapsMaptypesgroups maptypegroupId) {
        this.maptypegroupId = maptypegroupId;
    }

    // Uses the id only, as equals does, so equal instances always hash alike; an instance without
    // an id hashes to 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (maptypeId != null ? maptypeId.hashCode() : 0);
        return hash;
    }

    // Two instances are equal when their ids are equal, and two null ids also count as equal;
    // subclasses pass the instanceof test too.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof MapsMaptypes)) {
            return false;
        }
        MapsMaptypes other = (MapsMaptypes) object;
        if ((this.maptypeId == null && other.maptypeId != null) || (this.maptypeId != null && !this.maptypeId.equals(other.maptypeId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.maps.entities.MapsMaptypes[ maptypeId=" + maptypeId + " ]";
    }
}
