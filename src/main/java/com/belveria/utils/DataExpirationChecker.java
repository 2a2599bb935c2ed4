package com.belveria.utils;

/** This class helps manage expiration status of data */
public class DataExpirationChecker {

    /**
     * All three methods are empty. isDataExpired always returns false.
     */
    public static void expiresData(String dataName) {
    }

    public static void refreshData(String dataName) {
    }

    public static boolean isDataExpired(String dataName, long limitTimeMS) {
        return false;
    }
}
