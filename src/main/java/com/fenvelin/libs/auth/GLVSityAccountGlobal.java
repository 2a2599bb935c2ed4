/*
 * Constants shared by the token code: the auth token type requested, and two marker strings an
 * authenticator returns instead of a real token.
 */
package com.fenvelin.libs.auth;

public class GLVSityAccountGlobal {
    final public static String token_type = "default";

    public final static int ERROR_CODE_ONE_ACCOUNT_ALLOWED = 2000;
    // indique que seul le service est indisponible
    public final static String SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE";
    // indique que non seulement le service est indisponible mais aussi que le réseau l'est
    public final static String SERVICE_UNREACHABLE = "SERVICE_UNREACHABLE";
}
