/*
 * Stand-in for the R class of the materialrangebar library (com.appyvet.rangebar), which no Maven
 * registry serves. Its only member in use, string.app_name, is the app's own app_name, as a
 * library's R ids are the app's ids once merged.
 */
package com.appyvet.rangebar;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = com.fenvelin.apps.belveria.R.string.app_name;
    }
}
