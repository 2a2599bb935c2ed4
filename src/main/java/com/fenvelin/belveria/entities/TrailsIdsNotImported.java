/*
 * Maps trails_ids_not_imported, a table whose only column is an integer id; the two named queries
 * list all rows or look one up by id.
 */
package com.fenvelin.belveria.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Table ne comportant que des ids, représentant les itinéraires non importés
 */
@Entity
@NamedQueries
({
	@NamedQuery(name = "TrailsIdsNotImported.findAll", query = "SELECT t FROM TrailsIdsNotImported t"),
	@NamedQuery(name = "TrailsIdsNotImported.findById", query = "SELECT t FROM TrailsIdsNotImported t WHERE t.id = :id")
})
@Table(name = "trails_ids_not_imported")
@XmlRootElement
public class TrailsIdsNotImported implements Serializable {
    private static final long serialVersionUID = 1L;
    // No generator is declared, so the caller must set the id before persisting; the id is the
    // whole row.
    @Column(name = "id")
    @Id
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
    
}
