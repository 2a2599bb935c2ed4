/*
 * Pairs the application's STUsers record with the SSO client's Users account for one person; both
 * start as null until set.
 */
package com.fenvelin.belveria.entities;

import com.fenvelin.ssoclient.entities.Users;

public class UserDetails {
    private STUsers user = null;
    private Users ssouser = null;

    public STUsers getUser() {
        return user;
    }

    public void setUser(STUsers user) {
        this.user = user;
    }

    public Users getSsoUser() {
        return ssouser;
    }

    public void setSsoUser(Users ssouser) {
        this.ssouser = ssouser;
    }
}
