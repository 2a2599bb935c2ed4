/*
 * Plain key class holding a user id and a badge id as ints, compared field by field; it carries no
 * JPA annotations itself.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Key of a user's badge progress: one per user and badge pair. Primitive ints, so an unset part
 * reads as 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UsersBadgesPK implements Serializable {
    private static final long serialVersionUID = 1L;
    private int userId;
    private int idBadge;

    public UsersBadgesPK() {
    }

    public UsersBadgesPK(int userId, int idBadge) {
        this.userId = userId;
        this.idBadge = idBadge;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getIdBadge() {
        return idBadge;
    }

    public void setIdBadge(int idBadge) {
        this.idBadge = idBadge;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Adding the two ids means (3, 5) and (5, 3) both hash to 8 while equals still separates
        // them; very large ids wrap around on overflow without error.
        hash += userId;
        hash += idBadge;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof UsersBadgesPK)) {
            return false;
        }
        UsersBadgesPK other = (UsersBadgesPK) object;
        // Primitive ints compare with ==, so there is no null case.
        return this.userId == other.userId && this.idBadge == other.idBadge;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.UsersBadgesPK[ userId=" + userId + ", idBadge=" + idBadge + " ]";
    }
}
