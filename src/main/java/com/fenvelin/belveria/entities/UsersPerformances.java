/*
 * Stores one recorded activity of a user as a row of users_performances. It holds speeds,
 * distance, duration, ascent, descent, altitude range, calories, steps, a date and an alias, with
 * links to a trail, an activity category and the user. The recorded path is a JTS LineString in a
 * geometry column. That geometry is kept out of JSON, and a transient WKT string stands in for it.
 * getTrace_wkt returns text that was set explicitly, or else renders the current trace. setTrace
 * drops any set text so that a new geometry is not hidden by older text. Named queries find rows
 * by id, by user id or by each measured value.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvelin.libs.util.HashInclude;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.io.WKTWriter;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries({
    @NamedQuery(name = "UsersPerformances.findAll", query = "SELECT u FROM UsersPerformances u"),
    @NamedQuery(name = "UsersPerformances.findById", query = "SELECT u FROM UsersPerformances u WHERE u.id = :id"),
    @NamedQuery(name = "UsersPerformances.findByUserId", query = "SELECT u FROM UsersPerformances u WHERE u.userId.userId = :userId"),
    @NamedQuery(name = "UsersPerformances.findByAvgSpeed", query = "SELECT u FROM UsersPerformances u WHERE u.avgSpeed = :avgSpeed"),
    @NamedQuery(name = "UsersPerformances.findByMaxSpeed", query = "SELECT u FROM UsersPerformances u WHERE u.maxSpeed = :maxSpeed"),
    @NamedQuery(name = "UsersPerformances.findByTravelledDistance", query = "SELECT u FROM UsersPerformances u WHERE u.travelledDistance = :travelledDistance"),
    @NamedQuery(name = "UsersPerformances.findByTravelledDuration", query = "SELECT u FROM UsersPerformances u WHERE u.travelledDuration = :travelledDuration"),
    @NamedQuery(name = "UsersPerformances.findByTravelledAscent", query = "SELECT u FROM UsersPerformances u WHERE u.travelledAscent = :travelledAscent"),
    @NamedQuery(name = "UsersPerformances.findByTravelledDescent", query = "SELECT u FROM UsersPerformances u WHERE u.travelledDescent = :travelledDescent"),
    @NamedQuery(name = "UsersPerformances.findByMinAlt", query = "SELECT u FROM UsersPerformances u WHERE u.minAlt = :minAlt"),
    @NamedQuery(name = "UsersPerformances.findByMaxAlt", query = "SELECT u FROM UsersPerformances u WHERE u.maxAlt = :maxAlt"),
    @NamedQuery(name = "UsersPerformances.findByCalories", query = "SELECT u FROM UsersPerformances u WHERE u.calories = :calories")})
@Table(name = "users_performances")
@XmlRootElement
public class UsersPerformances implements Serializable {
    private static final long serialVersionUID = 1L;
    @Column(name = "alias")
    private String alias;
    // Speeds are Doubles, unlike the Integer measures, so fractional values are kept; every
    // measure is a wrapper and may be null.
    @Column(name = "avg_speed")
    private Double avgSpeed;
    @Column(name = "calories")
    private Integer calories;
    // The activity category, joined on id_activity_category.
    @JoinColumn(name = "id_activity_category", referencedColumnName = "id")
    @ManyToOne
    private Categories idActivityCategory;
    @Column(name = "max_alt")
    private Integer maxAlt;
    @Column(name = "max_speed")
    private Double maxSpeed;
    @Column(name = "min_alt")
    private Integer minAlt;
    @Column(name = "performance_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date performanceDate;
    @Column(name = "steps")
    private Integer steps;
    // The column definition fixes the type to LineString in SRID 4326. JsonIgnore keeps the
    // geometry out of JSON, which carries trace_wkt through its getter instead.
    @JsonIgnore
    @HashInclude
    @Column(name = "trace", columnDefinition="geometry(LineString,4326)")
    private LineString trace;
    // Not persisted. When it is non-null, it takes the place of the WKT derived from trace; see
    // getTrace_wkt.
    @Transient
    private String trace_wkt;
    // The ManyToOne has no optional=false, so a performance can exist with no trail, unlike the
    // required links in UsersEvents.
    @JoinColumn(name = "trail_id", referencedColumnName = "id")
    @ManyToOne
    private Trails trailId;
    @Column(name = "travelled_ascent")
    private Integer travelledAscent;
    @Column(name = "travelled_descent")
    private Integer travelledDescent;
    @Column(name = "travelled_distance")
    private Integer travelledDistance;
    @Column(name = "travelled_duration")
    private Integer travelledDuration;
    // The owner, joined on user_id; findByUserId filters through userId.userId.
    @JoinColumn(name = "user_id", referencedColumnName = "user_id")
    @ManyToOne
    private STUsers userId;
    // The primary key comes from the custom Hibernate generator declared below, which is given the
    // sequence name seq_users_performances.
    @Basic(optional = false)
    @Column(name = "id")
    @GeneratedValue(generator = "UseIdOrGenerateGenerator", strategy = GenerationType.SEQUENCE)
	@GenericGenerator(name = "UseIdOrGenerateGenerator", strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator", parameters ={
			@Parameter(name = "sequence", value = "seq_users_performances") })
	@Id
    private Integer id;

    public UsersPerformances() {
    }

    public UsersPerformances(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Double getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(Double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public Double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(Double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public Integer getTravelledDistance() {
        return travelledDistance;
    }

    public void setTravelledDistance(Integer travelledDistance) {
        this.travelledDistance = travelledDistance;
    }

    public Integer getTravelledDuration() {
        return travelledDuration;
    }

    public void setTravelledDuration(Integer travelledDuration) {
        this.travelledDuration = travelledDuration;
    }

    public Integer getTravelledAscent() {
        return travelledAscent;
    }

    public void setTravelledAscent(Integer travelledAscent) {
        this.travelledAscent = travelledAscent;
    }

    public Integer getTravelledDescent() {
        return travelledDescent;
    }

    public void setTravelledDescent(Integer travelledDescent) {
        this.travelledDescent = travelledDescent;
    }

    public Integer getMinAlt() {
        return minAlt;
    }

    public void setMinAlt(Integer minAlt) {
        this.minAlt = minAlt;
    }

    public Integer getMaxAlt() {
        return maxAlt;
    }

    public void setMaxAlt(Integer maxAlt) {
        this.maxAlt = maxAlt;
    }

    public Integer getCalories() {
        return calories;
    }

    public void setCalories(Integer calories) {
        this.calories = calories;
    }

    public STUsers getUserId() {
        return userId;
    }

    public void setUserId(STUsers userId) {
        this.userId = userId;
    }

    public Trails getTrailId() {
        return trailId;
    }

    // The parameter name differs from the field, but it sets the trail relation.
    public void setTrailId(Trails idTrail) {
        this.trailId = idTrail;
    }

    public Categories getIdActivityCategory() {
        return idActivityCategory;
    }

    public void setIdActivityCategory(Categories idActivityCategory) {
        this.idActivityCategory = idActivityCategory;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash rests on id alone, to stay consistent with equals; an instance whose id is null
        // hashes to 0.
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof UsersPerformances)) {
            return false;
        }
        UsersPerformances other = (UsersPerformances) object;
        // Two instances are equal when their ids are equal, and a null id matches only another
        // null id.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.UsersPerformances[ id=" + id + " ]";
    }

	public Integer getSteps() {
		return steps;
	}

	public void setSteps(Integer steps) {
		this.steps = steps;
	}

	public Date getPerformanceDate() {
		return performanceDate;
	}

	public void setPerformanceDate(Date performanceDate) {
		this.performanceDate = performanceDate;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
	public LineString getTrace() {
		return trace;
	}

	public void setTrace(LineString trace) {
		this.trace = trace;
		// Clearing the stored text makes getTrace_wkt render the new geometry instead of returning
		// text written for the previous one.
		this.trace_wkt = null;
	}
	// Sets only the text and leaves trace unchanged, so the two can describe different paths until
	// setTrace is called again.
	public void setTrace_wkt(String trace_wkt) {
		this.trace_wkt = trace_wkt;
	}

	public String getTrace_wkt() {
		// an explicitly set WKT wins over the one derived from the geometry
		if(null != trace_wkt) return trace_wkt;
		// With no explicit text and no geometry, the result is null.
		if(trace == null) return null;
		// WKTWriter(3) writes up to three ordinates, so Z values in the trace's coordinates are
		// kept in the text; a new writer is made on each call.
		return new WKTWriter(3).write(trace);
	}
}
