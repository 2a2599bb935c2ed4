/*
 * Maps trails_traces, which holds up to two line geometries per trail and is keyed by the trail's
 * id itself. Both geometries are left out of JSON. Instead, a "hashCode" property computed by
 * CryptoUtils.getHashCode over this object is serialized, while the entity's own hashCode and
 * equals depend only on the trail id. The entity is in the read-write second-level cache and
 * answers getId for Identifiable.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvelin.libs.sityapi.Identifiable;
import com.fenvelin.libs.util.CryptoUtils;
import com.fenvelin.libs.util.HashInclude;
import com.vividsolutions.jts.geom.LineString;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "trails_traces")
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TrailsTraces implements Identifiable,  Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The id is the trail id and no generator is declared, so it must be set before persisting.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "trail_id")
    private Integer trailId;

    @JsonIgnore
    @HashInclude
    @Column(name = "trace", columnDefinition = "geometry(LineString,4326)")
    private LineString trace;
    
    @JsonIgnore
    @HashInclude
    @Column(name = "trace_xym", columnDefinition = "geometry(LineString,4326)")
    private LineString trace_xym;

    
    public TrailsTraces() {
    }

    public TrailsTraces(Integer trailId) {
        this.trailId = trailId;
    }
    
    /**
     * Identifiable's id is the trail id, with no separate key.
     */
    @Override
    public Integer getId() {
        return trailId;
    }
    
    public Integer getTrailId() {
        return trailId;
    }

    public void setTrailId(Integer trailId) {
        this.trailId = trailId;
    }

    public LineString getTrace() {
        return trace;
    }

    public void setTrace(LineString trace) {
        this.trace = trace;
    }

    public LineString getTrace_xym() {
        return trace_xym;
    }

    public void setTrace_xym(LineString trace_xym) {
        this.trace_xym = trace_xym;
    }
    
    // Hashes the trail id, in line with equals(), which compares it alone.
    @Override
    public int hashCode() {
        // Two rows with the same trail id but different geometries share this value, unlike the
        // JSON "hashCode".
        return (trailId != null ? trailId.hashCode() : 0);
    }

    /**
     * The hash of the traces is exposed in JSON as "hashCode" while the traces themselves are
     * omitted, so a client can tell whether a trace changed without downloading it.
     */
    @JsonGetter(value = "hashCode")
    private int getContentHashCode() {
        // Jackson calls this private method because of @JsonGetter. Its result can differ between
        // two instances that equals treats as the same.
        return CryptoUtils.getHashCode(this);
    }
    
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof TrailsTraces)) {
            return false;
        }
        TrailsTraces other = (TrailsTraces) object;
        // A null trail id equals only another null trail id.
        if ((this.trailId == null && other.trailId != null) || (this.trailId != null && !this.trailId.equals(other.trailId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.TrailsTraces[ trailId=" + trailId + " ]";
    }

    
    
}
