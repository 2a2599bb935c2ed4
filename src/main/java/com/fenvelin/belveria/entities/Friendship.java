/*
 * Maps one row of the friendship table, which links two STUsers and keeps a status and a
 * beacon-sharing value for each of them. The fields pair up by index: statusUser1,
 * beaconLocationSharedUser1 and idUser1 belong to one side, and the fields ending in 2 belong to
 * the other. The row is keyed by a string, serialFriendship, that the caller supplies. The same
 * value serves as the Identifiable id and is the only input to equals and hashCode. The named
 * queries give equality lookups on single columns, and the Jackson and JAXB annotations let the
 * same object be read from or written as JSON or XML.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvelin.libs.sityapi.Identifiable;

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
 * Unknown JSON properties are skipped during deserialization instead of raising an error, so
 * incoming payloads may carry extra fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries({
    // Each named query compares one column by equality, so the date lookups match only an
    // identical timestamp, not a range.
    @NamedQuery(name = "Friendship.findAll", query = "SELECT f FROM Friendship f"),
    @NamedQuery(name = "Friendship.findBySerialFriendship", query = "SELECT f FROM Friendship f WHERE f.serialFriendship = :serialFriendship"),
    @NamedQuery(name = "Friendship.findByStatusUser1", query = "SELECT f FROM Friendship f WHERE f.statusUser1 = :statusUser1"),
    @NamedQuery(name = "Friendship.findByStatusUser2", query = "SELECT f FROM Friendship f WHERE f.statusUser2 = :statusUser2"),
    @NamedQuery(name = "Friendship.findByCreationDate", query = "SELECT f FROM Friendship f WHERE f.creationDate = :creationDate"),
    @NamedQuery(name = "Friendship.findByLastUpdateDate", query = "SELECT f FROM Friendship f WHERE f.lastUpdateDate = :lastUpdateDate"),
    @NamedQuery(name = "Friendship.findByMessage", query = "SELECT f FROM Friendship f WHERE f.message = :message")})
@Table(name = "friendship")
@XmlRootElement
public class Friendship implements Serializable, Identifiable{
    // The status values are plain strings equal to their own names. The status columns are
    // unconstrained String fields, so nothing in this class limits them to these values.
    public final static String WAITING_RESPONSE = "WAITING_RESPONSE";
    public final static String FRIEND = "FRIEND";
    public final static String REMOVED = "REMOVED";
    public final static String INVITATION_REFUSED = "INVITATION_REFUSED";
    public final static String INVITATION_CANCELLED = "INVITATION_CANCELLED";
    public final static String INVITATION_BLOCKED = "INVITATION_BLOCKED";
 
    public final static String INVITATION_SENT = "INVITATION_SENT";
    
    
    private static final long serialVersionUID = 1L;
    // The primary key has no generator, so the caller must set it, through the one-argument
    // constructor or the setter, before the entity is persisted.
    @Basic(optional = false)
    @Column(name = "serial_friendship")
    @Id
    private String serialFriendship;
    

    @Column(name = "status_user1")
    private String statusUser1;
    
    
    @Column(name = "status_user2")
    private String statusUser2;
    
    
    // Both dates are stored as full timestamps with date and time, not as dates alone.
    @Column(name = "creation_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;
    
    
    @Column(name = "last_update_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdateDate;
    

    @Column(name = "message")
    private String message;
    
    // These are per-user Integer columns, one for each side. Because they are boxed, they read
    // back as null when the column is empty.
    @Column(name="beacon_location_shared_user1")
    private Integer beaconLocationSharedUser1;
    
    @Column(name="beacon_location_shared_user2")
    private Integer beaconLocationSharedUser2;
   
    
    // Both users are many-to-one links to STUsers joined on its user_id column, and this entity
    // owns the foreign keys id_user1 and id_user2.
    @JoinColumn(name = "id_user2", referencedColumnName = "user_id")
    @ManyToOne
    private STUsers idUser2;
    
    @JoinColumn(name = "id_user1", referencedColumnName = "user_id")
    @ManyToOne
    private STUsers idUser1;

    public Friendship() {
    }

    public Friendship(String serialFriendship) {
        this.serialFriendship = serialFriendship;
    }

    public String getSerialFriendship() {
        return serialFriendship;
    }

    public void setSerialFriendship(String serialFriendship) {
        this.serialFriendship = serialFriendship;
    }

    public String getStatusUser1() {
        return statusUser1;
    }

    public void setStatusUser1(String statusUser1) {
        this.statusUser1 = statusUser1;
    }

    public String getStatusUser2() {
        return statusUser2;
    }

    public void setStatusUser2(String statusUser2) {
        this.statusUser2 = statusUser2;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

   

    public STUsers getIdUser2() {
        return idUser2;
    }

    public void setIdUser2(STUsers idUser2) {
        this.idUser2 = idUser2;
    }

    public STUsers getIdUser1() {
        return idUser1;
    }

    public void setIdUser1(STUsers idUser1) {
        this.idUser1 = idUser1;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Hashing only the key keeps hashCode consistent with equals, and a null key hashes to 0.
        hash += (serialFriendship != null ? serialFriendship.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Friendship)) {
            return false;
        }
        Friendship other = (Friendship) object;
        // Returns false when exactly one key is null or the keys differ. Entities therefore
        // compare equal by key alone, whatever their statuses or users.
        if ((this.serialFriendship == null && other.serialFriendship != null) || (this.serialFriendship != null && !this.serialFriendship.equals(other.serialFriendship))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.Friendship[ serialFriendship=" + serialFriendship + " ]";
    }

    @Override
    public Object getId() {
        return serialFriendship;
    }

    /**
     * Get the value of beaconLocationSharedUser1
     *
     * @return the value of beaconLocationSharedUser1
     */
    public Integer getBeaconLocationSharedUser1() {
        return beaconLocationSharedUser1;
    }

    /**
     * Set the value of beaconLocationSharedUser1
     *
     * @param beaconLocationSharedUser1 new value of beaconLocationSharedUser1
     */
    public void setBeaconLocationSharedUser1(Integer beaconLocationSharedUser1) {
        this.beaconLocationSharedUser1 = beaconLocationSharedUser1;
    }

    /**
     * Get the value of beaconLocationSharedUser2
     *
     * @return the value of beaconLocationSharedUser2
     */
    public Integer getBeaconLocationSharedUser2() {
        return beaconLocationSharedUser2;
    }

    /**
     * Set the value of beaconLocationSharedUser2
     *
     * @param beaconLocationSharedUser2 new value of beaconLocationSharedUser2
     */
    public void setBeaconLocationSharedUser2(Integer beaconLocationSharedUser2) {
        this.beaconLocationSharedUser2 = beaconLocationSharedUser2;
    }

    

    

    
    
}
