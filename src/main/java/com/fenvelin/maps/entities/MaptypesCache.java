/*
 * JPA entity caching style data per map type in maps_maptypes_cache, with a last-update date and a
 * stored hash string. Its key is the map type id, which doubles as the join column to the Maptypes
 * row, so the cache row and its map type share one id. Style data and the Maptypes link are kept
 * out of JSON, leaving id, last update and hash. equals and hashCode use only the id.
 */
package com.fenvelin.maps.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "maps_maptypes_cache")
@XmlRootElement
@NamedQueries({
        // findAll sorts by map type id in descending order; lookups must use these
        // MapsMaptypesCache.* names, not the entity class name.
        @NamedQuery(name = "MapsMaptypesCache.findAll", query = "SELECT c FROM MaptypesCache c ORDER BY c.maptypeId DESC"),
        @NamedQuery(name = "MapsMaptypesCache.findByMaptypeId", query = "SELECT c FROM MaptypesCache c WHERE c.maptypeId = :maptypeId")})
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaptypesCache implements Serializable {

	private static final long serialVersionUID = 1L;
	// Caller-assigned key that is also the foreign key used by the maptype join below.
	@Basic(optional = false)
    @Column(name = "maptype_id")
    @Id
    private String maptypeId;

    // Stored as an ordinary column without @Lob and excluded from JSON.
    @Column(name = "style_data")
    @JsonIgnore
    private String styleData;

    // Last update of the style data
    @Column(name = "last_update")
    private Date lastUpdate;

    // Nothing in this class computes the hash; it is only stored and returned through setHash and
    // getHash.
    @Column(name = "hash")
    private String hash;

    // insertable and updatable are false, so maptype_id is written only through maptypeId; calling
    // setMaptype alone never changes the stored key. optional=false declares that a cache row
    // always has a map type.
    @OneToOne(optional = false)
    @JoinColumn(name = "maptype_id", referencedColumnName = "maptype_id", insertable = false, updatable = false)
    @JsonIgnore
    private Maptypes maptype;


    public MaptypesCache() {
    }

    public MaptypesCache(String maptypeId) {
        this.maptypeId = maptypeId;
    }

    public String getMaptypeId() {
        return maptypeId;
    }

    public void setMaptypeId(String maptypeId) {
        this.maptypeId = maptypeId;
    }

    public void setStyleData(String data) {
        this.styleData = data;
    }

    public String getStyleData() {
        return this.styleData;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Date getLastUpdate() {
        return this.lastUpdate;
    }

    // A null id hashes to 0; two entries with the same id hash alike whatever their style data.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (maptypeId != null ? maptypeId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof MaptypesCache)) {
            return false;
        }
        MaptypesCache other = (MaptypesCache) object;
        // Ids "a" and "a" compare equal; a null id compares equal only to another null id.
        if ((this.maptypeId == null && other.maptypeId != null) || (this.maptypeId != null && !this.maptypeId.equals(other.maptypeId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.maps.entities.MapsMaptypes[ maptypeId=" + maptypeId + " ]";
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return this.hash;
    }

    @JsonIgnore
    public Maptypes getMaptype() {
        return maptype;
    }

    public void setMaptype(Maptypes maptype) {
        this.maptype = maptype;
    }

}
