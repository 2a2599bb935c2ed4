/*
 * Maps a row of the major_updates table. Each row holds an Integer id plus a hash, a type, a Long
 * data id, a last-update timestamp and a required action, all nullable except the id. The named
 * queries look rows up by equality on any one of these columns, and equals and hashCode depend on
 * the id alone.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries({
    // findByLastUpdateDate needs an exact timestamp match, since no range query is defined here.
    @NamedQuery(name = "MajorUpdates.findAll", query = "SELECT m FROM MajorUpdates m"),
    @NamedQuery(name = "MajorUpdates.findById", query = "SELECT m FROM MajorUpdates m WHERE m.id = :id"),
    @NamedQuery(name = "MajorUpdates.findByHash", query = "SELECT m FROM MajorUpdates m WHERE m.hash = :hash"),
    @NamedQuery(name = "MajorUpdates.findByType", query = "SELECT m FROM MajorUpdates m WHERE m.type = :type"),
    @NamedQuery(name = "MajorUpdates.findByDataId", query = "SELECT m FROM MajorUpdates m WHERE m.dataId = :dataId"),
    @NamedQuery(name = "MajorUpdates.findByLastUpdateDate", query = "SELECT m FROM MajorUpdates m WHERE m.lastUpdateDate = :lastUpdateDate"),
    @NamedQuery(name = "MajorUpdates.findByRequiredAction", query = "SELECT m FROM MajorUpdates m WHERE m.requiredAction = :requiredAction")})
@Table(name = "major_updates")
@XmlRootElement
public class MajorUpdates implements Serializable {
    private static final long serialVersionUID = 1L;
    // No generator is declared, so the id must be assigned before persisting, through the
    // constructor or setId.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    private Integer id;
    // The hash column is a free string, and nothing here computes or checks it.
    @Column(name = "hash")
    private String hash;
    
    // Like requiredAction, type is an unconstrained string, and this class defines no allowed
    // values for either.
    @Column(name = "type")
    private String type;
  
    // dataId is a Long while the entity's own id is an Integer, so the findByDataId parameter
    // takes the Long type of this field.
    @Column(name = "data_id")
    private Long dataId;
    
    // Stored with both date and time.
    @Column(name = "last_update_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdateDate;
    
    @Column(name = "required_action")
    private String requiredAction;

    public MajorUpdates() {
    }

    public MajorUpdates(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getRequiredAction() {
        return requiredAction;
    }

    public void setRequiredAction(String requiredAction) {
        this.requiredAction = requiredAction;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which matches equals treating two null ids as equal.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof MajorUpdates)) {
            return false;
        }
        MajorUpdates other = (MajorUpdates) object;
        // Returns false when exactly one id is null or the ids differ. Other fields such as hash
        // and type are not compared.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.MajorUpdates[ id=" + id + " ]";
    }

    
}
