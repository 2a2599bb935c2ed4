/*
 * Maps one row of the messages table to a JPA entity that links a sender and a recipient user.
 * Both links are eager many-to-one joins to the user_id column and are hidden from JSON, so a
 * serialized message exposes only its id. The id comes from a generator bound to seq_messages, and
 * equality and hashing depend on it alone.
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
 * A private message from one user to another.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "messages")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Messages.findAll", query = "SELECT x FROM Messages x"),
    @NamedQuery(name = "Messages.findById", query = "SELECT x FROM Messages x WHERE x.id = :id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Messages implements Serializable {
    private static final long serialVersionUID = 1L;
    // The generator named in strategy receives seq_messages as its sequence parameter.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "UseIdOrGenerateGenerator")
    @GenericGenerator(name = "UseIdOrGenerateGenerator",
        parameters = { @Parameter(name = "sequence", value = "seq_messages") },
        strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator"
    )
    private Integer id;
    // Sender and recipient are separate foreign keys into the same table; nothing here stops them
    // naming the same user or requires either to be set.
    @JoinColumn(name = "id_user_from", referencedColumnName = "user_id")
    @ManyToOne
    @JsonIgnore
    private STUsers idUserFrom;
    @JoinColumn(name = "id_user_to", referencedColumnName = "user_id")
    @ManyToOne
    @JsonIgnore
    private STUsers idUserTo;

    public Messages() {
    }

    public Messages(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public STUsers getIdUserFrom() {
        return idUserFrom;
    }

    public void setIdUserFrom(STUsers idUserFrom) {
        this.idUserFrom = idUserFrom;
    }

    public STUsers getIdUserTo() {
        return idUserTo;
    }

    public void setIdUserTo(STUsers idUserTo) {
        this.idUserTo = idUserTo;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the id's hash, or 0 before an id exists, which keeps it consistent with
        // equals.
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Messages)) {
            return false;
        }
        Messages other = (Messages) object;
        // A message equals another when their ids match or both are null; sender and recipient are
        // never compared.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the id; a null id prints as id=null.
        return "com.fenvelin.sitytrail.trails.entities.Messages[ id=" + id + " ]";
    }
}
