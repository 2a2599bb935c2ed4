/*
 * JPA entity for the events_criteria table, where each row ties one Events entity to one Criteria
 * entity through the id_event and id_criteria foreign keys and stores values in four typed
 * columns: plain string, HTML string, double and timestamp. The named queries fetch all rows or
 * match exactly on the id or on one of the value columns. Identity rests only on id, which has no
 * generator, so a caller must assign it before the entity is persisted.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Unknown JSON properties are skipped during deserialization instead of raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@Entity
@Table(name = "events_criteria")
@XmlRootElement
@NamedQueries({
    // Each query binds one parameter named after the field it filters; findByValueDate matches the
    // full timestamp, so a date with a different time of day does not match.
    @NamedQuery(name = "EventsCriteria.findAll", query = "SELECT e FROM EventsCriteria e"),
    @NamedQuery(name = "EventsCriteria.findById", query = "SELECT e FROM EventsCriteria e WHERE e.id = :id"),
    @NamedQuery(name = "EventsCriteria.findByValueString", query = "SELECT e FROM EventsCriteria e WHERE e.valueString = :valueString"),
    @NamedQuery(name = "EventsCriteria.findByValueHtmlstring", query = "SELECT e FROM EventsCriteria e WHERE e.valueHtmlstring = :valueHtmlstring"),
    @NamedQuery(name = "EventsCriteria.findByValueNumeric", query = "SELECT e FROM EventsCriteria e WHERE e.valueNumeric = :valueNumeric"),
    @NamedQuery(name = "EventsCriteria.findByValueDate", query = "SELECT e FROM EventsCriteria e WHERE e.valueDate = :valueDate")})
public class EventsCriteria implements Serializable {
    private static final long serialVersionUID = 1L;
    
    @Basic(optional = false)
	@Id
    @Column(name = "id")    
    private Integer id;
    @Column(name = "value_string")
    private String valueString;
    @Column(name = "value_htmlstring")
    private String valueHtmlstring;
    @Column(name = "value_numeric")
    private Double valueNumeric;
    // TIMESTAMP keeps both the date and the time of day, not just the calendar date.
    @Column(name = "value_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date valueDate;
    // Both associations use the JPA default eager fetch for ManyToOne, so loading a row also loads
    // its event and its criteria.
    @JoinColumn(name = "id_event", referencedColumnName = "id")
    @ManyToOne
    private Events idEvent;
    @JoinColumn(name = "id_criteria", referencedColumnName = "id")
    @ManyToOne
    private Criteria idCriteria;

    public EventsCriteria() {
    }

    public EventsCriteria(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public String getValueHtmlstring() {
        return valueHtmlstring;
    }

    public void setValueHtmlstring(String valueHtmlstring) {
        this.valueHtmlstring = valueHtmlstring;
    }

    public Double getValueNumeric() {
        return valueNumeric;
    }

    public void setValueNumeric(Double valueNumeric) {
        this.valueNumeric = valueNumeric;
    }

    public Date getValueDate() {
        return valueDate;
    }

    public void setValueDate(Date valueDate) {
        this.valueDate = valueDate;
    }

    public Events getIdEvent() {
        return idEvent;
    }

    public void setIdEvent(Events idEvent) {
        this.idEvent = idEvent;
    }

    public Criteria getIdCriteria() {
        return idCriteria;
    }

    public void setIdCriteria(Criteria idCriteria) {
        this.idCriteria = idCriteria;
    }

    @Override
    public int hashCode() {
        // The hash depends on id alone and is 0 when id is null, so it changes once an id is
        // assigned.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof EventsCriteria)) {
            return false;
        }
        EventsCriteria other = (EventsCriteria) object;
        // Equality compares id only: two instances whose ids are both null are treated as equal,
        // and any other pair is equal just when the ids are equal.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns a fixed label followed by the id, for example ending in "[ id=7 ]".
        return "com.fenvelin.sitytrail.trails.entities.EventsCriteria[ id=" + id + " ]";
    }
    
}
