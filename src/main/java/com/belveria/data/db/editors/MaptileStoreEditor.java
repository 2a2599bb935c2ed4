/*
 * Declares an empty deprecated class with no fields or methods.
 */
package com.belveria.data.db.editors;

@Deprecated
public class MaptileStoreEditor {
}
