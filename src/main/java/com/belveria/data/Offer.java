/*
 * Declares objects that offer a name and a catchphrase.
 */
package com.belveria.data;

public interface Offer {

    String getName();
    String getCatchphrase();
}
