/*
 * Enumerates the three kinds of catalog object: trail, place and folder.
 */
package com.belveria.data;

public enum CatalogObjectType {Trail, Place, Folder}
