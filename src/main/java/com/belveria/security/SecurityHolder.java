/*
 * Reports whether the app must restart, and the answer is always false.
 */
package com.belveria.security;

public class SecurityHolder {

    public static boolean mustRestartApp() {
        return false;
    }
}
