package com.fenvelin.libs.util;

/**
 * Représente un objet pouvant être localisé géographiquement via des coordonnées latitude et longitude.
 */
public interface Geolocalizable {
    /**
     * Boxed values, so either coordinate may be null.
     */
    Double getLatitude();
    Double getLongitude();
}
