/*
 * Checks that Roles.And accepts a semicolon-separated role list only when it holds every listed
 * role, in any order.
 */
package com.fenvelin.ssoclient.sityapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RolesTest {

    @Test
    public void anAndGroupNeedsEachOfItsRoles() {
        Roles.And editingAdmin = new Roles.And("admin", "editor");

        assertFalse(editingAdmin.check("user;editor"));
        assertTrue(editingAdmin.check("editor;user;admin"));
    }
}
