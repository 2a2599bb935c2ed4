/*
 * Maps one row of trails_pois, which links a trail to a point of interest with an order and a
 * triggerable value. The embedded TrailsPoisPK owns the id_trail and id_poi columns. The trails
 * and pois associations only read those columns. Equality and hashing use the key, while the
 * natural ordering uses orderPoi, so sorting a trail's rows yields them in their stored order with
 * unordered ones last.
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

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries({
    // Filtering by trail or POI goes through the embedded key path t.trailsPoisPK, not through the
    // associations.
    @NamedQuery(name = "TrailsPois.findAll", query = "SELECT t FROM TrailsPois t"),
    @NamedQuery(name = "TrailsPois.findByIdTrail", query = "SELECT t FROM TrailsPois t WHERE t.trailsPoisPK.idTrail = :idTrail"),
    @NamedQuery(name = "TrailsPois.findByIdPoi", query = "SELECT t FROM TrailsPois t WHERE t.trailsPoisPK.idPoi = :idPoi"),
    @NamedQuery(name = "TrailsPois.findByOrderPoi", query = "SELECT t FROM TrailsPois t WHERE t.orderPoi = :orderPoi")})
@Table(name="trails_pois")
@XmlRootElement
public class TrailsPois implements Serializable, Comparable<TrailsPois> {
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected TrailsPoisPK trailsPoisPK;
    @Column(name = "order_poi")
    private Integer orderPoi;
    // The parent trail is left out of JSON, while the linked POI is serialized with each row.
    @JsonIgnore
    @JoinColumn(name = "id_trail", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Trails trails;
    // Read-only view of id_poi; the key decides which POI is stored.
    @JoinColumn(name = "id_poi", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Pois pois;
    // Nullable Integer column read straight from triggerable, with no conversion in this class.
    @Column(name = "triggerable")
    private Integer triggerable;

    public TrailsPois() {
    }

    public TrailsPois(TrailsPoisPK trailsPoisPK) {
        this.trailsPoisPK = trailsPoisPK;
    }

    public TrailsPois(int idTrail, int idPoi) {
        this.trailsPoisPK = new TrailsPoisPK(idTrail, idPoi);
    }

    public TrailsPoisPK getTrailsPoisPK() {
        return trailsPoisPK;
    }

    public void setTrailsPoisPK(TrailsPoisPK trailsPoisPK) {
        this.trailsPoisPK = trailsPoisPK;
    }

    public Integer getOrderPoi() {
        return orderPoi;
    }

    public void setOrderPoi(Integer orderPoi) {
        this.orderPoi = orderPoi;
    }

    public Trails getTrails() {
        return trails;
    }

    public void setTrails(Trails trails) {
        this.trails = trails;
    }

    public Pois getPois() {
        return pois;
    }

    public void setPois(Pois pois) {
        this.pois = pois;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Delegates to the key's hash; an unset key hashes to 0.
        hash += (trailsPoisPK != null ? trailsPoisPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof TrailsPois)) {
            return false;
        }
        TrailsPois other = (TrailsPois) object;
        // Both keys null counts as equal; a null key on one side only does not.
        if ((this.trailsPoisPK == null && other.trailsPoisPK != null) || (this.trailsPoisPK != null && !this.trailsPoisPK.equals(other.trailsPoisPK))) {
            return false;
        }
        return true;
    }

    // Sorts by orderPoi ascending, with null orders placed after every numbered row and equal to
    // each other. For example, orders 2, null and 5 sort as 2, 5, null. Two different rows with
    // the same order compare as 0 although equals says they differ. Sorting a list keeps both
    // rows, but a sorted set or map built on this ordering would treat them as one.
    @Override
    public int compareTo(TrailsPois o) {
        if(this.getOrderPoi() == null){
            if(o.getOrderPoi() == null) return 0;
            else return 1;
        }
        // Reached only when this order is non-null, so a null on the other side sends it later.
        if(o.getOrderPoi() == null) return -1;
        // Both values are known non-null here, so unboxing for < and > cannot throw.
        if(o.getOrderPoi() < this.getOrderPoi()) return 1;
        else if(o.getOrderPoi() > this.getOrderPoi()) return -1;
        else return 0;
    }
    
    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.TrailsPois[ trailsPoisPK=" + trailsPoisPK + " ]";
    }

    /**
     * @return the triggerable
     */
    public Integer getTriggerable() {
        return triggerable;
    }

    /**
     * @param triggerable the triggerable to set
     */
    public void setTriggerable(Integer triggerable) {
        this.triggerable = triggerable;
    }
    
}
