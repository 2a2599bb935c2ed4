package com.belveria.data;

/**
 * Indicates that the object owns trails and places.
 */
public interface CatalogObjectContainer {
}
