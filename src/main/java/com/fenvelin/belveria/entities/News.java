/*
 * Maps one row of the news table to a JPA entity whose only link is the publishing user, an eager
 * many-to-one join on user_id that JSON output leaves out. Ids come from a generator bound to
 * seq_news, and equality and hashing rely on the id alone.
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
 * A news item published by a user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "news")
@XmlRootElement
@NamedQueries({
    // findAll loads every news row in no defined order; findById binds :id.
    @NamedQuery(name = "News.findAll", query = "SELECT x FROM News x"),
    @NamedQuery(name = "News.findById", query = "SELECT x FROM News x WHERE x.id = :id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class News implements Serializable {
    private static final long serialVersionUID = 1L;
    // optional = false marks id as non-nullable in the mapping, yet a new instance holds null
    // until the generator assigns one or setId is called.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "UseIdOrGenerateGenerator")
    @GenericGenerator(name = "UseIdOrGenerateGenerator",
        parameters = { @Parameter(name = "sequence", value = "seq_news") },
        strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator"
    )
    private Integer id;
    // @JsonIgnore applies in both directions, so JSON never carries the publisher in or out;
    // callers assign it with setIdUserPublisher.
    @JoinColumn(name = "id_user_publisher", referencedColumnName = "user_id")
    @ManyToOne
    @JsonIgnore
    private STUsers idUserPublisher;

    public News() {
    }

    public News(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public STUsers getIdUserPublisher() {
        return idUserPublisher;
    }

    public void setIdUserPublisher(STUsers idUserPublisher) {
        this.idUserPublisher = idUserPublisher;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash depends only on the id and is 0 while the id is unset.
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof News)) {
            return false;
        }
        News other = (News) object;
        // Equal ids, or two null ids, make two news items equal.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.News[ id=" + id + " ]";
    }
}
