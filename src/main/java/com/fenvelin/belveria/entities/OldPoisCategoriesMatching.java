/*
 * JPA entity that maps a legacy category string, which is the primary key, to a row of Categories
 * through the new_category foreign key. The findByOldCategory named query fetches one mapping by
 * that key, and findAll returns the whole table. Equality and hashing use only the key and ignore
 * the linked category. The class is also marked for JAXB as an XML root element.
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

/**
 * Entity of table old_pois_categories_matching
 */
@Entity
@NamedQueries({
    @NamedQuery(name = "OldPoisCategoriesMatching.findAll", query = "SELECT o FROM OldPoisCategoriesMatching o"),
    @NamedQuery(name = "OldPoisCategoriesMatching.findByOldCategory", query = "SELECT o FROM OldPoisCategoriesMatching o WHERE o.oldCategory = :oldCategory")})
@Table(name = "old_pois_categories_matching")
@XmlRootElement
public class OldPoisCategoriesMatching implements Serializable {
    private static final long serialVersionUID = 1L;
    // The @ManyToOne relation is optional by JPA default, so a mapping row may exist with no new
    // category, and getNewCategory then returns null.
    @JoinColumn(name = "new_category", referencedColumnName = "id")
    @ManyToOne
    private Categories newCategory;
    // The key has no generator, so the caller must set it through the constructor or
    // setOldCategory before the entity is persisted.
    @Basic(optional = false)
    @Column(name = "old_category")
    @Id
    private String oldCategory;

    public OldPoisCategoriesMatching() {
    }

    public OldPoisCategoriesMatching(String oldCategory) {
        this.oldCategory = oldCategory;
    }

    public String getOldCategory() {
        return oldCategory;
    }

    public void setOldCategory(String oldCategory) {
        this.oldCategory = oldCategory;
    }

    public Categories getNewCategory() {
        return newCategory;
    }

    public void setNewCategory(Categories newCategory) {
        this.newCategory = newCategory;
    }

    @Override
    public int hashCode() {
        // The hash is the key string's hash, or 0 when the key is still unset.
        int hash = 0;
        hash += (oldCategory != null ? oldCategory.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof OldPoisCategoriesMatching)) {
            return false;
        }
        OldPoisCategoriesMatching other = (OldPoisCategoriesMatching) object;
        // Two instances match when both keys are null or the key strings are equal; newCategory
        // plays no part.
        if ((this.oldCategory == null && other.oldCategory != null) 
                || (this.oldCategory != null && !this.oldCategory.equals(other.oldCategory))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.belveria.entities.OldPoisCategoriesMatching[ oldCategory=" + oldCategory + " ]";
    }
    
}
