/*
 * Maps wikipedia_categories_matching, which links a Wikipedia type string to a Categories row. The
 * type string is the primary key, so each type maps to at most one category, while one category
 * may serve many types. Lookup goes through findByWikipediaType, and equality and hashing use only
 * that string. Unlike the user entities alongside it, this entity carries no Jackson annotations.
 */
package com.fenvelin.belveria.entities;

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

@Entity
@Table(name = "wikipedia_categories_matching")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "WikipediaCategoriesMatching.findAll", query = "SELECT w FROM WikipediaCategoriesMatching w")
    , @NamedQuery(name = "WikipediaCategoriesMatching.findByWikipediaType", query = "SELECT w FROM WikipediaCategoriesMatching w WHERE w.wikipediaType = :wikipediaType")})
public class WikipediaCategoriesMatching implements Serializable {

    private static final long serialVersionUID = 1L;
    // Assigned by the caller with no generation strategy, so the type string must be set before
    // persisting; it should not change afterwards because it is the row's identity.
    @Id
    @Basic(optional = false)
    @Column(name = "wikipedia_type")
    private String wikipediaType;
    // Unlike the read-only joins in the user entities, this one is writable. Setting idCategory
    // stores the target's id in id_category. Leaving it null stores NULL, which is allowed because
    // optional defaults to true.
    @JoinColumn(name = "id_category", referencedColumnName = "id")
    @ManyToOne
    private Categories idCategory;

    public WikipediaCategoriesMatching() {
    }

    public WikipediaCategoriesMatching(String wikipediaType) {
        this.wikipediaType = wikipediaType;
    }

    public String getWikipediaType() {
        return wikipediaType;
    }

    public void setWikipediaType(String wikipediaType) {
        this.wikipediaType = wikipediaType;
    }

    public Categories getIdCategory() {
        return idCategory;
    }

    public void setIdCategory(Categories idCategory) {
        this.idCategory = idCategory;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (wikipediaType != null ? wikipediaType.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof WikipediaCategoriesMatching)) {
            return false;
        }
        WikipediaCategoriesMatching other = (WikipediaCategoriesMatching) object;
        // Matching is case-sensitive, following String.equals.
        if ((this.wikipediaType == null && other.wikipediaType != null) || (this.wikipediaType != null && !this.wikipediaType.equals(other.wikipediaType))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.belveria.entities.WikipediaCategoriesMatching[ wikipediaType=" + wikipediaType + " ]";
    }
    
}
