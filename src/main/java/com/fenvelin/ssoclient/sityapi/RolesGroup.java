/*
 * Single-method contract for a role predicate tested against a role string.
 */
package com.fenvelin.ssoclient.sityapi;

public interface RolesGroup {
	boolean check(String pRoles);
}
