/*
 * Declares an authentication utilities class that has no fields or methods.
 */
package com.fenvelin.libs.auth;

public class GLVSityAccountAuthenticationUtils {
}
