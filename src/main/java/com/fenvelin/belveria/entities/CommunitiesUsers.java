/*
 * JPA entity for communities_users, recording that one user belongs to one community with a role,
 * a status, a join date and an optional validating user. The row is keyed by the embedded
 * CommunitiesUsersPK. The users and communities associations reuse its columns as read-only joins,
 * so the membership is changed through the key. Roles are stored as a ';'-joined chain built by
 * getCombinedRoles, which lets hasRole work by substring. The nested marker interfaces are Jackson
 * views that choose whether user or community details are serialized.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.fenvelin.libs.sityapi.Identifiable;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "communities_users")
@NamedQueries({
    @NamedQuery(name = "CommunitiesUsers.findAll", query = "SELECT c FROM CommunitiesUsers c"),
	@NamedQuery(name = "CommunitiesUsers.findByUserId", query = "SELECT c FROM CommunitiesUsers c WHERE c.communitiesUsersPK.userId = :userId"),
	@NamedQuery(name = "CommunitiesUsers.findByIdCommunity", query = "SELECT c FROM CommunitiesUsers c WHERE c.communitiesUsersPK.idCommunity = :idCommunity"),
	@NamedQuery(name = "CommunitiesUsers.findByRoles", query = "SELECT c FROM CommunitiesUsers c WHERE c.roles = :roles"),
	@NamedQuery(name = "CommunitiesUsers.findByJoinDate", query = "SELECT c FROM CommunitiesUsers c WHERE c.joinDate = :joinDate"),
	@NamedQuery(name = "CommunitiesUsers.findByStatus", query = "SELECT c FROM CommunitiesUsers c WHERE c.status = :status")})
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class CommunitiesUsers implements Serializable, Identifiable {
	// The hierarchy runs FOLLOWER < MEMBER < CONTRIBUTOR < ADMIN < CREATOR. SUBSCRIBER sits
	// outside it and is never combined.
	public static final String ROLE_SUBSCRIBER        	= "SUBSCRIBER";
	public static final String ROLE_FOLLOWER   			= "FOLLOWER";
	public static final String ROLE_MEMBER      		= "MEMBER";
	public static final String ROLE_CONTRIBUTOR   		= "CONTRIBUTOR";
	public static final String ROLE_ADMIN   			= "ADMIN";
	public static final String ROLE_CREATOR  			= "CREATOR";
	
	// Accepts only the five hierarchy names. It returns false for null, for SUBSCRIBER and for
	// combined strings such as "FOLLOWER;MEMBER".
	public static boolean isRoleValid(String roles) {
		if (roles == null) 
			return false;
    	boolean result = false;
    	if (roles.equals(ROLE_FOLLOWER) || 
    			roles.equals(ROLE_MEMBER) || 
    			roles.equals(ROLE_CONTRIBUTOR) || 
    			roles.equals(ROLE_ADMIN) || 
    			roles.equals(ROLE_CREATOR))
    		result = true;
		return result;		
	}
	
	// Each role includes all the roles below it, joined with ';'
	public static String getCombinedRoles(String role) {
		// For example, ADMIN gives "FOLLOWER;MEMBER;CONTRIBUTOR;ADMIN". Null, SUBSCRIBER or any
		// other name gives null.
		if (role == null) 
			return null;

		if (role.equals(ROLE_FOLLOWER)) {
			return ROLE_FOLLOWER;
		} else if (role.equals(ROLE_MEMBER)) {
			return ROLE_FOLLOWER+";"+ROLE_MEMBER;
		} else if (role.equals(ROLE_CONTRIBUTOR)) {
			return ROLE_FOLLOWER+";"+ROLE_MEMBER+";"+ROLE_CONTRIBUTOR;
		} else if (role.equals(ROLE_ADMIN)) {
			return ROLE_FOLLOWER+";"+ROLE_MEMBER+";"+ROLE_CONTRIBUTOR+";"+ROLE_ADMIN;
		} else if (role.equals(ROLE_CREATOR)) {
			return  ROLE_FOLLOWER+";"+ROLE_MEMBER+";"+ROLE_CONTRIBUTOR+";"+ROLE_ADMIN+";"+ROLE_CREATOR;
		} else {
			return null;
		}
	}
	
	private static final long serialVersionUID = 1L;
	
    // The composite key is hidden from JSON; getId is ignored for the same reason.
    @JsonIgnore
    @EmbeddedId
    protected CommunitiesUsersPK communitiesUsersPK;
    @Column(name = "roles")
    private String roles;
    @Column(name = "join_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date joinDate;
    @Column(name = "status")
    private String status;
    // Joins on the users' user_id column, not on an id column.
    @JoinColumn(name = "validated_by", referencedColumnName = "user_id")
    @ManyToOne
    private STUsers validatedBy;
    // Read-only view of the user_id key column, which only the embedded key writes. It is
    // serialized only when the WithUserDetails view is active.
    @JsonView(WithUserDetails.class)
    @JoinColumn(name = "user_id", referencedColumnName = "user_id", insertable=false, updatable=false)
    @ManyToOne(optional = false)
    private STUsers users;
    // Read-only view of the id_community key column, serialized only under the
    // WithCommunityDetails view.
    @JsonView(WithCommunityDetails.class)
    @JoinColumn(name = "id_community", referencedColumnName = "id", insertable=false, updatable=false)
    @ManyToOne(optional = false)
    private Communities communities;

    public CommunitiesUsers() {
    }

    public CommunitiesUsers(CommunitiesUsersPK communitiesUsersPK) {
        this.communitiesUsersPK = communitiesUsersPK;
    }

    // Builds the composite key directly from the two ids.
    public CommunitiesUsers(int userId, int idCommunity) {
        this.communitiesUsersPK = new CommunitiesUsersPK(userId, idCommunity);
    }

    public CommunitiesUsersPK getCommunitiesUsersPK() {
        return communitiesUsersPK;
    }

    public void setCommunitiesUsersPK(CommunitiesUsersPK communitiesUsersPK) {
        this.communitiesUsersPK = communitiesUsersPK;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
    	// A string that is already combined, or exactly SUBSCRIBER, is stored as given; a single
    	// role name is expanded. So setRoles("MEMBER") stores "FOLLOWER;MEMBER", an unknown name
    	// stores null, and a null argument throws NullPointerException here.
    	if (roles.contains(";") || roles.equals(ROLE_SUBSCRIBER)) {
    		this.roles = roles;
    	} else {
    		this.roles = getCombinedRoles(roles);
    	}
    }
    
	// Substring test on the stored chain, so higher roles pass checks for lower ones. For example,
	// a CREATOR row, stored as "FOLLOWER;MEMBER;CONTRIBUTOR;ADMIN;CREATOR", passes
	// hasRole("MEMBER"); a row with null roles fails every check.
	public boolean hasRole(String role) {
		String roles = this.roles;
		if (roles == null)
			return false;
		return roles.contains(role);
	}

    public Date getJoinDate() {
        return joinDate;
    }

    public void setJoinDate(Date joinDate) {
        this.joinDate = joinDate;
    }

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public STUsers getValidatedBy() {
		return validatedBy;
	}

	public void setValidatedBy(STUsers validatedBy) {
		this.validatedBy = validatedBy;
	}

	public STUsers getUsers() {
		return users;
	}

	public void setUsers(STUsers users) {
		this.users = users;
	}

	public Communities getCommunities() {
		return communities;
	}

	public void setCommunities(Communities communities) {
		this.communities = communities;
	}

	// Identifiable id is the composite key object itself, not a number.
	@Override
	@JsonIgnore
	public Object getId() {
		return communitiesUsersPK;
	}

	// Delegates to the key, so rows for the same user and community hash alike.
	@Override
    public int hashCode() {
        int hash = 0;
        hash += (communitiesUsersPK != null ? communitiesUsersPK.hashCode() : 0);
        return hash;
    }

    // Compares keys only; two rows without a key are equal to each other.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof CommunitiesUsers)) {
            return false;
        }
        CommunitiesUsers other = (CommunitiesUsers) object;
        if ((this.communitiesUsersPK == null && other.communitiesUsersPK != null) || (this.communitiesUsersPK != null && !this.communitiesUsersPK.equals(other.communitiesUsersPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.CommunitiesUsers[ communitiesUsersPK=" + communitiesUsersPK + " ]";
    }
    
	// Because this view extends Communities.LimitedWithCount, activating it also serializes every
	// property tagged with that Communities view.
	public interface WithCommunityDetails extends Communities.LimitedWithCount {
	};
	
	public interface WithUserDetails {
	};
	
	public interface Limited {
	};
	
}
