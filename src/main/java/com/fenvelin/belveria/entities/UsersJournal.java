/*
 * Maps one row of the users_journal table to a JPA entity tied to one user through an eager
 * many-to-one join on user_id, which JSON output omits. Ids come from a generator bound to
 * seq_users_journal, and equality and hashing rely on the id alone.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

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
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * One entry of a user's activity journal.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "users_journal")
@XmlRootElement
@NamedQueries({
    // findById binds :id; neither query filters by user.
    @NamedQuery(name = "UsersJournal.findAll", query = "SELECT x FROM UsersJournal x"),
    @NamedQuery(name = "UsersJournal.findById", query = "SELECT x FROM UsersJournal x WHERE x.id = :id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UsersJournal implements Serializable {
    private static final long serialVersionUID = 1L;
    // A new entry has a null id until the generator assigns one or setId is called.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "UseIdOrGenerateGenerator")
    @GenericGenerator(name = "UseIdOrGenerateGenerator",
        parameters = { @Parameter(name = "sequence", value = "seq_users_journal") },
        strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator"
    )
    private Integer id;
    // Holds the STUsers entity itself; the join column user_id refers to the user_id column of
    // that entity's table, and @JsonIgnore keeps it out of JSON in both directions.
    @JoinColumn(name = "user_id", referencedColumnName = "user_id")
    @ManyToOne
    @JsonIgnore
    private STUsers userId;

    public UsersJournal() {
    }

    public UsersJournal(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public STUsers getUserId() {
        return userId;
    }

    public void setUserId(STUsers userId) {
        this.userId = userId;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is 0 while the id is unset, and otherwise the id's own hash.
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof UsersJournal)) {
            return false;
        }
        UsersJournal other = (UsersJournal) object;
        // Entries with equal ids, or both without an id, are equal; the linked user is not
        // compared.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the id; a null id prints as id=null.
        return "com.fenvelin.sitytrail.trails.entities.UsersJournal[ id=" + id + " ]";
    }
}
